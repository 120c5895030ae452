/*
 * Keeps a local copy of the global and per-user session timeout values and serves every read from
 * that copy. The copy is filled from a snapshot in processState and kept current through events in
 * processUpdate. Both are guarded by stateLock. Setters go to the wrapped manager, so local values
 * change only when the matching update arrives. Each applied update is passed on to local
 * listeners through a dispatcher on SerialExecutors.EDT_EXECUTOR.
 */
package com.melritix.lanet.client.core.session;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerEvent;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerListener;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

public class ReplicatedSessionSettingsManager extends AbstractOobReplicate<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> implements SessionSettingsManager {
  private final SessionSettingsManager sessionSettingsManager;

  private final Object stateLock = new Object();
  @GuardedBy("stateLock") private long globalSessionTimeoutInterval;
  @GuardedBy("stateLock") private final Map<String, Long> userSessionTimeoutIntervalMap = new HashMap<>();

  /**
   * Listeners are called on the serial executor, not on the thread that delivered the update.
   */
  private final EventDispatcher<SessionSettingsManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(SessionSettingsManagerListener.class, SerialExecutors.EDT_EXECUTOR);

  public ReplicatedSessionSettingsManager(OobReplicableSessionSettingsManager sessionSettingsManager) {
    super(sessionSettingsManager);

    this.sessionSettingsManager = sessionSettingsManager;

    // This runs only after every field has been set, so any call into processState or
    // processUpdate finds stateLock, the map and the dispatcher already in place.
    startAndWait();
  }

  //
  // AbstractOobReplicate implementation
  //

  @Override
  protected void processState(ImmutablePair<Long, Map<String, Long>> state) {
    synchronized (stateLock) {
      globalSessionTimeoutInterval = state.getFirst();
      // putAll merges the snapshot into the map without clearing it first: with {a=5} already
      // present and a snapshot of {b=7}, the map becomes {a=5, b=7}.
      userSessionTimeoutIntervalMap.putAll(state.getSecond());
    }
  }

  @Override
  protected void processUpdate(SessionSettingsManagerEvent event) {
    switch (event.getType()) {
      case GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED: {
        synchronized (stateLock) {
          globalSessionTimeoutInterval = event.getSessionTimeoutInterval();
        }
        break;
      }
      case USER_SESSION_TIMEOUT_INTERVAL_CHANGED: {
        synchronized (stateLock) {
          final String username = event.getUsername();
          final Long sessionTimeoutInterval = event.getSessionTimeoutInterval();
          // A null interval removes the user's entry, so getUserSessionTimeoutInterval then
          // returns null for that user.
          if (sessionTimeoutInterval == null) {
            userSessionTimeoutIntervalMap.remove(username);
          } else {
            userSessionTimeoutIntervalMap.put(username, sessionTimeoutInterval);
          }
        }
        break;
      }
    }

    // This is reached after the lock is released and for every event type, including ones the
    // switch does not handle. Listeners therefore see the local copy already updated.
    eventDispatcher.getDispatchingProxy().sessionSettingsManagerEvent(event);
  }

  //
  // SessionSettingsManager implementation
  //

  @Override
  public void addSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
    if (listener == null)
      throw new IllegalArgumentException("listener is null");

    eventDispatcher.addListener(listener);
  }

  @Override
  public void removeSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
    if (listener == null)
      throw new IllegalArgumentException("listener is null");

    eventDispatcher.removeListener(listener);
  }

  @Override
  public long getGlobalSessionTimeoutInterval() {
    synchronized (stateLock) {
      return globalSessionTimeoutInterval;
    }
  }

  @Override
  public void setGlobalSessionTimeoutInterval(long interval) {
    // No local field changes here, so getGlobalSessionTimeoutInterval keeps returning the old
    // value until processUpdate applies the change.
    sessionSettingsManager.setGlobalSessionTimeoutInterval(interval);
  }

  @Override
  public Long getUserSessionTimeoutInterval(String username) {
    synchronized (stateLock) {
      // Returns null for users that have no entry of their own.
      return userSessionTimeoutIntervalMap.get(username);
    }
  }

  @Override
  public void setUserSessionTimeoutInterval(String username, Long interval) {
    sessionSettingsManager.setUserSessionTimeoutInterval(username, interval);
  }
}
