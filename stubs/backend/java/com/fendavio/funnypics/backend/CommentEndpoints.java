// Stands in for the app's web service: comments (list, create, vote, update).
package com.fendavio.funnypics.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** An item's comments with one level of replies, posting, voting and editing. */
class CommentEndpoints implements Backend.Endpoints {
    @Override
    public void register(Backend b) {
        // sort: "confidence" (lower bound of the up-vote share), "oldest", or newest first.
        b.on("get_content_comments", r -> {
            String sort = String.valueOf(r.q("sort"));
            Comparator<State.Comment> newest = Comparator.comparing((State.Comment m) -> m.created).reversed();
            Comparator<State.Comment> order = sort.equals("oldest") ? newest.reversed()
                    : sort.equals("confidence") ? Comparator.comparingDouble((State.Comment m) -> -confidence(m)).thenComparing(newest) : newest;
            JsonArray list = new JsonArray();
            for (State.Comment m : comments(r.db, r.q("contentId"), "", order)) {
                JsonObject row = commentJson(r.db, m);
                JsonArray children = new JsonArray();
                for (State.Comment reply : comments(r.db, r.q("contentId"), m.id, newest.reversed())) {
                    children.add(commentJson(r.db, reply));
                }
                row.add("children", children);
                list.add(row);
            }
            return list;
        });

        // A reply to a reply goes under its top-level comment: the list has one level of replies.
        b.on("comment_webcall_create", r -> {
            if (r.user == null) return Backend.Res.status(401);
            State.Content c = r.db.contentById(r.str("picture_id"));
            String body = r.str("body"), parentId = r.str("parent_id") == null ? "" : r.str("parent_id");
            State.Comment parent = r.db.commentById(parentId);
            if (c == null) return Backend.error("This picture does not exist.");
            if (body == null || body.trim().isEmpty()) return Backend.error("The comment is empty.");
            if (!parentId.isEmpty() && (parent == null || !parent.contentId.equals(c.id))) return Backend.error("That comment does not exist.");
            State.Comment m = r.db.addComment(r.user, c, parent == null ? "" : parent.parentId.isEmpty() ? parent.id : parent.parentId, body, new Date());
            return Backend.obj("success", true, "commentbody", m.body, "commentid", m.id, "username", r.user.username);
        });

        b.on("comment_webcall_like", r -> vote(r, 1));
        b.on("comment_webcall_dislike", r -> vote(r, -1));
        b.on("comment_webcall_unlike", r -> vote(r, 0));

        b.on("comment_webcall_update", r -> {
            if (r.user == null) return Backend.Res.status(401);
            State.Comment m = r.db.commentById(r.str("commentID"));
            String body = r.str("body");
            if (m == null) return Backend.error("That comment does not exist.");
            if (!m.userId.equals(r.user.id)) return Backend.error("You can only edit your own comments.");
            if (body == null || body.trim().isEmpty()) return Backend.error("The comment is empty.");
            m.body = body;
            return Backend.obj("success", true, "commentid", m.id);
        });
    }

    /** dir 1 like, -1 dislike (each replaces the user's other vote), 0 takes the user's vote back. */
    private static Object vote(Backend.Req r, int dir) {
        if (r.user == null) return Backend.Res.status(401);
        State.Comment m = r.db.commentById(r.str("commentID"));
        if (m == null) return Backend.error("That comment does not exist.");
        m.up.remove(r.user.id);
        m.down.remove(r.user.id);
        if (dir != 0) {
            (dir > 0 ? m.up : m.down).add(r.user.id);
            r.db.log(dir > 0 ? State.LIKED : State.DISLIKED, State.SUBJECT_COMMENT, r.user, m.userId, m.contentId, m.id, new Date());
        }
        return Backend.obj("success", true, "commentId", m.id);
    }

    private static List<State.Comment> comments(State db, String contentId, String parentId, Comparator<State.Comment> order) {
        return db.comments.stream().filter(m -> m.contentId.equals(contentId) && m.parentId.equals(parentId))
                .sorted(order).collect(Collectors.toList());
    }

    /** Wilson lower bound (95%) of the share of up votes. */
    private static double confidence(State.Comment m) {
        double n = m.up.size() + m.down.size(), z = 1.96;
        if (n == 0) return 0;
        double p = m.up.size() / n;
        return (p + z * z / (2 * n) - z * Math.sqrt((p * (1 - p) + z * z / (4 * n)) / n)) / (1 + z * z / n);
    }

    /** The app's ObjectId parts of a 24-hex id: 8, 6, 4 and 6 hex digits. */
    private static JsonObject objectId(String hex) {
        return Backend.obj("Timestamp", Long.parseLong(hex.substring(0, 8), 16), "Machine", Long.parseLong(hex.substring(8, 14), 16),
                "Pid", Long.parseLong(hex.substring(14, 18), 16), "Increment", Long.parseLong(hex.substring(18, 24), 16));
    }

    private static JsonObject commentJson(State db, State.Comment m) {
        State.User u = db.userById(m.userId);
        JsonObject votes = Backend.obj("up", m.up, "down", m.down, "up_count", m.up.size(), "down_count", m.down.size());
        return Backend.obj("username", u.username, "userAvatarUrl", db.avatarUrl(u), "userLeaderboardStats", db.leaderboardStats(u),
                "comment", Backend.obj("Id", objectId(m.id), "user_id", objectId(u.id), "body", m.body, "votes", votes),
                "children", new JsonArray());
    }
}
