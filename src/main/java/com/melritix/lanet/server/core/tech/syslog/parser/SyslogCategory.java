package com.melritix.lanet.server.core.tech.syslog.parser;

/**
 * Declares no constants, so any SyslogCategory reference can only be null.
 */
public enum SyslogCategory {
	/*
	 * Please do NOT just add categories here without handling the logic involved with the new categories
	 * in the different syslog entry implementations.
	 */
	;
}
