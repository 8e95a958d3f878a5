/*
 * Holds one user's profile counts and a list of leaderboard stats, each pairing a board key with a
 * number.
 */
package com.fendavio.funnypics.models;

public class UserStats {

    public String _id;
    public String username;
    public String authsource;
    public String status;
    public String createDate;
    public String userAvatarUrl;
    public int commentCount;
    public int contentUploadCount;
    public int contentUpvoteCount;
    public int userRating;
    public LeaderboardStat[] userLeaderboardStats;

    // this represents each entry in the user's leaderboard stats
    public static class LeaderboardStat {
        /**
         * Board keys 0 to 4 follow the same order as LeaderboardData's "0" to "4" JSON keys:
         * overall, voter, commenter, uploader, referrer.
         */
        public static final int OVERALL_KEY = 0;
        public static final int VOTER_KEY = 1;
        public static final int COMMENTER_KEY = 2;
        public static final int UPLOADER_KEY = 3;
        public static final int REFERRER_KEY = 4;

        private int Key;
        private int Value;

        public int getKey() {
            return Key;
        }

        public int getValue() {
            return Value;
        }
    }

}
