/*
 * Base for result parsers bound to one numeric message id, which is fixed at construction.
 */
package com.melritix.lanet.server.core.tech.syslog.parser;

public abstract class CiscoASASyslogMessageResultParser implements SyslogMessageResultParser{
	private int id;

	public int getId() {
		return id;
	}

	public CiscoASASyslogMessageResultParser(int id) {
		this.id = id;
	}
}
