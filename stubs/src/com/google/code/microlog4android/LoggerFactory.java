// Stand-in for microlog4android's LoggerFactory (not served by any registry).
package com.google.code.microlog4android;

public class LoggerFactory {

	public static Logger getLogger() {
		return new Logger("microlog");
	}
}
