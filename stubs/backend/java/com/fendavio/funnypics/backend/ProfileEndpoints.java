// Stands in for the app's web service: profiles (stats, a user's uploads and upvotes, follow state, report)
// and the profile settings (e-mail, password, user name, avatar, log out).
package com.fendavio.funnypics.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class ProfileEndpoints implements Backend.Endpoints {
    /** The avatars a user may pick: id, title, and the avatar image served under media/. */
    private static final String[][] AVATARS = {{"grey", "Grey", "avatar_default.png"}, {"pink", "Pink", "avatar_alice.png"},
            {"indigo", "Indigo", "avatar_bob.png"}, {"orange", "Orange", "avatar_carol.png"}, {"teal", "Teal", "avatar_dave.png"}};

    @Override
    public void register(Backend b) {
        // The "followers" variants serve one's own or a followed profile; they get no cookie, so they
        // differ only in also listing NSFW items.
        b.on("user_stats_base_url", ProfileEndpoints::stats);
        b.on("user_follower_stats_base_url", ProfileEndpoints::stats);
        b.on("getthumbs_by_user_uploads_webcall", r -> uploads(r, c -> !c.nsfw));
        b.on("getthumbs_followers_by_user_uploads_webcall", r -> uploads(r, c -> true));
        b.on("getthumbs_by_user_upvotes_webcall", r -> upvotes(r, c -> !c.nsfw));
        b.on("getthumbs_followers_by_user_upvotes_webcall", r -> upvotes(r, c -> true));
        b.on("getthumbs_followers_by_user_recent_order_upvotes_webcall", ProfileEndpoints::upvotesByTime);
        b.on("is_following_user", r -> {
            if (r.user == null) return Backend.Res.status(401);
            State.User u = r.db.userByName(r.str("userName"));
            return Backend.obj("following", Backend.obj("result", u != null && r.user.following.contains(u.id)));
        });
        b.on("follow_user", r -> {
            State.User u = r.db.userByName(r.str("userName"));
            if (r.user == null || u == null) return Backend.Res.status(r.user == null ? 401 : 404);
            if (u == r.user || u.blocked.contains(r.user.id)) return Backend.Res.status(403);
            r.db.follow(r.user, u, new Date());
            return new JsonObject();
        });
        b.on("unfollow_user", r -> {
            State.User u = r.db.userByName(r.str("userName"));
            if (r.user == null || u == null) return Backend.Res.status(r.user == null ? 401 : 404);
            r.user.following.remove(u.id);
            return new JsonObject();
        });
        b.on("create_report_user_webcall", r -> {
            State.User u = r.db.userByName(r.str("targetUsername"));
            if (r.user == null || u == null) return Backend.Res.status(r.user == null ? 401 : 404);
            Map<String, String> report = new HashMap<>();
            report.put("kind", "user");
            report.put("reporter", r.user.username);
            report.put("target", u.username);
            report.put("message", r.str("message"));
            r.db.reports.add(report);
            return new JsonObject();
        });
        // The settings calls answer 200 with JSON, their refusals included (the app shows any other answer as a failed request).
        b.on("update_webcall_email", r -> {
            String email = r.str("email"), bad = settingsCheck(r, r.str("password"));
            if (bad == null && (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) bad = "A valid e-mail address is required";
            else if (bad == null && r.db.users.stream().anyMatch(x -> x != r.user && email.trim().equalsIgnoreCase(x.email)))
                bad = "That e-mail address is already registered";
            if (bad != null) return Backend.dialogError("Error", bad);
            r.user.email = email.trim();
            return Backend.obj("user", Backend.obj("success", true, "email", r.user.email));
        });
        b.on("update_webcall_password", r -> {
            String bad = settingsCheck(r, r.str("OldPassword")), pw = r.str("NewPassword");
            if (bad == null && (pw == null || !pw.equals(r.str("ConfirmPassword")))) bad = "The new passwords do not match";
            if (bad != null) return Backend.dialogError("Error", bad);
            r.user.hash = pw;
            return Backend.obj("user", Backend.obj("success", true));
        });
        b.on("update_webcall_username", r -> {
            String name = r.str("username"), bad = settingsCheck(r, r.str("password"));
            if (bad == null) bad = AccountEndpoints.badName(r, name);
            if (bad != null) return Backend.dialogError("Error", bad);
            r.user.username = name.trim();
            return Backend.obj("user", Backend.obj("username", r.user.username));
        });
        // [{"Id", "Title", "Description", "ImageURL", "ThumbnailURL", "Flagged"}]
        b.on("user_avatar_presets_webcall", r -> Arrays.stream(AVATARS).map(a -> Backend.obj("Id", a[0], "Title", a[1],
                "Description", a[1] + " circle", "ImageURL", State.mediaUrl(a[2]), "ThumbnailURL", State.mediaUrl(a[2]), "Flagged", "false"))
                .collect(Collectors.toList()));
        // {"avatarId"} -> {"user": {"userAvatarUrl"}}; 401 with the error without a session.
        b.on("update_webcall_avatar", r -> {
            if (r.user == null) return Backend.Res.json(401, Backend.dialogError("Error", "You must be logged in"));
            String[] avatar = Arrays.stream(AVATARS).filter(a -> a[0].equals(r.str("avatarId"))).findFirst().orElse(null);
            if (avatar == null) return Backend.dialogError("Error", "There is no such avatar");
            r.user.avatar = avatar[2];
            return Backend.obj("user", Backend.obj("userAvatarUrl", r.db.avatarUrl(r.user)));
        });
        // Sent without the cookie, so there is no session to end here.
        b.on("logout_webcall", r -> new JsonObject());
    }

    /** Why a settings change is refused (no session, wrong current password hash), or null. */
    private static String settingsCheck(Backend.Req r, String hash) {
        if (r.user == null) return "You must be logged in";
        return r.user.hash != null && r.user.hash.equalsIgnoreCase(String.valueOf(hash)) ? null : "The password is not correct";
    }

    private static Object stats(Backend.Req r) {
        State.User u = r.db.userByName(r.q("username"));
        if (u == null) return Backend.Res.status(404);
        int[] p = r.db.points(u);
        JsonObject user = Backend.obj("username", u.username, "userAvatarUrl", r.db.avatarUrl(u),
                "contentUploadCount", r.db.contents.stream().filter(c -> c.uploaderId.equals(u.id)).count(),
                "contentUpvoteCount", r.db.contents.stream().filter(c -> c.up.contains(u.id)).count(), "userRating", p[0],
                "numberOfUsersBeingFollowedBy", r.db.users.stream().filter(x -> x.following.contains(u.id)).count(),
                "numberOfUsersIsFollowing", u.following.size(), "userLeaderboardStats", r.db.leaderboardStats(u));
        return Backend.obj("user", user);
    }

    private static Object uploads(Backend.Req r, Predicate<State.Content> filter) {
        State.User u = r.db.userByName(r.str("UserName"));
        return u == null ? new JsonArray() : r.db.list(c -> c.uploaderId.equals(u.id) && filter.test(c), r.str("sortOrder"), r.num("skip", 0), r.num("count", 0));
    }

    private static Object upvotes(Backend.Req r, Predicate<State.Content> filter) {
        State.User u = r.db.userByName(r.str("UserName"));
        return u == null ? new JsonArray() : r.db.list(c -> c.up.contains(u.id) && filter.test(c), r.str("sortOrder"), r.num("skip", 0), r.num("count", 0));
    }

    /** The user's upvoted items, the latest upvote first. */
    private static Object upvotesByTime(Backend.Req r) {
        State.User u = r.db.userByName(r.str("UserName"));
        JsonArray a = new JsonArray();
        if (u == null) return a;
        Map<String, Date> votedAt = new HashMap<>();
        for (State.Activity x : r.db.activities)
            if (x.type == State.LIKED && x.actorId.equals(u.id) && (!votedAt.containsKey(x.contentId) || votedAt.get(x.contentId).before(x.time)))
                votedAt.put(x.contentId, x.time);
        r.db.contents.stream().filter(c -> c.up.contains(u.id)).sorted(Comparator.comparing((State.Content c) -> votedAt.get(c.id),
                Comparator.nullsLast(Comparator.reverseOrder()))).skip(Math.max(r.num("skip", 0), 0))
                .limit(Math.max(r.num("count", 0), 0)).forEach(c -> a.add(r.db.contentJson(c)));
        return a;
    }
}
