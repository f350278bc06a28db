/*
 * Checked exception for external storage without enough room; the constructor keeps the message in
 * its own field, which getMessage returns.
 */
package com.zalnetec.metro.utils;

public class SDNotEnouchException extends Exception{
	private static final long serialVersionUID = -4734150730365901317L;
	private String msg = null;
	public SDNotEnouchException(String message){
		msg = message;
	}
	public String getMessage() {
		return msg;
	}
}
