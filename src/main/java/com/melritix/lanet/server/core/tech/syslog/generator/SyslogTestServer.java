/*
 * Starts a UDP syslog receiver from syslog4j and attaches one handler that logs the message text,
 * sending host, facility and level of each received event as four separate lines. main returns
 * right after attaching the handler, leaving reception to the threaded server instance.
 */
package com.melritix.lanet.server.core.tech.syslog.generator;

import com.melritix.commons.util.Log4jUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.productivity.java.syslog4j.server.SyslogServer;
import org.productivity.java.syslog4j.server.SyslogServerEventHandlerIF;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;
import org.productivity.java.syslog4j.server.SyslogServerIF;

public class SyslogTestServer {

	private static final Logger LOGGER = LogManager.getLogger();

	public static void main(String[] args) {
		Log4jUtils.configureConsoleAppender();
		SyslogServerIF syslogServer = SyslogServer.getThreadedInstance("udp");
		syslogServer.getConfig().addEventHandler(new SyslogServerEventHandlerIF() {

			private static final long serialVersionUID = 1L;

			@Override
			public void event(SyslogServerIF server, SyslogServerEventIF event) {
				// Four separate calls, so one event yields four log lines that other output can
				// interleave.
				LOGGER.info("getMessage: " + event.getMessage());
				LOGGER.info("getHost: " + event.getHost());
				LOGGER.info("getFacility: " + event.getFacility());
				LOGGER.info("getLevel: " + event.getLevel());
			}

		});
	}

}
