package com.melritix.lanet.client.core.user;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList.ListenerStream;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;

import java.util.List;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPReplicableCurrentUserManager implements OobReplicableCurrentUserManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * All reads and writes are delegated here and nothing is cached locally, so each getter
     * reflects whatever the remote manager returns at call time.
     */
    private final OobReplicableCurrentUserManager remoteCurrentUserManager;
    private final ClientStreamListenerList<CurrentUserManagerListener> currentUserManagerListenerList;
    /**
     * The element type is raw because ReplicableListener.class can only name the raw type, so the
     * typed streams obtained from this list below are unchecked.
     */
    private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;

    /**
     * Rejects any null argument with IllegalArgumentException before assigning anything, so a
     * constructed instance always has all three collaborators.
     */
    public CSPReplicableCurrentUserManager(OobReplicableCurrentUserManager remoteCurrentUserManager, ClientStreamReceiver receiver, CamelContext context) {
        if (remoteCurrentUserManager == null) {
            throw new IllegalArgumentException("remoteCurrentUserManager is null");
        }
        if (receiver == null) {
            throw new IllegalArgumentException("receiver is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.remoteCurrentUserManager = remoteCurrentUserManager;
        // Both listener lists are built from the same receiver and context, one list per listener
        // interface.
        currentUserManagerListenerList = new ClientStreamListenerList<>(receiver, context, CurrentUserManagerListener.class);
        oobReplicableListenerList = new ClientStreamListenerList<>(receiver, context, ReplicableListener.class);
    }

    @Override
    public void addCurrentUserManagerListener(CurrentUserManagerListener listener) {
        // When no stream is returned the call does nothing at all: there is no remote registration
        // and no error.
        ListenerStream<CurrentUserManagerListener> stream = currentUserManagerListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                remoteCurrentUserManager.addCurrentUserManagerListener(stream.getStreamToken());
            } catch (Exception e) {
                // A remote failure is logged and swallowed, so the caller gets no exception.
                // Removing the stream keeps the local list from holding a listener the remote side
                // never registered.
                LOGGER.warn("failed to add client stream", e);
                stream.remove();
            }
        }
    }

    @Override
    public void removeCurrentUserManagerListener(CurrentUserManagerListener listener) {
        // Looks up an existing stream rather than creating one, so an unknown listener is silently
        // ignored.
        ListenerStream<CurrentUserManagerListener> stream = currentUserManagerListenerList.getListenerStream(listener);
        if (stream != null) {
            // The flag defers local removal until the remote call returns normally. If the call
            // throws, the stream stays registered locally and a later call can retry the remote
            // removal.
            boolean removed = false;
            try {
                remoteCurrentUserManager.removeCurrentUserManagerListener(stream.getStreamToken());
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
    public String getUsername() {
        // This getter and the ones below it forward directly, and any exception from the remote
        // manager reaches the caller unchanged.
        return remoteCurrentUserManager.getUsername();
    }

    @Override
    public String getApiKey() {
        return remoteCurrentUserManager.getApiKey();
    }

    @Override
    public Role getRole() {
        return remoteCurrentUserManager.getRole();
    }

    @Override
    public Set<Capability> getCapabilities() {
        return remoteCurrentUserManager.getCapabilities();
    }

    @Override
    public boolean hasCapabilities(Capability... capabilities) {
        return remoteCurrentUserManager.hasCapabilities(capabilities);
    }

    @Override
    public boolean hasCapabilities(List<Capability> capabilities) {
        return remoteCurrentUserManager.hasCapabilities(capabilities);
    }

    @Override
    public boolean hasAnyCapabilities(Capability... capabilities) {
        return remoteCurrentUserManager.hasAnyCapabilities(capabilities);
    }

    @Override
    public boolean hasAnyCapabilities(List<Capability> capabilities) {
        return remoteCurrentUserManager.hasAnyCapabilities(capabilities);
    }

    @Override
    public UserDeviceAccess getDeviceAccess() {
        return remoteCurrentUserManager.getDeviceAccess();
    }

    @Override
    public boolean isUsingLdap() {
        return remoteCurrentUserManager.isUsingLdap();
    }

    @Override
    public boolean isPasswordChangeSuspended() {
        return remoteCurrentUserManager.isPasswordChangeSuspended();
    }

    @Override
    public boolean changePassword(String oldPassword, String newPassword)
            throws PasswordConstraintsException, ReusedPasswordException, PasswordChangeSuspendedException,
            SameOldNewPasswordException {
        // No password checks happen here; the declared password exceptions can only come from the
        // remote manager.
        return remoteCurrentUserManager.changePassword(oldPassword, newPassword);
    }

    @Override
    public boolean generateApiKey() {
        return remoteCurrentUserManager.generateApiKey();
    }

    @Override
    public boolean removeApiKey() {
        return remoteCurrentUserManager.removeApiKey();
    }

    @Override
    public boolean isRestApiEnabled() {
        return remoteCurrentUserManager.isRestApiEnabled();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return remoteCurrentUserManager.getSessionInfo();
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
        // Uses the same register-then-undo pattern as addCurrentUserManagerListener, but on the
        // separate OOB replicable list.
        ListenerStream<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> stream =
                oobReplicableListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                remoteCurrentUserManager.addOobReplicableListener(stream.getStreamToken());
            } catch (Exception e) {
                LOGGER.warn("failed to add client stream", e);
                stream.remove();
            }
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
        // As with the other remove method, the local stream is dropped only after the remote
        // removal returns normally.
        ListenerStream<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> stream =
                oobReplicableListenerList.getListenerStream(listener);
        if (stream != null) {
            boolean removed = false;
            try {
                remoteCurrentUserManager.removeOobReplicableListener(stream.getStreamToken());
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
    public ReplicableState getOobReplicableState() {
        // This overload only fetches the current state and registers no listener.
        return remoteCurrentUserManager.getOobReplicableState();
    }

    @Override
    public ReplicableState<CurrentUserManagerEvent> getOobReplicableState(
            ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
        // Unlike the add methods, this creates the stream, registers it remotely and fetches the
        // state in one step. Errors reach the caller instead of being logged.
        ListenerStream<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> stream =
                oobReplicableListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                return remoteCurrentUserManager.getOobReplicableState(stream.getStreamToken());
            } catch (RuntimeException re) {
                // Removing the stream before rethrowing leaves no local entry behind, so the same
                // listener can be passed again later.
                stream.remove();
                throw re;
            }
        } else {
            // Here a missing stream is reported as a duplicate listener, whereas the add methods
            // silently ignore the same case.
            throw new IllegalStateException("can't add the same listener twice");
        }
    }
}
