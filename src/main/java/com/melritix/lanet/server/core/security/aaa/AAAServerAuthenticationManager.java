/*
 * Keeps TACACS or RADIUS server settings and a map from local user names to AAA user names. Both
 * are loaded from a property-node store at construction and written back in the background after
 * each change. Subclasses supply the protocol-specific authenticate, which testConnection uses to
 * probe every configured server, and close. Public methods acquire the shutdown synchronizer,
 * throw IllegalStateException when it refuses, and touch shared state only under configLock. The
 * server type chooses the root node ("tacacs" or "radius") and the default port.
 */
package com.melritix.lanet.server.core.security.aaa;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.server.rest.responses.AAAServerTestConnectionResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AAAServerAuthenticationManager {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final String TACACS_ROOT_CONFIG_NODE_KEY = "tacacs";
  private static final String RADIUS_ROOT_CONFIG_NODE_KEY = "radius";

  // AAA General configuration keys
  private static final String AAA_GENERAL_NODE_KEY = "general";
  private static final String AAA_SOCKET_TIMEOUT_KEY = "socketTimeout";
  private static final String AAA_RETRY_COUNT_KEY = "retryCount";

  // AAA Server configurations keys
  private static final String AAA_SERVERS_ROOT_NODE_KEY = "servers";

  private static final String AAA_SERVER_HOSTNAME_KEY = "hostName";
  private static final String AAA_SERVER_SECRET_KEY = "secret";
  private static final String AAA_SERVER_PORT_KEY = "port";

  protected static final String ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED =
      "AAA Authentication Manager is closed.";

  protected static final int AAA_SOCKET_TIMEOUT_DEFAULT_MILLIS = 5000;
  protected static final int AAA_DEFAULT_RETRY_COUNT = 3;
  private static final int STANDARD_TACACS_SERVER_PORT = 49;
  private static final int STANDARD_RADIUS_SERVER_PORT = 1812;

  private final PropNodeStore configStore;
  private final AAAServerType aaaServerType;

  /**
   * Guards aaaServerConfig and userMap. Callers hold it while changing them, and the background
   * writer holds it while copying them into the store.
   */
  private final Object configLock = new Object();

  @GuardedBy("configLock")
  protected final AAAServerConfig aaaServerConfig;

  @GuardedBy("configLock")
  private Map<String, String> userMap = new HashMap<>();

  /**
   * Persistence runs on this executor, off the caller's thread, so a caller returns before its
   * change reaches the store. Each task reads state when it runs, so a later task carries every
   * earlier change.
   */
  private final SerialExecutor persistenceExecutor =
      new SkipToLastSerialExecutor(
          getClass().getSimpleName() + " Persistence Executor", Executors.newSingleThreadExecutor());

  /**
   * Each public method acquires this before working and releases it in a finally block. A refused
   * acquire ends the call with IllegalStateException.
   */
  protected final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  /**
   * The stored config is read under configLock. A store failure ends construction with the
   * IllegalArgumentException thrown by initialize.
   */
  public AAAServerAuthenticationManager(PropNodeStore configStore, AAAServerType aaaServerType) {
    ValidationUtils.checkNull(configStore);
    ValidationUtils.checkNull(aaaServerType);
    this.configStore = configStore;
    this.aaaServerType = aaaServerType;
    synchronized (configLock) {
      this.aaaServerConfig = initialize();
    }
  }

  /**
   * Returns false when the server answers but rejects the user. testConnection treats
   * GenericLoginException as the server being unreachable.
   */
  protected abstract boolean authenticate(
      final AAAServerProviderConfig aaaServerProviderConfig,
      final String username,
      final String password)
      throws GenericLoginException;

  protected AAAServerConfig initialize() {
    try {
      return readAAAServerConfig();
    } catch (final PropNodeStoreException e) {
      LOGGER.error("failed to read AAA server configuration from config store", e);
      throw new IllegalArgumentException("Invalid config store", e);
    }
  }

  protected abstract void close();

  /**
   * Tries the given credentials against each configured server in turn and sorts host messages
   * into passed and failed lists. Example: with two servers, where the first accepts and the
   * second returns false, passed holds one entry and failed holds one "available but failed"
   * entry.
   */
  public AAAServerTestConnectionResponse testConnection(final String username,
      final String password) {
    ValidationUtils.checkEmptyString(username);
    ValidationUtils.checkEmptyString(password);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      final List<String> passedServers = new ArrayList<>();
      final List<String> failedServers = new ArrayList<>();
      // The map comes from getAAAServerConfig, which copies under the lock, so the loop's network
      // calls run without holding configLock.
      final Map<String, AAAServerProviderConfig> tacacsServerMap =
              getAAAServerConfig().getAaaProviderConfigMap();
      for (final AAAServerProviderConfig aaaServerProviderConfig : tacacsServerMap.values()) {
        try {
          if (authenticate(aaaServerProviderConfig, username, password)) {
            passedServers.add(
                String.format("The Server %s is available.", aaaServerProviderConfig.getHostName()));
          } else {
            failedServers.add(
                String.format(
                    "The Server %s is available but failed to authenticate the user %s",
                    aaaServerProviderConfig.getHostName(), username));
          }
        } catch (final GenericLoginException e) {
          failedServers.add(
              String.format(
                  "The Server %s is not reachable.", aaaServerProviderConfig.getHostName()));
        }
      }

      return new AAAServerTestConnectionResponse(passedServers, failedServers);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public AAAServerGeneralConfig getAAAGeneralConfig() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        return this.aaaServerConfig.getAaaGeneralConfig();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public AAAServerConfig getAAAServerConfig() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        return aaaServerConfig.makeCopy();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Copies the general settings and provider map into the held config object rather than replacing
   * it, then queues a write.
   */
  public void updateAAAServerConfig(AAAServerConfig aaaServerConfig) {
    ValidationUtils.checkNull(aaaServerConfig);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        this.aaaServerConfig.setAaaGeneralConfig(aaaServerConfig.getAaaGeneralConfig());
        this.aaaServerConfig.setAaaProviderConfigMap(aaaServerConfig.getAaaProviderConfigMap());
        writeAAAServerConfig();
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Links a local user to an AAA user name. The store is written only when the link is new or
   * changed.
   */
  public void enableUser(final String userName, final String aaaUserName) {
    ValidationUtils.checkEmptyString(userName);
    ValidationUtils.checkEmptyString(aaaUserName);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        addUser(userName, aaaUserName);
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public void removeUsers(Set<String> usersSet) {
    ValidationUtils.checkNull(usersSet, "usersSet is null");

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        // removeAll returns true only if something was removed, so an empty set or names not
        // present cause no write.
        if ((!usersSet.isEmpty()) && userMap.keySet().removeAll(usersSet)) {
          writeAAAServerConfig();
        }
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public void removeUser(String userName) {
    ValidationUtils.checkNull(userName, "userName is null");

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        // A write is queued only when the user actually had a link.
        if (userMap.remove(userName) != null) {
          writeAAAServerConfig();
        }
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * The caller must hold configLock, as enableUser does.
   */
  private void addUser(String userName, String aaaUserName) {
    ValidationUtils.checkEmptyString(userName);
    ValidationUtils.checkEmptyString(aaaUserName);

    LOGGER.info("Adding user: " + userName);

    String existingAAAUserName = userMap.get(userName);
    // containsKey is tested first, so existingAAAUserName is read only when the key exists.
    // Example: with "bob" linked to "b1", enableUser("bob","b1") writes nothing, while
    // enableUser("bob","b2") replaces the link and writes.
    if (!userMap.containsKey(userName) || !existingAAAUserName.equals(aaaUserName)) {
      userMap.put(userName, aaaUserName);
      writeAAAServerConfig();
    }
  }

  /**
   * The name is compared as given. Names loaded from the store are lowercased, so only an exact
   * match is found.
   */
  public boolean isUserEnabled(String userName) {
    ValidationUtils.checkEmptyString(userName);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        return userMap.containsKey(userName);
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Searches the values, returning true if any local user is linked to this AAA name.
   */
  public boolean isAAAUserNameExist(String aaaUserName) {
    ValidationUtils.checkEmptyString(aaaUserName);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        return userMap.containsValue(aaaUserName);
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public String getAAAUserName(String userName) throws NoSuchUserException {
    ValidationUtils.checkEmptyString(userName);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        String aaaUserName = userMap.get(userName);

        if (aaaUserName == null) {
          throw new NoSuchUserException("no such user: " + userName);
        }

        return aaaUserName;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Runs inside one store operation and creates the root, "general" and "servers" nodes if absent.
   * A fresh store therefore gives a 5000 ms timeout, 3 retries and no servers. Ports default to 49
   * for TACACS and 1812 for RADIUS.
   */
  protected AAAServerConfig readAAAServerConfig() throws PropNodeStoreException {
    ValidationUtils.checkNull(configStore, "configStore cannot be null");
    return configStore.perform(
        root -> {
          final ImmutableMapBuilder<String, AAAServerProviderConfig> confMap =
              new ImmutableMapBuilder<>(true);

          PropNode rootNode =
              aaaServerType == AAAServerType.TACACS
                  ? root.getOrAddChild(TACACS_ROOT_CONFIG_NODE_KEY)
                  : root.getOrAddChild(RADIUS_ROOT_CONFIG_NODE_KEY);

          final PropNode aaaGeneralNode = rootNode.getOrAddChild(AAA_GENERAL_NODE_KEY);
          final int socketTimeout =
              aaaGeneralNode.getInt(AAA_SOCKET_TIMEOUT_KEY, AAA_SOCKET_TIMEOUT_DEFAULT_MILLIS);
          final int retryCount = aaaGeneralNode.getInt(AAA_RETRY_COUNT_KEY, AAA_DEFAULT_RETRY_COUNT);

          final AAAServerGeneralConfig aaaServerGeneralConfig =
              new AAAServerGeneralConfig(retryCount, socketTimeout);

          final PropNode aaaServerNodes = rootNode.getOrAddChild(AAA_SERVERS_ROOT_NODE_KEY);

          for (final PropNode aaaServerNode : aaaServerNodes.getChildren()) {

            // Child names carry a one-character prefix, matching the "_" + id written below, so
            // child "_7" gives id "7".
            final String id = aaaServerNode.getName().substring(1); // drop prefix '_'
            final String hostName = aaaServerNode.getString(AAA_SERVER_HOSTNAME_KEY);
            final String secret = aaaServerNode.getString(AAA_SERVER_SECRET_KEY);
            final int defaultPort =
                aaaServerType == AAAServerType.TACACS
                    ? STANDARD_TACACS_SERVER_PORT
                    : STANDARD_RADIUS_SERVER_PORT;
            final Integer port = aaaServerNode.getInt(AAA_SERVER_PORT_KEY, defaultPort);

            confMap.put(id, new AAAServerProviderConfig(id, hostName, secret, port));
          }

          // restore all persisted enabled users

          if (rootNode.hasChild("users")) {
            final PropNode usersNode = rootNode.getChild("users");

            for (PropNode userNode : usersNode.getChildren()) {
              final String userName = userNode.getName().toLowerCase();
              final String aaaUserName = userNode.getString("aaaUserName");

              if (aaaUserName != null) {
                synchronized (configLock) {
                  userMap.put(userName, aaaUserName);
                }
              }
            }
          }

          return new AAAServerConfig(aaaServerGeneralConfig, confMap.freeze());
        });
  }

  /**
   * Queues a rewrite of the whole subtree. The general, servers and users nodes are replaced, not
   * merged, so the store mirrors memory as it stands when the task runs. Store failures are only
   * logged and never reach the caller.
   */
  private void writeAAAServerConfig() {
    ValidationUtils.checkNull(configStore, "configStore cannot be null");

    persistenceExecutor.execute(
        () -> {
          try {
            configStore.perform(
                root -> {
                  PropNode rootNode =
                      aaaServerType == AAAServerType.TACACS
                          ? root.getOrAddChild(TACACS_ROOT_CONFIG_NODE_KEY)
                          : root.getOrAddChild(RADIUS_ROOT_CONFIG_NODE_KEY);

                  PropNode aaaGeneralNode = rootNode.addOrReplaceChild(AAA_GENERAL_NODE_KEY);

                  // The lock is taken on the persistence thread so the written settings, servers
                  // and users come from one consistent moment.
                  synchronized (configLock) {
                    final AAAServerGeneralConfig aaaGeneralConfig =
                        aaaServerConfig.getAaaGeneralConfig();

                    aaaGeneralNode.putInt(
                        AAA_SOCKET_TIMEOUT_KEY,
                        aaaGeneralConfig.getSocketTimeout());

                    aaaGeneralNode.putInt(
                        AAA_RETRY_COUNT_KEY,
                        aaaGeneralConfig.getRetryCount());

                    final PropNode aaaServersNode =
                        rootNode.addOrReplaceChild(AAA_SERVERS_ROOT_NODE_KEY);

                    for (final AAAServerProviderConfig conf :
                        aaaServerConfig.getAaaProviderConfigMap().values()) {
                      final PropNode aaaServerNode = aaaServersNode.addChild("_" + conf.getId());
                      aaaServerNode.putString(AAA_SERVER_HOSTNAME_KEY, conf.getHostName());
                      aaaServerNode.putString(AAA_SERVER_SECRET_KEY, conf.getSharedSecret());
                      // A null port is stored as the standard port for the server type.
                      final int port =
                          conf.getPort() != null
                              ? conf.getPort()
                              : aaaServerType == AAAServerType.TACACS
                                  ? STANDARD_TACACS_SERVER_PORT
                                  : STANDARD_RADIUS_SERVER_PORT;
                      aaaServerNode.putInt(AAA_SERVER_PORT_KEY, port);
                    }

                    final PropNode usersNode = rootNode.addOrReplaceChild("users");
                    for (final Map.Entry<String, String> entry : userMap.entrySet()) {
                      // Names are written as held; reading lowercases them again.
                      final PropNode userNode = usersNode.addChild(entry.getKey());
                      userNode.putString("aaaUserName", entry.getValue());
                    }
                  }

                  return null;
                });
          } catch (final PropNodeStoreException e) {
            LOGGER.error("failed to write AAA Server config", e);
          }
        });
  }

  /**
   * Returns a new list copied under the lock, so later changes don't show in it. Its order follows
   * the HashMap's iteration order.
   */
  public List<String> getUsers() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_AAA_AUTHENTICATION_SERVICE_CLOSED);
    }

    try {
      synchronized (configLock) {
        final List<String> list = new ArrayList<>(userMap.keySet());
        return list;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

}
