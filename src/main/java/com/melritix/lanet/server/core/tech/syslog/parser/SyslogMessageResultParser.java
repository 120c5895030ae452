/*
 * Contract for turning one message string into a map of named result fields.
 */
package com.melritix.lanet.server.core.tech.syslog.parser;

import java.util.Map;

public interface SyslogMessageResultParser {
	public Map<String, String> parse(String message);
}
