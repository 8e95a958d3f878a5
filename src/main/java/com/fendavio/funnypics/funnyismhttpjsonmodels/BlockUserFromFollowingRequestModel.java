/*
 * Request body with a user name, an app id and a toBlock flag.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class BlockUserFromFollowingRequestModel {
    public String userName;
    public String appId;
    public boolean toBlock;
}
