/*
 * Client-side proxy for a remote user-account manager. Account queries and changes, LDAP user
 * import and removal, and per-username lookups are forwarded unchanged to the wrapped remote
 * manager. Listeners are kept locally in two ClientStreamListenerList instances, one for
 * account-manager listeners and one for OOB replicable listeners. Only the token of each
 * listener's ListenerStream is sent to the remote side. Registration keeps both sides in step: a
 * failed remote add removes the local stream, and a failed remote removal leaves it in place. The
 * account-manager listener methods and removeUsersByLdapServerId reject null arguments before any
 * remote call.
 */
package com.melritix.lanet.client.core.user;

import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList.ListenerStream;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccount;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;

import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPReplicableUserAccountManager implements OobReplicableUserAccountManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This is the target of every delegated call. Results, and exceptions such as
     * NoSuchUserException or UserExistsException, pass through untouched.
     */
    private final OobReplicableUserAccountManager remoteUserAccountManager;
    private final ClientStreamListenerList<UserAccountManagerListener> userAccountManagerListenerList;
    /**
     * The element type is raw because ReplicableListener.class can only name the raw type, so the
     * typed streams taken from it below are unchecked.
     */
    private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;

    /**
     * Each null argument is rejected with IllegalArgumentException before any field is set.
     */
    public CSPReplicableUserAccountManager(OobReplicableUserAccountManager remoteUserAccountManager, ClientStreamReceiver receiver, CamelContext context) {
        if (remoteUserAccountManager == null) {
            throw new IllegalArgumentException("remoteUserAccountManager is null");
        }
        if (receiver == null) {
            throw new IllegalArgumentException("receiver is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.remoteUserAccountManager = remoteUserAccountManager;
        // Both lists share the receiver and Camel context and differ only in the listener
        // interface they carry.
        this.userAccountManagerListenerList = new ClientStreamListenerList<>(receiver, context, UserAccountManagerListener.class);
        this.oobReplicableListenerList = new ClientStreamListenerList<>(receiver, context, ReplicableListener.class);
    }

    @Override
    public void addUserAccountManagerListener(UserAccountManagerListener listener) {
        // Null is rejected here, whereas the OOB listener methods below pass their listener to
        // createListenerStream without a check.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ListenerStream<UserAccountManagerListener> stream = userAccountManagerListenerList.createListenerStream(listener);
        // When no stream is returned the call is a no-op: there is no remote registration and no
        // error.
        if (stream != null) {
            try {
                remoteUserAccountManager.addUserAccountManagerListener(stream.getStreamToken());
            } catch (Exception e) {
                // A remote failure is logged rather than thrown. The local stream is removed so
                // the list never holds a listener the remote side did not accept.
                LOGGER.warn("failed to add client stream", e);
                stream.remove();
            }
        }
    }

    @Override
    public void removeUserAccountManagerListener(UserAccountManagerListener listener) {
        // Null is rejected before the lookup, so a null listener never reaches getListenerStream.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ListenerStream<UserAccountManagerListener> stream = userAccountManagerListenerList.getListenerStream(listener);
        if (stream != null) {
            // Local removal waits for the remote call to return normally. On failure the stream
            // stays, and a later call can retry the remote removal.
            boolean removed = false;
            try {
                remoteUserAccountManager.removeUserAccountManagerListener(stream.getStreamToken());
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
    public List<String> getUsers() {
        // Returned as the remote manager gives it; this class keeps no list of its own.
        return remoteUserAccountManager.getUsers();
    }

    @Override
    public List<UserInfo> getUserInfos() {
        return remoteUserAccountManager.getUserInfos();
    }

    @Override
    public void removeUsersByLdapServerId(String ldapServerId) {
        // Checked locally so a null id fails fast with IllegalArgumentException instead of
        // reaching the remote manager.
        if (ldapServerId == null) {
            throw new IllegalArgumentException("ldapServerId is null");
        }
        remoteUserAccountManager.removeUsersByLdapServerId(ldapServerId);
    }

    @Override
    public void addUser(String username, String password, UserDirectory directory, Role role, LdapAuthenticationUserProperties ldapUserProperties, String displayName, String aaaUserName, String ssoUserName, SessionInfo sessionInfo, UserActivitySource userActivitySource)
        throws UserExistsException, PasswordConstraintsException {
        // Forwards all ten arguments in the same order. Nothing is validated here, so
        // UserExistsException and PasswordConstraintsException can only come from the remote
        // manager.
        remoteUserAccountManager.addUser(username, password, directory, role, ldapUserProperties, displayName, aaaUserName, ssoUserName, sessionInfo, userActivitySource);
    }

    @Override
    public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
        // Bulk LDAP import: the whole list is passed in one remote call, with a single role and
        // server id for every user.
        remoteUserAccountManager.addUsers(usersList, role, ldapServerId, sessionInfo, userActivitySource);
    }

    @Override
    public void removeUser(String username, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        // The session and activity-source arguments are only passed along; this class never reads
        // them.
        remoteUserAccountManager.removeUser(username, sessionInfo, userActivitySource);
    }

    @Override
    public void removeUsers(List<LdapFoundUser> usersList, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
        remoteUserAccountManager.removeUsers(usersList, sessionInfo, userActivitySource);
    }

    @Override
    public void resetPassword(String username, String password) {
        // No local check on the username or password; any failure comes from the remote call.
        remoteUserAccountManager.resetPassword(username, password);
    }

    @Override
    public UserDirectory getDirectory(String username) throws NoSuchUserException {
        // This getter and the per-user getters and setters that follow all forward one-to-one.
        // NoSuchUserException for an unknown username is thrown by the remote manager, not here.
        return remoteUserAccountManager.getDirectory(username);
    }

    @Override
    public Role getRole(String username) throws NoSuchUserException {
        return remoteUserAccountManager.getRole(username);
    }

    @Override
    public void setRole(String username, Role role, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        remoteUserAccountManager.setRole(username, role, sessionInfo, userActivitySource);
    }

    @Override
    public boolean isUserActivated(String username) throws NoSuchUserException {
        return remoteUserAccountManager.isUserActivated(username);
    }

    @Override
    public void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        remoteUserAccountManager.setUserActivated(username, activated, sessionInfo, userActivitySource);
    }

    @Override
    public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {
        return remoteUserAccountManager.getUserDeviceAccess(username);
    }

    @Override
    public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        remoteUserAccountManager.setUserDeviceAccess(userDeviceAccess, sessionInfo, userActivitySource);
    }

    @Override
    public LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException {
        return remoteUserAccountManager.getLdapUserProperties(username);
    }

    @Override
    public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties) throws NoSuchUserException {
        remoteUserAccountManager.setLdapUserProperties(username, userProperties);
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
        // Uses the same register-then-undo pattern as addUserAccountManagerListener, but on the
        // OOB replicable list.
        ListenerStream<ReplicableListener<List<UserAccount>, UserAccountManagerEvent>> stream = oobReplicableListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                remoteUserAccountManager.addOobReplicableListener(stream.getStreamToken());
            } catch (Exception e) {
                LOGGER.warn("failed to add client stream", e);
                stream.remove();
            }
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
        // The local stream is removed only once the remote removal has returned normally.
        ListenerStream<ReplicableListener<List<UserAccount>, UserAccountManagerEvent>> stream = oobReplicableListenerList.getListenerStream(listener);
        if (stream != null) {
            boolean removed = false;
            try {
                remoteUserAccountManager.removeOobReplicableListener(stream.getStreamToken());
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
        // Fetches the state without registering any listener.
        return remoteUserAccountManager.getOobReplicableState();
    }

    @Override
    public ReplicableState getOobReplicableState(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
        // Creates the stream, registers it remotely and fetches the state in one step. Errors are
        // rethrown instead of being logged.
        ListenerStream<ReplicableListener<List<UserAccount>, UserAccountManagerEvent>> stream = oobReplicableListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                return remoteUserAccountManager.getOobReplicableState(stream.getStreamToken());
            } catch (RuntimeException re) {
                // Dropping the stream before rethrowing means a failed call leaves no local
                // registration, so the listener can be passed again.
                stream.remove();
                throw re;
            }
        } else {
            // A missing stream is reported here as a duplicate listener, while the add methods
            // silently ignore that case.
            throw new IllegalStateException("can't add the same listener twice");
        }
    }

    @Override
    public LdapFoundUsers findAllUsersOnLdapServer() {
        // The search runs through the remote manager, and the result is returned without
        // filtering.
        return remoteUserAccountManager.findAllUsersOnLdapServer();
    }

    @Override
    public String getDisplayName(String userName) throws NoSuchUserException {
        return remoteUserAccountManager.getDisplayName(userName);
    }

    @Override
    public void setDisplayName(String userName, String displayName) throws NoSuchUserException {
        remoteUserAccountManager.setDisplayName(userName, displayName);
    }

    @Override
    public boolean hasUser(String username) {
        // The remote manager is asked on every call; the answer is not remembered.
        return remoteUserAccountManager.hasUser(username);
    }

    @Override
    public void updateUsers(List<LdapFoundUser> usersList, String ldapServerId) {
        // The list and server id are forwarded exactly as given, with no null check.
        remoteUserAccountManager.updateUsers(usersList, ldapServerId);
    }
}
