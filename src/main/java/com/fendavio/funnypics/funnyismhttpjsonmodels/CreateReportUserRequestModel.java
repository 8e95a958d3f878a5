package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body reporting a user by name, with a message and a numeric reportType.
 */
public class CreateReportUserRequestModel {

    public String targetUsername;
    public String message;
    public int reportType;
}
