/*
 * Keeps the server's user accounts in an in-memory map keyed by lower-cased username. At start it
 * loads them from the property-node store, and after every change it writes the whole set back
 * through a single-thread persistence executor. Public operations wrap their work in the shutdown
 * synchronizer and the read-write lock, then report changes to registered listeners as single or
 * bulk events. A nested listener on the device configuration manager grants or withdraws per-user
 * device access as devices are added, reconfigured or removed. start must run before most
 * operations, and each stored user is an immutable value that is replaced whole on every change.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.UnsupportedVersionException;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread safety rests on configLock: readers take its read lock and mutators its write lock. Every
 * map value is an immutable User, so a User a caller already holds cannot change underneath it.
 */
@ThreadSafe
public class UserManagerImpl implements UserManager {
   private static final Logger LOGGER = LogManager.getLogger();

   private static final String ERROR_USER_MANAGER_CLOSED = "User Manager is closed";
   /**
    * Version tag written into each deviceAccess node. readConfig accepts only this value or a node
    * with no version at all; any other number stops loading with UnsupportedVersionException.
    */
   private static final int CURRENT_DATA_ACCESS_FORMAT_VERSION = 1;

   /**
    * Converts the role and directory enums to and from their stored strings. Both directions must
    * stay in step, so that whatever writeConfig stores, readConfig can parse back.
    */
   private static final Stringer<Role> ROLE_STRINGER = new EnumStringer<>(Role.class);
   private static final Stringer<UserDirectory> USER_DIRECTORY_STRINGER = new EnumStringer<>(UserDirectory.class);

   /**
    * Listeners are reached through this dispatcher, which is bound to the shared event dispatch
    * executor. The fire methods call its proxy while configLock's write lock is held.
    */
   private final EventDispatcher<UserManagerListener> eventDispatcher = EventDispatcher
         .makeDispatcher(UserManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

   /**
    * Gate for the public operations. Once close has begun, acquire fails and those calls throw
    * IllegalStateException. Every successful acquire must be matched by a release, which is why
    * each release sits in a finally block.
    */
   private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
   /**
    * Runs writeConfig on one worker thread, away from the caller. Each run rewrites the whole
    * users node from the current map, so a later run also captures any change an earlier run did
    * not see.
    */
   private final SerialExecutor persistenceExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " Persistence Executor",
         Executors.newSingleThreadExecutor());
   private final PropNodeStore configStore;
   private final SdfConfigManager configManager;
   private final LicensePropertiesService licensePropertiesService;
   /**
    * Kept in a field so that close can unregister the same instance the constructor registered.
    */
   private final SdfConfigListener configListener = new ConfigListener();
   private final ReadWriteLock configLock = new ReentrantReadWriteLock();

   /**
    * Keys are lower-cased usernames wherever users are created or loaded. Values are immutable
    * User objects, so every change replaces an entry instead of mutating it.
    */
   @GuardedBy("configLock")
   private final Map<String, User> userMap = new HashMap<>();

   /**
    * Volatile, so the value start sets on one thread is seen by checkInitialized on other threads
    * without taking configLock.
    */
   private volatile boolean initialized = false;

   /**
    * Rejects null dependencies and registers the device config listener at once. From construction
    * on, device events can therefore change user access, even before start has loaded the stored
    * users.
    */
   public UserManagerImpl(PropNodeStore configStore, SdfConfigManager configManager, LicensePropertiesService licensePropertiesService)
         throws PropNodeStoreException {

      if (configStore == null) {
         throw new IllegalArgumentException("configStore is null");
      }
      if (configManager == null) {
         throw new IllegalArgumentException("configManager is null");
      }
      if (licensePropertiesService == null) {
         throw new IllegalArgumentException("licensePropertiesService is null");
      }

      this.configStore = configStore;
      this.configManager = configManager;
      this.licensePropertiesService = licensePropertiesService;

      configManager.addSdfConfigListener(configListener);
   }

   @Override
   public void start(boolean ldapEnabled) throws PropNodeStoreException {
      // readConfig must finish before initialized is set, so checkInitialized cannot pass while
      // the map is still being filled.
      readConfig(ldapEnabled);

      initialized = true;

      // log the configured users on server startup
      configLock.readLock().lock();
      try {
         // The read lock is needed because the message supplier reads userMap, and the supplier is
         // evaluated within this info call. Names are sorted with the primary collator so the
         // logged list is stable and readable.
         LOGGER.info(
               "UserManager initialized with users: {}",
               () -> userMap.keySet().stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ")));
      } finally {
         configLock.readLock().unlock();
      }
   }

   /**
    * Only the call for which shutdown() returns true does the teardown: it closes the dispatcher,
    * unregisters the config listener, then waits on the synchronizer. Any later close calls do
    * nothing more.
    */
   public void close() {
      if (shutdownSynchronizer.shutdown()) {
         eventDispatcher.close();
         configManager.removeSdfConfigListener(configListener);
         shutdownSynchronizer.waitForShutdown();
      }
   }

   /**
    * Reads every child of the "users" node within one store operation and one hold of the write
    * lock; a store with no "users" node leaves the map empty. Legacy device-access nodes are
    * converted on the fly and set persist, which schedules a rewrite in the current format once
    * the lock is released.
    */
   private void readConfig(boolean ldapEnabled) throws PropNodeStoreException {
      configStore.perform(new PropNodeOp<Object>() {
         @Override
         public Object perform(PropNode root) throws Exception {
            if (root.hasChild("users")) {
               PropNode usersNode = root.getChild("users");

               boolean persist = false;
               configLock.writeLock().lock();
               try {
                  for (PropNode userNode : usersNode) {
                     // Lower-casing here makes lookups case-insensitive for names loaded from the
                     // store. Two stored names that differ only in case collapse into one entry,
                     // and the later one wins.
                     String username = userNode.getName().toLowerCase();

                     if (!userNode.hasString("role")) {
                        // entries without a role are not treated as users
                        continue;
                     }

                     // A missing display name falls back to the username, which lets User's
                     // non-empty displayName check pass for any loaded entry whose name is not
                     // empty.
                     String displayName = userNode.hasString("displayName") ? userNode.getString("displayName") : username;
                     Role role = ROLE_STRINGER.fromString(userNode.getString("role"));

                     // A stored user with no "directory" value takes its directory from the flag
                     // passed to start: LDAP when LDAP is enabled, INTERNAL otherwise.
                     UserDirectory defaultDirectory = ldapEnabled ? UserDirectory.LDAP : UserDirectory.INTERNAL;
                     UserDirectory directory = USER_DIRECTORY_STRINGER.fromString(userNode.getString("directory", defaultDirectory.name()));

                     // One builder per kind of access; each is frozen into a set when the
                     // UserDeviceAccess is built below.
                     ImmutableSetBuilder<DeviceSerial> viewDevices = new ImmutableSetBuilder<>();
                     ImmutableSetBuilder<DeviceSerial> configureDevices = new ImmutableSetBuilder<>();
                     ImmutableSetBuilder<DeviceSerial> storeCredentialsDevices = new ImmutableSetBuilder<>();

                     boolean allViewAccess;
                     boolean allConfigureAccess;
                     UserDeviceAccess.DefaultAccessSettings defaultSettings;

                     PropNode deviceAccessNode = userNode.getChild("deviceAccess");

                     // Legacy example: a node with allAccess=false and child devices A and B
                     // yields allViewAccess true and allConfigureAccess false. A and B go into the
                     // view, configure and store-credentials sets, with default settings. persist
                     // then makes the rewrite store the node as version 1.
                     if (!deviceAccessNode.hasInt("version")) {
                        persist = true; // format will get updated

                        // legacy unversioned device access format
                        allViewAccess = true; // legacy users can view all devices
                        allConfigureAccess = deviceAccessNode.getBoolean("allAccess");

                        for (PropNode deviceNode : deviceAccessNode.getChildren()) {
                           DeviceSerial deviceSerial = new DeviceSerial(deviceNode.getName());
                           viewDevices.add(deviceSerial);
                           configureDevices.add(deviceSerial);
                           storeCredentialsDevices.add(deviceSerial);
                        }

                        defaultSettings = new UserDeviceAccess.DefaultAccessSettings();
                     } else {
                        int version = deviceAccessNode.getInt("version");

                        // Version 1 example: a device child with configure=false and no
                        // storeCredentials value ends up only in viewDevices. storeCredentials
                        // defaults to true, but the device is not in configureDevices, so it is
                        // not added there.
                        switch (version) {
                           case CURRENT_DATA_ACCESS_FORMAT_VERSION:
                              allViewAccess = deviceAccessNode.getBoolean("allViewAccess");
                              allConfigureAccess = deviceAccessNode.getBoolean("allConfigureAccess");

                              // Below values may be missing; fall back to defaults
                              boolean defaultViewAccess = deviceAccessNode.getBoolean("defaultViewAccess", true);
                              boolean defaultConfigureAccess = deviceAccessNode.getBoolean("defaultConfigureAccess", false);
                              boolean defaultStoreCredentials = deviceAccessNode.getBoolean("defaultStoreCredentials", false);

                              // These defaults decide what the user receives for devices that
                              // appear later; see addOrUpdateDeviceAccess.
                              defaultSettings = new UserDeviceAccess.DefaultAccessSettings(defaultViewAccess, defaultConfigureAccess,
                                    defaultStoreCredentials);

                              for (PropNode deviceNode : deviceAccessNode.getChildren()) {
                                 DeviceSerial deviceSerial = new DeviceSerial(deviceNode.getName());
                                 viewDevices.add(deviceSerial);

                                 boolean configure = deviceNode.getBoolean("configure", true);
                                 if (configure) {
                                    configureDevices.add(deviceSerial);
                                 }

                                 // If "storeCredentials" is missing, default to true; credentials can only be stored
                                 // for devices that can be configured
                                 boolean storeCredentials = deviceNode.getBoolean("storeCredentials", true);
                                 if (storeCredentials && configureDevices.contains(deviceSerial)) {
                                    storeCredentialsDevices.add(deviceSerial);
                                 }
                              }

                              break;
                           default:
                              // Any version other than the current one ends the store operation.
                              // The finally block still releases the write lock, and entries
                              // already put for earlier user nodes stay in the map.
                              throw new UnsupportedVersionException("Unsupported device access format version: " + version);
                        }
                     }

                     UserDeviceAccess userDeviceAccess = new UserDeviceAccess(
                           username,
                           role,
                           viewDevices.freeze(),
                           configureDevices.freeze(),
                           storeCredentialsDevices.freeze(),
                           allViewAccess,
                           allConfigureAccess,
                           defaultSettings);
                     // put replaces any entry already under that name, whether from an earlier
                     // node with the same lower-cased name or from a device event that arrived
                     // before start.
                     userMap.put(username, new User(username, directory, role, userDeviceAccess, displayName));
                  }
               } finally {
                  configLock.writeLock().unlock();
               }

               // we need to update the persisted format
               if (persist) {
                  // The write is scheduled rather than done inline; it runs later on the
                  // persistence executor, after this store operation and the write lock have been
                  // released.
                  writeConfigNoError();
               }
            }
            return null;
         }
      });
   }

   /**
    * Replaces the entire "users" subtree with the current map under the read lock, so a user
    * removed from the map disappears from the store on the next write. The explicit all-access
    * flags are stored, not the effective ones. Each view device gets its own child with configure
    * and storeCredentials flags, matching what readConfig expects for version 1.
    */
   private void writeConfig() throws PropNodeStoreException {
      configStore.perform(new PropNodeOp<Object>() {
         @Override
         public Object perform(PropNode root) throws Exception {
            PropNode usersNode = root.addOrReplaceChild("users");
            configLock.readLock().lock();
            try {
               for (User user : userMap.values()) {
                  PropNode userNode = usersNode.addChild(user.getUsername());
                  userNode.putString("displayName", user.getDisplayName());
                  userNode.putString("role", ROLE_STRINGER.toString(user.getRole()));
                  userNode.putString("directory", USER_DIRECTORY_STRINGER.toString(user.getDirectory()));

                  UserDeviceAccess userDeviceAccess = user.getUserDeviceAccess();
                  PropNode userDeviceAccessNode = userNode.addChild("deviceAccess");
                  // Writing the version marks the node as the current format, so readConfig never
                  // treats a rewritten node as legacy again.
                  userDeviceAccessNode.putInt("version", CURRENT_DATA_ACCESS_FORMAT_VERSION);

                  userDeviceAccessNode.putBoolean("allViewAccess", userDeviceAccess.getExplicitAllViewAccess());
                  userDeviceAccessNode.putBoolean("allConfigureAccess", userDeviceAccess.getExplicitAllConfigureAccess());

                  UserDeviceAccess.DefaultAccessSettings defaultSettings = userDeviceAccess.getDefaultAccessSettings();
                  userDeviceAccessNode.putBoolean("defaultViewAccess", defaultSettings.canView());
                  userDeviceAccessNode.putBoolean("defaultConfigureAccess", defaultSettings.canConfigure());
                  userDeviceAccessNode.putBoolean("defaultStoreCredentials", defaultSettings.canStoreCredentials());

                  // Only view devices get child nodes. readConfig adds every child to the view set
                  // and rebuilds configure and store-credentials membership from these two flags.
                  for (DeviceSerial serial : userDeviceAccess.getViewDevices()) {
                     PropNode device = userDeviceAccessNode.addChild(serial.getSerialString());
                     device.putBoolean("configure", userDeviceAccess.hasConfigureAccess(serial));
                     device.putBoolean("storeCredentials", userDeviceAccess.canStoreCredentials(serial));
                  }
               }
            } finally {
               configLock.readLock().unlock();
            }

            return null;
         }
      });
   }

   /**
    * Store errors are logged, not thrown, so a mutator never fails because persistence failed; the
    * in-memory change stands either way. The synchronized block uses configLock's own monitor,
    * which is separate from the read-write lock that writeConfig takes inside, and it keeps two
    * writeConfig runs from overlapping.
    */
   private void writeConfigNoError() {
      Runnable runnable = new Runnable() {
         @Override
         public void run() {
            synchronized (configLock) {
               try {
                  writeConfig();
               } catch (Exception e) {
                  LOGGER.error("failed to save user manager data", e);
               }
            }
         }
      };

      persistenceExecutor.execute(runnable);
   }

   @Override
   public void addUserManagerListener(UserManagerListener listener) {
      // A null listener is rejected before the shutdown check; after close has started,
      // registration is refused with IllegalStateException.
      if (listener == null) {
         throw new IllegalArgumentException("listener is null");
      }
      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      try {
         eventDispatcher.addListener(listener);
      } finally {
         shutdownSynchronizer.release();
      }
   }

   @Override
   public void removeUserManagerListener(UserManagerListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener is null");
      }
      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      try {
         eventDispatcher.removeListener(listener);
      } finally {
         shutdownSynchronizer.release();
      }
   }

   @Override
   public void syncListeners() {
      // Checks initialization, then leaves the work entirely to the dispatcher's syncListeners.
      checkInitialized();
      eventDispatcher.syncListeners();
   }

   /**
    * Validates arguments before taking any lock. If the lower-cased name already exists,
    * UserExistsException is thrown and the map is left untouched. A new user can view all devices
    * but configure none, with empty explicit device sets and default access settings. The
    * USER_ADDED event and the persistence run are both scheduled while the write lock is still
    * held.
    */
   @Override
   public void addUser(String username,
                       UserDirectory directory,
                       Role role,
                       String displayName,
                       SessionInfo sessionInfo,
                       UserActivitySource userActivitySource) throws UserExistsException {
      ValidationUtils.checkEmptyString(username, "username is null or empty");
      ValidationUtils.checkNull(directory, "directory is null");
      ValidationUtils.checkNull(role, "role is null");
      ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }
      configLock.writeLock().lock();
      try {
         // Lower-casing inside the lock makes "Alice" and "alice" collide. The stored key and the
         // event both carry the lower-cased form.
         username = username.toLowerCase();

         if (userMap.containsKey(username)) {
            throw new UserExistsException("user exists: " + username);
         }

         // Allow user to view all devices (default behavior) here.
         boolean allViewAccess = true;
         boolean allConfigureAccess = false;

         UserDeviceAccess userDeviceAccess = new UserDeviceAccess(
               username,
               role,
               CollectionUtils.emptyImmutableSet(),
               CollectionUtils.emptyImmutableSet(),
               CollectionUtils.emptyImmutableSet(),
               allViewAccess,
               allConfigureAccess,
               new UserDeviceAccess.DefaultAccessSettings());
         userMap.put(username, new User(username, directory, role, userDeviceAccess, displayName));

         // the user is added successfully
         LOGGER.debug("User added successfully : {}", username);

         fireUserManagerEvent(
               new UserManagerEvent(
                     UserManagerEvent.Type.USER_ADDED,
                     username, directory,
                     role,
                     null,
                     userDeviceAccess,
                     null,
                     displayName,
                     null,
                     sessionInfo,
                     userActivitySource));
         writeConfigNoError();
      } finally {
         configLock.writeLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * Adds each LDAP account whose lower-cased name is not yet present, always with the LDAP
    * directory and the given role; names already present are skipped without error. One
    * USERS_ADDED bulk event lists only the users actually added. It is fired, and a write
    * scheduled, even when that list is empty. Example: accounts "Bob" and "carol" with "bob"
    * already stored add only "carol".
    */
   @Override
   public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
      ValidationUtils.checkNull(usersList, "usersList is null");
      ValidationUtils.checkNull(role, "role is null");
      ValidationUtils.checkEmptyString(ldapServerId, "ldapServerId is null");

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      List<UserInfo> userInfoList = new ArrayList<>();
      configLock.writeLock().lock();
      try {
         for (LdapFoundUser ldapUser : usersList) {
            String username = ldapUser.getAccountName().toLowerCase();
            String displayName = ldapUser.getDisplayName();

            if (!userMap.containsKey(username)) {
               // Allow user to view all devices (default behavior) here.
               boolean allViewAccess = true;
               boolean allConfigureAccess = false;

               UserDeviceAccess userDeviceAccess = new UserDeviceAccess(
                     username,
                     role,
                     CollectionUtils.emptyImmutableSet(),
                     CollectionUtils.emptyImmutableSet(),
                     CollectionUtils.emptyImmutableSet(),
                     allViewAccess,
                     allConfigureAccess,
                     new UserDeviceAccess.DefaultAccessSettings());

               userMap.put(username, new User(username, UserDirectory.LDAP, role, userDeviceAccess, displayName));

               LOGGER.debug("[BULK USERS ADD] User added successfully : {}", username);
               userInfoList.add(new UserInfo(username, UserDirectory.LDAP, role, true, false, userDeviceAccess, null, displayName));
            }
         }

         fireUserManagerBulkEvent(new UserManagerBulkEvent(UserManagerBulkEvent.Type.USERS_ADDED, userInfoList, sessionInfo, userActivitySource));
         writeConfigNoError();
      } finally {
         configLock.writeLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * The name is looked up exactly as given, against lower-cased keys. A miss throws
    * NoSuchUserException before any event or write. The removed user's directory, role, access and
    * display name travel in the USER_REMOVED event.
    */
   @Override
   public void removeUser(String username, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
      if (username == null) {
         throw new IllegalArgumentException("username is null");
      }

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.writeLock().lock();
      try {
         User user = userMap.remove(username);

         if (user == null) {
            throw new NoSuchUserException("no such user: " + username);
         }

         LOGGER.debug("User removed successfully : {}", username);

         fireUserManagerEvent(
               new UserManagerEvent(
                     UserManagerEvent.Type.USER_REMOVED,
                     username,
                     user.getDirectory(),
                     user.getRole(),
                     null,
                     user.getUserDeviceAccess(),
                     null,
                     user.getDisplayName(),
                     null,
                     sessionInfo,
                     userActivitySource));

         writeConfigNoError();
      } finally {
         configLock.writeLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * Each account name is lower-cased before removal; names not present, including null ones, are
    * skipped. A USERS_REMOVED bulk event lists only the users actually removed, and a write is
    * scheduled even if none were.
    */
   @Override
   public void removeUsers(List<LdapFoundUser> userList, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
      ValidationUtils.checkNull(userList, "userList is null");

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      List<UserInfo> userInfoList = new ArrayList<>();
      configLock.writeLock().lock();
      try {
         User user;
         for (LdapFoundUser ldapUser : userList) {
            // users are stored under lower-case names (see addUsers)
            String accountName = ldapUser.getAccountName();
            // HashMap allows a null key, so remove(null) simply returns null here instead of
            // throwing.
            user = userMap.remove(accountName == null ? null : accountName.toLowerCase());

            if (user != null) {
               LOGGER.debug("[BULK USERS REMOVE] User removed successfully : {}", user.getUsername());
               userInfoList.add(new UserInfo(
                     user.getUsername(), user.getDirectory(), user.getRole(), true, false, user.getUserDeviceAccess(), null, user.getDisplayName()));
            }
         }

         fireUserManagerBulkEvent(new UserManagerBulkEvent(UserManagerBulkEvent.Type.USERS_REMOVED, userInfoList, sessionInfo, userActivitySource));
         writeConfigNoError();
      } finally {
         configLock.writeLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * A case-sensitive containsKey against lower-cased keys, done under the read lock; a null name
    * is rejected with IllegalArgumentException.
    */
   @Override
   public boolean hasUser(String username) {
      if (username == null) {
         throw new IllegalArgumentException("username is null");
      }

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.readLock().lock();
      try {
         return userMap.containsKey(username);
      } finally {
         configLock.readLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * Copies the key set into an immutable list while holding the read lock, so callers get a
    * snapshot. Its order follows the HashMap, not insertion or name order.
    */
   @Override
   public List<String> getUsers() {
      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.readLock().lock();
      try {
         return CollectionUtils.toImmutableList(userMap.keySet());
      } finally {
         configLock.readLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * Lower case like every map key, so it also matches an "Admin" entry that readConfig loaded and
    * lower-cased.
    */
   private static final String ADMIN_USER = "admin";

   // Prefers the "admin" user; otherwise returns any user with the ADMIN role.
   @Override
   public String getAdminUser() throws NoSuchUserException {

      // The user named "admin" wins only if it actually has the ADMIN role. Otherwise the first
      // ADMIN-role user in HashMap iteration order is returned, which is not defined when several
      // exist. An empty map, or one with no ADMIN, throws NoSuchUserException.
      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.readLock().lock();
      try {
         if (userMap.containsKey(ADMIN_USER) && userMap.get(ADMIN_USER).getRole() == Role.ADMIN) {
            return ADMIN_USER;
         }

         for (User user : userMap.values()) {
            if (user.getRole() == Role.ADMIN) {
               return user.getUsername();
            }
         }

         throw new NoSuchUserException("failed to find a user with admin role");
      } finally {
         configLock.readLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * The read-only lookups share one pattern: null check, initialization check, gate acquire, read
    * lock, exact-key get, NoSuchUserException on a miss, and release of both lock and gate in
    * finally.
    */
   @Override
   public UserDirectory getDirectory(String username) throws NoSuchUserException {
      if (username == null) {
         throw new IllegalArgumentException("username is null");
      }

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.readLock().lock();
      try {
         User user = userMap.get(username);

         if (user == null) {
            throw new NoSuchUserException("no such user: " + username);
         }

         return user.getDirectory();
      } finally {
         configLock.readLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * Empty names are rejected up front, and an unchanged name does nothing: no event and no write.
    * On a change, the event carries both the new and the old names with role and access left null,
    * and the replacement User goes back into the map.
    */
   @Override
   public void setDisplayName(String userName, String displayName) throws NoSuchUserException {
      ValidationUtils.checkEmptyString(userName, "username is empty");
      ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.writeLock().lock();
      try {
         User user = userMap.get(userName);

         if (user == null) {
            throw new NoSuchUserException("user doesn't exist: " + userName);
         }

         String oldDisplayName = user.getDisplayName();
         if (!oldDisplayName.equals(displayName)) {
            user = user.setDisplayName(displayName);
            fireUserManagerEvent(
                  new UserManagerEvent(
                        UserManagerEvent.Type.USER_DISPLAY_NAME_CHANGED,
                        userName, user.getDirectory(),
                        null,
                        null,
                        null, null,
                        displayName, oldDisplayName,
                        null, null));
            userMap.put(userName, user);
            writeConfigNoError();
         }
      } finally {
         configLock.writeLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   @Override
   public String getDisplayName(String userName) throws NoSuchUserException {
      if (userName == null) {
         throw new IllegalArgumentException("username is null");
      }

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.readLock().lock();
      try {
         User user = userMap.get(userName);

         if (user == null) {
            throw new NoSuchUserException("no such user: " + userName);
         }

         return user.getDisplayName();
      } finally {
         configLock.readLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   @Override
   public Role getRole(String username) throws NoSuchUserException {
      if (username == null) {
         throw new IllegalArgumentException("username is null");
      }

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.readLock().lock();
      try {
         User user = userMap.get(username);

         if (user == null) {
            throw new NoSuchUserException("no such user: " + username);
         }

         return user.getRole();
      } finally {
         configLock.readLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * Only a real role change does anything. The replacement User already holds access adjusted
    * through UserDeviceAccess.setRole (see User.setRole). The role event is followed by an access
    * event only when the effective settings differ.
    */
   @Override
   public void setRole(String username, Role newRole, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
      ValidationUtils.checkNull(username, "username is null");
      ValidationUtils.checkNull(newRole, "newRole is null");

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.writeLock().lock();
      try {
         User user = userMap.get(username);

         if (user == null) {
            throw new NoSuchUserException("user doesn't exist: " + username);
         }

         Role oldRole = user.getRole();

         if (oldRole != newRole) {
            UserDeviceAccess oldUserDeviceAccess = user.getUserDeviceAccess();

            user = user.setRole(newRole);
            fireUserManagerEvent(
                  new UserManagerEvent(
                        UserManagerEvent.Type.USER_ROLE_CHANGED,
                        username, user.getDirectory(),
                        newRole,
                        oldRole,
                        null,
                        null,
                        null, null,
                        sessionInfo,
                        userActivitySource));

            // A role change may affect the effective device access; fire USER_DEVICE_ACCESS_CHANGED if it does.
            UserDeviceAccess newUserDeviceAccess = oldUserDeviceAccess.setRole(newRole);

            // This uses effective comparison, not full equality, so a role change that leaves the
            // devices a user can actually reach unchanged fires no access event.
            // userActivitySource must be non-null here, because its activity source is copied into
            // a new source with a fixed description.
            if (!newUserDeviceAccess.equalsEffectiveSettings(oldUserDeviceAccess)) {
               fireUserManagerEvent(
                     new UserManagerEvent(
                           UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED,
                           username,
                           user.getDirectory(),
                           null,
                           null,
                           newUserDeviceAccess,
                           oldUserDeviceAccess,
                           null,
                           null,
                           sessionInfo,
                           new UserActivitySource(userActivitySource.getActivitySource(), "User device access changed due to role change")));
            }

            user.setUserDeviceAccess(newUserDeviceAccess);

            userMap.put(username, user);
            writeConfigNoError();
         }
      } finally {
         configLock.writeLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * Returns the stored UserDeviceAccess itself after the usual lookup; a miss throws
    * NoSuchUserException.
    */
   @Override
   public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {
      if (username == null) {
         throw new IllegalArgumentException("username is null");
      }

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.readLock().lock();
      try {
         User user = userMap.get(username);

         if (user == null) {
            throw new NoSuchUserException("no such user: " + username);
         }

         logInvocationDebugMessage(() -> "getUserDeviceAccess(" + username + ")");

         return user.getUserDeviceAccess();
      } finally {
         configLock.readLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   /**
    * The target user comes from the username inside the access object, so the object itself
    * decides whom it applies to; a name not in the map throws NoSuchUserException. An equal access
    * value changes nothing and fires nothing. Otherwise the entry is replaced,
    * USER_DEVICE_ACCESS_CHANGED carries the new and old values, and a write is scheduled.
    */
   @Override
   public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
      ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");

      checkInitialized();

      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException(ERROR_USER_MANAGER_CLOSED);
      }

      configLock.writeLock().lock();
      try {
         String username = userDeviceAccess.getUsername();
         User user = userMap.get(username);

         if (user == null) {
            throw new NoSuchUserException("no such user: " + username);
         }

         logInvocationDebugMessage(() -> "setUserDeviceAccess(" + userDeviceAccess + ") for " + username);

         UserDeviceAccess oldUserDeviceAccess = user.getUserDeviceAccess();
         if (!oldUserDeviceAccess.equals(userDeviceAccess)) { // need full equality as some information such as allViewAccess is not in effective settings
            user = user.setUserDeviceAccess(userDeviceAccess);
            userMap.put(username, user);
            fireUserManagerEvent(
                  new UserManagerEvent(
                        UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED,
                        username, user.getDirectory(),
                        null,
                        null,
                        userDeviceAccess,
                        oldUserDeviceAccess,
                        null,
                        null,
                        sessionInfo,
                        userActivitySource));
            writeConfigNoError();
         }
      } finally {
         configLock.writeLock().unlock();
         shutdownSynchronizer.release();
      }
   }

   private void logInvocationDebugMessage(Supplier<String> methodName) {
   }

   /**
    * Both fire methods reject null and then call the dispatcher's proxy. Callers invoke them while
    * holding the write lock, next to the matching map update.
    */
   private void fireUserManagerEvent(UserManagerEvent event) {
      if (event == null) {
         throw new IllegalArgumentException("event is null");
      }

      eventDispatcher.getDispatchingProxy().userManagerEvent(event);
   }

   private void fireUserManagerBulkEvent(UserManagerBulkEvent event) {
      if (event == null) {
         throw new IllegalArgumentException("event is null");
      }

      eventDispatcher.getDispatchingProxy().userManagerBulkEvent(event);
   }

   /**
    * The single-device form wraps the serial in a one-element list and hands it to the collection
    * form.
    */
   private void removeDeviceAccess(DeviceSerial serial) {
      removeDeviceAccess(Arrays.asList(serial));
   }

   /**
    * Takes away removed devices from users for whom they are currently view devices. Users with
    * no such device are left untouched and get no event.
    */
   private void removeDeviceAccess(Collection<DeviceSerial> serials) {
      if (serials == null) {
         throw new IllegalArgumentException("serials is null");
      }

      // changed defers persistence until the lock is released, so a batch that touches several
      // users schedules only one write.
      boolean changed = false;

      configLock.writeLock().lock();
      try {
         for (Map.Entry<String, User> entry : userMap.entrySet()) {
            User user = entry.getValue();

            // Only the removed devices among the user's view devices are affected; configure
            // devices are always view devices too.
            UserDeviceAccess oldUserDeviceAccess = user.getUserDeviceAccess();
            // Example: view devices {A,B,C} and removed {B,D} give the intersection {B}, so only B
            // is taken away and the user gets one event. A user whose view devices are {A} gets an
            // empty intersection and nothing happens.
            Set<DeviceSerial> serialsToRemoveAccess = CollectionUtils.setIntersection(oldUserDeviceAccess.getViewDevices(), serials);

            if (!serialsToRemoveAccess.isEmpty()) {
               UserDeviceAccess userDeviceAccess = oldUserDeviceAccess.removeDevices(serialsToRemoveAccess);
               user = user.setUserDeviceAccess(userDeviceAccess);
               // entry.setValue swaps the User without a structural change to the map, so the
               // entrySet iteration stays valid.
               entry.setValue(user);
               // oldUserDeviceAccess holds the device access information from before the update
               fireUserManagerEvent(
                     new UserManagerEvent(
                           UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED,
                           user.getUsername(),
                           user.getDirectory(),
                           null,
                           null,
                           user.getUserDeviceAccess(),
                           oldUserDeviceAccess,
                           null,
                           null,
                           null,
                           null));

               changed = true;
            }
         }
      } finally {
         configLock.writeLock().unlock();
      }

      if (changed) {
         writeConfigNoError();
      }
   }

   /**
    * singletonMap builds a one-entry map for the map form, which reads the Boolean as the
    * monitor-only flag.
    */
   private void addOrUpdateDeviceAccess(DeviceSerial serial, boolean isMonitorOnly) {
      addOrUpdateDeviceAccess(Collections.singletonMap(serial, isMonitorOnly));
   }

   /**
    * Keeps only the events where the monitor-only flag flipped and maps each serial to its new
    * value; Collectors.toMap throws IllegalStateException if two kept events share a serial. A
    * switch to monitor-only only reaches the view step of addOrUpdateDeviceAccess, so configure
    * rights already granted stay in place.
    */
   private void handleDeviceSettingsChanged(Collection<DeviceConfigEvent> events) {
      // Only changes of the monitor-only setting affect device access; addOrUpdateDeviceAccess() handles them.

      Map<DeviceSerial, Boolean> serialsToMonitorOnlyMap = events
            .stream()
            .filter(event -> event.getOldDeviceSettings().isMonitorOnly() != event.getDeviceSettings().isMonitorOnly())
            .collect(Collectors.toMap(DeviceConfigEvent::getSerial, event -> event.getDeviceSettings().isMonitorOnly()));

      if (!serialsToMonitorOnlyMap.isEmpty()) {
         addOrUpdateDeviceAccess(serialsToMonitorOnlyMap);
      }
   }

   /**
    * Every listed device is offered as a view device, and only the ones that are not monitor-only
    * as configure and store-credentials devices. Each user takes them according to its default
    * settings or effective all-access flags; nothing is ever removed here. Example: {S1→false,
    * S2→true} gives allSerials {S1,S2} and configuredSerials {S1}. A user whose defaults allow
    * viewing and configuring but not credentials gains S1 and S2 to view and S1 to configure.
    */
   private void addOrUpdateDeviceAccess(Map<DeviceSerial, Boolean> serialsToMonitorOnlyMap) {
      if (serialsToMonitorOnlyMap == null) {
         throw new IllegalArgumentException("serialsToMonitorOnlyMap is null");
      }

      boolean changed = false;

      Set<DeviceSerial> allSerials = new HashSet<>(serialsToMonitorOnlyMap.keySet());
      Set<DeviceSerial> configuredSerials = new HashSet<>();

      for (Map.Entry<DeviceSerial, Boolean> entry : serialsToMonitorOnlyMap.entrySet()) {
         DeviceSerial deviceSerial = entry.getKey();
         boolean isMonitorOnly = entry.getValue();
         if (!isMonitorOnly) {
            configuredSerials.add(deviceSerial);
         }
      }

      configLock.writeLock().lock();
      try {
         for (Map.Entry<String, User> entry : userMap.entrySet()) {
            User user = entry.getValue();

            UserDeviceAccess oldUserDeviceAccess = user.getUserDeviceAccess();
            UserDeviceAccess newUserDeviceAccess = oldUserDeviceAccess;

            UserDeviceAccess.DefaultAccessSettings defaultAccessSettings = oldUserDeviceAccess.getDefaultAccessSettings();

            // View devices are added when the defaults allow viewing or the user effectively sees
            // every device; setDifference keeps only the serials the user does not already have.
            if (defaultAccessSettings.canView() || oldUserDeviceAccess.getEffectiveAllViewAccess()) {
               Set<DeviceSerial> newViewSerials = CollectionUtils.setDifference(allSerials, oldUserDeviceAccess.getViewDevices());

               newUserDeviceAccess = newUserDeviceAccess.addViewDevices(newViewSerials);
            }

            // This whole step is skipped when every listed device is monitor-only, so such devices
            // never gain configure or credential access here.
            if (!configuredSerials.isEmpty()) {
               if (defaultAccessSettings.canConfigure() || oldUserDeviceAccess.getEffectiveAllConfigureAccess()) {
                  Set<DeviceSerial> newConfigureSerials = CollectionUtils.setDifference(configuredSerials, oldUserDeviceAccess.getExplicitConfigureDevices());

                  newUserDeviceAccess = newUserDeviceAccess.addConfigureDevices(newConfigureSerials);
               }

               // Store-credentials access follows the default setting alone, with no all-access
               // shortcut, and is measured against the user's explicit store-credentials devices.
               if (defaultAccessSettings.canStoreCredentials()) {
                  Set<DeviceSerial> newCredentialsSerials = CollectionUtils.setDifference(configuredSerials, oldUserDeviceAccess.getExplicitStoreCredentialsDevices());

                  newUserDeviceAccess = newUserDeviceAccess.addStoredCredentialsDevices(newCredentialsSerials);
               }
            }

            // Users whose access comes out equal get no event and do not count as a change.
            if (!oldUserDeviceAccess.equals(newUserDeviceAccess)) {
               user = user.setUserDeviceAccess(newUserDeviceAccess);
               entry.setValue(user);
               // oldUserDeviceAccess holds the device access information from before the update
               fireUserManagerEvent(
                     new UserManagerEvent(
                           UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED,
                           user.getUsername(),
                           user.getDirectory(),
                           null,
                           null,
                           user.getUserDeviceAccess(),
                           oldUserDeviceAccess,
                           null,
                           null,
                           null,
                           null));

               changed = true;
            }
         }
      } finally {
         configLock.writeLock().unlock();
      }

      if (changed) {
         writeConfigNoError();
      }
   }

   /**
    * In a developer edition, a call made before start throws IllegalStateException. In other
    * editions the same exception is only logged with its stack trace, and the call carries on with
    * whatever is in the map. The license service is queried each time while the flag is still
    * false.
    */
   private void checkInitialized() {
      if (!initialized) {
         if (licensePropertiesService.getLicenseFeatures().isDeveloperEdition()) {
            throw new IllegalStateException(
               String.format("%s has not yet been initialized. May need to add a dependency on the login manager service.", UserManagerImpl.class.getSimpleName()));
         } else {
            LOGGER.error("",
                  new IllegalStateException(
                     String.format(
                        "%s has not yet been initialized. May need to add a dependency on the login manager service.",
                        UserManagerImpl.class.getSimpleName())));
         }
      }
   }

   /**
    * Turns device config events into access updates: additions and settings changes grant access
    * through addOrUpdateDeviceAccess, removals withdraw it through removeDeviceAccess, and every
    * other type is ignored. These handlers take configLock but not the shutdown gate.
    */
   private class ConfigListener extends SdfConfigAdapter {
      @Override
      public void deviceConfigEvent(DeviceConfigEvent event) {
         switch (event.getType()) {
            case DEVICE_ADDED:
               addOrUpdateDeviceAccess(event.getSerial(), event.getDeviceSettings().isMonitorOnly());
               break;
            case DEVICE_SETTINGS_CHANGED:
               handleDeviceSettingsChanged(Collections.singletonList(event));
               break;
            case DEVICE_REMOVED:
               removeDeviceAccess(event.getSerial());
               break;
            default:
               break;
         }
      }

      @Override
      public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
         switch (event.getType()) {
            case DEVICE_ADDED:
               // Bulk additions build the serial-to-monitor-only map in one pass; a batch that
               // contains the same serial twice makes toMap throw IllegalStateException.
               Map<DeviceSerial, Boolean> serialsToMonitorOnlyMap = event
                  .getSingleDeviceConfigEvents()
                  .stream()
                  .collect(Collectors.toMap(
                        DeviceConfigEvent::getSerial,
                        deviceEvent -> deviceEvent.getDeviceSettings().isMonitorOnly()));
               addOrUpdateDeviceAccess(serialsToMonitorOnlyMap);

               break;
            case DEVICE_SETTINGS_CHANGED:
               handleDeviceSettingsChanged(event.getSingleDeviceConfigEvents());
               break;
            case DEVICE_REMOVED:
               removeDeviceAccess(event.getSerials());
               break;
            default:
               break;
         }
      }
   }

   /**
    * Immutable record of one account. Each setter returns this when the value is unchanged and a
    * new User otherwise, so callers must store the result back into userMap. The constructor
    * rejects a null or empty username or display name, and a null directory, role or access.
    */
   @Immutable
   private static final class User {
      private final String username;
      private final UserDirectory directory;
      private final Role role;
      private final UserDeviceAccess userDeviceAccess;
      private final String displayName;

      public User(String username, UserDirectory directory, Role role, UserDeviceAccess userDeviceAccess, String displayName) {
         ValidationUtils.checkEmptyString(username, "username is null or empty");
         ValidationUtils.checkNull(directory, "directory is null");
         ValidationUtils.checkNull(role, "role is null");
         ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
         ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");

         this.username = username;
         this.directory = directory;
         this.role = role;
         this.userDeviceAccess = userDeviceAccess;
         this.displayName = displayName;
      }

      public String getUsername() {
         return username;
      }

      public UserDirectory getDirectory() {
         return directory;
      }

      public Role getRole() {
         return role;
      }

      /**
       * Also moves the access object to the new role through UserDeviceAccess.setRole, so the
       * returned User's role and access agree.
       */
      public User setRole(Role role) {
         if (role == null) {
            throw new IllegalArgumentException("role is null");
         }

         if (this.role.equals(role)) {
            return this;
         }

         return new User(username, directory, role, userDeviceAccess.setRole(role), displayName);
      }

      public UserDeviceAccess getUserDeviceAccess() {
         return userDeviceAccess;
      }

      /**
       * The check uses UserDeviceAccess.equals, so an equal but distinct instance returns this
       * unchanged User.
       */
      public User setUserDeviceAccess(UserDeviceAccess userDeviceAccess) {
         if (userDeviceAccess == null) {
            throw new IllegalArgumentException("userDeviceAccess is null");
         }

         if (this.userDeviceAccess.equals(userDeviceAccess)) {
            return this;
         }

         return new User(username, directory, role, userDeviceAccess, displayName);
      }

      public String getDisplayName() {
         return displayName;
      }

      /**
       * Rejects a null or empty name, as the constructor does, and returns this when the name is
       * unchanged.
       */
      public User setDisplayName(String displayName) {
         ValidationUtils.checkEmptyString(displayName, "displayName is null");

         if (this.displayName.equals(displayName)) {
            return this;
         }

         return new User(username, directory, role, userDeviceAccess, displayName);
      }
   }
}
