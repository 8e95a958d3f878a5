/*
 * Holds one queued upload: its token, title, image URL, description, tags, time and an int status.
 */
package com.fendavio.funnypics.models;

public class PendingUpload {

	public String queueTokenId;
	public String contentTitle;
	public String imageUrl;
	public String contentDescription;
	public String tags;
	public String timeStamp;
	public int status;
}
