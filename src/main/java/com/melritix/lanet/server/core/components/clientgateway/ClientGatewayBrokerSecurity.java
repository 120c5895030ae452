/*
 * Supplies the client gateway broker's users, its destination permissions and random client stream
 * queue names. The server account's password is generated once when the class loads and is shared
 * by getServerPassword and getAuthenticationUsers, so in-JVM connections built with it
 * authenticate. getActivemqAuthorizationMap builds one entry per destination pattern, each
 * granting read, write and admin to comma-separated group lists. Queue names from
 * getClientStreamQueueNameFactory carry the same prefix that the ClientStream.* permission entry
 * matches.
 */
package com.melritix.lanet.server.core.components.clientgateway;

import com.melritix.commons.text.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.AuthorizationEntry;
import org.apache.activemq.security.AuthorizationMap;
import org.apache.activemq.security.DefaultAuthorizationMap;

@ThreadSafe
public final class ClientGatewayBrokerSecurity
{
	private static final String RANDOM_PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890";
	private static final int RANDOM_PASSWORD_LENGTH = 32;

	private static final String SERVER_USERNAME = "server";
	/**
	 * Fixed for the life of the loaded class, so each new JVM run gets a different value.
	 */
	private static final String SERVER_PASSWORD = generateRandomPassword();

	private static final String CLIENT_STREAM_QUEUE_PREFIX = "ClientStream";
	private static final String REPLY_QUEUE_PREFIX = "ReplyQueue";
	private static final String SESSION_EXPIRED_TOPIC_PREFIX = "SessionExpired";

	public static String getServerUsername()
	{
		return SERVER_USERNAME;
	}

	public static String getServerPassword()
	{
		return SERVER_PASSWORD;
	}

	/**
	 * The group names here must match those used in getActivemqAuthorizationMap; a new list is
	 * built on each call.
	 */
	public static List<AuthenticationUser> getAuthenticationUsers()
	{
		return Arrays.asList(
				new AuthenticationUser(SERVER_USERNAME, SERVER_PASSWORD, "servers"),
				new AuthenticationUser("client", "client", "clients")
		);
	}

	public static AuthorizationMap getActivemqAuthorizationMap() throws Exception
	{
		final String allServersGroup = "servers";
		final String allClientsGroup = "clients";

		final String nobodyGroup = "";
		// Role values are comma-separated group lists, so this one reads clients,servers.
		final String allServersAndClientsGroup = allClientsGroup + "," + allServersGroup;

		// In these patterns > matches every destination and .* matches one further name segment,
		// so ClientStream.* covers a generated ClientStream name but not deeper names. Read and
		// write often differ, e.g. client stream and reply queues are written by servers and read
		// by both groups.
		return new DefaultAuthorizationMap(Arrays.asList(
				makeAuthorization(">", nobodyGroup, nobodyGroup, nobodyGroup), // deny access to all destinations by default
				makeQueueAuthorization("Login", allServersGroup, allClientsGroup, allServersAndClientsGroup), // anybody can login

				// allow servers to do anything related to remote services
				makeQueueAuthorization("ServiceExport", allServersGroup, allClientsGroup, allServersAndClientsGroup),

				// allow servers to do anything related to client/UI sessions
				makeQueueAuthorization("SessionRefresh", allServersGroup, allClientsGroup, allServersAndClientsGroup),
				makeQueueAuthorization("ConnectionRefresh", allServersGroup, allClientsGroup, allServersAndClientsGroup),

				// allow anybody to get their own new client stream queues (written by servers)
				makeQueueAuthorization(CLIENT_STREAM_QUEUE_PREFIX + ".*", allServersAndClientsGroup, allServersGroup, allServersAndClientsGroup),

				// allow servers to publish session expired events - clients can subscribe to their own topics
				makeTopicAuthorization(SESSION_EXPIRED_TOPIC_PREFIX + ".*", allClientsGroup, allServersGroup, allServersAndClientsGroup),

				// allow anybody to get their own reply queues (written by servers)
				makeQueueAuthorization(REPLY_QUEUE_PREFIX + ".*", allServersAndClientsGroup, allServersGroup, allServersAndClientsGroup),

				// allow access to special/reserved destinations
				makeQueueAuthorization("ServiceOutDummy", allServersGroup, allServersGroup, allServersAndClientsGroup),
				makeTopicAuthorization("DevNull", allServersGroup, allServersGroup, allServersAndClientsGroup),
				// advisories name every client's queues: only servers read them, clients just the temporary destination ones their connections watch
				makeTopicAuthorization("ActiveMQ.Advisory.>", allServersGroup, allServersAndClientsGroup, allServersAndClientsGroup),
				makeTopicAuthorization("ActiveMQ.Advisory.TempQueue", allServersAndClientsGroup, allServersAndClientsGroup, allServersAndClientsGroup),
				makeTopicAuthorization("ActiveMQ.Advisory.TempTopic", allServersAndClientsGroup, allServersAndClientsGroup, allServersAndClientsGroup)
		));
	}

	private static String generateRandomPassword()
	{
		// Each call draws a new value; in this code it is called just once, for SERVER_PASSWORD.
		return StringUtils.createRandomGenerator(RANDOM_PASSWORD_CHARS, RANDOM_PASSWORD_LENGTH).get();
	}

	public static Supplier<String> getClientStreamQueueNameFactory()
	{
		// Every call returns a new factory with its own random generator.
		return new ClientStreamQueueNameFactory();
	}

	@ThreadSafe
	private static class ClientStreamQueueNameFactory implements Supplier<String>
	{
		/**
		 * The generator is only called inside synchronized (suffixFactory), so concurrent get()
		 * calls take turns using it.
		 */
		@GuardedBy("self")
		private final Supplier<String> suffixFactory = StringUtils.createRandomGenerator("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 16);

		@Override
		public String get()
		{
			final String suffix;
			synchronized (suffixFactory)
			{
				suffix = suffixFactory.get();
			}

			// Yields ClientStream. followed by 16 random characters, a name matched by the
			// ClientStream.* entry that lets servers write and both groups read.
			return CLIENT_STREAM_QUEUE_PREFIX + "." + suffix;
		}
	}

	private static AuthorizationEntry makeTopicAuthorization(final String topicName, final String readRoles, final String writeRoles, final String adminRoles) throws Exception
	{
		if (topicName == null)
		{
			throw new IllegalArgumentException("topicName is null");
		}

		// A null queue name makes the entry apply to topics only.
		return makeAuthorization(topicName, null, readRoles, writeRoles, adminRoles);
	}

	private static AuthorizationEntry makeQueueAuthorization(final String queueName, final String readRoles, final String writeRoles, final String adminRoles) throws Exception
	{
		if (queueName == null)
		{
			throw new IllegalArgumentException("queueName is null");
		}

		// A null topic name makes the entry apply to queues only.
		return makeAuthorization(null, queueName, readRoles, writeRoles, adminRoles);
	}

	private static AuthorizationEntry makeAuthorization(final String destinationName, final String readRoles, final String writeRoles, final String adminRoles) throws Exception
	{
		if (destinationName == null)
		{
			throw new IllegalArgumentException("destinationName is null");
		}

		// Sets the same name as both topic and queue, so the entry covers both kinds; the >
		// catch-all uses this.
		return makeAuthorization(destinationName, destinationName, readRoles, writeRoles, adminRoles);
	}

	/**
	 * Sets only the non-null fields on a fresh entry; a null role argument leaves that permission
	 * unset.
	 */
	private static AuthorizationEntry makeAuthorization(final String topicName, final String queueName, final String readRoles, final String writeRoles, final String adminRoles) throws Exception
	{
		final AuthorizationEntry auth = new AuthorizationEntry();
		if (topicName != null)
		{
			auth.setTopic(topicName);
		}
		if (queueName != null)
		{
			auth.setQueue(queueName);
		}

		if (readRoles != null)
		{
			auth.setRead(readRoles);
		}
		if (writeRoles != null)
		{
			auth.setWrite(writeRoles);
		}
		if (adminRoles != null)
		{
			auth.setAdmin(adminRoles);
		}

		return auth;
	}
}
