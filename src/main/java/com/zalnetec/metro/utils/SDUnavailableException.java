/*
 * Checked exception for unmounted external storage; getMessage returns the text given to the
 * constructor.
 */
package com.zalnetec.metro.utils;

public class SDUnavailableException extends Exception{

	private String msg = null;
	public SDUnavailableException(String message){
		msg = message;
	}
	public String getMessage() {
		return msg;
	}
}
