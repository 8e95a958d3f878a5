/*
 * Gson shape of a leaderboard reply: five ranked user lists, each under a digit key in the JSON.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class LeaderboardResponseModel {

    public FunnyismLeaderboardDataSet leaderboardDataSet;

    // Keys "0" to "4": overall, voter, commenter, uploader, referrer
    public class FunnyismLeaderboardDataSet
    {
        /**
         * SerializedName maps a numeric key onto a Java field, because a field name cannot begin
         * with a digit.
         */
        @SerializedName("0")
        public List<LeaderboardUserInfo> zero;
        @SerializedName("1")
        public List<LeaderboardUserInfo> one;
        @SerializedName("2")
        public List<LeaderboardUserInfo> two;
        @SerializedName("3")
        public List<LeaderboardUserInfo> three;
        @SerializedName("4")
        public List<LeaderboardUserInfo> four;
    }

    public class LeaderboardUserInfo
    {
        public int rank;
        public String userId;
        public String userAvatarUrl;
        public int pointValue;
        /**
         * Because this is a Date, how it is parsed depends on the date adapter registered with
         * Gson.
         */
        public Date timeStamp;
    }
}
