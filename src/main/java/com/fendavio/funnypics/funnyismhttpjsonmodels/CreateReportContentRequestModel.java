package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body reporting one content item by app id and external id, with a message.
 */
public class CreateReportContentRequestModel {

    public String externalAppId;
    public String externalId;
    public String message;
}
