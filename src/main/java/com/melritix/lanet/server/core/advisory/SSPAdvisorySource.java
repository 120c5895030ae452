/*
 * Bridges advisory listeners registered by a client to the AdvisoryManager through client-stream
 * proxies. Each registration is keyed by a ClientStreamId built from the current Shiro session id
 * and a number taken from the argument. The first registration for a key creates a recipient list
 * and a proxy AdvisoryListener that sends calls to that stream, then hands the proxy, with the
 * caller's session id and username, to the AdvisoryManager. The map entry is dropped by
 * removeAdvisoryListener or when the SessionManager reports the owning session stopped, whichever
 * comes first, and the other then finds nothing to undo.
 */
package com.melritix.lanet.server.core.advisory;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;
import com.melritix.lanet.commons.core.advisory.AdvisorySource;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionManager;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.SecurityUtils;

public class SSPAdvisorySource implements AdvisorySource {
    private final AdvisoryManager advisoryManager;
    private final ClientStreamSender sender;
    private final SessionManager sessionManager;

    /**
     * Pairs each stream's recipient list with its proxy; the AdvisoryManager holds the proxy, not
     * the caller's listener, so removal must use the stored one.
     */
    private final ConcurrentMap<ClientStreamId, ImmutablePair<ClientStreamSender.RecipientList, AdvisoryListener>> streamRecipientListMap = new ConcurrentHashMap<>();

    public SSPAdvisorySource(AdvisoryManager advisoryManager, ClientStreamSender sender, SessionManager sessionManager) {
        if (advisoryManager == null) {
            throw new IllegalArgumentException("advisoryManager is null");
        }
        if (sender == null) {
            throw new IllegalArgumentException("sender is null");
        }
        if (sessionManager == null) {
            throw new IllegalArgumentException("sessionManager is null");
        }
        this.advisoryManager = advisoryManager;
        this.sender = sender;
        this.sessionManager = sessionManager;
    }

    /**
     * The stream number is the size of the argument, which is cast to Collection, so an argument
     * that is not a Collection throws ClassCastException.
     */
    private static ClientStreamId getClientStreamId(Object o) {
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection<?>) o).size();
        return new ClientStreamId(sessionId, streamId);
    }

    @Override
    public void addAdvisoryListener(AdvisoryListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ClientStreamId clientStreamId = getClientStreamId(listener);
        // Cheap pre-check skips building a recipient list when the key is already present; the
        // putIfAbsent below still decides races, and a losing thread's list and proxy are simply
        // dropped.
        if (!streamRecipientListMap.containsKey(clientStreamId)) {
            ClientStreamSender.RecipientList recipientList = sender.createRecipientList();
            AdvisoryListener advisoryListener = recipientList.getBeanInvocationSender(AdvisoryListener.class);
            if (streamRecipientListMap.putIfAbsent(clientStreamId, new ImmutablePair<>(recipientList, advisoryListener)) == null) {
                // Captured outside the lambda so the session listener compares against the
                // registering session, not whatever session is current when the event fires.
                final SessionId sessionId = CurrentSession.getSessionId();
                final String username = CurrentSession.getUsername();
                recipientList.addRecipient(clientStreamId);
                advisoryManager.addAdvisoryListener(advisoryListener, sessionId.getSessionIdString(), username);
                // Covers clients that never call removeAdvisoryListener; on SESSION_STOPPED for
                // this session the entry is removed and the proxy unregistered.
                sessionManager.addSessionListener(sessionEvent -> {
                    if (sessionEvent.getType().equals(SessionEvent.Type.SESSION_STOPPED)
                        && sessionEvent.getSessionInfo().getSessionId().equals(sessionId)
                    ) {
                        ImmutablePair<ClientStreamSender.RecipientList, AdvisoryListener> pair = streamRecipientListMap.remove(clientStreamId);
                        if (pair != null) {
                            advisoryManager.removeAdvisoryListener(pair.getSecond());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void removeAdvisoryListener(AdvisoryListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ClientStreamId clientStreamId = getClientStreamId(listener);
        // Removing first makes this path and the session-stop listener mutually exclusive:
        // whichever removes the entry unregisters the proxy, the other gets null and does nothing.
        ImmutablePair<ClientStreamSender.RecipientList, AdvisoryListener> pair = streamRecipientListMap.remove(clientStreamId);
        if (pair != null) {
            pair.getFirst().removeRecipient(clientStreamId);
            advisoryManager.removeAdvisoryListener(pair.getSecond());
        }
    }
}
