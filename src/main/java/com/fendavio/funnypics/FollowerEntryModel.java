/*
 * One row in a follower list: user name, avatar URL, blocked flag and source user name, all set by
 * the constructor.
 */
package com.fendavio.funnypics;

public class FollowerEntryModel {
    public String username;
    public String userAvatarUrl;
    public boolean blocked;
    public String sourceUserName;

    public FollowerEntryModel(String username, String userAvatarUrl, boolean blocked, String sourceUserName){
        this.username = username;
        this.userAvatarUrl = userAvatarUrl;
        this.blocked = blocked;
        this.sourceUserName = sourceUserName;
    }
}
