package com.melritix.lanet.server.core.tech.syslog.parser;

import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.MSSyslogEntry;

public class SyslogParser { 
	/**
	 * A null message throws NullPointerException.
	 */
	public SyslogEntry parse(String message) { 
		// Order matters: an "%ASA-" message is treated as Cisco even if it also contains
		// "MSWinEventLog".
		if (message.startsWith("%ASA-")) {
			SyslogEntry se = new CiscoASASyslogEntry(message);
			return se;
		}
		
		//assume the syslog message is of Microsoft Windows style if the magic string "MSWinEventLog" is present
		if (message.contains("MSWinEventLog")) 
			return new MSSyslogEntry(message);
		
		SyslogEntry se = new SimpleSyslogEntry(message);
		return se;
	}
}
