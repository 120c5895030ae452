/*
 * Exposes a session-settings manager to remote clients over client streams. The constructor
 * registers two recipient lists with the wrapped manager once: one for settings events and one for
 * out-of-band replication updates, so each is sent to every recipient in the list. After that, the
 * add and remove listener methods only add or remove the calling client's stream id; the listener
 * objects themselves are never registered. Getters and setters go straight to the wrapped manager.
 */
package com.melritix.lanet.server.core.session;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerEvent;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerListener;

import java.util.Collection;
import java.util.Map;

import org.apache.shiro.SecurityUtils;

public class SSPReplicableSessionSettingsManager implements OobReplicableSessionSettingsManager {

    private final OobReplicableSessionSettingsManager sessionSettingsManager;

    private final ClientStreamSender.RecipientList sessionSettingsManagerListeners;

    private final ClientStreamSender.RecipientList oobStateListeners;

    public SSPReplicableSessionSettingsManager(OobReplicableSessionSettingsManager sessionSettingsManager, ClientStreamSender sender) {
        if (sessionSettingsManager == null) {
            throw new IllegalArgumentException("sessionSettingsManager is null");
        }
        if (sender == null) {
            throw new IllegalArgumentException("sender is null");
        }

        this.sessionSettingsManager = sessionSettingsManager;
        this.sessionSettingsManagerListeners = sender.createRecipientList();
        this.oobStateListeners = sender.createRecipientList();

        sessionSettingsManager.addSessionSettingsManagerListener(
                this.sessionSettingsManagerListeners.getBeanInvocationSender(SessionSettingsManagerListener.class));

        sessionSettingsManager.addOobReplicableListener(
                this.oobStateListeners.getBeanInvocationSender(ReplicableListener.class));
    }

    /**
     * Builds the stream id from the current Shiro subject's session id, which must be a String,
     * and the size of the listener, which must be a Collection, or the casts throw
     * ClassCastException. For example, a two-element listener from session "s1" gives
     * ClientStreamId("s1", 2).
     */
    private static ClientStreamId getClientStreamId(Object o) {
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int instanceId = ((Collection) o).size();
        return new ClientStreamId(sessionId, instanceId);
    }

    @Override
    public void addSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
        // The same session and listener size give the same id here, so
        // removeSessionSettingsManagerListener can find the recipient that this method added.
        this.sessionSettingsManagerListeners.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeSessionSettingsManagerListener(SessionSettingsManagerListener listener) {
        this.sessionSettingsManagerListeners.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public long getGlobalSessionTimeoutInterval() {
        return this.sessionSettingsManager.getGlobalSessionTimeoutInterval();
    }

    @Override
    public void setGlobalSessionTimeoutInterval(long interval) {
        this.sessionSettingsManager.setGlobalSessionTimeoutInterval(interval);
    }

    @Override
    public Long getUserSessionTimeoutInterval(String username) {

        return this.sessionSettingsManager.getUserSessionTimeoutInterval(username);
    }

    @Override
    public void setUserSessionTimeoutInterval(String username, Long interval) {
        this.sessionSettingsManager.setUserSessionTimeoutInterval(username,interval);
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
        this.oobStateListeners.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
        this.oobStateListeners.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState() {
        return this.sessionSettingsManager.getOobReplicableState();
    }

    /**
     * Adds the caller's stream to the replication recipients and then returns the wrapped
     * manager's current state.
     */
    @Override
    public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
        //TODO: review this use
        this.oobStateListeners.addRecipient(getClientStreamId(listener));
        return this.sessionSettingsManager.getOobReplicableState();
    }
}
