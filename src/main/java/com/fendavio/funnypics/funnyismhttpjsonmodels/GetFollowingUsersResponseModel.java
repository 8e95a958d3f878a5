/*
 * One entry of a following-users reply: user name and avatar URL.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class GetFollowingUsersResponseModel {
    public String username;
    public String userAvatarUrl;
}
