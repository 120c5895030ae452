package com.melritix.lanet.server.core.tech.syslog.parser;

/**
 * This is a generic syslog entry that just stores the message as-is.
 * It does not perform any parsing operations.
 */
public class SimpleSyslogEntry implements SyslogEntry {
	/**
	 * This is the fallback SyslogParser uses when no known vendor format matches.
	 */
	private String message;

	public SimpleSyslogEntry(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

}
