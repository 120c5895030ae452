/*
 * Common view of a syslog line, exposing only its raw message text.
 */
package com.melritix.lanet.server.core.tech.syslog.parser;

public interface SyslogEntry{
	public String getMessage();
}
