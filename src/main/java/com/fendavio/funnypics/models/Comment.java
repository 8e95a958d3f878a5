/*
 * Holds one comment as public fields: its author with leaderboard stats, nesting fields, votes, an
 * approval flag and the text.
 */
package com.fendavio.funnypics.models;

public class Comment {

    public String id;
    public String parentCommentId;
    public String userId;
    public String username;
    public String userAvatarUrl;
    public UserStats.LeaderboardStat[] userLeaderboardStats;
    public int depthLevel;
    public Votes votes;
    public boolean approved;
    public String createdAt;
    public String body;
}
