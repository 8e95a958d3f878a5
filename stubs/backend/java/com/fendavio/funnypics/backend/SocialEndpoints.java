// Stands in for the app's web service: activity streams, the leaderboard, follower lists and blocking.
package com.fendavio.funnypics.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Date;
import java.util.function.BiPredicate;

class SocialEndpoints implements Backend.Endpoints {
    @Override
    public void register(Backend b) {
        // What the user did.
        b.on("activities_user_history", r -> activities(r, (u, a) -> a.actorId.equals(u.id)));
        // What others did on the user's items, and what the users the user follows did.
        b.on("activities_on_user", r -> activities(r, (u, a) -> !a.actorId.equals(u.id)
                && (u.id.equals(a.targetUserId) || u.following.contains(a.actorId))));
        b.on("activities_leaderboard_web_call", r -> {
            JsonObject set = new JsonObject();
            Date now = new Date();
            for (int k = 0; k < 5; k++) {
                JsonArray board = new JsonArray();
                int rank = 0;
                for (State.User u : r.db.ranking(k)) {
                    if (rank++ < r.num("skip", 0)) continue;
                    if (board.size() >= r.num("count", 10)) break;
                    board.add(Backend.obj("rank", rank, "userId", u.username, "userAvatarUrl", r.db.avatarUrl(u),
                            "pointValue", r.db.points(u)[k], "timeStamp", now));
                }
                set.add(String.valueOf(k), board);
            }
            return Backend.obj("leaderboardDataSet", set);
        });
        b.on("get_following_list_by_username_nounauthorization", r -> users(r, (x, u) -> x.following.contains(u.id)));
        b.on("get_followed_list_by_username_nounauthorization", r -> users(r, (x, u) -> u.following.contains(x.id)));
        // The named user's blocked list, only to that user.
        b.on("get_blocked_user_list", r -> r.user == null ? Backend.Res.status(401) : users(r, (x, u) -> x.id.equals(r.user.id) && x.blocked.contains(u.id)));
        // Blocking drops the follower and keeps them from following again; unblocking lifts that.
        b.on("block_user_from_following", r -> {
            State.User u = r.db.userByName(r.str("userName"));
            if (r.user == null || u == null) return Backend.Res.status(r.user == null ? 401 : 404);
            if (r.json().has("toBlock") && r.json().get("toBlock").getAsBoolean()) {
                r.user.blocked.add(u.id);
                u.following.remove(r.user.id);
            } else r.user.blocked.remove(u.id);
            return new JsonObject();
        });
    }

    /** The user's (body "user": a name, or an id with isObjectId) content activities, newest first with "recent". */
    private static Object activities(Backend.Req r, BiPredicate<State.User, State.Activity> pick) {
        boolean byId = r.json().has("isObjectId") && r.json().get("isObjectId").getAsBoolean();
        State.User u = byId ? r.db.userById(r.str("user")) : r.db.userByName(r.str("user"));
        JsonArray list = new JsonArray();
        if (u == null) return list;
        int subjectType = r.num("subjectType", 0);
        boolean recent = !r.json().has("recent") || r.json().get("recent").getAsBoolean();
        Comparator<State.Activity> byTime = Comparator.comparing((State.Activity a) -> a.time);
        r.db.activities.stream().filter(a -> a.contentId != null && r.db.contentById(a.contentId) != null && pick.test(u, a)
                        && (subjectType == 0 || a.subjectType == subjectType))
                .sorted(recent ? byTime.reversed() : byTime).skip(Math.max(r.num("skip", 0), 0)).limit(Math.max(r.num("count", 20), 0))
                .forEach(a -> {
                    State.Content c = r.db.contentById(a.contentId);
                    State.User actor = r.db.userById(a.actorId);
                    list.add(Backend.obj("userName", actor.username, "userAvatarUrl", r.db.avatarUrl(actor),
                            "activityType", a.type, "subjectType", a.subjectType, "ExternalID", c.id, "Title", c.title,
                            "ThumbnailUrl", State.mediaUrl(c.thumb), "ContentType", c.type, "timeStamp", a.time));
                });
        return list;
    }

    /** [{username, userAvatarUrl}] of the users u for whom pick(x = the named user, u) holds. */
    private static Object users(Backend.Req r, BiPredicate<State.User, State.User> pick) {
        State.User x = r.db.userByName(r.str("userName"));
        JsonArray list = new JsonArray();
        if (x != null) for (State.User u : r.db.users)
            if (pick.test(x, u)) list.add(Backend.obj("username", u.username, "userAvatarUrl", r.db.avatarUrl(u)));
        return list;
    }
}
