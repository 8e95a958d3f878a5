package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body for a new comment: text plus picture, app and parent ids.
 */
public class CreateCommentRequestModel {
    public String body;
    public String picture_id;
    public String app_id;
    public String parent_id;
}
