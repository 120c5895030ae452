/*
 * Lifecycle of a service: requests to start, stop or shut down, and waits for each state.
 */
package com.melritix.commons.service;

public interface Service {
	public void start();

	public void stop();

	public void shutDown();

	public void shutDownAndWait();

	public void waitForStart();

	public void waitForStop();

	public void waitForShutDown();
}
