package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body with the sign-in token and the app id.
 */
public class FacebookLogOnUserRequestModel {
    public String Token;
    public String appId;

}
