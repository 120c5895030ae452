/*
 * Relays every InvocationMsg it receives to a child InvocationActor built around the given
 * processor, so the processor is reached only through that child and never called directly from
 * this actor.
 */
package com.melritix.lanet.server.core.tech.tagging.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.processor.UserDefinedEntityPropertiesProcessor;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

/**
 * An actor that forwards invocation messages back to the given processor. 
 */
public class AnalyticsNodeUserDefinedEntityPropertiesActor extends AbstractActor {

	private final ActorRef processorActorProxy;

	private AnalyticsNodeUserDefinedEntityPropertiesActor(
			UserDefinedEntityPropertiesProcessor userDefinedEntityProcessor){

		ValidationUtils.checkNull(userDefinedEntityProcessor);
		// The child is created once, in the constructor, under this actor's context, so Akka stops
		// it when this actor stops.
		processorActorProxy = context().actorOf(InvocationActor.props(userDefinedEntityProcessor));
	}

	public static Props props(UserDefinedEntityPropertiesProcessor userDefinedEntityProcessor) {
		return Props.create(AnalyticsNodeUserDefinedEntityPropertiesActor.class, userDefinedEntityProcessor);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {
		if (msg instanceof InvocationMsg) {	
			forward(processorActorProxy, msg);
			return true;
		}

		// Anything other than an InvocationMsg is reported as not handled.
		return false;
	}
}
