package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body pairing a sign-in token with the chosen username.
 */
public class CreateFacebookUserRequestModel {
    public String token;
    public String username;
}
