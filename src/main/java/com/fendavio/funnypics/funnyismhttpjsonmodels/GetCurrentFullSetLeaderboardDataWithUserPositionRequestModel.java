/*
 * JSON request fields for one leaderboard page, paged by skip and count.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class GetCurrentFullSetLeaderboardDataWithUserPositionRequestModel {
    public String userId;
    public String ExternalAppID;
    public int skip;
    public int count;
}
