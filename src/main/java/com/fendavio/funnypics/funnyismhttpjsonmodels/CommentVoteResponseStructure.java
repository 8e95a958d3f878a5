package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Reply to a comment vote: a success flag and the comment id.
 */
public class CommentVoteResponseStructure {

    public boolean success;
    public String commentId;
}
