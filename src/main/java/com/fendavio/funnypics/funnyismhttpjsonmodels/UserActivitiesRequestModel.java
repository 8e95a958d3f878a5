/*
 * JSON request fields for a page of a user's activities, paged by skip and count, with a thumbnail
 * width and height.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class UserActivitiesRequestModel {
    public String user;
    public boolean isObjectId;
    public boolean recent;
    public String ExternalAppID;
    public int subjectType;
    public int count;
    public int skip;
    public boolean forward;
    public int thumbnailHeight;
    public int thumbnailWidth;
}
