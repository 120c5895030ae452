package com.melritix.lanet.server.core.session;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerEvent;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerListener;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Mirrors the timeout settings of a SessionManager. Setters only delegate to the manager, and the
 * local copy changes only when the manager's event comes back, so a getter called right after a
 * setter can still return the old value.
 */
@ThreadSafe
public final class SessionSettingsManagerImpl implements OobReplicableSessionSettingsManager {

	/**
	 * The {@code SessionManager} that provides the session timeout intervals managed by
	 * this {@code SessionSettingsManagerImpl}.
	 */
	private final SessionManager sessionManager;

	/**
	 * An object which is used to synchronize state mutations in this
	 * {@code SessionSettings} impl.
	 */
	private final Object stateLock = new Object();
	
	/**
	 * The global session timeout in milliseconds. This value is used as the timeout
	 * interval for all sessions that are not overridden by a user session timeout
	 * interval.
	 */
	@GuardedBy("stateLock") private long globalSessionTimeoutInterval = 15 * 60 * 1000; // 15 mins
	
	/**
	 * A map from usernames to {@link Long} objects that are that user's session timeout
	 * intervals in milliseconds.
	 */
	@GuardedBy("stateLock") private final Map<String, Long> userSessionTimeoutIntervalMap = new HashMap<String, Long>();
	
	/**
	 * One counter serves both replicable events and state snapshots, so a snapshot's number orders
	 * it against the events. It is only incremented with stateLock held.
	 */
	@GuardedBy("stateLock") private int nextSequenceNumber;
	
	/**
	 * The dispatcher used to dispatch events to listeners.
	 */
	private final EventDispatcher<SessionSettingsManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(SessionSettingsManagerListener.class);
	
	/**
	 * The dispatcher used to dispatch out-of-band replicable events to listeners.
	 */
	private final EventDispatcher<ReplicableListener> replicableEventDispatcher = EventDispatcher.makeDispatcher(ReplicableListener.class);
	
	/**
	 * The {@link SessionListener} instance that is used to observe the {@link #sessionManager}.
	 */
	private final SessionListener sessionManagerListener = new SessionListenerImpl();
	
	public SessionSettingsManagerImpl(SessionManager sessionManager) {
		if (sessionManager == null) throw new IllegalArgumentException("sessionManager is null");
		this.sessionManager = sessionManager;
		
		// Written under stateLock, like every other write to these fields.
		synchronized (stateLock) {
			sessionManager.addSessionListener(sessionManagerListener);
			
			long globalSessionTimeoutInterval = sessionManager.getGlobalSessionTimeoutInterval();
			Map<String, Long> userSessionTimeoutIntervalMap = sessionManager.getUserSessionTimeoutIntervalMap();
			
			this.globalSessionTimeoutInterval = globalSessionTimeoutInterval;
			this.userSessionTimeoutIntervalMap.putAll(userSessionTimeoutIntervalMap);
		}
	}

	@Override
	public long getGlobalSessionTimeoutInterval() {
		synchronized (stateLock) {
			return this.globalSessionTimeoutInterval;
		}
	}
	
	@Override
	public void setGlobalSessionTimeoutInterval(long interval) {
		// globalSessionTimeoutInterval here is updated later, by SessionListenerImpl, when the
		// manager fires GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED.
		sessionManager.setGlobalSessionTimeoutInterval(interval);
	}
	
	@Override
	public Long getUserSessionTimeoutInterval(String username) {
		// A null result means the user has no override and the global interval applies.
		if (username == null) throw new IllegalArgumentException("username is null");
		synchronized (stateLock) {
			return this.userSessionTimeoutIntervalMap.get(username);
		}
	}

	@Override
	public void setUserSessionTimeoutInterval(String username, Long interval) {
		sessionManager.setUserSessionTimeoutInterval(username, interval);
	}
	
	/**
	 * The {@code SessionListenerImpl} is used to convert the {@code SessionEvent}s from
	 * this class's {@code SessionManager} to {@code SessionSettingsManagerEvent}s and
	 * dispatch them to the observers of this {@code SessionSettingsManagerImpl}.
	 */
	private class SessionListenerImpl implements SessionListener {
		@Override
		public void sessionEvent(SessionEvent sessionEvent) {
			switch (sessionEvent.getType()) {
			case GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED:
				// The update and the event are done under one lock hold. Sequence numbers then
				// follow the order of changes, and no snapshot can be taken between a change and
				// its event.
				synchronized (stateLock) {
					final long sessionTimeoutInterval = sessionEvent.getGlobalSessionTimeoutInterval();
					globalSessionTimeoutInterval = sessionTimeoutInterval;
					// Global events carry a null username.
					fireSessionSettingsManagerEvent(new SessionSettingsManagerEvent(SessionSettingsManagerEvent.Type.GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED, null, sessionTimeoutInterval));
				}
				break;
			case USER_SESSION_TIMEOUT_INTERVAL_CHANGED:
				synchronized (stateLock) {
					final String username = sessionEvent.getUsername();
					final Long sessionTimeoutInterval = sessionEvent.getUserSessionTimeoutInterval();
					// A null interval removes the override so the user falls back to the global
					// interval. The event still carries the null.
					if (sessionTimeoutInterval == null) {
						userSessionTimeoutIntervalMap.remove(username);
					} else {
						userSessionTimeoutIntervalMap.put(username, sessionTimeoutInterval);
					}
					fireSessionSettingsManagerEvent(new SessionSettingsManagerEvent(SessionSettingsManagerEvent.Type.USER_SESSION_TIMEOUT_INTERVAL_CHANGED, username, sessionTimeoutInterval));
				}
				break;
			}
		}
	}

	/**
	 * Creates a new-sequence-entry {@link ReplicableEvent} from {@code event} and
	 * dispatches it to all replicable listeners. {@code event} is then dispatched
	 * to all normal event listeners.
	 * 
	 * Must be invoked with {@link #stateLock} held.
	 * 
	 * @param event the {@code SessionSettingsManagerEvent} to dispatch to this
	 *        {@code SessionSettingsManagerImpl}'s listeners
	 */
	private void fireSessionSettingsManagerEvent(SessionSettingsManagerEvent event) {
		if (event == null) throw new IllegalArgumentException("event is null");
		// Replicable listeners are notified before normal listeners. Each event uses up one
		// sequence number.
		replicableEventDispatcher.getDispatchingProxy().replicableEvent(new ReplicableEvent(nextSequenceNumber++, null, event, false));
		eventDispatcher.getDispatchingProxy().sessionSettingsManagerEvent(event);
	}
	
	@Override
	public void addSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		eventDispatcher.addListener(listener);
	}

	@Override
	public void removeSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		eventDispatcher.removeListener(listener);
	}
	
	@Override
	public void addOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		replicableEventDispatcher.addListener(listener);
	}

	@Override
	public void removeOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		replicableEventDispatcher.removeListener(listener);
	}

	@Override
	public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState() {
		synchronized (stateLock) {
			// A snapshot also uses up a sequence number. The map is copied into a new HashMap, so
			// later changes do not show in the returned state.
			return new ReplicableState<ImmutablePair<Long, Map<String, Long>>>(nextSequenceNumber++, new ImmutablePair<Long, Map<String, Long>>(globalSessionTimeoutInterval, new HashMap<String, Long>(userSessionTimeoutIntervalMap)));
		}
	}

	@Override
	public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		
		synchronized (stateLock) {
			// Registration and snapshot happen under one lock hold, and events are fired only with
			// stateLock held. The listener therefore sees exactly the events numbered after this
			// snapshot.
			replicableEventDispatcher.addListener(listener);
			return new ReplicableState<ImmutablePair<Long, Map<String, Long>>>(nextSequenceNumber++, new ImmutablePair<Long, Map<String, Long>>(globalSessionTimeoutInterval, new HashMap<String, Long>(userSessionTimeoutIntervalMap)));
		}
	}

}
