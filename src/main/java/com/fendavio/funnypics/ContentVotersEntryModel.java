/*
 * Plain holder for one voter row: name, avatar URL, whether the viewer follows them and whether
 * their vote was up.
 */
package com.fendavio.funnypics;

public class ContentVotersEntryModel {

    public String username;
    public String userAvatarUrl;
    public boolean following;
    public boolean upvoted;

    public ContentVotersEntryModel(String name, String avatarUrl, boolean isFollowing, boolean upvoted) {
        this.username = name;
        this.userAvatarUrl = avatarUrl;
        this.following = isFollowing;
        this.upvoted = upvoted;
    }
}
