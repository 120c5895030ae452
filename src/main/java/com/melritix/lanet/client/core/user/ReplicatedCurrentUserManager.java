/*
 * Keeps a local replica of the current user's name, role, device access and LDAP flag, fed by an
 * out-of-band replication source through AbstractOobReplicate. processState replaces all four
 * fields from a full snapshot. processUpdate patches them from individual events and then, outside
 * the lock, forwards every event to registered listeners through an EventDispatcher. Reads of
 * these fields take stateLock, and capability checks are derived from the cached role. API key,
 * password, REST and session queries still go to the wrapped manager on each call.
 */
package com.melritix.lanet.client.core.user;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicatedCurrentUserManager extends AbstractOobReplicate<CurrentUserManagerEvent, CurrentUserManagerEvent> implements CurrentUserManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used only for calls that are not answered from the replica.
     */
    private final CurrentUserManager currentUserManager;

    /**
     * Guards the four replicated fields, so a reader never sees a half-applied snapshot or update.
     */
    private final Object stateLock = new Object();
    @GuardedBy("stateLock")
    private String username;
    @GuardedBy("stateLock")
    private Role role;
    @GuardedBy("stateLock")
    private UserDeviceAccess deviceAccess;
    @GuardedBy("stateLock")
    private boolean usingLdap;

    /**
     * Listeners are invoked through a dispatching proxy built with SerialExecutors.EDT_EXECUTOR as
     * its executor.
     */
    private final EventDispatcher<CurrentUserManagerListener> eventDispatcher =
            EventDispatcher.makeDispatcher(CurrentUserManagerListener.class, SerialExecutors.EDT_EXECUTOR);

    public ReplicatedCurrentUserManager(OobReplicableCurrentUserManager currentUserManager) {
        // The superclass constructor takes the raw OobReplicable view of the same object.
        super((OobReplicable) currentUserManager);
        this.currentUserManager = currentUserManager;
        // Called last, after currentUserManager has been assigned.
        startAndWait();
    }

    @Override
    protected void processState(CurrentUserManagerEvent state) {
        synchronized (stateLock) {
            // A snapshot overwrites every field, so values from earlier updates do not carry over.
            this.username = state.getUsername();
            this.role = state.getRole();
            this.deviceAccess = state.getUserDeviceAccess();
            this.usingLdap = state.isUsingLdap();
        }
    }

    @Override
    protected void processUpdate(CurrentUserManagerEvent event) {
        synchronized (stateLock) {
            switch (event.getType()) {
                case ROLE_CHANGED:
                    this.role = event.getRole();
                    // A role change also rewrites the role inside the cached device access,
                    // keeping getRole and getDeviceAccess in agreement. This requires deviceAccess
                    // to have been set by an earlier processState.
                    this.deviceAccess = deviceAccess.setRole(event.getRole());
                    break;
                case DEVICE_ACCESS_CHANGED:
                    this.deviceAccess = event.getUserDeviceAccess();
                    break;
                case USING_LDAP_CHANGED:
                    this.usingLdap = event.isUsingLdap();
                    break;
                // Other event types change no cached field but are still dispatched below.
                default:
                    break;
            }
        }
        // Dispatch happens after the lock is released, so listener code never runs while this
        // thread holds stateLock.
        eventDispatcher.getDispatchingProxy().currentUserManagerEvent(event);
    }

    @Override
    public void addCurrentUserManagerListener(CurrentUserManagerListener listener) {
        // Null is rejected here before it reaches the dispatcher.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeCurrentUserManagerListener(CurrentUserManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        eventDispatcher.removeListener(listener);
    }

    @Override
    public String getUsername() {
        synchronized (stateLock) {
            return username;
        }
    }

    @Override
    public String getApiKey() {
        // The API key is not replicated, so the wrapped manager is asked on every call.
        return currentUserManager.getApiKey();
    }

    @Override
    public Role getRole() {
        synchronized (stateLock) {
            return role;
        }
    }

    @Override
    public Set<Capability> getCapabilities() {
        // Capabilities come from the cached role, not from the wrapped manager. getRole takes the
        // lock, and the check then runs on the returned Role.
        return getRole().getCapabilities();
    }

    @Override
    public boolean hasCapabilities(Capability... capabilities) {
        return getRole().hasCapabilities(capabilities);
    }

    @Override
    public boolean hasCapabilities(List<Capability> capabilities) {
        return getRole().hasCapabilities(capabilities);
    }

    @Override
    public boolean hasAnyCapabilities(Capability... capabilities) {
        return getRole().hasAnyCapabilities(capabilities);
    }

    @Override
    public boolean hasAnyCapabilities(List<Capability> capabilities) {
        return getRole().hasAnyCapabilities(capabilities);
    }

    @Override
    public UserDeviceAccess getDeviceAccess() {
        synchronized (stateLock) {
            return deviceAccess;
        }
    }

    @Override
    public boolean isUsingLdap() {
        synchronized (stateLock) {
            return usingLdap;
        }
    }

    @Override
    public boolean isPasswordChangeSuspended() {
        // Not replicated; each call asks the wrapped manager.
        return currentUserManager.isPasswordChangeSuspended();
    }

    @Override
    public boolean changePassword(String oldPassword, String newPassword)
            throws PasswordConstraintsException, ReusedPasswordException, PasswordChangeSuspendedException,
            SameOldNewPasswordException {
        // Password changes always go to the wrapped manager, and its exceptions pass through
        // unchanged.
        return currentUserManager.changePassword(oldPassword, newPassword);
    }

    @Override
    public boolean generateApiKey() {
        return currentUserManager.generateApiKey();
    }

    @Override
    public boolean removeApiKey() {
        return currentUserManager.removeApiKey();
    }

    @Override
    public boolean isRestApiEnabled() {
        return currentUserManager.isRestApiEnabled();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return currentUserManager.getSessionInfo();
    }
}
