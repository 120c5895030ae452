/*
 * Immutable snapshot of one queue's name, capacity and current size. Only the name is checked, for
 * null; capacity and size are stored as given.
 */
package com.melritix.commons.concurrent.pipeline;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class QueueInfo {
	private final String queueName;
	private final int capacity;
	private final int size;
	
	public QueueInfo(final String queueName, final int capacity, final int size) {
		ValidationUtils.checkNull(queueName);
		this.queueName = queueName;
		this.capacity = capacity;
		this.size = size;
	}
	
	public String getQueueName() {
		return queueName;
	}
	
	public int getCapacity() {
		return capacity;
	}
	
	public int getSize() {
		return size;
	}
}
