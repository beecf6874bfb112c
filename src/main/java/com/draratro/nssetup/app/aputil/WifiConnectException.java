package com.draratro.nssetup.app.aputil;

/**
 * Thrown when the speaker's network can't be rejoined, or setting up stops before the speaker is reached.
 */
public class WifiConnectException extends Exception {
	/**
	 * Fixed serial version; the class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;
}
