package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body with a user name, an app id and a toBlock flag.
 */
public class GetBlockFollowerRequestModel {
    public String userName;
    public String appId;
    public boolean toBlock;
}
