/*
 * Gson shape of the signed-in user's votes: an up-voted and a down-voted string list.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

import java.util.List;

public class RetrieveLoggedOnUserContentVotesResponseModel {
    public List<String> upVotedList;
    public List<String> downVotedList;
}
