package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Reply to a password-reset request: the email and a success flag.
 */
public class ForgotUserPasswordResponseModel {

    public String email;
    public boolean success;
}
