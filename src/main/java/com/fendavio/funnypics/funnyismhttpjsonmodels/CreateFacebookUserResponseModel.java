package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Reply to a token-based account creation; every account value sits under the user key and is read
 * into the InnerProperties instance.
 */
public class CreateFacebookUserResponseModel {

    public class InnerProperties {
        public String username;
        public int contentUploadCount;
        public String _id;
        public int contentUpvoteCount;
        public String status;
        public int userRating;
        public String authsource;
        public String userAvatarUrl;
    }

    public InnerProperties user;
}
