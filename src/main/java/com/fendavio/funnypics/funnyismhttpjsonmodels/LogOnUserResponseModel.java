/*
 * Gson shape of a log-on reply, with the user's details nested under user.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class LogOnUserResponseModel {
    public class InnerProperties {
        public String username;
        public String _id;
        public String userAvatarUrl;
    }

    public InnerProperties user;
}
