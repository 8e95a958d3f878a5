/*
 * JSON request fields for an upload from a link, with title, description and tags.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class UrlUploadRequestModel {
    public String ContentLink;
    public String Description;
    public String ExternalApplicationId;
    public String Title;
    public String[] Tags;
}
