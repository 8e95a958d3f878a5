/*
 * Holds one activity item as the reply describes it: uploader, text, image and share links, vote,
 * comment and share counts, numeric type codes, a timestamp, top comments and leaderboard stats.
 * With Gson's default naming, each JSON key fills the field of exactly the same name, so renaming
 * a field changes which key fills it.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

import java.util.Date;
import java.util.List;

public class ActivityDetailsResponseModel {
    public String Uploader;
    public String UploaderAvatarUrl;
    public String Tags;
    public String ExternalID;
    public String Title;
    public String Description;
    public String ImageURL;
    public String ThumbnailUrl;
    public String Attribution;
    public String ShareUrl;
    public String targetUrlLink;
    public String targetName;
    public int DownVoteCount;
    public int UpVoteCount;
    public int CommentCount;
    public int ShareCount;
    public int ContentType;
    public int activityType;
    public int subjectType;
    public Date timeStamp;
    public List<TopCommentsModel> TopComments;
    public List<LeaderboardStatsModel> userLeaderboardStats;

    /**
     * Non-static inner class; each top comment carries its own list of leaderboard stats.
     */
    public class TopCommentsModel {
        public String CommentBody;
        public int CommentDownVotesCount;
        public int CommentUpVotesCount;
        public String Username;
        public String UserAvatarUrl;
        public int CommentScore;
        public List<LeaderboardStatsModel> UserLeaderboardStats;
    }

    /**
     * One leaderboard stat, held as an int Key and an int Value.
     */
    public class LeaderboardStatsModel {
        public int Key;
        public int Value;
    }

    public String userName;
    public String userAvatarUrl;
}
