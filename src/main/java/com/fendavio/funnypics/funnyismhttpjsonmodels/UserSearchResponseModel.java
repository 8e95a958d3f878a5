/*
 * Gson shape of one user search hit; the key is capitalised as Username.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class UserSearchResponseModel {
    public String Username;
}
