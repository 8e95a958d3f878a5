/*
 * JSON request fields for updating an upload's info; the capitalised names are sent exactly as
 * written.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class UpdateUploadInfoRequestModel {
    public String ContentLink;
    public String ContentType;
    public String Description;
    public String ExternalApplicationId;
    public String Title;
    public String Token;
    public String UploaderId;
    public String[] Tags;
}
