package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.Inbox;

import com.melritix.lanet.server.akka.msg.AckMsg;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Blocking helpers for non-actor threads that read replies from an Akka Inbox.
 */
public final class AkkaBridgeUtils
{
	// -----------------------------------------------------------------------------------------------------------
	// Static Fields
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * Very long timeout for {@link Inbox#receive} (about 243 days).
	 */
	private static final FiniteDuration FOREVER = Duration.create(21000000L,TimeUnit.SECONDS);
	
	// -----------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * Hide constructor.
	 */
	private AkkaBridgeUtils()
	{
		// nothing
	}

	// -----------------------------------------------------------------------------------------------------------
	// Static Methods
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * Waits for the next message from the given {@link Inbox} and verifies that it is an
	 * {@link AckMsg} matching the given original requestId.
	 */
	public static void expectAck(Inbox inbox, int requestId)
	    throws UnexpectedResponseException
	{
		if (inbox == null)
		{
			throw new IllegalArgumentException("inbox is null");
		}
		
		Object ack = receive(inbox);
		
		// Any other message, including an AckMsg for a different request, is consumed from the
		// inbox and then reported in the exception.
		if ((ack instanceof AckMsg)
			&& (((AckMsg)ack).getRequestId() == requestId))
		{
			return; // expected ack
		}
		else
		{
			throw new UnexpectedResponseException(
				String.format(
					"expected AckMsg[?, %s] but received %s",
					requestId,
					ack));
		}
	}
	
	/**
	 * Perform blocking receive on given {@link Inbox} until a message is received.
	 * Internally, just keeps calling {@link Inbox#receive} in a loop until it
	 * returns without timing out.
	 */
	public static Object receive(Inbox inbox)
	{
		if (inbox == null)
		{
			throw new IllegalArgumentException("inbox is null");
		}
		
		// Only TimeoutException is retried. Any other failure from receive propagates to the
		// caller.
		while (true)
		{
			try
			{
				return inbox.receive(FOREVER);
			}
			catch (TimeoutException exception)
			{
				// timed out without any msg; try again
			}
		}
	}
}
