/*
 * Keeps a local cache of user accounts keyed by username, filled by the replication base class.
 * processState merges a snapshot list into the cache. processUpdate applies one change event to it
 * and then hands the event to registered listeners. Directory, role, activation, device-access and
 * LDAP-property lookups and the user lists are read from the cache under stateLock. Mutations,
 * hasUser, LDAP searches and display-name values go to the wrapped manager. The cache changes only
 * when processState or processUpdate runs, so a write made through this class shows up in later
 * reads only once replication delivers the matching event.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

public class ReplicatedUserAccountManager extends AbstractOobReplicate<List<UserAccount>, UserAccountManagerEvent> implements UserAccountManager {

    /**
     * Delegate for every mutation and for the queries the cache does not answer. It is held as the
     * plain interface even though the constructor requires the replicable subtype.
     */
    private final UserAccountManager userAccountManager;

    /**
     * Every read or write of userAccountMap holds this lock; the methods in this class never take
     * another lock while holding it.
     */
    private final Object stateLock = new Object();

    /**
     * Holds the latest UserAccount per username. Because UserAccount is immutable, each change
     * replaces the map entry rather than editing the object in place.
     */
    @GuardedBy("stateLock")
    private final Map<String, UserAccount> userAccountMap = new HashMap<>();

    /**
     * Listener calls made through this dispatcher run on EDT_EXECUTOR, not on the thread that
     * applied the update.
     */
    private final EventDispatcher<UserAccountManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(UserAccountManagerListener.class, SerialExecutors.EDT_EXECUTOR);

    public ReplicatedUserAccountManager(OobReplicableUserAccountManager userAccountManager) {
            super(userAccountManager);

        this.userAccountManager = userAccountManager;

        // Replication starts only here, after super() has returned and the field initializers
        // (lock, map, dispatcher) have run. If it started inside the super constructor,
        // processState or processUpdate could run against a null map.
        startAndWait();
    }

   /**
    * Merges rather than replaces: entries missing from the snapshot stay in the map, and if two
    * accounts in the list share a username, the later one wins.
    */
   protected void processState(List<UserAccount> state) {

      synchronized (stateLock) {

         for (UserAccount account : state) {

            userAccountMap.put(account.getUsername(), account);

         }

      }

   }

   /**
    * The map is changed under the lock, but listeners are notified only after the synchronized
    * block ends, so listener code never runs while stateLock is held.
    */
   protected void processUpdate(UserAccountManagerEvent update) {

      String username = update.getUsername();

      synchronized (stateLock) {

         switch (update.getType()) {

            case USER_ADDED: {

               // A new account always starts activated with no LDAP properties, and it overwrites
               // any entry of the same name. The UserAccount constructor rejects an event whose
               // display name is empty.
               userAccountMap.put(username, new UserAccount(username, update.getDirectory(), update.getRole(), true, update.getUserDeviceAccess(), null, update.getDisplayName()));

               break;

            }

            case USER_REMOVED: {

               userAccountMap.remove(username);

               break;

            }

            case USER_ROLE_CHANGED: {

               // If the username is not cached, user is null and the next call throws
               // NullPointerException. The map stays unchanged and no event is dispatched. The
               // same holds for every case below that reads an existing entry.
               UserAccount user = userAccountMap.get(username);

               // setRole returns the same instance when the role is unchanged, so the put below
               // can store the object that was already there.
               user = user.setRole(update.getRole());

               userAccountMap.put(username, user);

               break;

            }

            case USER_ACTIVATED: {

               UserAccount user = userAccountMap.get(username);

               user = user.setActivated(true);

               userAccountMap.put(username, user);

               break;

            }

            case USER_DEACTIVATED: {

               UserAccount user = userAccountMap.get(username);

               user = user.setActivated(false);

               userAccountMap.put(username, user);

               break;

            }

            case USER_DEVICE_ACCESS_CHANGED: {

               UserAccount user = userAccountMap.get(username);

               user = user.setDeviceAccess(update.getUserDeviceAccess());

               userAccountMap.put(username, user);

               break;

            }

            case USER_LDAP_SETTINGS_CHANGED: {

               UserAccount user = userAccountMap.get(username);

               user = user.setLdapUserProperties(update.getLdapUserProperties());

               userAccountMap.put(username, user);

               break;

            }

            case USER_DISPLAY_NAME_CHANGED: {

               UserAccount user = userAccountMap.get(username);

               user = user.setDisplayName(update.getDisplayName());

               userAccountMap.put(username, user);

               break;

            }

            default: {

               // Thrown while the lock is held; leaving the synchronized block releases it. The
               // event is not dispatched to listeners.
               throw new RuntimeException("unhandled event type: " + update.getType());

            }

         }

      }

      // Runs for every handled type, including updates that changed nothing because the setter
      // returned the same account.
      eventDispatcher.getDispatchingProxy().userAccountManagerEvent(update);

   }

   /**
    * A null listener is rejected here, before it can reach the dispatcher.
    */
   public void addUserAccountManagerListener(UserAccountManagerListener listener) {

      if (listener == null) {

         throw new IllegalArgumentException("listener is null");

      }

      eventDispatcher.addListener(listener);

   }

   public void removeUserAccountManagerListener(UserAccountManagerListener listener) {

      if (listener == null) {

         throw new IllegalArgumentException("listener is null");

      }

      eventDispatcher.removeListener(listener);

   }

   /**
    * Returns a copy, so callers can iterate without the lock. The order follows the HashMap and is
    * unspecified.
    */
   public List<String> getUsers() {

      synchronized (stateLock) {

         return new ArrayList<>(userAccountMap.keySet());

      }

   }

   /**
    * Builds a fresh list of UserInfo values from the cached accounts while holding the lock, so
    * the list matches one consistent state of the map.
    */
   public List<UserInfo> getUserInfos() {

      synchronized (stateLock) {

         List<UserInfo> userInfos = new ArrayList<>();

         for (UserAccount user : userAccountMap.values()) {

            userInfos.add(new UserInfo(user.getUsername(), user.getDirectory(), user.getRole(), user.isActivated(), user.isActivated(), user.getDeviceAccess(), user.getLdapUserProperties(), user.getDisplayName()));

         }

         return userInfos;

      }

   }

    /**
     * Only validates the argument. Any cache change arrives later as replicated removal events.
     */
    public void removeUsersByLdapServerId(String ldapServerId) {

        if (ldapServerId == null) {

            throw new IllegalArgumentException("ldapServerId is null");

        }

        userAccountManager.removeUsersByLdapServerId(ldapServerId);
    }

    public void addUser(String username, String password, UserDirectory directory, Role role, LdapAuthenticationUserProperties ldapUserProperties, String displayName, String aaaUserName, String ssoUserName, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws UserExistsException, PasswordConstraintsException {

        // Passed straight through; checked exceptions from the delegate reach the caller
        // unchanged.
        userAccountManager.addUser(username, password, directory, role, ldapUserProperties, displayName, aaaUserName, ssoUserName, sessionInfo, userActivitySource);

   }

    public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource) {

        userAccountManager.addUsers(usersList, role, ldapServerId, sessionInfo, userActivitySource);

   }

    public void removeUser(String username,  SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {

      userAccountManager.removeUser(username, sessionInfo, userActivitySource);

   }

    public void removeUsers(List<LdapFoundUser> usersList,  SessionInfo sessionInfo, UserActivitySource userActivitySource) {

      userAccountManager.removeUsers(usersList, sessionInfo, userActivitySource);

    }

   public void resetPassword(String username, String password) {

      userAccountManager.resetPassword(username, password);

   }

   /**
    * A null or unknown username is not in the map, so get returns null and the method throws
    * NoSuchUserException. The same pattern is used by the other cached getters below.
    */
   public UserDirectory getDirectory(String username) throws NoSuchUserException {

      synchronized (stateLock) {

         UserAccount user = userAccountMap.get(username);

         if (user == null) {

            throw new NoSuchUserException("no such user: " + username);

         }

         return user.getDirectory();

      }

   }

   public Role getRole(String username) throws NoSuchUserException {

      synchronized (stateLock) {

         UserAccount user = userAccountMap.get(username);

         if (user == null) {

            throw new NoSuchUserException("no such user: " + username);

         }

         return user.getRole();

      }

   }

    public void setRole(String username, Role role, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {

      userAccountManager.setRole(username, role, sessionInfo, userActivitySource);

   }

   public boolean isUserActivated(String username) throws NoSuchUserException {

      synchronized (stateLock) {

         UserAccount user = userAccountMap.get(username);

         if (user == null) {

            throw new NoSuchUserException("no such user: " + username);

         }

         return user.isActivated();

      }

   }

    public void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {

      userAccountManager.setUserActivated(username, activated, sessionInfo, userActivitySource);

   }

    public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {

        synchronized (stateLock) {

            UserAccount user = userAccountMap.get(username);

            if (user == null) {

                throw new NoSuchUserException("no such user: " + username);

            }

            return user.getDeviceAccess();

        }

    }

   public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {

      userAccountManager.setUserDeviceAccess(userDeviceAccess, sessionInfo, userActivitySource);

   }


   public LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException {

       synchronized (stateLock) {

           UserAccount user = userAccountMap.get(username);

           if (user == null) {

               throw new NoSuchUserException("no such user: " + username);

           }

           return user.getLdapUserProperties();

       }

   }

   public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties) throws NoSuchUserException {

      userAccountManager.setLdapUserProperties(username, userProperties);

   }

   public LdapFoundUsers findAllUsersOnLdapServer() {

      return userAccountManager.findAllUsersOnLdapServer();

    }

    /**
     * Checks that the user exists in the cache, but takes the value from the delegate rather than
     * the cached displayName. The lock is released before that remote-side call.
     */
    public String getDisplayName(String userName) throws NoSuchUserException {

        UserAccount user;

        synchronized (stateLock) {

            user = userAccountMap.get(userName);

        }

        if (user == null) {

            throw new NoSuchUserException("no such user: " + userName);

        }

        return userAccountManager.getDisplayName(userName);

    }

    public void setDisplayName(String userName, String displayName) throws NoSuchUserException {

        userAccountManager.setDisplayName(userName, displayName);

    }

    /**
     * Asks the delegate, not the cache, so the answer can differ from getUsers until replication
     * catches up.
     */
    public boolean hasUser(String username) {

        return userAccountManager.hasUser(username);
    }

    public void updateUsers(List<LdapFoundUser> usersList, String ldapServerId) {

        userAccountManager.updateUsers(usersList, ldapServerId);
    }
}
