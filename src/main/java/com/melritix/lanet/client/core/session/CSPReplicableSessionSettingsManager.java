/*
 * Acts as a client-side proxy for a remote session settings manager. Each getter and setter is
 * passed straight to the remote object. Each listener gets its own local stream in one of two
 * ClientStreamListenerList instances, and only that stream's token is sent to the remote side.
 * Registering creates the local stream first and removes it again if the remote call fails.
 * Unregistering calls the remote side first and drops the local stream only after the remote call
 * succeeds.
 */
package com.melritix.lanet.client.core.session;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerEvent;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerListener;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPReplicableSessionSettingsManager implements OobReplicableSessionSettingsManager {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Every settings read, write and replication call ends up here; this class keeps no settings of
   * its own.
   */
  private final OobReplicableSessionSettingsManager remoteSessionSettingsManager;
  /**
   * Both lists are built on the same receiver and Camel context and differ only in the listener
   * type they hold; each maps a listener to its stream.
   */
  private final ClientStreamListenerList<SessionSettingsManagerListener> sessionSettingsManagerListenerList;
  private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;

  public CSPReplicableSessionSettingsManager(OobReplicableSessionSettingsManager remoteSessionSettingsManager,
                                             ClientStreamReceiver receiver, CamelContext context) {
    if (remoteSessionSettingsManager == null) {
      throw new IllegalArgumentException("remoteSessionSettingsManager is null");
    }

    if (receiver == null) {
      throw new IllegalArgumentException("receiver is null");
    }

    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    this.remoteSessionSettingsManager = remoteSessionSettingsManager;
    // The listener class is passed explicitly, so each list creates streams for one listener
    // interface.
    sessionSettingsManagerListenerList = new ClientStreamListenerList<>(receiver, context, SessionSettingsManagerListener.class);
    oobReplicableListenerList = new ClientStreamListenerList<>(receiver, context, ReplicableListener.class);
  }

  //
  // SessionSettingsManager implementation
  //

  @Override
  public void addSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }

    final ClientStreamListenerList.ListenerStream<SessionSettingsManagerListener> stream = sessionSettingsManagerListenerList.createListenerStream(listener);
    // A null stream means no new stream was created, and the remote side is then not called at
    // all; the message at the end of this class treats that case as the same listener being added
    // twice.
    if (stream != null) {
      try {
        remoteSessionSettingsManager.addSessionSettingsManagerListener(stream.getStreamToken());
      } catch (Exception e) {
        // If remote registration fails, the local stream is dropped so the listener does not stay
        // half-registered. The exception is rethrown to the caller.
        stream.remove();
        throw e;
      }
    }
  }

  @Override
  public void removeSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }

    final ClientStreamListenerList.ListenerStream<SessionSettingsManagerListener> stream = sessionSettingsManagerListenerList.getListenerStream(listener);
    if (stream != null) {
      boolean removed = false;
      try {
        // The remote side only knows the stream token, so it must be looked up from the local
        // stream that was created when the listener was added.
        remoteSessionSettingsManager.removeSessionSettingsManagerListener(stream.getStreamToken());
        removed = true;
      } catch (Exception e) {
        // On failure the local stream is kept, so the listener stays mapped and a later remove
        // call can retry with the same token.
        LOGGER.warn("failed to remove client stream", e);
      }
      // Doing the local removal only after the remote call succeeds keeps the local mapping
      // whenever the remote side may still hold the token.
      if (removed) {
        stream.remove();
      }
    }
  }

  @Override
  public long getGlobalSessionTimeoutInterval() {
    return remoteSessionSettingsManager.getGlobalSessionTimeoutInterval();
  }

  @Override
  public void setGlobalSessionTimeoutInterval(long interval) {
    remoteSessionSettingsManager.setGlobalSessionTimeoutInterval(interval);
  }

  @Override
  public Long getUserSessionTimeoutInterval(String username) {
    return remoteSessionSettingsManager.getUserSessionTimeoutInterval(username);
  }

  @Override
  public void setUserSessionTimeoutInterval(String username, Long interval) {
    remoteSessionSettingsManager.setUserSessionTimeoutInterval(username, interval);
  }

  //
  // OobReplicable implementation
  //

  @Override
  public void addOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
    // Works like addSessionSettingsManagerListener, but uses the replication listener list and has
    // no null check of its own.
    final ClientStreamListenerList.ListenerStream<ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent>> stream = oobReplicableListenerList.createListenerStream(listener);
    if (stream != null) {
      try {
        remoteSessionSettingsManager.addOobReplicableListener(stream.getStreamToken());
      } catch (Exception e) {
        // Undoes the local stream on failure, as in addSessionSettingsManagerListener, so a retry
        // can create a fresh stream.
        stream.remove();
        throw e;
      }
    }
  }

  @Override
  public void removeOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
    final ClientStreamListenerList.ListenerStream<ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent>> stream = oobReplicableListenerList.getListenerStream(listener);
    if (stream != null) {
      boolean removed = false;
      try {
        remoteSessionSettingsManager.removeOobReplicableListener(stream.getStreamToken());
        removed = true;
      } catch (Exception e) {
        LOGGER.warn("failed to remove client stream", e);
      }
      if (removed) {
        stream.remove();
      }
    }
  }

  @Override
  public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState() {
    // Without a listener this is a plain remote read, and no stream is created.
    return remoteSessionSettingsManager.getOobReplicableState();
  }

  @Override
  public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
    // Registers the listener and fetches the state in one remote call, so the listener is attached
    // by the time the snapshot is returned.
    final ClientStreamListenerList.ListenerStream<ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent>> stream = oobReplicableListenerList.createListenerStream(listener);
    if (stream != null) {
      try {
        return remoteSessionSettingsManager.getOobReplicableState(stream.getStreamToken());
      } catch (final RuntimeException re) {
        // Only runtime exceptions are caught here; the stream is dropped before rethrowing, which
        // leaves the listener unregistered.
        stream.remove();
        throw re;
      }
    } else {
      // Unlike the add methods, which return silently in this case, a stream that cannot be
      // created is reported as an error here.
      throw new IllegalStateException("can't add the same listener twice");
    }
  }
}
