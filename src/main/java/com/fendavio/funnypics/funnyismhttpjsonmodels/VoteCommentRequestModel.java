/*
 * JSON request body naming, by its id, the comment to vote on.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class VoteCommentRequestModel {
    public String commentID;
}
