/*
 * JSON request fields for changing the username, confirmed with the password.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class UserSettingsChangeUsernameRequestModel {
    public String username;
    public String password;
}
