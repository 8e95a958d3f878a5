/*
 * Gson shape of a user stats reply: counts, rating and follow figures nested under user, with
 * leaderboard stats as key-value pairs in a class separate from the comment reply's, though it has
 * the same fields.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

import java.util.List;

public class UserStatsResponseModel {
    public class InnerProperties {
        public String username;
        public String userAvatarUrl;
        public int contentUploadCount;
        public int contentUpvoteCount;
        public int userRating;
        public int numberOfUsersBeingFollowedBy;
        public int numberOfUsersIsFollowing;
        public List<LeaderboardStatsModel> userLeaderboardStats;
    }

    public class LeaderboardStatsModel
    {
        public int Key;
        public int Value;
    }

    public InnerProperties user;
}
