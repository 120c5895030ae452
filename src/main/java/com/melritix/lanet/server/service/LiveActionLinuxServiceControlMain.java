/*
 * Adapts the Apache Commons Daemon lifecycle to the server main: init keeps the launcher's
 * arguments, start and stop pass those same arguments to the server's static start and stop, and
 * destroy does nothing.
 */
package com.melritix.lanet.server.service;

import com.melritix.lanet.server.main.LiveActionServerMain;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

/**
 * This class controls the LiveNX Linux Service (exposing start and stop functions).
 */
public class LiveActionLinuxServiceControlMain implements Daemon
{

	/**
	 * Volatile so the array stored by init is visible to whichever thread later calls start or
	 * stop.
	 */
	private volatile String[] arguments;

	@Override
	public void init(DaemonContext dc) throws DaemonInitException, Exception
	{
		arguments = dc.getArguments();
	}

	@Override
	public void start() throws Exception
	{
		LiveActionServerMain.start(arguments);
	}

	@Override
	public void stop() throws Exception
	{
		LiveActionServerMain.stop(arguments);
	}

	@Override
	public void destroy()
	{
	}

}
