/*
 * JSON request fields for a following-users lookup: user name and app id.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class GetFollowingUsersRequestModel {
    public String userName;
    public String appId;
}
