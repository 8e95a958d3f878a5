/*
 * Error record with getters only; no code in the class assigns its three fields.
 */
package com.fendavio.funnypics.models;

public class ErrorResponse {

	private String error;
	private String message;
	private boolean visible;

	public String getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public boolean isVisible() {
		return visible;
	}
}
