/*
 * Keeps the LDAP and WMIC poller settings in a PropNodeStore, and keeps an in-memory model of LDAP
 * users, groups, per-source user counts and duplicate users. That model is saved as two JSON files
 * in the app data directory. Polling an LDAP search base runs searches through UserIdUtils, merges
 * the results into these maps and sends listener events to add, update or remove platform users.
 * WMIC logon events are written as IPFIX records into a flow store and later queried by time,
 * address or security id. configLock guards the configs and userIdDataLock guards user data, whose
 * maps are replaced whole with immutable copies; most public methods wrap their work in
 * shutdownSynchronizer acquire and release.
 */
package com.melritix.lanet.server.core.userid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.google.common.collect.ImmutableMap;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationMethod;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManagerImpl;
import com.melritix.lanet.server.core.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Construction reads both configs and the stored files, and it can poll LDAP servers right away.
 * The config store and the app data directory must be usable before an instance is created.
 */
public class UserIdManager {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Both poller configs are final holders changed through setters under configLock. Each edit
   * builds a new provider map and passes it to the setter, rather than changing the map a getter
   * returned.
   */
  @GuardedBy("configLock")
  private final LdapPollerConfig ldapPollerConfig;
  @GuardedBy("configLock")
  private final WmicPollerConfig wmicPollerConfig;
  /**
   * Read once at construction; each config change rewrites the whole poller subtree it belongs to.
   */
  private final PropNodeStore configStore;
  private final FileLocations fileLocations;
  /**
   * Holds WMIC user events: insertRecordToStore writes to it and the query methods read from it.
   */
  private final FlowStore userEventStore;
  /**
   * Gives out template ids per band path; it is used only the first time a WMIC server id is seen,
   * see templateMap.
   */
  private final TemplateIdManager templateIdManager;
  /**
   * One template per WMIC server id. It is created with that server's first inserted event and
   * reused afterwards, so later packets carry only data records.
   */
  private final Map<String, Template> templateMap = new HashMap<>();
  /**
   * Highest record time given out so far; it keeps inserted record times from going backwards.
   */
  private long lastRecordTime = 0;

  /**
   * Users keyed by id. After construction each assignment is an ImmutableMap, so getUserMap can
   * hand out the map itself as a snapshot that later changes replace rather than alter.
   */
  @GuardedBy("userIdDataLock")
  private Map<String, UserIdInfo> usersMap;
  /**
   * Groups keyed by id; only entries that have an email address are ever added.
   */
  @GuardedBy("userIdDataLock")
  private Map<String, UserIdInfo> groupsMap;
  /**
   * For each LDAP source (server id plus search base), the number of users in usersMap that list
   * it. Decrements return null once a count is 1, so a source is removed instead of reaching zero.
   */
  @GuardedBy("userIdDataLock")
  private Map<UserIdInfo.LdapSource, Integer> usersSummaryMap;

  /**
   * Guards both poller configs and their writes to the config store.
   */
  private final Object configLock = new Object();
  /**
   * Guards the user, group, summary and duplicate maps and the two JSON files they are saved to.
   */
  private final Object userIdDataLock = new Object();
  /**
   * Users found by LDAP polling whose account name already belongs to a platform user. They stay
   * out of usersMap until mapLdapUser moves them, and they are saved to duplicateUsers.json.
   */
  @GuardedBy("userIdDataLock")
  private Map<String, UserIdInfo> duplicateUsersMap;
  /**
   * Asked during polling whether an account name already exists as a platform user.
   */
  private final UserManager userManager;

  /**
   * Guards public calls against close. A failed acquire makes a method throw, or do nothing for
   * listener changes, and every successful acquire is paired with a release in a finally block.
   */
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  /**
   * Listener events for user additions, updates and removals go out through its dispatching proxy.
   */
  private final EventDispatcher<UserIdManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(UserIdManagerListener.class);

  private static final String ERROR_USER_ID_MANAGER_CLOSED = "User ID Manager is closed";

  /**
   * Both files live in the app data directory; each is written to a .tmp file that is then moved
   * into place.
   */
  private static final String USERID_STORED_FILE = "userid.json";
  private static final String DUPLICATE_USERS_STORED_FILE = "duplicateUsers.json";
  /**
   * Top-level keys of userid.json; each maps to a list of UserIdInfo.
   */
  private static final String USERS_KEY = "users";
  private static final String GROUPS_KEY = "groups";
  private static final String DUPLICATE_USERS_KEY = "duplicate_users";

  public static final String LDAP_SEARCH_OPEN = "(objectClass=*)";
  /**
   * Default user and group filters, used when a stored server config has no search strings of its
   * own.
   */
  private static final String LDAP_SEARCH_USERS = "(&(objectCategory=Person)(objectClass=User))";
  private static final String LDAP_SEARCH_GROUPS = "(&(objectCategory=Group)(objectClass=Group))";
  /**
   * Default attribute names, used when a stored server has no accountNameMapping or
   * displayNameMapping.
   */
  public static final String LDAP_DISPLAY_NAME_MAPPING = "displayName";
  public static final String LDAP_ACCOUNT_NAME_MAPPING = "sAMAccountName";


  /**
   * Reads both poller configs, then loads the stored duplicates and users. If userid.json cannot
   * be read, load polls every configured LDAP search base before the constructor returns.
   */
  public UserIdManager(PropNodeStore configStore,
                       FileLocations fileLocations,
                       FlowStore userEventStore,
                       UserManager userManager) {
    ValidationUtils.checkNull(configStore, "configStore cannot be null");
    ValidationUtils.checkNull(fileLocations, "fileLocations cannot be null");
    ValidationUtils.checkNull(userEventStore, "userEventStore cannot be null");

    this.configStore = configStore;

    // A store failure here is logged and rethrown as IllegalArgumentException, so no half-built
    // manager is returned.
    try {
      synchronized (configLock) {
        ldapPollerConfig = readLdapPollerConfig();
        wmicPollerConfig = readWmicPollerConfig();
      }
    } catch (PropNodeStoreException e) {
      LOGGER.error("failed to read from config store", e);
      throw new IllegalArgumentException("invalid config store", e);
    }

    this.fileLocations = fileLocations;
    this.userEventStore = userEventStore;
    this.userManager = userManager;
    templateIdManager = new TemplateIdManagerImpl();

    // Starts with empty mutable maps, which loadDuplicateUsers and load then replace with
    // ImmutableMap copies.
    synchronized (userIdDataLock) {
      usersMap = new HashMap<>();
      groupsMap = new HashMap<>();
      usersSummaryMap = new HashMap<>();
      duplicateUsersMap = new HashMap<>();
    }

    // The duplicate list is loaded before the user file, so a poll started by load begins with the
    // stored duplicates and merges new ones in by id.
    loadDuplicateUsers();
    load();
  }

  /**
   * Builds the manager as usual, then lays the given users and groups over what was loaded.
   * Entries with the same id are replaced, and userid.json is not rewritten.
   */
  public UserIdManager(PropNodeStore configStore,
                       FileLocations fileLocations,
                       FlowStore userEventStore,
                       UserManager userManager,
                       List<UserIdInfo> userList,
                       List<UserIdInfo> groupList) {
    this(configStore, fileLocations, userEventStore, userManager);
    loadUsersMap(userList);
    loadGroupsMap(groupList);
  }

  /**
   * Closes the dispatcher and waits for shutdown only when shutdown() returns true. Afterwards,
   * methods whose acquire fails throw IllegalStateException with ERROR_USER_ID_MANAGER_CLOSED.
   */
  public void close() {
    if (shutdownSynchronizer.shutdown()) {
      eventDispatcher.close();
      shutdownSynchronizer.waitForShutdown();
    }
  }

  /**
   * Like the other config getters, it reads inside configLock while holding a shutdown permit.
   */
  public LdapPollerGeneralConfig getLdapPollerGeneralConfig() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        return ldapPollerConfig.getLdapPollerGeneralConfig();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Returns the provider map the config holds, keyed by server id.
   */
  public Map<String, LdapProviderConfig> getLdapProviderConfigMap() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        return ldapPollerConfig.getLdapProviderConfigMap();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Replaces the general LDAP settings and rewrites the whole ldapPoller subtree.
   * writeLdapPollerConfig only logs a store failure, so memory keeps the change even if the store
   * does not.
   */
  public void applyLdapPollerGeneralConfig(LdapPollerGeneralConfig generalConfig) {
    ValidationUtils.checkNull(generalConfig);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        ldapPollerConfig.setLdapPollerGeneralConfig(generalConfig);
        writeLdapPollerConfig();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Adds or replaces an LDAP server by id. For a replacement, users and groups whose only sources
   * are search bases the server no longer lists are removed, and userid.json is rewritten. New
   * search bases are not polled here.
   */
  public void upsertLdapServerConfig(final LdapProviderConfig ldapServer) {
    ValidationUtils.checkNull(ldapServer);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      Set<String> removedSearchBases = new HashSet<>();
      synchronized (configLock) {
        // Edits a copy and swaps it in with the setter.
        Map<String, LdapProviderConfig> confMap = new HashMap<>(ldapPollerConfig.getLdapProviderConfigMap());
        LdapProviderConfig oldLdapServer = confMap.get(ldapServer.getId());
        if (oldLdapServer != null) {
          Set<String> oldSearchBases = oldLdapServer.getLdapSearchBaseConfigs().stream()
            .map(LdapSearchBaseConfig::getSearchBase).collect(Collectors.toSet());
          Set<String> newSearchBases = ldapServer.getLdapSearchBaseConfigs().stream()
            .map(LdapSearchBaseConfig::getSearchBase).collect(Collectors.toSet());
          // Example: old bases {A, B} and new bases {B, C} give {A}. Source (id, A) is stripped
          // from users and groups, and entries left with no source are dropped.
          removedSearchBases = CollectionUtils.setDifference(oldSearchBases, newSearchBases);
        }
        confMap.put(ldapServer.getId(), ldapServer);
        ldapPollerConfig.setLdapProviderConfigMap(confMap);
        writeLdapPollerConfig();
      }

      // Cleanup runs after configLock is released; the delete helpers take userIdDataLock
      // themselves.
      if (!removedSearchBases.isEmpty()) {
        // The search-base helper sends a separate USER_REMOVED event for each user it drops.
        int changeCount = deleteUsersMapByLdapServerSearchBases(ldapServer.getId(), removedSearchBases);
        changeCount += deleteGroupsMapByLdapServerSearchBases(ldapServer.getId(), removedSearchBases);
        if (changeCount > 0) {
          save();
        }
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Removes the server config together with every user, group and duplicate entry sourced from it,
   * and returns the removed config. For an unknown id it returns null and touches neither the
   * store nor the files.
   */
  public LdapProviderConfig deleteLdapServerConfig(String id) {
    ValidationUtils.checkEmptyString(id);
    LOGGER.debug("Deleting the ldap server with id : {}", id);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      LdapProviderConfig ldapServer;
      synchronized (configLock) {
        Map<String, LdapProviderConfig> confMap = new HashMap<>(ldapPollerConfig.getLdapProviderConfigMap());
        ldapServer = confMap.remove(id);
        ldapPollerConfig.setLdapProviderConfigMap(confMap);
        if (ldapServer != null) {
          LOGGER.debug("Ldap Server {} Deleted successfully", id);
          writeLdapPollerConfig();
        }
      }

      // Runs after the config no longer lists this server, so deleteUsersMapByLdapServer also
      // treats the server as unconfigured.
      if (ldapServer != null) {
        deleteUserIdInfo(ldapServer);
      }
      return ldapServer;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Returns the WMIC general settings as the config holds them.
   */
  public WmicPollerGeneralConfig getWmicPollerGeneralConfig() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        return wmicPollerConfig.getWmicPollerGeneralConfig();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Returns the WMIC provider map, keyed by server id.
   */
  public Map<String, WmicProviderConfig> getWmicProviderConfigMap() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        return wmicPollerConfig.getWmicProviderConfigMap();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public boolean isWmicPollerEnabled() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        return wmicPollerConfig.getWmicPollerGeneralConfig().isEnabled();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * True when at least one WMIC server is configured; LDAP servers are not counted.
   */
  public boolean isConfigured() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        return !wmicPollerConfig.getWmicProviderConfigMap().isEmpty();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Same write pattern as applyLdapPollerGeneralConfig, applied to the wmicPoller subtree.
   */
  public void applyWmicPollerGeneralConfig(WmicPollerGeneralConfig generalConfig) {
    ValidationUtils.checkNull(generalConfig);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        wmicPollerConfig.setWmicPollerGeneralConfig(generalConfig);
        writeWmicPollerConfig();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Adds or replaces a WMIC server by id and rewrites the wmicPoller subtree; any templateMap
   * entry for that id is kept.
   */
  public void upsertWmicServerConfig(final WmicProviderConfig wmicServer) {
    ValidationUtils.checkNull(wmicServer);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        Map<String, WmicProviderConfig> confMap = new HashMap<>(wmicPollerConfig.getWmicProviderConfigMap());
        confMap.put(wmicServer.getId(), wmicServer);
        wmicPollerConfig.setWmicProviderConfigMap(confMap);
        writeWmicPollerConfig();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Returns the removed WMIC config, or null if the id was unknown; the store is rewritten only in
   * the first case.
   */
  public WmicProviderConfig deleteWmicServerConfig(String id) {
    ValidationUtils.checkEmptyString(id);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        Map<String, WmicProviderConfig> confMap = new HashMap<>(wmicPollerConfig.getWmicProviderConfigMap());
        WmicProviderConfig wmicServer = confMap.remove(id);
        wmicPollerConfig.setWmicProviderConfigMap(confMap);
        if (wmicServer != null) {
          writeWmicPollerConfig();
        }
        return wmicServer;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Removes a deleted server's data in two steps, each saved only when it changed something: users
   * and groups go to userid.json, then duplicates go to duplicateUsers.json.
   */
  private void deleteUserIdInfo(LdapProviderConfig ldapServer) {
    ValidationUtils.checkNull(ldapServer);
    LOGGER.debug("Deleting users and groups for deleted ldap server with id : {}", ldapServer.getId());
    int changeCount = deleteUsersMapByLdapServer(ldapServer.getId());
    LOGGER.debug("Deleted {} users for the deleted ldap server", changeCount);
    changeCount += deleteGroupsMapByLdapServer(ldapServer.getId());
    if (changeCount > 0) {
      save();
    }
    LOGGER.debug("Deleting duplicate users for deleted ldap server with id : {}", ldapServer.getId());
    int removedUserCount = deleteDuplicateUsersByLdapServer(ldapServer.getId());
    LOGGER.debug("Deleted {} users for the deleted ldap server", removedUserCount);
    if (removedUserCount > 0) {
      saveDuplicateUsersList();
    }

  }

  /**
   * Strips this server's sources from every user, along with sources of any server no longer in
   * the LDAP config, and keeps the summary counts in step. Users left with no source are removed
   * and reported, keyed by user id, in one USERS_REMOVED bulk event. Returns how many users were
   * removed or changed.
   */
  private int deleteUsersMapByLdapServer(String ldapServerId) {
    ValidationUtils.checkEmptyString(ldapServerId);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      // Iterates the old map while editing copies, so removals do not disturb the iteration.
      Map<String, UserIdInfo> map = new HashMap<>(usersMap);
      Map<UserIdInfo.LdapSource, Integer> summaryMap = new HashMap<>(usersSummaryMap);
      Map<String, LdapFoundUser> removedUsersMap = new HashMap<>();
      Set<String> confLdapServerIds = ldapPollerConfig.getLdapProviderConfigMap().keySet();
      for (Map.Entry<String, UserIdInfo> entry : usersMap.entrySet()) {
        UserIdInfo info = entry.getValue();
        // Works on a copy of the sources, so comparing with the original shows whether anything
        // was removed.
        Set<UserIdInfo.LdapSource> remainingLdapSources = new HashSet<>(info.getLdapSources());
        Iterator<UserIdInfo.LdapSource> sourceIterator = remainingLdapSources.iterator();

        while (sourceIterator.hasNext()) {
          UserIdInfo.LdapSource ldapSource = sourceIterator.next();
          if (!confLdapServerIds.contains(ldapSource.getLdapServerId())) {
            // Takes one user off this source's count and deletes the entry rather than letting it
            // reach zero; for example, a count of 3 becomes 2 and a count of 1 disappears.
            summaryMap.computeIfPresent(ldapSource, (k, count) -> count > 1 ? count - 1 : null);
            sourceIterator.remove();
            continue;
          }
          if (ldapServerId.equals(ldapSource.getLdapServerId())) {
            summaryMap.computeIfPresent(ldapSource, (k, count) -> count > 1 ? count - 1 : null);
            sourceIterator.remove();
          }
        }
        // Example: sources {(s1, A), (s2, B)} with s1 deleted leave {(s2, B)}, so the user is
        // rewritten; a user whose only source is (s1, A) is removed.
        if (remainingLdapSources.isEmpty()) {
          map.remove(entry.getKey());
          changeCount += 1;
          removedUsersMap.put(info.getId(), new LdapFoundUser(info.getAccountName(), info.getName(), info.getDn()));
        } else if (!remainingLdapSources.equals(info.getLdapSources())) {
          map.put(entry.getKey(), info.withLdapSources(remainingLdapSources));
          changeCount += 1;
        }
      }
      if (removedUsersMap.size() > 0) {
        LOGGER.info("Removing " + removedUsersMap.size() + " users of deleted LDAP server " + ldapServerId);
        // The bulk event is sent while userIdDataLock is still held.
        removeAllLdapUsers(removedUsersMap, new UserActivitySource("Ldap Polling Service", "Bulk users removed from ldap delete"));
      }
      // Publishes new immutable maps; readers that already took the old snapshot keep seeing it.
      usersMap = ImmutableMap.copyOf(map);
      usersSummaryMap = ImmutableMap.copyOf(summaryMap);
      return changeCount;
    }
  }

  /**
   * Works like deleteUsersMapByLdapServer but is limited to the given search bases of one server.
   * Each dropped user gets its own USER_REMOVED event instead of a single bulk event.
   */
  private int deleteUsersMapByLdapServerSearchBases(String ldapServerId, Set<String> searchBases) {
    ValidationUtils.checkEmptyString(ldapServerId);
    ValidationUtils.checkNull(searchBases);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(usersMap);
      Map<UserIdInfo.LdapSource, Integer> summaryMap = new HashMap<>(usersSummaryMap);
      for (Map.Entry<String, UserIdInfo> entry : usersMap.entrySet()) {
        UserIdInfo info = entry.getValue();
        Set<UserIdInfo.LdapSource> remainingLdapSources = new HashSet<>(info.getLdapSources());
        Iterator<UserIdInfo.LdapSource> sourceIterator = remainingLdapSources.iterator();

        while (sourceIterator.hasNext()) {
          UserIdInfo.LdapSource ldapSource = sourceIterator.next();
          if (ldapServerId.equals(ldapSource.getLdapServerId()) && searchBases.contains(ldapSource.getSearchBase())) {
            summaryMap.computeIfPresent(ldapSource, (k, count) -> count > 1 ? count - 1 : null);
            sourceIterator.remove();
          }
        }
        if (remainingLdapSources.isEmpty()) {
          map.remove(entry.getKey());
          ++changeCount;
          LOGGER.info("Removing user {} from the ldap server {}", info::getAccountName, () -> ldapServerId);
          removeLdapUser(info.getAccountName());
        } else if (!remainingLdapSources.equals(info.getLdapSources())) {
          map.put(entry.getKey(), info.withLdapSources(remainingLdapSources));
          ++changeCount;
        }
      }
      usersMap = ImmutableMap.copyOf(map);
      usersSummaryMap = ImmutableMap.copyOf(summaryMap);
      return changeCount;
    }
  }

  /**
   * Group version of deleteUsersMapByLdapServer, without summary counts or events. Only sources of
   * this server are removed.
   */
  private int deleteGroupsMapByLdapServer(String ldapServerId) {
    ValidationUtils.checkEmptyString(ldapServerId);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(groupsMap);
      for (Map.Entry<String, UserIdInfo> entry : groupsMap.entrySet()) {
        UserIdInfo info = entry.getValue();
        Set<UserIdInfo.LdapSource> remainingLdapSources = new HashSet<>(info.getLdapSources());
        remainingLdapSources.removeIf(ldapSource -> ldapServerId.equals(ldapSource.getLdapServerId()));
        if (remainingLdapSources.isEmpty()) {
          map.remove(entry.getKey());
          changeCount += 1;
        } else if (!remainingLdapSources.equals(info.getLdapSources())) {
          map.put(entry.getKey(), info.withLdapSources(remainingLdapSources));
          changeCount += 1;
        }
      }
      groupsMap = ImmutableMap.copyOf(map);
      return changeCount;
    }
  }

  /**
   * Group version for a server's removed search bases; groups left with no source are dropped.
   */
  private int deleteGroupsMapByLdapServerSearchBases(String ldapServerId, Set<String> searchBases) {
    ValidationUtils.checkEmptyString(ldapServerId);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(groupsMap);
      for (Map.Entry<String, UserIdInfo> entry : groupsMap.entrySet()) {
        UserIdInfo info = entry.getValue();
        Set<UserIdInfo.LdapSource> remainingLdapSources = new HashSet<>(info.getLdapSources());
        remainingLdapSources.removeIf(ldapSource ->
          ldapServerId.equals(ldapSource.getLdapServerId()) && searchBases.contains(ldapSource.getSearchBase()));
        if (remainingLdapSources.isEmpty()) {
          map.remove(entry.getKey());
          changeCount += 1;
        } else if (!remainingLdapSources.equals(info.getLdapSources())) {
          map.put(entry.getKey(), info.withLdapSources(remainingLdapSources));
          changeCount += 1;
        }
      }
      groupsMap = ImmutableMap.copyOf(map);
      return changeCount;
    }
  }

  /**
   * Public and takes no shutdown permit. Strips this server's sources from duplicate users and
   * drops those left with none, then returns how many duplicates were removed or changed. It does
   * not write the file; callers decide that.
   */
  public int deleteDuplicateUsersByLdapServer(String ldapServerId) {
    ValidationUtils.checkEmptyString(ldapServerId);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(duplicateUsersMap);
      for (Map.Entry<String, UserIdInfo> entry : duplicateUsersMap.entrySet()) {
        UserIdInfo info = entry.getValue();
        Set<UserIdInfo.LdapSource> remainingLdapSources = new HashSet<>(info.getLdapSources());
        remainingLdapSources.removeIf(ldapSource -> ldapServerId.equals(ldapSource.getLdapServerId()));
        if (remainingLdapSources.isEmpty()) {
          map.remove(info.getId());
          changeCount += 1;
        } else if (!remainingLdapSources.equals(info.getLdapSources())) {
          map.put(info.getId(), info.withLdapSources(remainingLdapSources));
          changeCount += 1;
        }
      }
      duplicateUsersMap = ImmutableMap.copyOf(map);
      return changeCount;
    }
  }

  /**
   * Returns the current immutable snapshot without copying it.
   */
  public Map<String, UserIdInfo> getUserMap() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (userIdDataLock) {
        return usersMap;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Account names of users whose sources include this one. A new set is built on each call, so ids
   * that share an account name collapse to one entry.
   */
  public Set<String> getUsers(UserIdInfo.LdapSource ldapSource) {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (userIdDataLock) {
        return usersMap.values().stream()
          .filter(e -> e.getLdapSources().contains(ldapSource))
          .map(UserIdInfo::getAccountName)
          .collect(Collectors.toSet());
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Snapshot of per-source user counts; a source with no users is absent rather than zero.
   */
  public Map<UserIdInfo.LdapSource, Integer> getUsersSummaryMap() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (userIdDataLock) {
        return usersSummaryMap;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Returns the current immutable group snapshot.
   */
  public Map<String, UserIdInfo> getGroupMap() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (userIdDataLock) {
        return groupsMap;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  // ************************* Events ************************* //

  public void addUserIdManagerListener(UserIdManagerListener userIdManagerListener) {
    // When the manager is closed the listener is quietly not added, whereas most other methods
    // throw.
    if (shutdownSynchronizer.acquire()) {
      try {
        eventDispatcher.addListener(userIdManagerListener);
      } finally {
        shutdownSynchronizer.release();
      }
    }
  }

  /**
   * When the manager is closed, nothing is removed and no exception is thrown.
   */
  public void removeUserIdManagerListener(UserIdManagerListener listener) {
    if (shutdownSynchronizer.acquire()) {
      try {
        eventDispatcher.removeListener(listener);
      } finally {
        shutdownSynchronizer.release();
      }
    }
  }

  /**
   * Runs the user search, then the group search, against one search base and merges each into
   * memory. The user search finishes before updateUsersMap runs, so a failure there changes
   * nothing; a failed group search leaves user changes in memory unsaved. userid.json is written
   * only when save is true and something changed, but duplicateUsers.json is written whenever
   * duplicates exist. Returns the total change count.
   */
  public int pollLdapServer(LdapProviderConfig ldapServer, String searchBase, boolean save, boolean autoAddUsers, String roleOfAutoAddUsers) throws UserIdException {
    ValidationUtils.checkNull(ldapServer);
    ValidationUtils.checkEmptyString(searchBase);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    LOGGER.info("Polling the ldap server {} to get records for users and groups", ldapServer.getId());
    try {
      int changeCount = updateUsersMap(ldapServer.getId(), searchBase, ldapSearch(ldapServer, searchBase, ldapServer.getUserSearchString(), true), autoAddUsers, roleOfAutoAddUsers);
      changeCount += updateGroupsMap(ldapServer.getId(), searchBase, ldapSearch(ldapServer, searchBase, ldapServer.getGroupSearchString(), false));
      if (save && changeCount > 0) {
        save();
      }
      if (!duplicateUsersMap.values().isEmpty()) {
        saveDuplicateUsersList();
      }
      return changeCount;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Maps each source address to the user name of the last matching event. The day before
   * startTimeMillis is read first, then the query window, so an event in the window overwrites one
   * from the day before.
   */
  public Map<Ipv4Address, String> queryBySessionTime(final long startTimeMillis,
                                                     final long endTimeMillis) {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      // Keeps only flow records whose access-event field reads 0; records that cannot be read are
      // logged and excluded.
      RecordFilter recordFilter = (RecordFilter) record -> {
        if (record.isFlowRecord()) {
          try {
            byte accessEvent = (byte) record.readFieldValue(SnmpInfoElements.LIVEACTION_USERID_ACCESS_EVENT);
            return accessEvent == 0;
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read data record while filtering WMIC event", e);
            return false;
          }
        } else {
          return false;
        }
      };
      // 24 hours in milliseconds is 86,400,000, which fits in int arithmetic before widening to
      // long; for example, a start of 100,000,000 looks back to 13,600,000.
      long oneDayBefore = startTimeMillis - 1000 * 60 * 60 * 24;
      Map<Ipv4Address, String> userIdAddressUserMap = new HashMap<>();
      try (ResourceIterator<DataRecord> iterator = userEventStore.queryFlowRecords(new FlowStoreQueryParams().setTimeRange(oneDayBefore, startTimeMillis).setRecordFilter(recordFilter))) {
        while (iterator.hasNext()) {
          DataRecord record = iterator.next();
          try {
            userIdAddressUserMap.put(record.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR), record.readFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME));
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read WMIC event from data record", e);
          }
        }
      }

      try (ResourceIterator<DataRecord> iterator = userEventStore.queryFlowRecords(new FlowStoreQueryParams().setTimeRange(startTimeMillis, endTimeMillis).setRecordFilter(recordFilter))) {
        while (iterator.hasNext()) {
          DataRecord record = iterator.next();
          try {
            userIdAddressUserMap.put(record.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR), record.readFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME));
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read WMIC event from data record", e);
          }
        }
      }
      return userIdAddressUserMap;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Finds the addresses this security id held within the times, as (address, logon, logoff) in
   * seconds, tracked per exporter and address. A matching event opens a session with logoff 0, and
   * a non-matching event ends it. Before the window a non-matching event discards the entry;
   * inside the window it records the logoff time.
   */
  public Set<ImmutableTriple<Ipv4Address, Long, Long>> queryAddressesBySecurityId(final String securityId,
                                                                                   final long startTimeMillis,
                                                                                   final long endTimeMillis) {
    ValidationUtils.checkEmptyString(securityId);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      RecordFilter recordFilter = (RecordFilter) record -> {
        if (record.isFlowRecord()) {
          try {
            byte accessEvent = (byte) record.readFieldValue(SnmpInfoElements.LIVEACTION_USERID_ACCESS_EVENT);
            return accessEvent == 0;
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read data record while filtering WMIC event", e);
            return false;
          }
        } else {
          return false;
        }
      };

      // Map<ImmutablePair<ExporterId, IPv4Address>, ImmutablePair<LogonTime, LogoffTime>>
      Map<ImmutablePair<ExporterId, Ipv4Address>, ImmutablePair<Long, Long>> ips = new HashMap<>();
      long oneDayBefore = startTimeMillis - 1000 * 60 * 60 * 24;
      try (ResourceIterator<DataRecord> iterator = userEventStore.queryFlowRecords(new FlowStoreQueryParams().setTimeRange(oneDayBefore, startTimeMillis).setRecordFilter(recordFilter))) {
        while (iterator.hasNext()) {
          DataRecord record = iterator.next();
          try {
            WmicEvent event = UserIdUtils.readWmicEvent(record);
            ImmutablePair<ExporterId, Ipv4Address> key = ImmutablePair.makePair(record.getExporterId(), event.getIpAddr());
            if (event.getSecurityId().equals(securityId)) {
              // Event time is divided by 1000, matching the endTimeMillis / 1000 used to close
              // open sessions.
              ips.put(key, ImmutablePair.makePair(event.getTimeGenerated() / 1000, 0L));
            } else {
              // Only the latest state before the window matters: another identity's event on the
              // same exporter and address clears the entry.
              ips.remove(key);
            }
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read WMIC event from data record", e);
          }
        }
      }

      try (ResourceIterator<DataRecord> iterator = userEventStore.queryFlowRecords(new FlowStoreQueryParams().setTimeRange(startTimeMillis, endTimeMillis).setRecordFilter(recordFilter))) {
        while (iterator.hasNext()) {
          DataRecord record = iterator.next();
          try {
            WmicEvent event = UserIdUtils.readWmicEvent(record);
            ImmutablePair<ExporterId, Ipv4Address> key = ImmutablePair.makePair(record.getExporterId(), event.getIpAddr());
            if (event.getSecurityId().equals(securityId)) {
              //update logon event time
              ips.put(key, ImmutablePair.makePair(event.getTimeGenerated() / 1000, 0L));
            } else {
              //update logoff event time
              if (ips.containsKey(key)) {
                ips.put(key, ImmutablePair.makePair(ips.get(key).getFirst(), event.getTimeGenerated() / 1000));
              }
            }
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read WMIC event from data record", e);
          }
        }
      }

      // (Ipv4Address, Logon time, Logoff time)
      Set<ImmutableTriple<Ipv4Address, Long, Long>> results = new HashSet<>();
      Map<Ipv4Address, Long> ipLogonMap = new HashMap<>();
      for (Map.Entry<ImmutablePair<ExporterId, Ipv4Address>, ImmutablePair<Long, Long>> entry : ips.entrySet()) {
        long logoffSeconds = entry.getValue().getSecond();
        // An open session, with logoff 0, is closed at the end of the window; for example,
        // endTimeMillis 300,000 gives 300.
        if (logoffSeconds == 0) {
          logoffSeconds = endTimeMillis / 1000;
        }
        Ipv4Address ip = entry.getKey().getSecond();
        long logonSeconds = entry.getValue().getFirst();
        // A triple replaces the one kept for the same address only when its logon is later than
        // any already seen for that address across exporters.
        if (!ipLogonMap.containsKey(ip) || logonSeconds > ipLogonMap.get(ip)) {
          // Example: exporter E1 has address X logged on at 100 and still open, and E2 has X from
          // 150 to 200, with end 300,000 ms. Whatever order they come in, the set ends up with (X,
          // 150, 200). When logons are equal, the first one iterated stays.
          results.removeIf(t -> t.getFirst().equals(ip));
          results.add(ImmutableTriple.makeTriple(ip, logonSeconds, logoffSeconds));
          ipLogonMap.put(ip, logonSeconds);
        }
      }
      return results;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Returns the distinct user names from the latest matching event per exporter for this address,
   * from the day before start through end. The filter applies the address test, so each exporter
   * keeps the last name the iterator yields for this address.
   */
  public Set<String> queryLastLogonUsersByIpAddress(final Ipv4Address ipAddr,
                                                    final long startTimeMillis,
                                                    final long endTimeMillis) {
    ValidationUtils.checkNull(ipAddr);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      RecordFilter recordFilter = (RecordFilter) record -> {
        if (record.isFlowRecord()) {
          try {
            byte accessEvent = (byte) record.readFieldValue(SnmpInfoElements.LIVEACTION_USERID_ACCESS_EVENT);
            Ipv4Address recordIpAddr = record.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR);
            return accessEvent == 0 && ipAddr.equals(recordIpAddr);
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read data record while filtering WMIC event", e);
            return false;
          }
        } else {
          return false;
        }
      };

      long oneDayBefore = startTimeMillis - 1000 * 60 * 60 * 24;
      Map<ExporterId, String> exporterMap = new HashMap<>();
      try (ResourceIterator<DataRecord> iterator = userEventStore.queryFlowRecords(new FlowStoreQueryParams().setTimeRange(oneDayBefore, endTimeMillis).setRecordFilter(recordFilter))) {
        while (iterator.hasNext()) {
          DataRecord record = iterator.next();
          try {
            exporterMap.put(record.getExporterId(), record.readFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME));
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read WMIC event from data record", e);
          }
        }
      }
      return new HashSet<>(exporterMap.values());
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Multi-address version: keeps the last name per exporter and address, then reduces to one name
   * per address. When several exporters report the same address, which name remains depends on
   * HashMap iteration order.
   */
  public Map<Ipv4Address, String> queryLastLogonUsersByIpAddresses(final Set<Ipv4Address> ipAddrs,
                                                                   final long startTimeMillis,
                                                                   final long endTimeMillis) {
    ValidationUtils.checkNull(ipAddrs);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      RecordFilter recordFilter = (RecordFilter) record -> {
        if (record.isFlowRecord()) {
          try {
            byte accessEvent = (byte) record.readFieldValue(SnmpInfoElements.LIVEACTION_USERID_ACCESS_EVENT);
            Ipv4Address recordIpAddr = record.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR);
            return accessEvent == 0 && ipAddrs.contains(recordIpAddr);
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read data record while filtering WMIC event", e);
            return false;
          }
        } else {
          return false;
        }
      };

      long oneDayBefore = startTimeMillis - 1000 * 60 * 60 * 24;
      Map<Pair<ExporterId, Ipv4Address>, String> exporterAddressMap = new HashMap<>();
      try (ResourceIterator<DataRecord> iterator = userEventStore.queryFlowRecords(new FlowStoreQueryParams().setTimeRange(oneDayBefore, endTimeMillis).setRecordFilter(recordFilter))) {
        while (iterator.hasNext()) {
          DataRecord record = iterator.next();
          try {
            exporterAddressMap.put(ImmutablePair.makePair(record.getExporterId(),
              record.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR)), record.readFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME));
          } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read WMIC event from data record", e);
          }
        }
      }
      Map<Ipv4Address, String> resultMap = new HashMap<>();
      for (Map.Entry<Pair<ExporterId, Ipv4Address>, String> entry : exporterAddressMap.entrySet()) {
        resultMap.put(entry.getKey().getSecond(), entry.getValue());
      }
      return resultMap;
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Stores one WMIC event as an IPFIX data record under an exporter id built from the WMIC
   * server's id used as a device serial.
   */
  public void insertRecordToStore(final WmicProviderConfig wmicServer, final WmicEvent wmicEvent) {
    ValidationUtils.checkNull(wmicServer);
    ValidationUtils.checkNull(wmicEvent);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      BandPath<String, ExporterId> bandPath = resolveInsertionPath(new DeviceSerial(wmicServer.getId()));
      // Record time never drops below the last one stored; for example, a last time of 5000 and an
      // event at 4000 give 5000.
      long recordTime = Math.max(lastRecordTime, wmicEvent.getTimeGenerated());
      lastRecordTime = recordTime;
      RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0, recordTime, true);
      Template tmpl = templateMap.get(wmicServer.getId());
      // On the first event for this server, the template is created and added to this packet ahead
      // of the data record; later packets reuse the cached template.
      if (tmpl == null) {
        tmpl = UserIdUtils.createFlowTemplate(templateIdManager.getNextTemplateId(bandPath));
        packetBuilder.add(tmpl);
        templateMap.put(wmicServer.getId(), tmpl);
      }
      // A record that cannot be built is logged, and the packet is still handed to the store.
      try {
        packetBuilder.add(UserIdUtils.createUserIdEventRecord(tmpl, wmicEvent));
      } catch (InvalidDataException e) {
        LOGGER.error("Unable to create user id event record", e);
      }
      UserIdUtils.insertPacketsToStore(userEventStore, packetBuilder);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Merges one search base's user results into memory. Each result gets this source added to its
   * existing ones, and new ids whose account name already is a platform user go to the duplicate
   * map instead. Ids that came from this source before but are missing now lose the source or are
   * removed. When auto-add is on with a role, bulk add and update events are gathered; returns the
   * change count.
   */
  private int updateUsersMap(String ldapServerId, String searchBase, List<UserIdInfo> userList, boolean autoAddUsers, String roleOfAutoAddUsers) {
    ValidationUtils.checkEmptyString(ldapServerId);
    ValidationUtils.checkEmptyString(searchBase);
    ValidationUtils.checkNull(userList);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(usersMap);
      Map<UserIdInfo.LdapSource, Integer> summaryMap = new HashMap<>(usersSummaryMap);
      UserIdInfo.LdapSource newLdapSource = new UserIdInfo.LdapSource(ldapServerId, searchBase);
      Map<String, UserIdInfo> duplicateUsers = new HashMap<>(duplicateUsersMap);
      Map<String, LdapFoundUser> ldapFoundUsers = new HashMap<>();
      Map<String, LdapFoundUser> updatedUsersMap = new HashMap<>();
      Set<String> newUserIds = new HashSet<>();
      for (UserIdInfo info : userList) {
        newUserIds.add(info.getId());
        Set<UserIdInfo.LdapSource> newLdapSources = new HashSet<>();
        UserIdInfo oldInfo = map.get(info.getId());
        if (oldInfo != null) {
          if (oldInfo.getLdapSources().contains(newLdapSource)) {
            // Together with the increment below, a user already under this source leaves the count
            // unchanged and a user new to this source adds one. Example: count 2 for A and C,
            // results A and B; A keeps it at 2, B makes 3, then the missing C brings it back to 2.
            summaryMap.computeIfPresent(newLdapSource, (k, count) -> count > 1 ? count - 1 : null);
          }
          newLdapSources.addAll(oldInfo.getLdapSources());
        }
        summaryMap.compute(newLdapSource, (k, count) -> count != null ? count + 1 : 1);
        newLdapSources.add(newLdapSource);
        UserIdInfo newInfo = info.withLdapSources(newLdapSources);

        if (oldInfo == null) {
          // A new id whose account name the UserManager already has is set aside as a duplicate.
          // Its count increment is undone and its id is dropped from newUserIds, so it never
          // enters usersMap.
          if (userManager.hasUser(newInfo.getAccountName())) {
            duplicateUsers.put(info.getId(), newInfo);
            newUserIds.remove(newInfo.getId());
            summaryMap.computeIfPresent(newLdapSource, (k, count) -> count > 1 ? count - 1 : null);
            continue;
          }
          if (autoAddUsers && roleOfAutoAddUsers != null) {
            ldapFoundUsers.put(newInfo.getId(), new LdapFoundUser(newInfo.getAccountName(), newInfo.getName(), newInfo.getDn()));
          }
          map.put(info.getId(), newInfo);
          ++changeCount;
        } else if (!newInfo.equals(oldInfo)) {
          // A changed record keeps the old account name. Its dn becomes the new one, unless the
          // old dn equals the new account name, in which case the old dn is kept.
          if (!oldInfo.getAccountName().equals(newInfo.getAccountName())) {
            String userDn = newInfo.getDn();
            if (oldInfo.getDn().equals(newInfo.getAccountName())) {
              userDn = oldInfo.getDn();
            }
            newInfo = new UserIdInfo(newInfo.getId(), newInfo.getName(), newInfo.getEmailAddresses(), oldInfo.getAccountName(), userDn, newInfo.getLdapSources());
          }
          if (autoAddUsers && roleOfAutoAddUsers != null) {
            // Update events carry the old account name, the same one kept in the map.
            updatedUsersMap.put(newInfo.getId(), new LdapFoundUser(oldInfo.getAccountName(), newInfo.getName(), newInfo.getDn()));
          }
          map.put(info.getId(), newInfo);
          ++changeCount;
        } else {
          // An unchanged user is still written back and counted. When auto-add is on and no
          // platform user has the account name, it is offered for adding again.
          if (!userManager.hasUser(newInfo.getAccountName()) && autoAddUsers && roleOfAutoAddUsers != null) {
            ldapFoundUsers.put(newInfo.getId(), new LdapFoundUser(newInfo.getAccountName(), newInfo.getName(), newInfo.getDn()));
          }
          map.put(info.getId(), newInfo);
          ++changeCount;
        }
      }

      // Events go out only when auto-add is on and a role is given; validateUserRole maps an
      // unknown role name to MONITOR_ONLY.
      if (autoAddUsers && roleOfAutoAddUsers != null) {
        if (!ldapFoundUsers.isEmpty()) {
          LOGGER.info("Adding {} users to the ldap server {}", ldapFoundUsers::size, () -> ldapServerId);
          eventDispatcher.getDispatchingProxy().userIdManagerBulkEvent(new UserIdManagerBulkEvent(UserIdManagerBulkEvent.Type.USERS_ADDED, ldapFoundUsers,
            validateUserRole(roleOfAutoAddUsers), ldapServerId, CurrentSession.getSessionInfoOrNull(), new UserActivitySource("Ldap Polling Service", "Bulk users added")));
        }
        if (!updatedUsersMap.isEmpty()) {
          LOGGER.info("Updating {} users related to the ldap server {}", updatedUsersMap::size, () -> ldapServerId);
          eventDispatcher.getDispatchingProxy().userIdManagerBulkEvent(new UserIdManagerBulkEvent(UserIdManagerBulkEvent.Type.USERS_UPDATED, updatedUsersMap,
            validateUserRole(roleOfAutoAddUsers), ldapServerId, CurrentSession.getSessionInfoOrNull(), new UserActivitySource("Ldap Polling Service", "Bulk users updated")));
        }
      }

      // Ids now under this source include those just added, so the difference with newUserIds
      // leaves only the ids missing from this poll.
      Set<String> oldUserId = map.values().stream().filter(u -> u.getLdapSources().contains(newLdapSource)).map(UserIdInfo::getId).collect(Collectors.toSet());
      for (String removedUserId : CollectionUtils.setDifference(oldUserId, newUserIds)) {
        summaryMap.computeIfPresent(newLdapSource, (k, count) -> count > 1 ? count - 1 : null);
        UserIdInfo removedUserIdInfo = map.get(removedUserId);
        // A user still listed by another source only loses this one. Otherwise it is removed and,
        // if it has an account name, a USER_REMOVED event is sent.
        if (removedUserIdInfo.getLdapSources().size() > 1) {
          UserIdInfo newInfo = removedUserIdInfo.withLdapSources(CollectionUtils.immutableRemove(removedUserIdInfo.getLdapSources(), newLdapSource));
          map.put(removedUserId, newInfo);
        } else {
          map.remove(removedUserId);
          if (!StringUtils.isEmpty(removedUserIdInfo.getAccountName())) {
            LOGGER.info("Removing user {} from the ldap server {}", removedUserIdInfo::getAccountName, () -> ldapServerId);
            removeLdapUser(removedUserIdInfo.getAccountName());
          }
        }
        ++changeCount;
      }
      usersMap = ImmutableMap.copyOf(map);
      usersSummaryMap = ImmutableMap.copyOf(summaryMap);
      // Duplicates found in this poll are merged by id into the existing duplicate map.
      duplicateUsersMap = ImmutableMap.copyOf(duplicateUsers);
      return changeCount;
    }
  }

  /**
   * Sends one USER_REMOVED event for an account name, with the role, properties and display name
   * all null.
   */
  private void removeLdapUser(String userName) {
    ValidationUtils.checkEmptyString(userName);
    LOGGER.debug("Sending USER_REMOVED event");
    eventDispatcher.getDispatchingProxy().userIdManagerEvent(new UserIdManagerEvent(UserIdManagerEvent.Type.USER_REMOVED, userName,
      null, null, null, CurrentSession.getSessionInfoOrNull(),
      new UserActivitySource("Ldap Polling", "Removed by Ldap Polling")));
  }

  /**
   * Public and takes no shutdown permit. Sends one USERS_REMOVED bulk event for all the given
   * users, with no role or server id.
   */
  public void removeAllLdapUsers(Map<String, LdapFoundUser> users, UserActivitySource userActivitySource) {
    ValidationUtils.checkNull(users, "usersmap is null");
    ValidationUtils.checkNull(userActivitySource);
    LOGGER.debug("Sending USERS_REMOVED event");
    eventDispatcher.getDispatchingProxy().userIdManagerBulkEvent(new UserIdManagerBulkEvent(UserIdManagerBulkEvent.Type.USERS_REMOVED, users,
      null, null, CurrentSession.getSessionInfoOrNull(), userActivitySource));
  }

  /**
   * Turns a role name into a Role. An unknown name is logged and mapped to MONITOR_ONLY, so a
   * misspelt role does not fail the poll.
   */
  private Role validateUserRole(String role) {
    ValidationUtils.checkEmptyString(role);
    try {
      return Role.valueOf(role);
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Role " + role + " not found.");
      return Role.MONITOR_ONLY;
    }
  }

  /**
   * Merges stored users by id. An existing entry's sources are first subtracted from the summary,
   * then the new entry's sources are added, so the counts follow the replacement. Every input
   * entry counts as a change.
   */
  private int loadUsersMap(List<UserIdInfo> userList) {
    ValidationUtils.checkNull(userList);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(usersMap);
      Map<UserIdInfo.LdapSource, Integer> summaryMap = new HashMap<>(usersSummaryMap);
      for (UserIdInfo info : userList) {
        UserIdInfo oldInfo = map.get(info.getId());
        if (oldInfo != null) {
          for (UserIdInfo.LdapSource ldapSource : oldInfo.getLdapSources()) {
            summaryMap.computeIfPresent(ldapSource, (k, count) -> count > 1 ? count - 1 : null);
          }
        }
        for (UserIdInfo.LdapSource ldapSource : info.getLdapSources()) {
          summaryMap.compute(ldapSource, (k, count) -> count != null ? count + 1 : 1);
        }
        map.put(info.getId(), info);
        ++changeCount;
      }
      usersMap = ImmutableMap.copyOf(map);
      usersSummaryMap = ImmutableMap.copyOf(summaryMap);
      return changeCount;
    }
  }

  /**
   * Group version of updateUsersMap, without counts, events or duplicate checks. Only groups with
   * an email are added or updated, but every returned id counts as present. So an existing group
   * from this source whose new result has no email is left as it was.
   */
  private int updateGroupsMap(String ldapServerId, String searchBase, List<UserIdInfo> groupList) {
    ValidationUtils.checkNull(groupList);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(groupsMap);
      UserIdInfo.LdapSource newLdapSource = new UserIdInfo.LdapSource(ldapServerId, searchBase);
      Set<String> newGroupIds = new HashSet<>();
      for (UserIdInfo info : groupList) {
        newGroupIds.add(info.getId());
        Set<UserIdInfo.LdapSource> newLdapSources = new HashSet<>();
        if (info.hasEmail()) {
          UserIdInfo oldInfo = map.get(info.getId());
          if (oldInfo != null) {
            newLdapSources.addAll(oldInfo.getLdapSources());
          }
          newLdapSources.add(newLdapSource);
          UserIdInfo newInfo = info.withLdapSources(newLdapSources);

          // equals against a null oldInfo is false, so a new group is always stored.
          if (!newInfo.equals(oldInfo)) {
            map.put(info.getId(), newInfo);
            ++changeCount;
          }
        }
      }
      Set<String> oldGroupIds = map.values().stream().filter(u -> u.getLdapSources().contains(newLdapSource)).map(UserIdInfo::getId).collect(Collectors.toSet());
      for (String removedGroupId : CollectionUtils.setDifference(oldGroupIds, newGroupIds)) {
        UserIdInfo removedUserIdInfo = map.get(removedGroupId);
        if (removedUserIdInfo.getLdapSources().size() > 1) {
          UserIdInfo newInfo = removedUserIdInfo.withLdapSources(CollectionUtils.immutableRemove(removedUserIdInfo.getLdapSources(), newLdapSource));
          map.put(removedGroupId, newInfo);
        } else {
          map.remove(removedGroupId);
        }
        ++changeCount;
      }

      groupsMap = ImmutableMap.copyOf(map);
      return changeCount;
    }
  }

  /**
   * Only groups with an email are loaded, and only entries that differ from what the map holds
   * count as changes.
   */
  private int loadGroupsMap(List<UserIdInfo> groupList) {
    ValidationUtils.checkNull(groupList);
    synchronized (userIdDataLock) {
      int changeCount = 0;
      Map<String, UserIdInfo> map = new HashMap<>(groupsMap);
      for (UserIdInfo info : groupList) {
        if (info.hasEmail() && !Objects.equals(info, map.get(info.getId()))) {
          map.put(info.getId(), info);
          ++changeCount;
        }
      }
      groupsMap = ImmutableMap.copyOf(map);
      return changeCount;
    }
  }

  /**
   * Maps LDAP failures to UserIdException types. Communication errors and IOException become
   * LDAP_CONNECTION_FAILED, invalid names become INVALID_LDAP_PROVIDER_URL, invalid filters become
   * INVALID_LDAP_SEARCH_FILTER, and any other NamingException becomes INVALID_LDAP_CREDENTIALS.
   */
  private List<UserIdInfo> ldapSearch(LdapProviderConfig ldapServer, String searchBase, String searchStr, boolean isUserQuery) throws UserIdException {
    ValidationUtils.checkNull(ldapServer);
    ValidationUtils.checkEmptyString(searchBase);
    ValidationUtils.checkEmptyString(searchStr);
    try {
      return UserIdUtils.ldapSearch(ldapServer, searchBase, searchStr, isUserQuery);
    } catch (NamingException e) {
      if (e instanceof CommunicationException) {
        throw new UserIdException(UserIdException.ErrorType.LDAP_CONNECTION_FAILED, e);
      } else if (e instanceof InvalidNameException) {
        throw new UserIdException(UserIdException.ErrorType.INVALID_LDAP_PROVIDER_URL, e);
      } else if (e instanceof InvalidSearchFilterException) {
        throw new UserIdException(UserIdException.ErrorType.INVALID_LDAP_SEARCH_FILTER, e);
      } else {
        throw new UserIdException(UserIdException.ErrorType.INVALID_LDAP_CREDENTIALS, e);
      }
    } catch (IOException e) {
      throw new UserIdException(UserIdException.ErrorType.LDAP_CONNECTION_FAILED, e);
    }
  }

  /**
   * Fresh mutable lists under both keys. Used as the empty model when nothing is stored, and as
   * the structure save fills and writes.
   */
  private Map<String, List<UserIdInfo>> defaultUserIdInfoMap() {
    Map<String, List<UserIdInfo>> userIdInfoMap = new HashMap<>();
    userIdInfoMap.put(GROUPS_KEY, new ArrayList<>());
    userIdInfoMap.put(USERS_KEY, new ArrayList<>());
    return userIdInfoMap;
  }

  /**
   * Reads userid.json into the maps. Any read or parse failure counts as no stored data: the maps
   * load empty, an empty file is written at once, and after the lock is released every configured
   * search base is polled with saving on.
   */
  void load() {
    boolean needPoll = false;
    synchronized (userIdDataLock) {
      File storedFolder = fileLocations.getAppDataDir();
      File fileToRead = new File(storedFolder, USERID_STORED_FILE);
      Map<String, List<UserIdInfo>> userIdInfoMap;
      try {
        ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
        userIdInfoMap = mapper.readValue(fileToRead, new TypeReference<Map<String, List<UserIdInfo>>>() {
        });
      } catch (IOException e) {
        LOGGER.info("Could not find a compatible UserID stored file");
        needPoll = true;
        userIdInfoMap = defaultUserIdInfoMap();
        save();
      }
      loadUsersMap(userIdInfoMap.get(USERS_KEY));
      loadGroupsMap(userIdInfoMap.get(GROUPS_KEY));
    }

    if (needPoll) {
      // Each search base is polled with its own auto-add settings; a failed poll is logged and the
      // remaining ones still run.
      for (LdapProviderConfig ldapServer : getLdapProviderConfigMap().values()) {
        for (LdapSearchBaseConfig ldapSearchBaseConfig : ldapServer.getLdapSearchBaseConfigs()) {
          try {
            pollLdapServer(ldapServer, ldapSearchBaseConfig.getSearchBase(), true, ldapSearchBaseConfig.getAutoAddUsers(), ldapSearchBaseConfig.getRoleOfAutoAddUsers());
          } catch (UserIdException e) {
            LOGGER.error("LDAP query failed", e);
          }
        }
      }
    }
  }

  /**
   * Writes users and groups to a .tmp file, deletes the old file and moves the new one into place.
   * A write failure is logged and the in-memory maps are kept.
   */
  void save() {
    synchronized (userIdDataLock) {
      Map<String, List<UserIdInfo>> userIdInfoMap = defaultUserIdInfoMap();
      userIdInfoMap.get(USERS_KEY).addAll(usersMap.values());
      userIdInfoMap.get(GROUPS_KEY).addAll(groupsMap.values());
      File storedFolder = fileLocations.getAppDataDir();
      File tmpFileToWrite = new File(storedFolder, USERID_STORED_FILE + ".tmp");
      File finalFileToWrite = new File(storedFolder, USERID_STORED_FILE);
      try {
        ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
        mapper.writeValue(tmpFileToWrite, userIdInfoMap);
        FileUtils.deleteQuietly(finalFileToWrite);
        FileUtils.moveFile(tmpFileToWrite, finalFileToWrite);
      } catch (IOException e) {
        LOGGER.error("Could not write the UserID stored file", e);
      }
    }
  }

  /**
   * Builds the LDAP poller config from the ldapPoller subtree; getOrAddChild means missing
   * sections yield defaults. The defaults are: disabled, a 1-day interval, 00:00 in HH:mm, the
   * system time zone, and a DST flag derived from that zone.
   */
  private LdapPollerConfig readLdapPollerConfig() throws PropNodeStoreException {
    ValidationUtils.checkNull(configStore, "configStore cannot be null");
    return configStore.perform(root -> {
      Map<String, LdapProviderConfig> confMap = new HashMap<>();
      PropNode ldapPollerNode = root.getOrAddChild("ldapPoller");

      // General configuration
      PropNode ldapPollerGeneralNode = ldapPollerNode.getOrAddChild("general");
      LdapPollerGeneralConfig generalConfig = new LdapPollerGeneralConfig(
        ldapPollerGeneralNode.getBoolean("enabled", false),
        ldapPollerGeneralNode.getInt("pollIntervalDays", 1),
        LocalTime.parse(
        ldapPollerGeneralNode.getString("pollTime", "00:00"),
          DateTimeFormatter.ofPattern("HH:mm")
        ),
        ZoneId.of(ldapPollerGeneralNode.getString("timeZone", ZoneId.systemDefault().getId())),
        ldapPollerGeneralNode.getBoolean("dstEnabled", TimeZoneUtils.isEnablingDstPossible(ZoneId.systemDefault()))
      );

      // Read Ldap servers configs
      PropNode ldapServersNode = ldapPollerNode.getOrAddChild("ldapServers");
      for (PropNode ldapServerNode : ldapServersNode.getChildren()) {
        // Drops the first character of the node name, which is the underscore
        // writeLdapPollerConfig puts in front of each id.
        String id = ldapServerNode.getName().substring(1);

        String serverName = ldapServerNode.getString("name");
        String identity = ldapServerNode.getString("identity");
        // Credentials are stored encrypted and decrypted here; writeLdapPollerConfig encrypts them
        // again.
        String credentials = ConfigPropNodeEncryptionUtils.decryptString(ldapServerNode.getString("credentials"));
        String providerUrl = ldapServerNode.getString("providerUrl");
        String userSearchString = ldapServerNode.getString("userSearchString", LDAP_SEARCH_USERS);
        String groupSearchString = ldapServerNode.getString("groupSearchString", LDAP_SEARCH_GROUPS);
        String accountNameMapping = ldapServerNode.getString("accountNameMapping", LDAP_ACCOUNT_NAME_MAPPING);
        String displayNameMapping = ldapServerNode.getString("displayNameMapping", LDAP_DISPLAY_NAME_MAPPING);
        boolean sslEnabled = ldapServerNode.getBoolean("sslEnabled", false);

        Set<LdapSearchBaseConfig> searchBases = new HashSet<>();
        PropNode searchBasesNode = ldapServerNode.getOrAddChild("searchBases");
        // Search bases default to autoAddUsers false and no role when those values are absent.
        searchBases.addAll(
          searchBasesNode.getChildren().stream()
            .map(searchBaseNode -> new LdapSearchBaseConfig(searchBaseNode.getString("name"),
              searchBaseNode.getBoolean("autoAddUsers", false),
              searchBaseNode.getString("roleOfAutoAddUsers", null)
            )).collect(Collectors.toList()));

        confMap.put(id, new LdapProviderConfig(id, serverName, identity, credentials, providerUrl, searchBases, userSearchString, groupSearchString, sslEnabled, accountNameMapping, displayNameMapping));
      }

      return new LdapPollerConfig(generalConfig, confMap);
    });
  }

  /**
   * Replaces the whole ldapPoller subtree with the in-memory config; every caller holds
   * configLock. Store failures are logged, not thrown.
   */
  private void writeLdapPollerConfig() {
    ValidationUtils.checkNull(configStore, "configStore cannot be null");
    try {
      configStore.perform(root -> {
        PropNode ldapPollerNode = root.addOrReplaceChild("ldapPoller");

        // General configuration
        PropNode ldapPollerGeneralNode = ldapPollerNode.addChild("general");
        LdapPollerGeneralConfig generalConfig = ldapPollerConfig.getLdapPollerGeneralConfig();
        ldapPollerGeneralNode.putBoolean("enabled", generalConfig.isEnabled());
        ldapPollerGeneralNode.putInt("pollIntervalDays", generalConfig.getPollIntervalDays());
        ldapPollerGeneralNode.putString("pollTime", generalConfig.getPollTime().format(DateTimeFormatter.ofPattern("HH:mm")));
        ldapPollerGeneralNode.putString("timeZone", generalConfig.getTimeZone().getId());
        ldapPollerGeneralNode.putBoolean("dstEnabled", generalConfig.isDstEnabled());

        // Ldap Servers configuration
        PropNode ldapServersNode = ldapPollerNode.addChild("ldapServers");
        for (LdapProviderConfig conf : ldapPollerConfig.getLdapProviderConfigMap().values()) {
          PropNode ldapServerNode = ldapServersNode.addChild("_" + conf.getId());
          ldapServerNode.putString("name", conf.getName());
          ldapServerNode.putString("providerUrl", conf.getProviderUrl());
          ldapServerNode.putString("identity", conf.getIdentity());
          ldapServerNode.putString("credentials", ConfigPropNodeEncryptionUtils.encryptString(conf.getCredentials()));
          // Search base children are added without names, through addChild().
          PropNode searchBasesNode = ldapServerNode.addChild("searchBases");
          ldapServerNode.putString("userSearchString", conf.getUserSearchString());
          ldapServerNode.putString("groupSearchString", conf.getGroupSearchString());
          ldapServerNode.putBoolean("sslEnabled", conf.isSslEnabled());
          ldapServerNode.putString("accountNameMapping", conf.getAccountNameMapping());
          ldapServerNode.putString("displayNameMapping", conf.getDisplayNameMapping());
          for (LdapSearchBaseConfig ldapSearchBaseConfig : conf.getLdapSearchBaseConfigs()) {
            PropNode searchBaseNode = searchBasesNode.addChild();
            searchBaseNode.putString("name", ldapSearchBaseConfig.getSearchBase());
            searchBaseNode.putBoolean("autoAddUsers", ldapSearchBaseConfig.getAutoAddUsers());
            searchBaseNode.putString("roleOfAutoAddUsers", ldapSearchBaseConfig.getRoleOfAutoAddUsers());
          }
        }
        return null;
      });
    } catch (PropNodeStoreException e) {
      LOGGER.error("failed to write ldap poller config", e);
    }
  }

  /**
   * WMIC config is disabled by default. The poll interval defaults to 2 minutes and is raised to
   * at least 1, so a stored 0 reads as 1.
   */
  private WmicPollerConfig readWmicPollerConfig() throws PropNodeStoreException {
    ValidationUtils.checkNull(configStore, "configStore cannot be null");
    return configStore.perform(root -> {
      Map<String, WmicProviderConfig> confMap = new HashMap<>();
      PropNode wmicPollerNode = root.getOrAddChild("wmicPoller");

      // General configuration
      PropNode wmicPollerGeneralNode = wmicPollerNode.getOrAddChild("general");
      WmicPollerGeneralConfig generalConfig = new WmicPollerGeneralConfig(
          wmicPollerGeneralNode.getBoolean("enabled", false),
          Math.max(1, wmicPollerGeneralNode.getInt("pollIntervalMinutes", 2)));

      // WMIC Servers configuration
      PropNode wmicServersNode = wmicPollerNode.getOrAddChild("wmicServers");
      for (PropNode wmicServerNode : wmicServersNode.getChildren()) {
        // Strips the underscore prefix written by writeWmicPollerConfig.
        String id = wmicServerNode.getName().substring(1);
        String serverName = wmicServerNode.getString("name");
        String domain = wmicServerNode.getString("domain");
        String adminUser = wmicServerNode.getString("adminUser");
        String password = ConfigPropNodeEncryptionUtils.decryptString(wmicServerNode.getString("password"));
        String host = wmicServerNode.getString("host");

        confMap.put(id, new WmicProviderConfig(id, serverName, domain, adminUser, password, host));
      }

      return new WmicPollerConfig(generalConfig, confMap);
    });
  }

  /**
   * Replaces the wmicPoller subtree; passwords are encrypted on write, as readWmicPollerConfig
   * expects when it decrypts them.
   */
  private void writeWmicPollerConfig() {
    ValidationUtils.checkNull(configStore, "configStore cannot be null");
    try {
      configStore.perform(root -> {
        PropNode wmicPollerNode = root.addOrReplaceChild("wmicPoller");

        // General configuration
        PropNode wmicPollerGeneralNode = wmicPollerNode.addChild("general");
        WmicPollerGeneralConfig generalConfig = wmicPollerConfig.getWmicPollerGeneralConfig();
        wmicPollerGeneralNode.putBoolean("enabled", generalConfig.isEnabled());
        wmicPollerGeneralNode.putInt("pollIntervalMinutes", generalConfig.getPollIntervalMinutes());

        // WMIC Servers configurations
        PropNode wmicServersNode = wmicPollerNode.addChild("wmicServers");
        for (WmicProviderConfig conf : wmicPollerConfig.getWmicProviderConfigMap().values()) {
          PropNode wmicServerNode = wmicServersNode.addChild("_" + conf.getId());
          wmicServerNode.putString("name", conf.getName());
          wmicServerNode.putString("domain", conf.getDomain());
          wmicServerNode.putString("adminUser", conf.getAdminUser());
          wmicServerNode.putString("password", ConfigPropNodeEncryptionUtils.encryptString(conf.getPassword()));
          wmicServerNode.putString("host", conf.getHost());
        }
        return null;
      });
    } catch (PropNodeStoreException e) {
      LOGGER.error("failed to write wmic poller config", e);
    }
  }

  /**
   * All user id exceptions.
   */
  public static class UserIdException extends Exception {
    /**
     * ldapSearch picks the type from the failure; the exception message is the enum name.
     */
    public enum ErrorType {
      LDAP_CONNECTION_FAILED,
      INVALID_LDAP_PROVIDER_URL,
      INVALID_LDAP_CREDENTIALS,
      INVALID_LDAP_SEARCH_FILTER,
    }

    private final ErrorType errorType;

    /**
     * Package-private, so only code in this package creates these.
     */
    UserIdException(ErrorType errorType, Throwable e) {
      super(errorType.toString(), e);
      this.errorType = errorType;
    }

    public ErrorType getErrorType() {
      return errorType;
    }
  }

  // ************************* DUPLICATE USERS List ************************* //
  /**
   * Return the list of duplicate users
   * @return list of duplicate users
   */
  public List<UserIdInfo> getDuplicateUsersList() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (userIdDataLock) {
        // A new list on each call, in the map's iteration order.
        return new ArrayList<>(duplicateUsersMap.values());
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Return the duplicate users list for Ldap Server
   * @param ldapServerId ldap server id
   * @return list of duplicate users
   */
  public List<UserIdInfo> getDuplicateUsersListForLdapServer(String ldapServerId) {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_USER_ID_MANAGER_CLOSED);
    }
    try {
      synchronized (userIdDataLock) {
        return duplicateUsersMap.values().stream().filter(u -> u.isFromLdapServer(ldapServerId)).collect(Collectors.toList());
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Moves one user into usersMap under this single source, removes it from the duplicates by id,
   * and writes both files. When auto-add is on with a role, a USER_ADDED event is sent with LDAP
   * properties using CUSTOM_ACCOUNT_NAME, the user's dn and the server id. No shutdown permit is
   * taken.
   */
  public void mapLdapUser(String ldapServerId, String searchBase, UserIdInfo userIdInfo, boolean autoAddUser, String roleOfAutoAddUser) throws UserExistsException {
    ValidationUtils.checkEmptyString(ldapServerId);
    ValidationUtils.checkEmptyString(searchBase);
    ValidationUtils.checkNull(userIdInfo);

    synchronized (userIdDataLock) {
      Map<String, UserIdInfo> map = new HashMap<>(usersMap);
      Map<UserIdInfo.LdapSource, Integer> summaryMap = new HashMap<>(usersSummaryMap);
      Map<String, UserIdInfo> duplicateUsers = new HashMap<>(duplicateUsersMap);
      Set<UserIdInfo.LdapSource> newLdapSources = new HashSet<>();
      UserIdInfo.LdapSource newLdapSource = new UserIdInfo.LdapSource(ldapServerId, searchBase);
      summaryMap.compute(newLdapSource, (k, count) -> count != null ? count + 1 : 1);
      newLdapSources.add(newLdapSource);
      // Any sources the user had are replaced by this one alone.
      UserIdInfo newInfo = userIdInfo.withLdapSources(newLdapSources);
      if (autoAddUser && roleOfAutoAddUser != null) {
        eventDispatcher.getDispatchingProxy().userIdManagerEvent(new UserIdManagerEvent(UserIdManagerEvent.Type.USER_ADDED, newInfo.getAccountName(),
          validateUserRole(roleOfAutoAddUser), new LdapAuthenticationUserProperties(LdapAuthenticationMethod.CUSTOM_ACCOUNT_NAME, newInfo.getDn(), null, ldapServerId), newInfo.getName(),
          CurrentSession.getSessionInfoOrNull(), new UserActivitySource("Ldap Polling Service", "User added by mapping ldap user")));
      }
      map.put(newInfo.getId(), newInfo);

      usersMap = ImmutableMap.copyOf(map);
      usersSummaryMap = ImmutableMap.copyOf(summaryMap);
      // remove this users from duplicate list
      duplicateUsers.remove(newInfo.getId());
      duplicateUsersMap = ImmutableMap.copyOf(duplicateUsers);
      save();
      saveDuplicateUsersList();
    }
  }

  /**
   * Reads duplicateUsers.json; any read failure starts from an empty list and writes an empty
   * file. Entries are merged by id into the current duplicate map.
   */
  private void loadDuplicateUsers() {
    synchronized (userIdDataLock) {
      File storedFolder = fileLocations.getAppDataDir();
      File fileToRead = new File(storedFolder, DUPLICATE_USERS_STORED_FILE);
      Map<String, List<UserIdInfo>> usersMap;
      try {
        ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
        usersMap = mapper.readValue(fileToRead, new TypeReference<Map<String, List<UserIdInfo>>>() {
        });
      } catch (IOException ioe) {
        LOGGER.info("Could not find a compatible UserID stored file");
        usersMap = new HashMap<>();
        usersMap.put(DUPLICATE_USERS_KEY, new ArrayList<>());
        saveDuplicateUsersList();
      }
      loadDuplicateUsersMap(usersMap.get(DUPLICATE_USERS_KEY));
    }
  }

  /**
   * A later entry with the same id overwrites an earlier one.
   */
  private void loadDuplicateUsersMap(List<UserIdInfo> userList) {
    synchronized (userIdDataLock) {
      Map<String, UserIdInfo> map = new HashMap<>(duplicateUsersMap);
      userList.forEach(info -> map.put(info.getId(), info));
      duplicateUsersMap = ImmutableMap.copyOf(map);
    }

  }

  /**
   * Same tmp-then-move write as save, under the duplicate_users key.
   */
  private void saveDuplicateUsersList() {
    synchronized (userIdDataLock) {
      Map<String, List<UserIdInfo>> usersMap = new HashMap<>();
      usersMap.put(DUPLICATE_USERS_KEY, new ArrayList<>());
      usersMap.get(DUPLICATE_USERS_KEY).addAll(duplicateUsersMap.values());
      File storedFolder = fileLocations.getAppDataDir();
      File tmpFileToWrite = new File(storedFolder, DUPLICATE_USERS_STORED_FILE + ".tmp");
      File finalFileToWrite = new File(storedFolder, DUPLICATE_USERS_STORED_FILE);
      try {
        ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
        mapper.writeValue(tmpFileToWrite, usersMap);
        FileUtils.deleteQuietly(finalFileToWrite);
        FileUtils.moveFile(tmpFileToWrite, finalFileToWrite);
      } catch (IOException e) {
        LOGGER.error("Could not write the UserID stored file", e);
      }
    }

  }

  /**
   * Counts distinct user ids across all search bases using live LDAP searches, without touching
   * the maps. Example: base A with ids 1 and 2 and base B with ids 2 and 3 give 3. Any exception
   * is logged and the count gathered so far is returned, so a failure on B would give 2.
   */
  public int getLdapUsersCount(LdapProviderConfig ldapProviderConfig) {
    ValidationUtils.checkNull(ldapProviderConfig, "ldapProviderConfig is null");
    Set<String> userIdSet = new HashSet<>();
    try {
      for (LdapSearchBaseConfig searchBaseConfig : ldapProviderConfig.getLdapSearchBaseConfigs()) {
        List<String> ldapUsersIdSet = UserIdUtils.ldapSearchUserIds(ldapProviderConfig, searchBaseConfig.getSearchBase());
        userIdSet.addAll(ldapUsersIdSet);
      }
      LOGGER.info("Total Number of Users in ldap server = " + userIdSet.size());
    } catch (Exception e) {
      LOGGER.error("Failed to get the users count from ldap server ", e);
    }

    return userIdSet.size();
  }

  /**
   * Exporter id made from the WMIC server id used as a device serial, placed under the root path.
   */
  private static BandPath<String, ExporterId> resolveInsertionPath(final DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);
    return new BandPath(Path.root(), ExporterId.fromDeviceSerial(deviceSerial));
  }
}
