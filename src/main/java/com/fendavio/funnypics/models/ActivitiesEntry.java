/*
 * Holds one activity feed record as public fields: who acted, the type codes, and the target
 * content with its counts. TopComments stays a raw Gson JsonArray rather than typed Comment
 * objects.
 */
package com.fendavio.funnypics.models;

import com.google.gson.JsonArray;

public class ActivitiesEntry {

	public String timeStamp;
	public String userName;
	public String userAvatarUrl;
	public int activityType;
	public String targetName;
	public int subjectType;
	public String targetUrlLink;
	public String ImageURL;
	public String ThumbnailUrl;
	public String ExternalID;
	public int ContentType;
	public String Uploader;
	public String UploaderAvatarUrl;
	public String ShareUrl;
	
	public String Title;
	public String Description;
	public String Tags;
	public int UpVoteCount;
	public int DownVoteCount;
	public int CommentCount;
	public int ShareCount;
	public String Attribution;
	public JsonArray TopComments;
}
