package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Reply to comment creation: success flag, comment body, comment id and username.
 */
public class CreateCommentResponseModel {
    public boolean success;
    public String commentbody;
    public String commentid;
    public String username;
}
