package com.fendavio.funnypics.funnyismhttpjsonmodels;

import java.util.Date;
import java.util.List;

/**
 * Holds one curated content item from a reply: uploader, text, image and share links, creation
 * time, vote and comment counts, original image size, downloads, shares, top comments and
 * leaderboard stats. As in the other reply models, field names follow the JSON keys' own casing.
 */
public class CuratedContentDetailsReponseModel {

    public String Uploader;
    public String UploaderAvatarUrl;
    public String Tags;
    public String Title;
    public String Description;
    public String ImageID;
    public String ImageURL;
    public String ThumbnailURL;
    public String Attribution;
    public String ShareURL;
    public Date CreateTime;
    public int DownVoteCount;
    public int UpVoteCount;
    public int CommentCount;
    public int ContentType;
    public int OriginalImageHeight;
    public int OriginalImageWidth;
    public List<TopCommentsModel> TopComments;
    public int Downloads;
    public int Shares;
    public List<LeaderboardStatsModel> UserLeaderboardStats;


    /**
     * Non-static inner class; each top comment carries its own leaderboard stats list.
     */
    public class TopCommentsModel
    {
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
    public class LeaderboardStatsModel
    {
        public int Key;
        public int Value;
    }
}
