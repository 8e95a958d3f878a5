package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * One voter on a content item: name, avatar, follow state and upVoted flag.
 */
public class GetContentVotersResponseModel {

    public String username;
    public String userAvatarUrl;
    public boolean isFollowing;
    public boolean upVoted;
}
