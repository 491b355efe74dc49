/*
 * Checked exception for sticker picker errors with an optional integer code, which stays 0 when
 * built from a message alone.
 */
package com.cyvabex.im.sticker.smileypick;

public class SmileyException extends Exception {

	private static final long serialVersionUID = 1L;
	private int errorCode;

	public SmileyException(String string) {
		super(string);
	}
	
	public SmileyException(String string, int errorCode) {
		super(string);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
