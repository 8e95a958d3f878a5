/*
 * Lets callers show any avatar from just a preview URL and a name.
 */
package com.fendavio.funnypics.models;

public interface UserAvatar {
	
	public String getPreviewUrl();
	
	public String getAvatarName();
}
