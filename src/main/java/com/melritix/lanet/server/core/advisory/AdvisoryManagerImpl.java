/*
 * Keeps a registry of advisory listeners by session and a queue of not-yet-delivered advisories by
 * username, and delivers advisories to both. Every read and write of the three maps runs as a task
 * on one executor, which their GuardedBy annotations name as the guard. Add and remove block on a
 * latch until their task has run, while sendAdvisory queues its task and returns. Each public call
 * holds a ShutdownSynchronizer permit and throws IllegalStateException once acquire fails.
 * Resolved sessions get an advisory at once. Users resolved in durable modes have it queued until
 * a listener for them is added or it expires.
 */
package com.melritix.lanet.server.core.advisory;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdvisoryManagerImpl implements AdvisoryManager {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds session-to-user links in step with sessionListenersMap. A session is added with its
	 * first listener and removed when its last listener leaves.
	 */
	private final RecipientResolverImpl recipientResolver;
	private final TimeService timeService;
	/**
	 * Every task that touches the maps is submitted here.
	 */
	private final SerialExecutor executor = new SerializingExecutor("AdvisoryManagerImpl.Dispatcher");

	/**
	 * Fundamentally, each advisory listener will be associated with exactly one session.
	 */
	@GuardedBy("executor")
	private final Map<String, List<AdvisoryListener>> sessionListenersMap = new HashMap<String, List<AdvisoryListener>>();

	/**
	 * Fundamentally, each advisory listener will be associated with exactly one session.
	 */
	@GuardedBy("executor")
	private final Map<AdvisoryListener, String> listenerSessionMap = new HashMap<AdvisoryListener, String>();

	/**
	 * Advisories awaiting delivery, by username.
	 */
	@GuardedBy("executor")
	private final Map<String, List<UndeliveredAdvisory>> userUndeliveredAdvisoryMap = new HashMap<String, List<UndeliveredAdvisory>>();

	/**
	 * Each public method acquires this before its work and releases it in finally. close calls
	 * shutdownAndWait on it.
	 */
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

	public AdvisoryManagerImpl(TimeService timeService, UserManager userManager) {
		if (userManager == null)
			throw new IllegalArgumentException("userManager is null");
		if (timeService == null)
			throw new IllegalArgumentException("timeService is null");

		this.timeService = timeService;
		// The resolver is built here from userManager and is owned by this manager.
		this.recipientResolver = new RecipientResolverImpl(userManager);
	}

	public void close() {
		shutdown.shutdownAndWait();
	}

	/**
	 * Registers the listener on the executor and waits on the latch. By return, the listener is in
	 * place and queued advisories for username have been replayed to it.
	 */
	public void addAdvisoryListener(final AdvisoryListener listener, final String sessionId, final String username) {
		if (listener == null)
			throw new IllegalArgumentException("listener is null");
		if (sessionId == null)
			throw new IllegalArgumentException("sessionId is null");
		if (username == null)
			throw new IllegalArgumentException("username is null");
		if (!shutdown.acquire())
			throw new IllegalStateException("advisory manager is closed");
		try {
			final CountDownLatch latch = new CountDownLatch(1);
			executor.execute(new Runnable() {
				public void run() {
					try {
						// A listener that is already registered is ignored entirely, even under
						// another session or username, and gets no replay.
						if (!listenerSessionMap.containsKey(listener)) {
							listenerSessionMap.put(listener, sessionId);

							List<AdvisoryListener> listeners = sessionListenersMap.get(sessionId);
							if (listeners == null) {
								listeners = new ArrayList<AdvisoryListener>();
								sessionListenersMap.put(sessionId, listeners);
								// The first listener of a session records its user with the
								// resolver. Later listeners keep that first username.
								recipientResolver.addSession(sessionId, username);
							}
							else if (!username.equals(recipientResolver.getUserForSession(sessionId))) {
								// A different username for a known session is only logged. The
								// listener still joins the session, and the replay below uses the
								// new username.
								LOGGER.warn("session id cannot be associated with multiple usernames");
							}

							listeners.add(listener);

							List<UndeliveredAdvisory> undeliveredAdvisories = userUndeliveredAdvisoryMap.get(username);
							if (undeliveredAdvisories != null) {
								// One clock reading serves the whole pass. Example: an entry
								// queued at 1000 with age 500 has deadline 1500. At now 1500 it is
								// still delivered; at 1501 it is dropped.
								long now = timeService.getCurrentTimeMillis();
								Iterator<UndeliveredAdvisory> iter = undeliveredAdvisories.iterator();
								while (iter.hasNext()) {
									UndeliveredAdvisory advisory = iter.next();
									if (advisory.isExpired(now)) {
										iter.remove();
									}
									else {
										try {
											// A listener exception is caught and logged so the
											// remaining queued advisories are still handled.
											listener.advisoryReceived(advisory.getAdvisory());
										}
										catch (Exception e) {
											LOGGER.error("exception in advisory listener", e);
										}
										// Non-repeating entries leave the queue after one
										// delivery. Repeating ones stay and are replayed to each
										// later listener for this user until they expire.
										if (!advisory.isRepeating()) {
											iter.remove();
										}
									}
								}
								// Removing the emptied list keeps the map free of users with
								// nothing queued.
								if (undeliveredAdvisories.isEmpty()) {
									userUndeliveredAdvisoryMap.remove(username);
								}
							}
						}
					}
					finally {
						// Counting down in finally frees the waiting caller even if the task
						// throws.
						latch.countDown();
					}
				}
			});
			// Waits without reacting to interrupts, holding the shutdown permit until the task has
			// run.
			ThreadUtils.awaitUninterruptibly(latch);
		}
		finally {
			shutdown.release();
		}
	}

	public void removeAdvisoryListener(final AdvisoryListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("listener is null");
		if (!shutdown.acquire())
			throw new IllegalStateException("advisory manager is closed");
		try {
			final CountDownLatch latch = new CountDownLatch(1);
			executor.execute(new Runnable() {
				public void run() {
					try {
						// Removing from listenerSessionMap first makes a repeated remove of the
						// same listener do nothing.
						String sessionId = listenerSessionMap.remove(listener);
						if (sessionId != null) {
							List<AdvisoryListener> listeners = sessionListenersMap.get(sessionId);
							listeners.remove(listener);
							// When a session loses its last listener, it is dropped from both the
							// map and the resolver.
							if (listeners.isEmpty()) {
								sessionListenersMap.remove(sessionId);
								recipientResolver.removeSession(sessionId);
							}
						}
					}
					finally {
						latch.countDown();
					}
				}
			});
			ThreadUtils.awaitUninterruptibly(latch);
		}
		finally {
			shutdown.release();
		}
	}

	/**
	 * Validates and builds the Advisory on the caller's thread, stamped with the current time. It
	 * then queues resolution and delivery on the executor and returns without waiting.
	 */
	public void sendAdvisory(final AdvisoryParams params, final RecipientSpec recipientSpec) {
		if (params == null)
			throw new IllegalArgumentException("params is null");
		if (recipientSpec == null)
			throw new IllegalArgumentException("recipientSpec is null");

		if (!shutdown.acquire())
			throw new IllegalStateException("advisory manager is closed");
		try {
			DeliveryMode deliveryMode = params.getDeliveryMode();
			// PERSISTENT is downgraded to DURABLE. The task switches on this adjusted mode, not on
			// params.
			if (params.getDeliveryMode().equals(DeliveryMode.PERSISTENT)) {
				LOGGER.warn("PERSISTENT delivery mode not supported yet; using DURABLE");
				deliveryMode = DeliveryMode.DURABLE;
			}

			final DeliveryMode deliveryModeFinal = deliveryMode;
			final Advisory advisory = new Advisory(timeService.getCurrentTimeMillis(), params.getSeverity(),
					params.getTitle(), params.getNodeId() ,params.getMessage(), params.getPayload());
			executor.execute(new Runnable() {
				public void run() {
					List<String> sessionIds;
					List<String> users;
					switch (deliveryModeFinal) {
						// IMMEDIATE resolves only to sessions, so nothing is queued for users.
						case IMMEDIATE: {
							sessionIds = recipientSpec.resolveAsSessions(recipientResolver);
							users = Collections.emptyList();
							break;
						}
						case DURABLE: {
							// DURABLE and DURABLE_REPEATING differ here only in the boolean passed
							// to resolveAsSessionsOrUsers.
							ImmutablePair<List<String>, List<String>> pair = recipientSpec.resolveAsSessionsOrUsers(
									recipientResolver, true);
							sessionIds = pair.getFirst();
							users = pair.getSecond();
							break;
						}
						case DURABLE_REPEATING: {
							ImmutablePair<List<String>, List<String>> repeatingPair = recipientSpec.resolveAsSessionsOrUsers(
									recipientResolver, false);
							sessionIds = repeatingPair.getFirst();
							users = repeatingPair.getSecond();
							break;
						}
						default: {
							throw new RuntimeException("unhandled delivery mode: " + deliveryModeFinal);
						}
					}

					// Session ids with no listeners are skipped. A listener exception is logged so
					// the other listeners still receive the advisory.
					for (String sessionId : sessionIds) {
						List<AdvisoryListener> listeners = sessionListenersMap.get(sessionId);
						if (listeners != null) {
							for (AdvisoryListener listener : listeners) {
								try {
									listener.advisoryReceived(advisory);
								}
								catch (Exception e) {
									LOGGER.error("exception in advisory listener", e);
								}
							}
						}
					}
					// An expiration age of 0 queues nothing, so the advisory reaches only the
					// sessions resolved now.
					if (!users.isEmpty() && params.getExpirationAgeMillis() > 0) {
						// Read from params, so a PERSISTENT request, already downgraded above, is
						// queued as non-repeating.
						boolean repeating = params.getDeliveryMode() == DeliveryMode.DURABLE_REPEATING;
						// One instance is shared by every user's list. Its deadline is fixed from
						// the time of queueing, not from the advisory's timestamp.
						UndeliveredAdvisory undelivered = new UndeliveredAdvisory(timeService, advisory,
								params.getExpirationAgeMillis(), repeating);
						for (String user : users) {
							List<UndeliveredAdvisory> undeliveredAdvisories = userUndeliveredAdvisoryMap.get(user);
							if (undeliveredAdvisories == null) {
								undeliveredAdvisories = new ArrayList<UndeliveredAdvisory>();
								userUndeliveredAdvisoryMap.put(user, undeliveredAdvisories);
							}
							undeliveredAdvisories.add(undelivered);
						}
					}
				}
			});
		}
		finally {
			shutdown.release();
		}
	}

	/**
	 * An advisory waiting for delivery to a user.
	 */
	private static class UndeliveredAdvisory {
		private final Advisory advisory;
		/**
		 * Absolute deadline: queue time plus expiration age, capped at Long.MAX_VALUE.
		 */
		private final long expirationTimeMillis;
		private final boolean repeating;

		public UndeliveredAdvisory(TimeService timeService, Advisory advisory, long expirationAgeMillis,
				boolean repeating) {
			if (advisory == null)
				throw new IllegalArgumentException("advisory is null");
			if (timeService == null)
				throw new IllegalArgumentException("timeService is null");

			this.advisory = advisory;
			this.expirationTimeMillis = getExpirationTime(timeService.getCurrentTimeMillis(), expirationAgeMillis);
			this.repeating = repeating;
		}

		public boolean isRepeating() {
			return repeating;
		}

		/**
		 * Uses strictly greater, so an entry can still be delivered at exactly its deadline.
		 */
		public boolean isExpired(long now) {
			return now > expirationTimeMillis;
		}

		public Advisory getAdvisory() {
			return advisory;
		}

		/**
		 * Example: now 1000 plus age Long.MAX_VALUE wraps to a negative sum below now. The
		 * deadline then becomes Long.MAX_VALUE, and the entry never expires.
		 */
		private static long getExpirationTime(long now, long expirationAgeMillis) {
			if (expirationAgeMillis < 0) {
				throw new IllegalArgumentException("expiration age is negative");
			}

			long expirationTimeMillis = now + expirationAgeMillis;
			if (expirationTimeMillis < now /* Overflowed */) {
				expirationTimeMillis = Long.MAX_VALUE;
			}
			return expirationTimeMillis;
		}
	}
}
