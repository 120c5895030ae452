/*
 * Adapts LiveActionNodeMaster to the Apache Commons Daemon lifecycle. It keeps the arguments from
 * init and passes them to the master's start and stop.
 */
package com.melritix.lanet.node.main;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class LiveActionNodeMasterDaemon implements Daemon{
	/**
	 * Volatile because init, start and stop may be called from different threads.
	 */
	private volatile String[] args;
	
	public void init(DaemonContext dc) throws DaemonInitException, Exception {
		this.args = dc.getArguments();
	}

	public void start() throws Exception {		
		LiveActionNodeMaster.start(args);
	}

	public void stop() throws Exception {
		LiveActionNodeMaster.stop(args);
	}

	public void destroy() {}

}
