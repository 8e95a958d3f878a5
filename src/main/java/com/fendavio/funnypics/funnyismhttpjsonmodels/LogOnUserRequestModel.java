/*
 * JSON request fields for logging on: the credentials plus the app id.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class LogOnUserRequestModel {
    public String username;
    public String password;
    public String appId;
}
