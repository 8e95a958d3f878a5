// Stands in for the app's web service: accounts (register, log in with a password or Facebook, sessions, recovery, referral).
package com.fendavio.funnypics.backend;

import com.google.gson.JsonObject;

import java.util.stream.Collectors;

class AccountEndpoints implements Backend.Endpoints {
    /** The app's string facebook_user_does_not_exist_web_response. */
    static final String FACEBOOK_UNKNOWN = "Facebook user does not exist";

    @Override
    public void register(Backend b) {
        b.on("user_cookie_extended_validation_webcall", r -> {
            if (r.user == null) return Backend.Res.status(401);
            JsonObject o = votedLists(r);
            o.add("favoritesList", Backend.GSON.toJsonTree(r.db.contents.stream().filter(c -> c.favs.contains(r.user.id))
                    .map(c -> c.id).collect(Collectors.toList())));
            o.addProperty("userAvatarUrl", r.db.avatarUrl(r.user));
            o.addProperty("username", r.user.username);
            o.addProperty("userObjectId", r.user.id);
            return o;
        });
        b.on("user_get_voted_contentids", AccountEndpoints::votedLists);
        b.on("referral_get_link_webcall", r -> r.user == null ? Backend.Res.status(401)
                : Backend.obj("ReferralLink", Backend.url("referral?code=" + r.user.id)));
        b.on("login_webcall", r -> {
            String name = r.str("username");
            State.User u = r.db.userByName(name);
            if (u == null && name != null)
                u = r.db.users.stream().filter(x -> name.trim().equalsIgnoreCase(x.email)).findFirst().orElse(null);
            if (u == null || !u.hash.equalsIgnoreCase(String.valueOf(r.str("password"))))
                return Backend.error("Invalid username or password");
            return loggedOn(r, u);
        });
        b.on("login_webcall_facebook", r -> {
            State.User u = byToken(r, r.str("Token"));
            return u == null ? Backend.error(FACEBOOK_UNKNOWN) : loggedOn(r, u);
        });
        b.on("login_webcall_facebook_create", r -> {
            String token = r.str("token"), name = r.str("username");
            if (token == null || token.isEmpty()) return Backend.error("Facebook sign-in is required");
            if (byToken(r, token) != null) return Backend.error("This Facebook account already has a user");
            String bad = badName(r, name);
            if (bad != null) return Backend.error(bad);
            State.User u = r.db.addUser(name.trim(), null, null);
            u.facebookToken = token;
            return loggedOn(r, u);
        });
        b.on("register_user_api_webcall", r -> {
            String name = r.str("username"), pw = r.str("password"), email = r.str("email");
            String bad = badName(r, name);
            if (bad == null) bad = email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "A valid e-mail address is required"
                    : r.db.users.stream().anyMatch(x -> email.trim().equalsIgnoreCase(x.email)) ? "That e-mail address is already registered"
                    : pw == null || pw.length() < 6 ? "The password must have at least 6 characters"
                    : !pw.equals(r.str("password_confirmation")) ? "The passwords do not match" : null;
            if (bad != null) return Backend.error(bad);
            State.User u = r.db.addUser(name.trim(), email.trim(), State.hash(pw));
            JsonObject user = Backend.obj("username", u.username, "email", u.email, "contentUploadCount", 0,
                    "contentUpvoteCount", 0, "userAvatarUrl", r.db.avatarUrl(u), "userRating", 0);
            return Backend.obj("user", user);
        });
        b.on("recover_password_webcall", r -> {
            String key = r.str("email");
            State.User u = key == null ? null : r.db.users.stream()
                    .filter(x -> key.trim().equalsIgnoreCase(x.email) || key.trim().equalsIgnoreCase(x.username)).findFirst().orElse(null);
            if (u == null || u.email == null) return Backend.error("No account has that e-mail address or user name");
            r.db.mails.add(new String[]{u.email, "Reset the password of " + u.username});
            return Backend.obj("email", u.email, "success", true, "message", "Instructions were sent to " + u.email);
        });
    }

    private static JsonObject votedLists(Backend.Req r) {
        return Backend.obj("upVotedList", r.db.contents.stream().filter(c -> r.user != null && c.up.contains(r.user.id)).map(c -> c.id).collect(Collectors.toList()),
                "downVotedList", r.db.contents.stream().filter(c -> r.user != null && c.down.contains(r.user.id)).map(c -> c.id).collect(Collectors.toList()));
    }

    private static State.User byToken(Backend.Req r, String token) {
        return token == null ? null : r.db.users.stream().filter(x -> token.equals(x.facebookToken)).findFirst().orElse(null);
    }

    /** Why a new user name can't be taken, or null. */
    static String badName(Backend.Req r, String name) {
        if (name == null || !name.trim().matches("[A-Za-z0-9_.-]{3,20}")) return "The user name must have 3 to 20 letters, digits, '_', '.' or '-'";
        return r.db.userByName(name) != null ? "That user name is taken" : null;
    }

    /** The log-on answer, with the session cookie. */
    private static Backend.Res loggedOn(Backend.Req r, State.User u) {
        JsonObject user = Backend.obj("_id", u.id, "username", u.username, "userAvatarUrl", r.db.avatarUrl(u),
                "contentUploadCount", r.db.points(u)[3], "contentUpvoteCount", r.db.contents.stream()
                        .filter(c -> c.uploaderId.equals(u.id)).mapToInt(c -> c.up.size()).sum(),
                "authsource", u.facebookToken != null ? "facebook" : "local", "status", "active", "userRating", r.db.points(u)[0]);
        return Backend.Res.json(Backend.obj("user", user)).header("Set-Cookie", r.db.openSession(u));
    }
}
