/*
 * Avatar built straight from a name and a preview URL. Unlike the preset avatar, both values can
 * be replaced later through setters, and the getters return whatever was last set.
 */
package com.fendavio.funnypics.models;

public class UserAvatarDefault implements UserAvatar {
	
	private String Url;
	private String mAvatarName;

	public UserAvatarDefault(String avatarName, String previewUrl) {
		mAvatarName = avatarName;
		Url = previewUrl;
	}

	@Override
	public String getPreviewUrl() {
		return Url;
	}

	@Override
	public String getAvatarName() {
		return mAvatarName;
	}
	
	public void setPreviewUrl(String url) {
		Url = url;
	}
	
	public void setAvatarName(String name) {
		mAvatarName = name;
	}

	public String toString() {
		String NEWLINE = System.getProperty("line.separator");
		return "Url: " + Url + NEWLINE +
				"Avatar name: " + mAvatarName;
	}

}
