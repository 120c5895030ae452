/*
 * Tracks the private Codec of each user with a live session and republishes codec changes to its
 * own listeners. Session start and stop events and stored-authentication codec changes arrive
 * through listener proxies bound to one executor, where the handle methods update userCodecMap;
 * getCodec reads that map from any thread. Only codec changes produce a UserCodecEvent, sent
 * through an event dispatcher on the shared event-dispatch executor. The constructor registers
 * both proxies, and close unregisters those same instances and closes the dispatcher; after close,
 * adding or removing listeners is refused.
 */
package com.melritix.lanet.server.core.security.usercodec;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.encoding.Codec;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerEvent;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerListener;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.session.SessionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class UserCodecManagerImpl implements UserCodecManager {
    private final StoredAuthenticationManager storedAuthenticationManager;
    private final SessionManager sessionManager;

    // Written only on executor; getCodec reads it from any thread.
    private final Map<String, Codec> userCodecMap = new ConcurrentHashMap<String, Codec>();

    /**
     * UserCodecListener callbacks run on the shared dispatch executor, apart from the executor
     * that updates the map.
     */
    private final EventDispatcher<UserCodecListener> eventDispatcher = EventDispatcher.makeDispatcher(UserCodecListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Brackets listener add and remove with acquire and release; close triggers it and then waits
     * on it.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    private final SerialExecutor executor = new SerializingExecutor(UserCodecManagerImpl.class.getSimpleName() + ".executor");

    /**
     * These proxies, not the inner listener objects, are what get registered, so close must remove
     * the very same instances.
     */
    private final StoredAuthenticationManagerListener userListenerExecutor = (StoredAuthenticationManagerListener) ExecutorProxy.wrap(new StoredAuthenticationManagerListenerImpl()).on(executor);
    private final SessionListener sessionListenerExecutor = (SessionListener) ExecutorProxy.wrap(new SessionListenerImpl()).on(executor);

    public UserCodecManagerImpl(StoredAuthenticationManager storedAuthenticationManager, SessionManager sessionManager) {
        // check params
        if (storedAuthenticationManager == null) throw new IllegalArgumentException("userManager is null");
        if (sessionManager == null) throw new IllegalArgumentException("sessionManager is null");
        this.storedAuthenticationManager = storedAuthenticationManager;
        this.sessionManager = sessionManager;

        // Field initializers have already built the proxies, so they are non-null here, and events
        // may start arriving before the constructor returns.
        storedAuthenticationManager.addStoredAuthenticationManagerListener(userListenerExecutor);
        sessionManager.addSessionListener(sessionListenerExecutor);
    }

    public void close() {
        // Work runs only when shutdown() returns true. The listeners are removed first so the
        // sources stop feeding the executor, and only then is the dispatcher closed.
        if (shutdown.shutdown()) {
            storedAuthenticationManager.removeStoredAuthenticationManagerListener(userListenerExecutor);
            sessionManager.removeSessionListener(sessionListenerExecutor);
            eventDispatcher.close();
            shutdown.waitForShutdown();
        }
    }

    @Override
    public void addUserCodecListener(UserCodecListener listener) {
        // check params
        if (listener == null) throw new IllegalArgumentException("listener is null");
        // Once close has begun this throws IllegalStateException; the finally pairs every
        // successful acquire with a release even if addListener throws.
        if (shutdown.acquire()) {
            try {
                eventDispatcher.addListener(listener);
            }
            finally {
                shutdown.release();
            }
        }
        else
            throw new IllegalStateException("user codec manager is closed");
    }

    @Override
    public void removeUserCodecListener(UserCodecListener listener) {
        // check params
        if (listener == null) throw new IllegalArgumentException("listener is null");
        if (shutdown.acquire()) {
            try {
                eventDispatcher.removeListener(listener);
            }
            finally {
                shutdown.release();
            }
        }
        else
            throw new IllegalStateException("user codec manager is closed");
    }

    @Override
    public Codec getCodec(String username) throws CodecUnavailableException {
        if (username == null) throw new IllegalArgumentException("username is null");

        Codec codec = userCodecMap.get(username);
        if (codec == null) throw new CodecUnavailableException("can't get codec for user: " + username);
        return codec;
    }

    /**
     * Runs on the executor for SESSION_STARTED. The put replaces any codec already held for the
     * name, no UserCodecEvent is sent, and a null codec throws on the executor thread.
     */
    private void handleCodecAdded(String username, Codec codec) {
        if (username == null) throw new IllegalArgumentException("username is null");
        if (codec == null) throw new IllegalArgumentException("codec is null");

        userCodecMap.put(username, codec);
    }

    /**
     * The map keys on username alone, so handling a stop for any session of that user drops the
     * entry.
     */
    private void handleCodecRemoved(String username) {
        if (username == null) throw new IllegalArgumentException("username is null");

        userCodecMap.remove(username);
    }

    /**
     * A null newCodec clears the entry. Otherwise the codec is stored even if the user has no
     * session, so a later getCodec succeeds. The map is updated before the event is dispatched.
     */
    private void handleCodecChanged(String username, Codec oldCodec, Codec newCodec) {
        if (username == null) throw new IllegalArgumentException("username is null");

        if (newCodec == null)
            userCodecMap.remove(username);
        else
            userCodecMap.put(username, newCodec);

        eventDispatcher.getDispatchingProxy().userCodecEvent(new UserCodecEvent(UserCodecEvent.Type.CODEC_CHANGED, username, newCodec, oldCodec));
    }

    private class StoredAuthenticationManagerListenerImpl implements StoredAuthenticationManagerListener {
        @Override
        public void storedAuthenticationManagerEvent(StoredAuthenticationManagerEvent event) {
            // Only USER_PRIVATE_CODEC_CHANGED is acted on; other event types are ignored.
            switch (event.getType()) {
                case USER_PRIVATE_CODEC_CHANGED:
                    handleCodecChanged(event.getUsername(), event.getOldPrivateCodec(), event.getPrivateCodec());
                    break;
            }
        }
    }

    private class SessionListenerImpl implements SessionListener {
        @Override
        public void sessionEvent(SessionEvent sessionEvent) {
            // SESSION_STARTED stores the session's codec and SESSION_STOPPED drops it; other types
            // are ignored.
            switch (sessionEvent.getType()) {
                case SESSION_STARTED:
                    handleCodecAdded(sessionEvent.getSessionInfo().getUsername(), sessionEvent.getPrivateCodec());
                    break;
                case SESSION_STOPPED:
                    handleCodecRemoved(sessionEvent.getSessionInfo().getUsername());
                    break;
            }
        }
    }
}
