/*
 * Sends bean method calls as Camel requests to client streams that are grouped by session. A
 * RecipientList holds ClientStreamIds. Its send groups them by session id and queues one request
 * per session on that session's serial executor, with all of that session's stream ids in one
 * header. Per-session stats record enqueue and send counts and transmission times, and
 * showMessageStats logs them. The proxy from getBeanInvocationSender turns interface calls into
 * send calls, and close sets a shared flag that stops both new sends and tasks still queued.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.SizeAwareSerialExecutor;
import com.melritix.commons.lang.reflect.DelegateProvider;
import com.melritix.commons.lang.reflect.ProxyUtils;
import com.melritix.commons.lang.reflect.ReflectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.util.CamelUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class ClientStreamSender {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final boolean DEBUG_SERIALIZABLE = false;

	private final ProducerTemplate template;
	private final String endpointUrl;
	/**
	 * Holds one executor per session, created lazily by RecipientList.send and never removed;
	 * getQueueSize reads it.
	 */
	private final Map<String, SizeAwareSerialExecutor> sessionExecutorMap = new ConcurrentHashMap<>();
	/**
	 * A stats entry is created atomically on a session's first send, so lookups there never
	 * return null. Entries are never evicted.
	 */
	private final Map<String, SessionMessageStats> sessionStatsMap = new ConcurrentHashMap<>();
	/**
	 * Set once by close and never cleared; send and every queued task check it.
	 */
	private final AtomicBoolean shutdown = new AtomicBoolean();

	public ClientStreamSender(ProducerTemplate template, String endpointUrl) {
		if (template == null) {
			throw new IllegalArgumentException("template is null");
		}
		if (endpointUrl == null) {
			throw new IllegalArgumentException("endpointUrl is null");
		}
		this.template = template;
		this.endpointUrl = endpointUrl;
	}

	public int getQueueSize(String sessionId) {
		ValidationUtils.checkNull(sessionId);
		SizeAwareSerialExecutor executor = sessionExecutorMap.get(sessionId);
		// A session that has never been sent to has no executor yet and reports 0.
		return executor != null ? executor.getQueueSize() : 0;
	}

	public void close() {
		shutdown.compareAndSet(false, true);
	}

	public RecipientList createRecipientList() {
		// On typical JVMs frame 0 is Thread.getStackTrace, so index 3 is the caller of
		// createRecipientList; a name like "a.b.Foo" is cut to "Foo" and becomes the owner shown
		// in stats keys.
		String callerName = getCallerClassName(3);
		int dotIndex = callerName.lastIndexOf('.');
		if (dotIndex != -1) {
			callerName = callerName.substring(dotIndex + 1);
		}
		return new RecipientList(callerName);
	}

	private static String getCallerClassName(int depth) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		if (trace.length < depth) {
			return "";
		}
		return trace[depth].getClassName();
	}

	public void showMessageStats() {
		LOGGER.info("showing ClientStreamSender message stats:");
		// Only sessions that enqueued something since their last reset are logged.
		for (SessionMessageStats stats : sessionStatsMap.values()) {
			if (!stats.isEmpty()) {
				stats.showStats();
			}
		}
	}

	public void resetMessageStats() {
		// Counters are zeroed but the entries stay in the map.
		for (SessionMessageStats stats : sessionStatsMap.values()) {
			stats.reset();
		}
	}

	public ClientStreamId getClientStreamId(Object o) {
		// The session id comes from the current Shiro subject, so this must run where a subject is
		// bound. The stream id is the size of the given object, which must be a Collection; a
		// two-element list gives stream id 2.
		String sessionId = (String)SecurityUtils.getSubject().getSession().getId();
		int streamId = ((Collection<?>)o).size();
		return new ClientStreamId(sessionId, streamId);
	}

	@ThreadSafe
	private static class SessionMessageStats {

		private final String sessionId;
		private long startMillis = System.currentTimeMillis();
		private int enqueuedCount;
		private int sentCount;
		private long enqueuedSizeBytes;
		private long sentSizeBytes;
		private long transmissionTimeStartNanos;
		private long totalTransmissionTimeNanos;
		/**
		 * LazyMap creates a MessageCount on the first get of a key, so the lookups in
		 * enqueuedMessage and sentMessage never return null.
		 */
		private final Map<String, MessageCount> messageTypeCountMap = LazyMap.decorate(new ConcurrentHashMap<>(), (Factory<MessageCount>)() -> new MessageCount());

		public SessionMessageStats(String sessionId) {
			if (sessionId == null) {
				throw new IllegalArgumentException("sessionId is null");
			}
			this.sessionId = sessionId;
		}

		public static String getKey(String owner, BeanInvocation payload) {
			// The key is the simple name of the method's declaring interface plus the owner, e.g.
			// "Foo (Bar)".
			return String.format("%s (%s)", payload.getMethod().getDeclaringClass().getSimpleName(), owner);
		}

		public synchronized void enqueuedMessage(String owner, BeanInvocation payload, long sizeBytes) {
			enqueuedCount++;
			enqueuedSizeBytes += sizeBytes;
			if (payload != null) {
				String key = getKey(owner, payload);
				MessageCount messageCount = messageTypeCountMap.get(key);
				messageCount.enqueuedCount++;
				messageCount.enqueuedSizeBytes += sizeBytes;
			}
		}

		public synchronized void sendingMessage(String owner, BeanInvocation payload, long sizeBytes) {
			// Only stamps the start time; sentMessage takes the difference. This relies on one
			// session's sending/sent pairs not interleaving, which the per-session serial executor
			// in send provides.
			transmissionTimeStartNanos = System.nanoTime();
		}

		public synchronized void sentMessage(String owner, BeanInvocation payload, long sizeBytes) {
			long transmissionTimeElapsedNanos = System.nanoTime() - transmissionTimeStartNanos;
			sentCount++;
			sentSizeBytes += sizeBytes;
			totalTransmissionTimeNanos += transmissionTimeElapsedNanos;
			if (payload != null) {
				String key = getKey(owner, payload);
				MessageCount messageCount = messageTypeCountMap.get(key);
				messageCount.sentCount++;
				messageCount.sentSizeBytes += sizeBytes;
				messageCount.transmissionTimeNanos += transmissionTimeElapsedNanos;
			}
		}

		public boolean isEmpty() {
			return enqueuedCount == 0;
		}

		public synchronized void reset() {
			startMillis = System.currentTimeMillis();
			enqueuedCount = 0;
			sentCount = 0;
			enqueuedSizeBytes = 0;
			sentSizeBytes = 0;
			totalTransmissionTimeNanos = 0;
			messageTypeCountMap.clear();
		}

		public void showStats() {
			List<ImmutablePair<String, MessageCount>> messageTypeCounts = new ArrayList<>();
			int maxEnqueuedCount = 0;
			long startMillis;
			int enqueuedCount, sentCount;
			long enqueuedSizeBytes, sentSizeBytes, totalTransmissionTimeNanos;
			// Copies all values under the lock, including MessageCount copies, so the slow
			// formatting and logging below run without holding it.
			synchronized (this) {
				startMillis = this.startMillis;
				enqueuedCount = this.enqueuedCount;
				sentCount = this.sentCount;
				enqueuedSizeBytes = this.enqueuedSizeBytes;
				sentSizeBytes = this.sentSizeBytes;
				totalTransmissionTimeNanos = this.totalTransmissionTimeNanos;
				for (Map.Entry<String, MessageCount> entry : messageTypeCountMap.entrySet()) {
					MessageCount messageCount = entry.getValue().copy();
					messageTypeCounts.add(new ImmutablePair<>(entry.getKey(), messageCount));
					maxEnqueuedCount = Math.max(maxEnqueuedCount, messageCount.enqueuedCount);
				}
			}
			long elapsedMillis = System.currentTimeMillis() - startMillis;
			// Pending counts follow from the totals: 10 enqueued and 7 sent leave 3 pending.
			long backlogCount = enqueuedCount - sentCount;
			long backlogSizeBytes = enqueuedSizeBytes - sentSizeBytes;
			long averageEnqueuedSizeBytes = enqueuedCount > 0 ? enqueuedSizeBytes / enqueuedCount : 0;
			long averageSentSizeBytes = sentCount > 0 ? sentSizeBytes / sentCount : 0;
			long averageBacklogSizeBytes = backlogCount > 0 ? backlogSizeBytes / backlogCount : 0;

			// MessageCount.compareTo orders by enqueued count descending, so the busiest message
			// types print first.
			Collections.sort(messageTypeCounts, Comparators.lift(new ComparableComparator<MessageCount>(), ImmutablePair.<MessageCount>getSecondFunc()));
			LOGGER.info(String.format("session %s:", sessionId));
			LOGGER.info(String.format("  recorded since %1$tF %1$tT %1$tL (%2$,.3f s)", startMillis, elapsedMillis / 1000.));
			// Rates are per second over the recorded span: 500 messages in 2000 ms gives 250
			// msg/s.
			LOGGER.info(String.format("  enqueued %,d messages at a rate of %,.1f msg/s, with average size %,.1f kb/msg",
					enqueuedCount, 1000. * enqueuedCount / elapsedMillis, averageEnqueuedSizeBytes / 1024.0));
			LOGGER.info(String.format("  sent %,d messages at a rate of %,.1f msg/s, with average size %,.1f kb/msg, with average transmit time %,.1f ms",
					sentCount, 1000. * sentCount / elapsedMillis, averageSentSizeBytes / 1024.0, sentCount <= 0 ? 0. : totalTransmissionTimeNanos / (1e6 * sentCount)));
			LOGGER.info(String.format("  %,d pending messages, with average size %,.1f kb/msg", backlogCount, averageBacklogSizeBytes / 1024.0));

			// Bars are capped at 25 characters and scaled against the busiest type. With a maximum
			// of 100, the scale is 0.25, so a type with 40 messages gets 10 '#' padded with 15
			// spaces. With a maximum of 10, the scale is 1.
			int maxBarSize = Math.min(maxEnqueuedCount, 25);
			double scale = maxEnqueuedCount <= 0 ? 1. : (double)maxBarSize / (double)maxEnqueuedCount;
			for (ImmutablePair<String, MessageCount> pair : messageTypeCounts) {
				MessageCount messageCount = pair.getSecond();
				int messageTypeEnqueuedCount = messageCount.enqueuedCount;
				int messageTypeSentCount = messageCount.sentCount;
				long averageMessageTypeEnqueuedSize = messageTypeEnqueuedCount > 0 ? messageCount.enqueuedSizeBytes / messageTypeEnqueuedCount : 0;
				int barSize = (int)(messageTypeEnqueuedCount * scale);
				String bar = StringUtils.repeat("#", barSize) + StringUtils.repeat(" ", maxBarSize - barSize);
				LOGGER.info(String.format("  %s | %,9d | %,5.1f msg/s | %,8.1f kb/msg | %,5.1f ms | %s",
						bar, messageTypeEnqueuedCount, 1000. * messageTypeEnqueuedCount / elapsedMillis, averageMessageTypeEnqueuedSize / 1024.0,
						messageTypeSentCount <= 0 ? 0. : messageCount.transmissionTimeNanos / (1e6 * messageTypeSentCount), pair.getFirst()));
			}
		}
	}

	@NotThreadSafe
	private static class MessageCount implements Comparable<MessageCount> {
		private int enqueuedCount;
		private int sentCount;
		private long enqueuedSizeBytes;
		private long sentSizeBytes;
		public long transmissionTimeNanos;

		public MessageCount() { }

		public MessageCount(int enqueuedCount, int sentCount, long enqueuedSizeBytes, long sentSizeBytes, long transmissionTimeNanos) {
			this.enqueuedCount = enqueuedCount;
			this.sentCount = sentCount;
			this.enqueuedSizeBytes = enqueuedSizeBytes;
			this.sentSizeBytes = sentSizeBytes;
			this.transmissionTimeNanos = transmissionTimeNanos;
		}

		public MessageCount copy() {
			return new MessageCount(enqueuedCount, sentCount, enqueuedSizeBytes, sentSizeBytes, transmissionTimeNanos);
		}

		@Override
		public int compareTo(MessageCount o) {
			// The arguments are swapped so that a higher enqueued count sorts first.
			return Integer.compare(o.enqueuedCount, enqueuedCount);
		}
	}

	/**
	 * An inner class, so every list shares the sender's template, endpoint, executors, stats and
	 * shutdown flag.
	 */
	public class RecipientList {

		private final String owner;
		/**
		 * Copy-on-write lists let send and queued tasks iterate while other threads add or remove
		 * recipients or callbacks.
		 */
		private final List<ClientStreamId> recipients = new CopyOnWriteArrayList<>();
		private final List<RecipientListCallback> recipientCallbacks = new CopyOnWriteArrayList<>();

		public RecipientList(String owner) {
			if (owner == null) {
				throw new IllegalArgumentException("owner is null");
			}
			this.owner = owner;
		}

		public void addRecipient(ClientStreamId id) {
			if (id == null) {
				throw new IllegalArgumentException("id is null");
			}
			// No duplicate check, so an ID added twice is counted twice by size.
			recipients.add(id);
		}

		public void removeRecipient(ClientStreamId id) {
			if (id == null) {
				throw new IllegalArgumentException("id is null");
			}
			// Removing an absent ID only logs at debug level.
			if (!recipients.remove(id)) {
				LOGGER.debug("Could not remove stream recipient with ID {}", id);
			}
		}

		public void send(final BeanInvocation payload) {
			if (payload == null) {
				throw new IllegalArgumentException("payload is null");
			}
			if (shutdown.get()) {
				// After close, the payload is dropped without touching stats.
				return;
			}

			final long sizeBytes = 0;

			// Works from a snapshot so that recipients changing during the send don't affect this
			// send's grouping.
			List<ClientStreamId> recipientList = new ArrayList<>(recipients);
			if (!recipientList.isEmpty()) {
				// Groups stream ids by session: recipients (s1,1), (s1,4) and (s2,2) become
				// s1→[1,4] and s2→[2], giving two requests.
				Map<String, List<Integer>> clientStreamIdListMap = new HashMap<>();
				for (final ClientStreamId recipient : recipientList) {
					String sessionId = recipient.getSessionId();
					List<Integer> streamIds = clientStreamIdListMap.get(sessionId);
					if (streamIds == null) {
						streamIds = new ArrayList<>();
						clientStreamIdListMap.put(sessionId, streamIds);
					}
					streamIds.add(recipient.getStreamId());
				}

				for (Map.Entry<String, List<Integer>> entry : clientStreamIdListMap.entrySet()) {
					final String sessionId = entry.getKey();
					// Creates the stats entry atomically on first use, so concurrent sends to a
					// new session share one object.
					final SessionMessageStats stats = sessionStatsMap.computeIfAbsent(sessionId, SessionMessageStats::new);
					stats.enqueuedMessage(owner, payload, sizeBytes);
					final List<Integer> streamIds = entry.getValue();
					// one serial executor per session keeps that session's messages in order
					SerialExecutor executor = sessionExecutorMap.computeIfAbsent(sessionId, sid -> new SizeAwareSerialExecutor(
							new SerializingExecutor("ClientStreamSender.SenderTask." + sid)));
					executor.execute(new Runnable() {

						@Override
						public void run() {
							// Checked again because a task queued before close may run after it.
							if (shutdown.get()) {
								return;
							}
							stats.sendingMessage(RecipientList.this.owner, payload, sizeBytes);
							Exchange exchange;
							try {
								// The request is made synchronously on the executor thread. The
								// processor sets the payload as body and the session id as a
								// header, and it encodes every stream id of the group into one
								// StreamId header.
								exchange = template.request(endpointUrl, new Processor() {

									@Override
									public void process(Exchange exchange) throws Exception {
										Message in = exchange.getIn();
										in.setBody(payload);
										in.setHeader("SessionId", sessionId);
										in.setHeader("StreamId", CamelUtils.encodeInts(streamIds));
									}
								});
							} finally {
								// Runs in finally so the send is counted and timed even when the
								// request throws.
								stats.sentMessage(RecipientList.this.owner, payload, sizeBytes);
							}
							if (exchange.isFailed()) {
								LOGGER.info("exchange failed for " + SessionMessageStats.getKey(owner, payload), exchange.getException());
							} else {
								// A response header naming an invalid session makes every
								// recipient of that session, across all its streams, be dropped
								// from this list.
								String invalidSessionId = exchange.getIn().getHeader("InvalidSessionId", String.class);
								if (invalidSessionId != null) {
									List<ClientStreamId> removedIds = new ArrayList<>();
									// The copy-on-write iterator walks a snapshot, so removing
									// during the loop does not disturb it.
									for (ClientStreamId clientStreamId : recipients) {
										if (invalidSessionId.equals(clientStreamId.getSessionId())) {
											recipients.remove(clientStreamId);
											removedIds.add(clientStreamId);
										}
									}
									if (!removedIds.isEmpty()) {
										LOGGER.info("removed client stream for invalid session: " + invalidSessionId);
									}
									// Each callback gets its own event, and it is called even when
									// no ID was removed. A callback's exception is logged so that
									// the remaining callbacks still run.
									for (RecipientListCallback callback : recipientCallbacks) {
										try {
											callback.recipientRemoved(new RecipientRemovedEvent(RecipientList.this, removedIds));
										} catch (Exception e) {
											LOGGER.error("exception in recipient list callback", e);
										}
									}
								}
							}
						}
					});
				}
			}
		}

		@SuppressWarnings("unchecked")
		public <T> T getBeanInvocationSender(Class<T> type) {
			if (type == null) {
				throw new IllegalArgumentException("type is null");
			}
			// The proxy implements both the requested type and DelegateProvider, and every call
			// goes through BeanSenderInvocationHandler.
			return (T)ProxyUtils.newProxyInstance(new BeanSenderInvocationHandler(this), type, DelegateProvider.class);
		}

		public void addRecipientCallback(RecipientListCallback callback) {
			ValidationUtils.checkNull(callback);
			recipientCallbacks.add(callback);
		}

		public void removeRecipientCallback(RecipientListCallback callback) {
			ValidationUtils.checkNull(callback);
			recipientCallbacks.remove(callback);
		}

		public int size() {
			return recipients.size();
		}
	}

	private static class BeanSenderInvocationHandler implements InvocationHandler {

		/**
		 * Calls to these four methods are answered by localDelegate instead of being sent as
		 * invocations.
		 */
		private static final List<Method> LOCAL_METHODS = Arrays.asList(ReflectionUtils.getDeclaredMethod(Object.class, "hashCode"),
				ReflectionUtils.getDeclaredMethod(Object.class, "toString"),
				ReflectionUtils.getDeclaredMethod(Object.class, "equals", Object.class),
				ReflectionUtils.getDeclaredMethod(DelegateProvider.class, "getDelegate"));

		private final RecipientList recipientList;
		private final Object localDelegate = new DelegateProvider() {

			@Override
			public String toString() {
				return "BeanInvocationSender@" + System.identityHashCode(this);
			}

			@Override
			public boolean equals(Object o) {
				// Two proxies are equal only when the other proxy's getDelegate returns this same
				// object, meaning both come from one handler.
				return o instanceof DelegateProvider && this == ((DelegateProvider)o).getDelegate();
			}

			@Override
			public int hashCode() {
				return System.identityHashCode(this);
			}

			@Override
			public Object getDelegate() {
				return this;
			}
		};

		public BeanSenderInvocationHandler(RecipientList recipientList) {
			if (recipientList == null) {
				throw new IllegalArgumentException("recipientList is null");
			}
			this.recipientList = recipientList;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (LOCAL_METHODS.contains(method)) {
				return method.invoke(localDelegate, args);
			} else {
				Class<?> returnType = method.getReturnType();
				// The handler always returns null, which cannot be turned into a primitive value,
				// so such methods are rejected before anything is sent.
				if (returnType.isPrimitive() && !returnType.equals(void.class)) {
					throw new UnsupportedOperationException("bean invocation sender doesn't support primitive-returning methods: " + method);
				}
				try {
					// Sending is fire-and-forget. Send errors are logged rather than thrown to the
					// caller, and object-returning methods get null.
					recipientList.send(new BeanInvocation(method, args));
				} catch (Exception e) {
					LOGGER.error("failed to send remote bean invocation", e);
				}
				return null;
			}
		}
	}
}
