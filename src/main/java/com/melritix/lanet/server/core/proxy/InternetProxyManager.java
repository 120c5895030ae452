/*
 * Holds one cached internet proxy configuration, built from application properties, and persists
 * replacements as six http.proxy.* keys. The constructor loads the cache at once. getConfiguration
 * hands back the cached object, and setConfiguration swaps in a new one only after the disk write
 * reports success. Both accessors run under one lock, inside the shutdown synchronizer's acquire
 * and release pair, and throw IllegalStateException when acquire returns false.
 */
package com.melritix.lanet.server.core.proxy;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class responsible for managing the internet proxy configuration file
 */
@ThreadSafe
public class InternetProxyManager {

  private static final Logger LOGGER = LogManager.getLogger();

  public static final String PROPERTY_PROXY_ENABLED = "http.proxy.enabled";
  public static final String PROPERTY_PROXY_HOST = "http.proxy.host";
  public static final String PROPERTY_PROXY_PORT = "http.proxy.port";
  public static final String PROPERTY_PROXY_SECURE = "http.proxy.secure";
  public static final String PROPERTY_PROXY_USERNAME = "http.proxy.username";
  public static final String PROPERTY_PROXY_PASSWORD = "http.proxy.password";

  /**
   * Read and replaced under lock in the accessors; holds the configuration loaded at construction
   * or the last one written successfully.
   */
  private InternetProxyConfiguration cachedConfiguration = null;

  private final Object lock = new Object();

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();


  /**
   * Constructor
   */
  public InternetProxyManager()
  {
    this.cachedConfiguration = readConfigFromProperties();
  }


  /**
   * Get the current configuration
   *
   * @return an InternetProxyConfiguration providing the current configuration
   */
  public InternetProxyConfiguration getConfiguration()
  {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException("internet proxy manager is closed");
    }

    try {
      synchronized (lock)
      {
        if (cachedConfiguration == null) {
          cachedConfiguration = readConfigFromProperties();
        }

        return cachedConfiguration;
      }
    }
    finally {
      // Released in finally so every successful acquire is matched, even when the body throws.
      shutdownSynchronizer.release();
    }
  }


  /**
   * Updates and persists the internet proxy configuration
   *
   * @param config the new configuration
   *
   * @return a boolean indicating whether or not the persisting was successful
   */
  public boolean setConfiguration(InternetProxyConfiguration config)
  {
    ValidationUtils.checkNull(config);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException("internet proxy manager is closed");
    }

    try {
      synchronized (lock)
      {

        boolean written = writeConfig(config);

        if (written) {
          // The cache changes only after a successful write, so getConfiguration matches what was
          // persisted; on failure callers keep seeing the previous configuration.
          cachedConfiguration = config;
        }
        return written;
      }
    }
    finally {
      shutdownSynchronizer.release();
    }
  }


  private InternetProxyConfiguration readConfigFromProperties()
  {
    Boolean enableProxy = ApplicationProperties.getBooleanProperty(PROPERTY_PROXY_ENABLED);
    // A missing enabled key yields a disabled configuration with empty host, port 0, secure false
    // and no credentials; any present value, true or false, reads the remaining keys.
    if (enableProxy != null) {
      String host = ApplicationProperties.getProperty(PROPERTY_PROXY_HOST, "");
      int port = ApplicationProperties.getIntProperty(PROPERTY_PROXY_PORT, 0);
      // Secure defaults to true here but is false in the missing-key branch below.
      boolean secure = ApplicationProperties.getBooleanProperty(PROPERTY_PROXY_SECURE, true);

      InternetProxyConfiguration.ProxyCredentials credentials = null;
      String username = ApplicationProperties.getProperty(PROPERTY_PROXY_USERNAME);
      String password = ApplicationProperties.getProperty(PROPERTY_PROXY_PASSWORD);

      // If the ProxyCredentials constructor rejects the username and password with
      // IllegalArgumentException, the configuration is still built, just without credentials.
      try {
        credentials = new InternetProxyConfiguration.ProxyCredentials(username, password);
      }
      catch (IllegalArgumentException e) {
        LOGGER.warn("Unable to get valid credentials for internet proxy");
      }

      return new InternetProxyConfiguration(enableProxy, host, port, secure, credentials);
    }
    return new InternetProxyConfiguration(false, "", 0, false, null);
  }

  public void shutdown()
  {
    // Waits only when shutdown() returns true; a false result returns at once.
    if (shutdownSynchronizer.shutdown()) {
      shutdownSynchronizer.waitForShutdown();
    }
  }


  /**
   * Persists a new configuration
   *
   * @param config the new configuration
   *
   * @return true if the new configuration was successfully persisted
   */
  private static boolean writeConfig(InternetProxyConfiguration config)
  {
    ValidationUtils.checkNull(config);

    Properties properties = new Properties();
    // setProperties fills and returns the same fresh Properties instance, so only the six proxy
    // keys are passed to the update.
    properties = setProperties(config, properties);

    try {
      ApplicationProperties.updateUserPropertiesAndWriteToDisk(properties);
      return true;
    }
    catch (FileNotFoundException e) {
      LOGGER.error("Unable to find the property file to write to", e);
    }
    catch (IOException e) {
      LOGGER.error("Problem writing to the property file", e);
    }
    return false;
  }


  /**
   * Updates the properties with a new configuration
   *
   * @param config     the new configuration
   * @param properties the properties to update
   *
   * @return a Properties object with the updated configuration
   */
  private static Properties setProperties(InternetProxyConfiguration config, Properties properties)
  {
    ValidationUtils.checkNull(config);
    ValidationUtils.checkNull(properties);

    properties.setProperty(PROPERTY_PROXY_ENABLED, String.valueOf(config.isEnabled()));
    properties.setProperty(PROPERTY_PROXY_HOST, config.getHost());
    // Numbers and booleans are stored as text, e.g. port 8080 becomes "8080" and secure false
    // becomes "false".
    properties.setProperty(PROPERTY_PROXY_PORT, String.valueOf(config.getPort()));
    properties.setProperty(PROPERTY_PROXY_SECURE, String.valueOf(config.isSecure()));

    // default to empty string when no credentials are set
    String username = "";
    String password = "";
    InternetProxyConfiguration.ProxyCredentials credentials = config.getCredentials();
    if (credentials != null) {
      username = credentials.getUsername();
      password = credentials.getPassword();
    }

    // Both credential keys are always set, so the properties passed on carry all six keys even
    // when the configuration has no credentials.
    properties.setProperty(PROPERTY_PROXY_USERNAME, username);
    properties.setProperty(PROPERTY_PROXY_PASSWORD, password);

    return properties;
  }
}
