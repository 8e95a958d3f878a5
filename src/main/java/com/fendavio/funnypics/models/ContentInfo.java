/*
 * Wraps one content item's JSON object and exposes its fields through read-only getters built on
 * org.json's opt methods, so a missing key gives a fallback instead of an exception. The
 * top-comment getters index into the TopComments array and fall back to an empty string, false or
 * null when the array or entry is absent. Leaderboard stats, for the uploader or a comment's
 * author, go through Gson to become UserStats.LeaderboardStat arrays. The object is built from a
 * JSON string or an existing JSONObject, and toString gives the JSON text back.
 */
package com.fendavio.funnypics.models;

import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentInfo {

    /**
     * The key constants are the JSON field names read from the backing object; the getters pass
     * them to optString or optJSONArray.
     */
    public static final String KEY_IMAGEID = "ImageID";
    public static final String KEY_IMAGEURL = "ImageURL";

    public static final String KEY_TOPCOMMENTS = "TopComments";
    public static final String KEY_TOPCOMMENTS_COMMENTBODY = "CommentBody";
    public static final String KEY_TOPCOMMENTS_USERAVATAR_URL = "UserAvatarUrl";
    public static final String KEY_TOPCOMMENTS_USERNAME = "Username";
    public static final String KEY_TOPCOMMENTS_USERLEADERBOARDSTATS = "UserLeaderboardStats";
    public static final String KEY_TOPCOMMENTS_COMMENTSCORE = "";
    public static final String KEY_TOPCOMMENTS_COMMENTUPVOTESCOUNT = "";
    public static final String KEY_TOPCOMMENTS_COMMENTDOWNVOTESCOUNT = "";

    public static final String KEY_COMMENTCOUNT = "CommentCount";
    public static final String KEY_UPVOTECOUNT = "UpVoteCount";
    public static final String KEY_DOWNVOTECOUNT = "DownVoteCount";
    public static final String KEY_SHARES = "Shares";
    public static final String KEY_DOWNLOADS = "Downloads";
    public static final String KEY_UPLOADER = "Uploader";
    public static final String KEY_UPLOADERAVATAR_URL = "UploaderAvatarUrl";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_DESCRIPTION = "Description";
    public static final String KEY_TAGS = "Tags";
    public static final String KEY_ATTRIBUTION = "Attribution";
    public static final String KEY_CONTENTTYPE = "ContentType";
    public static final String KEY_CREATETIME = "CreateTime";
    public static final String KEY_USERLEADERBOARDSTATS = "UserLeaderboardStats";
    public static final String KEY_SHAREURL = "ShareURL";
    public static final String KEY_THUMBNAILURL = "ThumbnailURL";

    private static final String TAG = "ContentInfo";

    /**
     * The one object every getter reads; only the constructors assign it, so a ContentInfo stays
     * tied to what it was built from.
     */
    private JSONObject imageInfo;

    /**
     * On malformed input the exception is logged and not rethrown, so construction always
     * completes, and the getters then read an empty object as if every key were missing.
     */
    public ContentInfo(String data) {
        try {
            imageInfo = new JSONObject(data);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating the ContentInfo object from the JSON string.", e);
            imageInfo = new JSONObject();
        }
    }

    /**
     * Keeps the given object itself rather than a copy, so later changes the caller makes show
     * through the getters; a null argument makes every getter throw NullPointerException.
     */
    public ContentInfo(JSONObject data) {
        imageInfo = data;
    }

    /**
     * Returns the backing object itself, so edits made through it change what the getters return.
     */
    public JSONObject getAsJsonObject() {
        return imageInfo;
    }

    public String getImageId() {
        // optString gives an empty string when the key is absent and the value's text form
        // otherwise, so callers test for empty rather than null.
        return imageInfo.optString(KEY_IMAGEID);
    }

    public String getImageUrl() {
        return imageInfo.optString(KEY_IMAGEURL);
    }

    /**
     * optJSONObject gives null for a negative or too-large index or a non-object entry, so all of
     * those return false; only a missing array is logged.
     */
    public boolean isThereTopComment(int index) {
        JSONArray topCommentsArray = imageInfo.optJSONArray(KEY_TOPCOMMENTS);
        if (topCommentsArray == null) {
            Log.w(TAG, "Can't find top comments entry in our image data.");
            return false;
        }

        JSONObject topComment = topCommentsArray.optJSONObject(index);
        return (topComment != null);
    }

    /**
     * Same lookup as isThereTopComment; an absent array and an absent entry both give an empty
     * string, so an empty result does not tell which case happened.
     */
    public String getTopCommentBody(int index) {
        JSONArray topCommentsArray = imageInfo.optJSONArray(KEY_TOPCOMMENTS);
        if (topCommentsArray == null) {
            Log.w(TAG, "Can't find top comments entry in our image data.");
            return "";
        }

        JSONObject topComment = topCommentsArray.optJSONObject(index);
        if (topComment != null) {
            return topComment.optString(KEY_TOPCOMMENTS_COMMENTBODY);
        }

        return "";
    }

    public String getTopCommentUserAvatar(int index) {
        JSONArray topCommentsArray = imageInfo.optJSONArray(KEY_TOPCOMMENTS);
        if (topCommentsArray == null) {
            Log.w(TAG, "Can't find top comments entry in our image data.");
            return "";
        }

        JSONObject topComment = topCommentsArray.optJSONObject(index);
        if (topComment != null) {
            return topComment.optString(KEY_TOPCOMMENTS_USERAVATAR_URL);
        }

        return "";
    }

    /**
     * Reads the entry's Username field, with the same empty-string fallbacks as the body getter.
     */
    public String getTopCommentUsername(int index) {
        JSONArray topCommentsArray = imageInfo.optJSONArray(KEY_TOPCOMMENTS);
        if (topCommentsArray == null) {
            Log.w(TAG, "Can't find top comments entry in our image data.");
            return "";
        }

        JSONObject topComment = topCommentsArray.optJSONObject(index);
        if (topComment != null) {
            return topComment.optString(KEY_TOPCOMMENTS_USERNAME);
        }

        return "";
    }

    /**
     * Unlike the string getters, this returns null when there is no array, no entry at index or
     * no stats array in the entry (a missing array is turned into the text "null", which Gson
     * reads as null).
     */
    public UserStats.LeaderboardStat[] getTopCommentLeaderboardStat(int index) {
        JSONArray topCommentsArray = imageInfo.optJSONArray(KEY_TOPCOMMENTS);
        if (topCommentsArray == null) {
            Log.w(TAG, "Can't find top comments entry in our image data.");
            return null;
        }

        JSONObject topComment = topCommentsArray.optJSONObject(index);
        UserStats.LeaderboardStat[] lDataSet = null;
        if (topComment != null) {
            String leaderboadStatString = String.valueOf(topComment.optJSONArray(KEY_TOPCOMMENTS_USERLEADERBOARDSTATS));
            Gson gson = new Gson();
            // Gson fills LeaderboardStat by field name, so an item such as {"Key":1,"Value":40}
            // gives getKey() 1 and getValue() 40.
            lDataSet = gson.fromJson(leaderboadStatString, UserStats.LeaderboardStat[].class);
            return lDataSet;
        }

        return lDataSet;
    }

    /**
     * Counts come back as text: a stored number 12 is returned as "12" by optString, and a missing
     * key as an empty string.
     */
    public String getCommentCount() {
        return imageInfo.optString(KEY_COMMENTCOUNT);
    }

    public String getUpvoteCount() {
        return imageInfo.optString(KEY_UPVOTECOUNT);
    }

    public String getDownvoteCount() {
        return imageInfo.optString(KEY_DOWNVOTECOUNT);
    }

    public String getShareCount() {
        return imageInfo.optString(KEY_SHARES);
    }

    public String getUploaderName() {
        return imageInfo.optString(KEY_UPLOADER);
    }

    public String getUploaderAvatar() {
        return imageInfo.optString(KEY_UPLOADERAVATAR_URL);
    }

    public String getTitle() {
        return imageInfo.optString(KEY_TITLE);
    }

    public String getDesc() {
        return imageInfo.optString(KEY_DESCRIPTION);
    }

    public String getTags() {
        return imageInfo.optString(KEY_TAGS);
    }

    public String getAttribution() {
        return imageInfo.optString(KEY_ATTRIBUTION);
    }

    public String getCreateTime() {
        return imageInfo.optString(KEY_CREATETIME);
    }

    /**
     * Parses the uploader's stats through Gson the same way as the top-comment stats, so a
     * missing stats array gives null.
     */
    public UserStats.LeaderboardStat[] getUploaderLeaderboardStat() {
        String leaderboadStatString = String.valueOf(imageInfo.optJSONArray(KEY_USERLEADERBOARDSTATS));
        Gson gson = new Gson();
        return gson.fromJson(leaderboadStatString, UserStats.LeaderboardStat[].class);
    }

    /**
     * Gives the backing object's JSON text, which the String constructor can parse back into an
     * equivalent ContentInfo.
     */
    public String toString() {
        return imageInfo.toString();
    }
}
