/*
 * Keeps the remoting keystore and truststore as two fixed files in a data directory, creating them
 * at construction if absent. Both stores use the passwords defined on
 * ImportAnalyticsNodeConnectionFile. createSslProperties turns the two file paths and passwords
 * into a typesafe Config block under a section the caller chooses.
 * checkSslCertificatesExistOrThrow confirms that both files exist and carry the expected aliases.
 */
package com.melritix.lanet.server.core.security.remoting;

import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.main.ImportAnalyticsNodeConnectionFile;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.security.KeyStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the certificates for the analytics node's remoting communication.
 *
 */
public final class RemotingCertAnalyticsNodeManagerImpl implements RemotingCertAnalyticsNodeManager {
  private final static Logger LOGGER = LogManager.getLogger();

  public static final String KEYSTORE_FILENAME = "remoting.keystore";
  public static final String TRUSTSTORE_FILENAME = "remoting.truststore";

  /**
   * Alias the truststore must contain; ANALYTICS_NODE_ALIAS is the one the keystore must contain.
   */
  public static final String NODE_ALIAS = "node";
  public static final String ANALYTICS_NODE_ALIAS = "analytics-node";

  private final File keyStoreFile;
  private final File trustStoreFile;

  /**
   * Creates a manager for the certificates to be used in the remoting system.
   *
   * @param dataDir
   *          data directory in which certificates should be stored.
   */
  public RemotingCertAnalyticsNodeManagerImpl(File dataDir) {
    ValidationUtils.checkNull(dataDir, "dataDir cannot be null!");
    // Both paths are fixed here from dataDir and the file-name constants, so every later method
    // reads the same two files.
    this.keyStoreFile = new File(dataDir, KEYSTORE_FILENAME);
    this.trustStoreFile = new File(dataDir, TRUSTSTORE_FILENAME);

    // Create the keystore if it does not exist
    try {
      char[] kspwrd = ImportAnalyticsNodeConnectionFile.KEYSTORE_PASSWORD.toCharArray();
      KeyStoreUtils.ensureKeyStore(this.keyStoreFile, kspwrd);
    } catch (Exception e) {
      LOGGER.error("", e);
      // A failure to create or open a store is logged and rethrown as IllegalArgumentException, so
      // construction fails rather than leaving an instance without both stores set up.
      throw new IllegalArgumentException("Could not initialize the keystore for the certificate manager", e);
    }

    // Create the truststore if it does not exist
    try {
      char[] tspwrd = ImportAnalyticsNodeConnectionFile.TRUSTSTORE_PASSWORD.toCharArray();
      KeyStoreUtils.ensureKeyStore(this.trustStoreFile, tspwrd);
    } catch (Exception e) {
      LOGGER.error("", e);
      throw new IllegalArgumentException("Could not initialize the truststore for the certificate manager", e);
    }

  }

  /**
   * Builds the SSL transport settings (store paths and passwords) under the given config subsection.
   */
  @Override
  public Config createSslProperties(String subsection) {
    char[] kspwrd = ImportAnalyticsNodeConnectionFile.KEYSTORE_PASSWORD.toCharArray();
    char[] tspwrd = ImportAnalyticsNodeConnectionFile.TRUSTSTORE_PASSWORD.toCharArray();
    StringBuilder sb = new StringBuilder();
    // Builds HOCON text of the form remote { drawbridge.transport.ssl.key-store = "...", ... } and
    // then parses it. The key password reuses the keystore password. Paths go through getAbsPath
    // so that Windows backslashes survive HOCON string escaping.
    sb.append(subsection).append(" {").append("\n");
    sb.append("  drawbridge.transport.ssl.key-store = ").append(getAbsPath(this.keyStoreFile)).append("\n");
    sb.append("  drawbridge.transport.ssl.key-store-password = \"" + new String(kspwrd) + "\"" + "\n");
    sb.append("  drawbridge.transport.ssl.key-password = \"" + new String(kspwrd) + "\"" + "\n");
    sb.append("  drawbridge.transport.ssl.trust-store = ").append(getAbsPath(this.trustStoreFile)).append("\n");
    sb.append("  drawbridge.transport.ssl.trust-store-password = \"" + new String(tspwrd) + "\"" + "\n");
    sb.append("}").append("\n");
    return ConfigFactory.parseString(sb.toString());
  }

  @Override
  public void checkSslCertificatesExistOrThrow() throws MissingRequiredSettingsException {

    // These existence checks sit outside the try, so a missing file raises its own exception
    // directly instead of being rewrapped.
    if (!keyStoreFile.exists()) {
      throw new MissingRequiredSettingsException("Node's keystore repo does not exist at: " + keyStoreFile.getAbsolutePath());
    }
    if (!trustStoreFile.exists()) {
      throw new MissingRequiredSettingsException("Node's truststore repo does not exist at: " + trustStoreFile.getAbsolutePath());
    }

    try {
      char[] kspwrd = ImportAnalyticsNodeConnectionFile.KEYSTORE_PASSWORD.toCharArray();
      char[] tspwrd = ImportAnalyticsNodeConnectionFile.TRUSTSTORE_PASSWORD.toCharArray();
      KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);
      boolean trustStoreHasAlias = trustStore.containsAlias(NODE_ALIAS);

      KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);
      boolean keyStoreHasAlias = keyStore.containsAlias(ANALYTICS_NODE_ALIAS);

      // With both aliases absent the message names both stores; with only the truststore alias
      // absent it names the truststore; otherwise it names the keystore.
      if (!trustStoreHasAlias || !keyStoreHasAlias) {
        boolean bothMissing = !trustStoreHasAlias && !keyStoreHasAlias;
        throw new MissingRequiredSettingsException("SSL Certificates missing from " + (bothMissing ? "both the truststore and keystore " :
            (!trustStoreHasAlias ? "the truststore" : "the keystore")));
      }
    } catch (Exception e) {
      // Every failure inside the try, including the alias exception just above and any error
      // reading a store, is rethrown as MissingRequiredSettingsException carrying the original
      // message and cause.
      throw new MissingRequiredSettingsException(e.getMessage(), e);
    }
  }

  /**
   * Convert paths like c:\ to c:\\ and surround with quotes for typesafe (required for windows.)
   */
  private static String getAbsPath(File storeFile) {
    String s = storeFile.getAbsolutePath();
    // The regex matches one backslash and the replacement writes two, so C:\data\remoting.keystore
    // becomes "C:\\data\\remoting.keystore" once quoted.
    s = s.replaceAll("\\\\", "\\\\\\\\");
    s = "\"" + s + "\"";
    return s;
  }

}
