/*
 * Avatar record whose fields have no setters. It serves the UserAvatar interface by returning its
 * thumbnail URL as the preview and its title as the name. ImageURL and Flagged play no part in the
 * interface, and Flagged is only printed by toString.
 */
package com.fendavio.funnypics.models;

public class UserAvatarPreset implements UserAvatar {

	private String Id;
	private String Title;
	private String Description;
	private String ImageURL;
	private String ThumbnailURL;
	private String Flagged;

	public String getId() {
		return Id;
	}

	public String getTitle() {
		return Title;
	}

	public String getDescription() {
		return Description;
	}

	public String getImageURL() {
		return ImageURL;
	}

	public String getThumbnailURL() {
		return ThumbnailURL;
	}

	public String toString() {
		String NEWLINE = System.getProperty("line.separator");
		return "Id: " + Id + NEWLINE + "Title: " + Title + NEWLINE
				+ "Description: " + Description + NEWLINE + "ImageURL: "
				+ ImageURL + NEWLINE + "ThumbnailURL: " + ThumbnailURL
				+ NEWLINE + "Flagged: " + Flagged;
	}

	@Override
	public String getPreviewUrl() {
		return getThumbnailURL();
	}

	@Override
	public String getAvatarName() {
		return getTitle();
	}

}
