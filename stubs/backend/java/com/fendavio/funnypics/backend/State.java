// Stands in for the app's web service data (gone): users, sessions, content, comments, follows, activities, in memory.
package com.fendavio.funnypics.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class State {
    /** Value of the app's string md5_funnyism_key (src/main/res/values/strings.xml). */
    public static final String MD5_KEY = "funnypics-password-salt";
    /** The app's integers actionType* and subjectType* (src/main/res/values/integers.xml). */
    public static final int UPLOADED = 1, COMMENTED = 2, FRIENDED = 3, LIKED = 4, DISLIKED = 5;
    public static final int SUBJECT_COMMENT = 1, SUBJECT_IMAGE = 2, SUBJECT_CONTENT = 3;

    public static class User {
        public String id, username, email, hash, avatar, facebookToken;
        public Date created = new Date();
        /** Ids of the users this user follows, and of those this user blocked from following them. */
        public final Set<String> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        public int referrals;
    }

    public static class Content {
        public String id, uploaderId, title, description, image, thumb;
        public List<String> tags = new ArrayList<>();
        public boolean nsfw;
        /** ContentType: 0 image, 1 mp4, 2 gif (played as the .mp4 beside it). */
        public int type, width, height, downloads, shares;
        public Date created = new Date();
        /** User ids. */
        public final Set<String> up = new LinkedHashSet<>(), down = new LinkedHashSet<>(), favs = new LinkedHashSet<>();
    }

    public static class Comment {
        public String id, contentId, userId, parentId = "", body;
        public Date created;
        public final Set<String> up = new LinkedHashSet<>(), down = new LinkedHashSet<>();
    }

    public static class Activity {
        public int type, subjectType;
        public String actorId, targetUserId, contentId, commentId;
        public Date time;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Content> contents = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Activity> activities = new ArrayList<>();
    /** Reports filed: {kind, reporter, target, message}. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    /** Mails the server "sent" (password recovery): address -> text. */
    public final List<String[]> mails = new ArrayList<>();
    /** Session id -> user id. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Files stored at run time (uploads), served under media/. */
    public final Map<String, byte[]> media = new HashMap<>();
    /** Free room for a part's own state (cleared by reset). */
    public final Map<String, Object> misc = new HashMap<>();
    private int counter;

    /** Loads the seed (backend/seed.json), replaying its uploads, votes, comments and follows as activities. */
    State() {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                State.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = addUser(o.get("username").getAsString(), o.get("email").getAsString(), hash(o.get("password").getAsString()));
            u.id = o.get("id").getAsString();
            u.avatar = str(o, "avatar");
            u.facebookToken = str(o, "facebookToken");
            u.referrals = o.has("referrals") ? o.get("referrals").getAsInt() : 0;
            u.created = new Date(now - 86400000L * 30);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = userByName(o.get("username").getAsString());
            for (String f : names(o, "following")) follow(u, userByName(f), new Date(now - 86400000L));
            for (String b : names(o, "blocked")) u.blocked.add(userByName(b).id);
        }
        for (JsonElement e : seed.getAsJsonArray("contents")) {
            JsonObject o = e.getAsJsonObject();
            Content c = new Content();
            c.id = o.get("id").getAsString();
            c.uploaderId = userByName(o.get("uploader").getAsString()).id;
            c.title = o.get("title").getAsString();
            c.description = str(o, "description");
            c.tags = names(o, "tags");
            c.nsfw = o.has("nsfw") && o.get("nsfw").getAsBoolean();
            c.type = o.has("type") ? o.get("type").getAsInt() : 0;
            c.image = o.get("image").getAsString();
            c.thumb = o.get("thumb").getAsString();
            c.width = o.get("width").getAsInt();
            c.height = o.get("height").getAsInt();
            c.created = new Date(now - o.get("age").getAsLong() * 60000);
            addContent(c);
            Date later = new Date(c.created.getTime() + 60000);
            for (String n : names(o, "up")) voteContent(userByName(n), c, 1, later);
            for (String n : names(o, "down")) voteContent(userByName(n), c, -1, later);
            for (String n : names(o, "favs")) c.favs.add(userByName(n).id);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) seedComment(e.getAsJsonObject(), "", now);
    }

    private void seedComment(JsonObject o, String parentId, long now) {
        Comment c = addComment(userByName(o.get("user").getAsString()), contentById(o.get("content").getAsString()),
                parentId, o.get("body").getAsString(), new Date(now - o.get("age").getAsLong() * 60000));
        for (String n : names(o, "up")) c.up.add(userByName(n).id);
        for (String n : names(o, "down")) c.down.add(userByName(n).id);
        if (o.has("replies")) for (JsonElement r : o.getAsJsonArray("replies")) {
            r.getAsJsonObject().add("content", o.get("content"));
            seedComment(r.getAsJsonObject(), c.id, now);
        }
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }

    private static List<String> names(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsString());
        return l;
    }

    /** The app's password hash: upper-case hex MD5 of UTF-8(p + md5_funnyism_key). */
    public static String hash(String p) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((p + MD5_KEY).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new 24-hex id whose first 8 digits are the time in seconds (as the app rebuilds comment ids). */
    public String newId(Date time) { return String.format("%08x%010x%06x", time.getTime() / 1000, 0, ++counter); }

    // ---- users and sessions
    public User addUser(String username, String email, String hash) {
        User u = new User();
        u.id = newId(u.created);
        u.username = username;
        u.email = email;
        u.hash = hash;
        users.add(u);
        return u;
    }

    /** By user name (case-insensitive), or null. */
    public User userByName(String name) {
        return name == null ? null : users.stream().filter(u -> u.username.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    public User userById(String id) { return users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null); }

    /** Avatar URL, never "" (Picasso rejects it). */
    public String avatarUrl(User u) { return mediaUrl(u.avatar == null ? "avatar_default.png" : u.avatar); }

    /** URL of a media file name, or the URL itself when already absolute. */
    public static String mediaUrl(String f) { return f.startsWith("http") ? f : Backend.url("media/" + f); }

    /** Opens a session for u; returns the Set-Cookie value (Expires, no Max-Age, Path=/). */
    public String openSession(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        return "sid=" + sid + "; Expires=" + Backend.utc("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
                .format(new Date(System.currentTimeMillis() + 30L * 86400000)) + "; Path=/";
    }

    User sessionUser(String sid) { return sid == null ? null : userById(sessions.get(sid)); }

    // ---- actions (each recorded as an activity)
    public Activity log(int type, int subjectType, User actor, String targetUserId, String contentId, String commentId, Date time) {
        Activity a = new Activity();
        a.type = type;
        a.subjectType = subjectType;
        a.actorId = actor.id;
        a.targetUserId = targetUserId;
        a.contentId = contentId;
        a.commentId = commentId;
        a.time = time;
        activities.add(a);
        return a;
    }

    public static int subjectOf(Content c) { return c.type == 0 ? SUBJECT_IMAGE : SUBJECT_CONTENT; }

    public void follow(User who, User whom, Date time) {
        if (who.following.add(whom.id)) log(FRIENDED, 0, who, whom.id, null, null, time);
    }

    public Content addContent(Content c) {
        contents.add(c);
        log(UPLOADED, subjectOf(c), userById(c.uploaderId), c.uploaderId, c.id, null, c.created);
        return c;
    }

    /** dir 1 up, -1 down. */
    public void voteContent(User u, Content c, int dir, Date time) {
        c.up.remove(u.id);
        c.down.remove(u.id);
        (dir > 0 ? c.up : c.down).add(u.id);
        log(dir > 0 ? LIKED : DISLIKED, subjectOf(c), u, c.uploaderId, c.id, null, time);
    }

    public Comment addComment(User u, Content c, String parentId, String body, Date time) {
        Comment m = new Comment();
        m.id = newId(time);
        m.contentId = c.id;
        m.userId = u.id;
        m.parentId = parentId == null ? "" : parentId;
        m.body = body;
        m.created = time;
        comments.add(m);
        log(COMMENTED, m.parentId.isEmpty() ? subjectOf(c) : SUBJECT_COMMENT, u, c.uploaderId, c.id, m.id, time);
        return m;
    }

    public Content contentById(String id) { return contents.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }

    public Comment commentById(String id) { return comments.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }

    // ---- points and leaderboard
    /** Points by leaderboard key: 0 overall, 1 voter, 2 commenter, 3 uploader, 4 referrer. */
    public int[] points(User u) {
        int[] p = new int[5];
        for (Activity a : activities) {
            if (!a.actorId.equals(u.id)) continue;
            if (a.type == LIKED || a.type == DISLIKED) p[1]++;
            else if (a.type == COMMENTED) p[2]++;
            else if (a.type == UPLOADED) p[3]++;
        }
        p[4] = u.referrals;
        p[0] = p[1] + p[2] + p[3] + p[4];
        return p;
    }

    /** Users with points on board key, best first (ties by name). */
    public List<User> ranking(int key) {
        return users.stream().filter(u -> points(u)[key] > 0)
                .sorted(Comparator.comparingInt((User u) -> -points(u)[key]).thenComparing(u -> u.username.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
    }

    /** [{"Key":k,"Value":rank}] for k 0..4; rank 1..3 when among the top three of that board, else 0. */
    public JsonArray leaderboardStats(User u) {
        JsonArray a = new JsonArray();
        for (int k = 0; k < 5; k++) {
            int rank = ranking(k).indexOf(u) + 1;
            a.add(Backend.obj("Key", k, "Value", rank > 0 && rank <= 3 ? rank : 0));
        }
        return a;
    }

    // ---- content lists
    public int score(Content c) { return c.up.size() - c.down.size(); }

    /** Items matching, sorted by sortOrder ("hot": score; "top": up votes; else newest first), then skip/count. */
    public JsonArray list(Predicate<Content> filter, String sortOrder, int skip, int count) {
        String s = sortOrder == null ? "" : sortOrder.toLowerCase(Locale.ROOT);
        Comparator<Content> newest = Comparator.comparing((Content c) -> c.created).reversed();
        Comparator<Content> order = s.equals("hot") ? Comparator.comparingInt((Content c) -> -score(c)).thenComparing(newest)
                : s.equals("top") ? Comparator.comparingInt((Content c) -> -c.up.size()).thenComparing(newest) : newest;
        JsonArray a = new JsonArray();
        contents.stream().filter(filter).sorted(order).skip(Math.max(skip, 0)).limit(Math.max(count, 0))
                .forEach(c -> a.add(contentJson(c)));
        return a;
    }

    public static boolean hasTag(Content c, String tag) {
        return tag != null && c.tags.stream().anyMatch(t -> t.trim().equalsIgnoreCase(tag.trim()));
    }

    /** The item as the app's CuratedContentDetailsReponseModel. */
    public JsonObject contentJson(Content c) {
        User up = userById(c.uploaderId);
        List<Comment> top = comments.stream().filter(m -> m.contentId.equals(c.id) && m.parentId.isEmpty())
                .sorted(Comparator.comparingInt((Comment m) -> m.down.size() - m.up.size())).limit(3).collect(Collectors.toList());
        JsonArray tops = new JsonArray();
        for (Comment m : top) {
            User w = userById(m.userId);
            tops.add(Backend.obj("CommentBody", m.body, "CommentDownVotesCount", m.down.size(), "CommentUpVotesCount", m.up.size(),
                    "Username", w.username, "UserAvatarUrl", avatarUrl(w), "CommentScore", m.up.size() - m.down.size(),
                    "UserLeaderboardStats", leaderboardStats(w)));
        }
        String image = mediaUrl(c.image);
        return Backend.obj("Uploader", up.username, "UploaderAvatarUrl", avatarUrl(up), "Tags", String.join(",", c.tags),
                "Title", c.title, "Description", c.description == null ? "" : c.description, "ImageID", c.id, "ImageURL", image,
                "ThumbnailURL", mediaUrl(c.thumb), "Attribution", up.username, "ShareURL", image,
                "CreateTime", c.created, "DownVoteCount", c.down.size(), "UpVoteCount", c.up.size(),
                "CommentCount", comments.stream().filter(m -> m.contentId.equals(c.id)).count(), "ContentType", c.type,
                "OriginalImageHeight", c.height, "OriginalImageWidth", c.width, "TopComments", tops,
                "Downloads", c.downloads, "Shares", c.shares, "UserLeaderboardStats", leaderboardStats(up));
    }
}
