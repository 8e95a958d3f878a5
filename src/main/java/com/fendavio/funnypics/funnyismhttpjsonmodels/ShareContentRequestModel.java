/*
 * JSON request fields for sharing content: an app id and an external id.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class ShareContentRequestModel {
    public String appid;
    public String externalid;
}
