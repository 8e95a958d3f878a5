package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body for sign-up: username, password, password confirmation and email.
 */
public class CreateUserRequestModel {
    public String password_confirmation;
    public String username;
    public String password;
    public String email;
}
