package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Reply to sign-up; the created account's values, such as username, email, counts, avatar URL and
 * rating, sit under the user key.
 */
public class CreateUserResponseModel {

    public class InnerProperties {
        public String username;
        public String email;
        public int contentUploadCount;
        public String pw;
        public String pwconf;
        public int contentUpvoteCount;
        public String userAvatarUrl;
        public int userRating;
    }

    public InnerProperties user;
}
