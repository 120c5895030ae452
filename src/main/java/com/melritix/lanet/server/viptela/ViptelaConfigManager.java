/*
 * Holds one Viptela configuration in memory, guarded by configLock. When built from a
 * PropNodeStore, it keeps that value in step with the store through ViptelaConfigPersistence. An
 * update is first checked by logging in to the controller with a short-lived ViptelaHttpClient; it
 * is then copied in, announced to ViptelaConfigChangedListener instances and written out. Clearing
 * deletes the stored node before dropping the in-memory value and announcing the change. Every
 * public instance method takes a ShutdownSynchronizer permit, throws IllegalStateException when
 * acquire fails, and releases the permit in finally; close saves the current value after closing
 * the dispatcher.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpClient;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViptelaConfigManager {
  private static final Logger LOGGER = LogManager.getLogger();
  private static final String ERROR_VIPTELA_CONFIG_MANAGER_CLOSED = "Viptela Config Manager is closed";

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  private final Object configLock = new Object();
  private final EventDispatcher<ViptelaConfigChangedListener> eventDispatcher;

  private final InternetProxyManager internetProxyManager;
  private ViptelaConfigPersistence viptelaConfigPersistence;
  private ViptelaConfiguration configuration;

  /**
   * Loads any stored configuration before the dispatcher exists, which works because loadFromDisk
   * fires no events. A read failure is only logged, and configuration stays null.
   */
  public ViptelaConfigManager(PropNodeStore configStore, InternetProxyManager internetProxyManager) {
    ValidationUtils.checkNull(configStore);
    ValidationUtils.checkNull(internetProxyManager);
    this.internetProxyManager = internetProxyManager;

    viptelaConfigPersistence = new ViptelaConfigPersistence(configStore);

    loadFromDisk();

    eventDispatcher = EventDispatcher.makeDispatcher(ViptelaConfigChangedListener.class);
  }

  /**
   * Memory-only variant: viptelaConfigPersistence stays null, so saveToDisk and deleteFromDisk
   * return at once and nothing is stored.
   */
  public ViptelaConfigManager(ViptelaConfiguration viptelaConfiguration, InternetProxyManager internetProxyManager) {
    ValidationUtils.checkNull(viptelaConfiguration);
    ValidationUtils.checkNull(internetProxyManager);

    this.configuration = viptelaConfiguration;
    this.internetProxyManager = internetProxyManager;

    eventDispatcher = EventDispatcher.makeDispatcher(ViptelaConfigChangedListener.class);
  }

  private void loadFromDisk() {
    try {
      ViptelaConfiguration loadedConfigs = viptelaConfigPersistence.readConfigs();
      synchronized (configLock) {
        configuration = loadedConfigs;
        if (configuration == null) {
          LOGGER.info("No configuration was loaded");
        }
      }
    } catch (PropNodeStoreException propNodeStoreException) {
      LOGGER.error("failed to read Viptela config", propNodeStoreException);
    } catch (Exception exception) {
      LOGGER.error(exception.getMessage(), exception);
    }
  }

  private void saveToDisk() {
    if (viptelaConfigPersistence == null) {
      return;
    }
    try {
      ViptelaConfiguration configsToWrite = null;
      // The copy is taken under configLock but written after leaving it. When updateConfiguration
      // calls this, it already holds configLock, which is allowed because Java monitors are
      // reentrant.
      synchronized (configLock) {
        if (configuration != null) {
          configsToWrite = ViptelaConfiguration.from(this.configuration);
        }
      }
      if (configsToWrite != null) {
        viptelaConfigPersistence.writeConfigs(configsToWrite);
      } else {
        LOGGER.info("No configuration was found in memory, nothing saved to disk");
      }
    } catch (PropNodeStoreException propNodeStoreException) {
      LOGGER.error("failed to write Viptela config", propNodeStoreException);
    }
  }

  private void deleteFromDisk() {
    if (viptelaConfigPersistence == null) {
      return;
    }
    try {
      synchronized (configLock) {
        viptelaConfigPersistence.deleteConfigs();
      }
    } catch (PropNodeStoreException e) {
      LOGGER.error("failed to delete Viptela config", e);
      // Rethrowing stops clearConfiguration before it nulls the field or fires an event, so a
      // failed delete leaves the in-memory value in place and announces nothing.
      throw new IllegalStateException("failed to delete Viptela config", e);
    }
  }

  public void close() {
    // Only when shutdown() returns true does the teardown run. The dispatcher is closed first,
    // then the current value is saved, then the call waits for shutdown.
    if (shutdownSynchronizer.shutdown()) {
      eventDispatcher.close();
      saveToDisk();
      shutdownSynchronizer.waitForShutdown();
    }
  }

  public ViptelaConfiguration getConfiguration() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_VIPTELA_CONFIG_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        if (configuration != null) {
          // Hands out a new instance built by ViptelaConfiguration.from rather than the field
          // itself; null means nothing is configured.
          return ViptelaConfiguration.from(configuration);
        }
        return null;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public ViptelaConfiguration updateConfiguration(ViptelaConfiguration viptelaConfiguration)
      throws ViptelaConfigInvalidOperationException {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_VIPTELA_CONFIG_MANAGER_CLOSED);
    }
    try {
      ValidationUtils.checkNull(viptelaConfiguration);
      // The remote login check runs before configLock is taken, so a slow controller does not hold
      // up getConfiguration or clearConfiguration. A failed check throws before anything changes.
      validateConfigs(viptelaConfiguration);
      synchronized (configLock) {
        // Stores a copy of the argument, and the value returned below is that stored copy, not the
        // caller's object.
        this.configuration = ViptelaConfiguration.from(viptelaConfiguration);
        fireConfigChangedEvent();
        saveToDisk();
        return configuration;
      }
    } catch (IllegalArgumentException illegalArgumentException) {
      throw new ViptelaConfigInvalidOperationException(
              ViptelaConfigInvalidOperationException.ErrorType.NULL_CONFIGS);
    }finally {
      shutdownSynchronizer.release();
    }
  }

  public ViptelaConfiguration clearConfiguration() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_VIPTELA_CONFIG_MANAGER_CLOSED);
    }
    try {
      synchronized (configLock) {
        // Returns the value that was removed. When nothing was set it returns null, with no delete
        // and no event.
        ViptelaConfiguration oldConfig = configuration;
        if (oldConfig != null) {
          deleteFromDisk();
          configuration = null;
          fireConfigChangedEvent();
          return oldConfig;
        }
        return null;
      }
    } finally {
      shutdownSynchronizer.release();
    }
  }

  private void fireConfigChangedEvent() {
    // The event is built from this manager alone; no configuration value is passed into it.
    eventDispatcher.getDispatchingProxy().configChanged(new ViptelaConfigChangedEvent(this));
  }

  public void addConfigChangedListener(ViptelaConfigChangedListener listener) {
    ValidationUtils.checkNull(listener);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_VIPTELA_CONFIG_MANAGER_CLOSED);
    }
    try {
      eventDispatcher.addListener(listener);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public void removeConfigChangedListener(ViptelaConfigChangedListener listener) {
    ValidationUtils.checkNull(listener);
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_VIPTELA_CONFIG_MANAGER_CLOSED);
    }
    try {
      eventDispatcher.removeListener(listener);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * Static structural check with no network access: hostname must be non-empty, username and
   * password non-null, header names distinct, and every header value accepted by
   * isValidAuthHeaderValue. For example, two headers both named X fail on the second, because
   * HashSet.add returns false for it.
   */
  public static boolean isValidConfig(ViptelaConfiguration viptelaConfiguration) {
    if (viptelaConfiguration == null) {
      return false;
    }
    boolean valid = StringUtils.isNotEmpty(viptelaConfiguration.getHostname())
            && viptelaConfiguration.getUsername() != null
            && viptelaConfiguration.getPassword() != null;
    if (!valid) {
      return false;
    }

    List<AdditionalAuthenticationHeader> additionalHeaders =
            viptelaConfiguration.getAdditionalAuthenticationHeaders();
    // An empty header list passes with no further checks.
    if (additionalHeaders.isEmpty()) {
      return true;
    }

    Set<String> names = new HashSet<>();
    for (AdditionalAuthenticationHeader header : additionalHeaders) {
      String name = header.getName();
      if (!names.add(name)) {
        LOGGER.error("Duplicate header name: {}", name);
        return false;
      }

      if (!isValidAuthHeaderValue(header.getValue())) {
        return false;
      }
    }

    return true;
  }

  // A valid value has exactly two ':'-separated parts made of letters and hyphens only.
  private static boolean isValidAuthHeaderValue(char[] chars) {
    if (chars == null || chars.length <= 0) {
      LOGGER.error("Null or empty value is not a valid authentication header value");
      return false;
    }
    String value = String.valueOf(chars);
    try {
      // String.split drops trailing empty parts, so "abc:" yields one part and fails. ":abc"
      // yields an empty first part that the + pattern rejects, and "a:b:c" yields three parts;
      // "ab-c:de" passes.
      String[] split = value.split(":");
      if (split.length == 2) {
        Pattern p = Pattern.compile("[a-zA-Z\\-]+");
        if (p.matcher(split[0]).matches() && p.matcher(split[1]).matches()) {
          return true;
        }
      }
    } catch (Exception e) {
      LOGGER.error("Value is not a valid authentication header value");
      return false;
    }
    LOGGER.error("Value is not a valid authentication header value");
    return false;
  }

  public void validateConfigs(ViptelaConfiguration viptelaConfigs)
          throws ViptelaConfigInvalidOperationException {
    ValidationUtils.checkNull(viptelaConfigs);
    // Builds a short-lived client with the current proxy settings and forces a login, so the
    // hostname and credentials are tried against the controller.
    ViptelaHttpClient viptelaHttpClient = null;
    try {
      viptelaHttpClient =
              new ViptelaHttpClient(
                      viptelaConfigs, "Validate configs", internetProxyManager.getConfiguration());
      viptelaHttpClient.renewAuthentication();
    } catch (Exception exception) {
      // A rejected login becomes INVALID_CREDENTIALS; any other failure is logged and becomes
      // VIPTELA_HTTP_CLIENT_EXCEPTION.
      if (exception instanceof ApiHttpClient.NotAuthenticatedException) {
        throw new ViptelaConfigInvalidOperationException(
                ViptelaConfigInvalidOperationException.ErrorType.INVALID_CREDENTIALS);
      } else {
        LOGGER.error(exception.getMessage(), exception);
        throw new ViptelaConfigInvalidOperationException(
                ViptelaConfigInvalidOperationException.ErrorType.VIPTELA_HTTP_CLIENT_EXCEPTION);
      }
    } finally {
      // Logout runs whenever the client was constructed, whether or not the login succeeded.
      if (viptelaHttpClient != null) {
        viptelaHttpClient.logout();
      }
    }
  }

  /**
   * Checked exception whose message is the ErrorType name; callers branch on getErrorType.
   */
  public static class ViptelaConfigInvalidOperationException extends Exception {
    public enum ErrorType {
      INVALID_CREDENTIALS,
      NULL_CONFIGS,
      VIPTELA_HTTP_CLIENT_EXCEPTION,
    }

    private final ErrorType errorType;

    public ViptelaConfigInvalidOperationException(ErrorType errorType) {
      super(errorType.toString());
      this.errorType = errorType;
    }

    public ErrorType getErrorType() {
      return errorType;
    }
  }

  /**
   * Thrown by ViptelaDiscoveryManager when no configuration is set.
   */
  public static class ViptelaNotConfiguredException extends Exception {}
}
