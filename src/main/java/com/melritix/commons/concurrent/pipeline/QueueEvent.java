/*
 * Kinds of event a QueueListener receives through queueEvent.
 */
package com.melritix.commons.concurrent.pipeline;

public enum QueueEvent {
	ENQUEUED,
	DROPPED;
}
