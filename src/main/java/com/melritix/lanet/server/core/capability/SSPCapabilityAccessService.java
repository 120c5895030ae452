/*
 * Implements CapabilityAccessService by handing every request and release to the static
 * CapabilityAccessManager, always in all-or-nothing mode, and keeps per-capability listener
 * dispatchers of its own. On construction it subscribes to the SessionManager so that a stopped
 * session's capability holdings are freed in full. Listener registration is allowed only for
 * capabilities in the current role, and close shuts down each dispatcher that was created.
 */
package com.melritix.lanet.server.core.capability;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.shiro.authz.annotation.Logical;

public class SSPCapabilityAccessService implements CapabilityAccessService {

    private final SessionManager sessionManager;

    private final Map<Capability, ConcurrentLinkedQueue<SessionId>> capabilityAccessWaitList = new HashMap<Capability, ConcurrentLinkedQueue<SessionId>>();

    /**
     * Per capability, listeners keyed by session id; the session-stop handler removes the stopped
     * session's entry.
     */
    private final Map<Capability, Map<SessionId, CapabilityAccessListener>> capabilityAccessListeners = new HashMap<Capability, Map<SessionId, CapabilityAccessListener>>();

    /**
     * One dispatcher per capability, created on first add. These maps are plain HashMaps, and the
     * methods here take no lock.
     */
    private final Map<Capability, EventDispatcher<CapabilityAccessListener>> eventDispatchers = new HashMap<Capability, EventDispatcher<CapabilityAccessListener>>();

    public SSPCapabilityAccessService(SessionManager sessionManager) {
        this.sessionManager = sessionManager;

        // Registered in the constructor, so this listener sees sessions that stop after this
        // service is built.
        this.sessionManager.addSessionListener(new SessionListener() {
            @Override
            public void sessionEvent(SessionEvent sessionEvent) {
                SessionEvent.Type type = sessionEvent.getType();
                switch (type) {
                    // Only SESSION_STOPPED is handled; other event types pass through the switch
                    // with no effect.
                    case SESSION_STOPPED:
                        SessionInfo sessionInfo = sessionEvent.getSessionInfo();
                        SessionId sessionId = sessionInfo.getSessionId();
                        // Clears every entry of that session in the shared manager, including
                        // repeat grants that were never released one by one.
                        CapabilityAccessManager.releaseAccess(sessionId);
                        removeCapabilityAccessListeners(sessionId);
                }
            }
        });
    }

    @Override
    public Set<Capability> requestAccess(List<Capability> requiredAccess) {
        // Always Logical.AND: the whole list is granted or the request fails, so an OR request
        // cannot be made through this service.
        return CapabilityAccessManager.requestAccess(requiredAccess, Logical.AND);
    }

    @Override
    public Set<Capability> requestAccess(Capability... requiredAccess) {
        // Arrays.asList wraps the varargs array so that both overloads share one path.
        return CapabilityAccessManager.requestAccess(Arrays.asList(requiredAccess), Logical.AND);
    }

    @Override
    public void releaseAccess(Set<Capability> access) {
        CapabilityAccessManager.releaseAccess(access);
    }

    @Override
    public void addCapabilityAccessListener(Capability capability, CapabilityAccessListener listener) {
        // The check uses the current session's role, so a caller with no session is refused like
        // one that lacks the capability; registering does not acquire the capability.
        Role role = CurrentSession.getRoleOrNull();
        if (role == null || !role.hasCapability(capability)) {
            throw new IllegalArgumentException("no access to capability " + capability.name());
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // A dispatcher is made the first time a capability gets a listener, and it is stored after
        // the listener is added.
        EventDispatcher<CapabilityAccessListener> eventDispatcher = eventDispatchers.get(capability);
        if (eventDispatcher == null) {
            eventDispatcher = EventDispatcher.makeDispatcher(CapabilityAccessListener.class);
        }
        eventDispatcher.addListener(listener);

        eventDispatchers.put(capability, eventDispatcher);
    }

    @Override
    public void removeCapabilityAccessListener(Capability capability, CapabilityAccessListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Removal has no role check, and a capability with no dispatcher gets a new empty one
        // stored for it.
        EventDispatcher<CapabilityAccessListener> eventDispatcher = eventDispatchers.get(capability);

        if (eventDispatcher == null) {
            eventDispatcher = EventDispatcher.makeDispatcher(CapabilityAccessListener.class);

        }
        eventDispatcher.removeListener(listener);

        eventDispatchers.put(capability, eventDispatcher);
    }

    /**
     * For each capability, drops the listener keyed by the stopped session; the key list is copied
     * before the loop.
     */
    private void removeCapabilityAccessListeners(SessionId sessionId) {
        List<Capability> capabilities = new ArrayList<Capability>(capabilityAccessListeners.keySet());

        for (Capability capability : capabilities) {
            Map<SessionId, CapabilityAccessListener> listeners = capabilityAccessListeners.get(capability);
            CapabilityAccessListener remove = listeners.remove(sessionId);

            if (remove != null) {
                capabilityAccessListeners.put(capability, listeners);
            }
        }
    }

    private void notifyCapabilityAccessListeners(Capability capability) {

        ConcurrentLinkedQueue<SessionId> waitList = capabilityAccessWaitList.get(capability);

        if (!waitList.isEmpty()) {
            SessionId nextInLine = waitList.remove();

            sessionManager.getSessionInfo(nextInLine);
        }

        Map<SessionId, CapabilityAccessListener> listeners = capabilityAccessListeners.get(capability);

        for (CapabilityAccessListener listener : listeners.values()) {
            listener.capabilityAccessChanged();
        }
    }

    @Override
    public void close() {
        // Closes each dispatcher, but the map entries stay in place.
        for (EventDispatcher<CapabilityAccessListener> eventDispatcher : eventDispatchers.values()) {
            eventDispatcher.close();
        }
    }
}
