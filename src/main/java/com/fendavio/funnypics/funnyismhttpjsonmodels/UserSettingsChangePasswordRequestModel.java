/*
 * JSON request fields for changing the password: old, new and confirmation.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class UserSettingsChangePasswordRequestModel {
    public String OldPassword;
    public String NewPassword;
    public String ConfirmPassword;
}
