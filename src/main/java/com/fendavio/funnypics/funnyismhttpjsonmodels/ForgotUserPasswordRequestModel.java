package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body carrying only the email for a password reset.
 */
public class ForgotUserPasswordRequestModel {

    public String email;
}
