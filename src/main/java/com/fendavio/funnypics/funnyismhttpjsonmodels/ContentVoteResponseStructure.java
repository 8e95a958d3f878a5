package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Reply to a content vote: success, upVoted flag, app id and external id.
 */
public class ContentVoteResponseStructure {
    public boolean success;
    public boolean upVoted;
    public String appId;
    public String externalId;
}
