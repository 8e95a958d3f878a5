/*
 * Gson shape of a comment tree: each node holds a comment, its author's name, avatar and
 * leaderboard stats, and its replies.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

import java.util.List;

public class GetExtendedCascadedCommentsResponseModel {

    public String username;
    public String userAvatarUrl;
    public List<LeaderboardStatsModel> userLeaderboardStats;
    public CommentModel comment;
    /**
     * Each reply has the same type as its parent, so a thread of any depth maps onto nested lists.
     */
    public List<GetExtendedCascadedCommentsResponseModel> children;

    public class CommentModel
    {
        /**
         * Both ids arrive as ObjectId parts, not as hex strings.
         */
        public ObjectIdModel Id;
        public ObjectIdModel user_id;
        public String body;
        public VotesModel votes;
    }

    // The parts of a 24-hex ObjectId: 8 + 6 + 4 + 6 hex digits
    public class ObjectIdModel
    {
        public int Timestamp;
        public int Machine;
        public int Pid;
        public int Increment;
    }

    public class VotesModel
    {
        public List<String> up;
        public List<String> down;
        public int up_count;
        public int down_count;
    }

    public class LeaderboardStatsModel
    {
        /**
         * Gson fills these from JSON keys of exactly these names.
         */
        public int Key;
        public int Value;
    }
}
