package com.melritix.lanet.server.core.scheduler;

import org.quartz.InterruptableJob;

/**
 * Jobs must store the result of the execution in a class that can be retrieved
 * once the job is complete. In most cases, storing the result in a member
 * variable should be sufficient. However, any Job that returns a value must
 * implement the ResultJob interface in order for the value to be retrieved by
 * the Scheduler.
 * 
 * @param <V>
 *            the return type
 */
public interface ResultJob<V> extends InterruptableJob {

	/**
	 * @return get the result if it's available.
	 */
	public V getResult();
}
