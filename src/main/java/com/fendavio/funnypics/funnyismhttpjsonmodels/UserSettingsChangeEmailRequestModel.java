/*
 * JSON request fields for changing the email, confirmed with the password.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class UserSettingsChangeEmailRequestModel {
    public String email;
    public String password;
}
