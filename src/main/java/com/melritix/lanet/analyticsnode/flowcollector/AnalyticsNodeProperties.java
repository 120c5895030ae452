/*
 * Holds settings read from application.properties in a data directory. They are loaded as UTF-8
 * into one in-memory Properties table at construction and can be reloaded later. Every getter goes
 * through getPropertyImpl, which trims values and treats blank ones as absent, so the typed and
 * defaulting getters share one idea of a missing value. Updates are merged into the same table and
 * then written back over the file.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AnalyticsNodeProperties{
  private static final Logger LOGGER = LogManager.getLogger();
  private static final String PROPERTIES_FILE_NAME = "application.properties";

  /**
   * This field is static, so every instance and every caller of setApplied share one flag, which
   * starts true.
   */
  public static boolean isApplied = true;

  private final Properties properties;

  private final File dataDir;

  public AnalyticsNodeProperties(File dataDir) throws IOException {
    if (dataDir == null) {
      throw new IllegalArgumentException("dataDir is null");
    }
    this.dataDir = dataDir;
    final File file = new File(dataDir, PROPERTIES_FILE_NAME);
    final Properties properties = new Properties();
    // A missing file is not an error: the node runs with an empty table, and every lookup returns
    // null or the caller's default.
    if (file.exists()) {
      try (FileInputStream in = new FileInputStream(file)) {
        properties.load(new InputStreamReader(in, "utf-8"));
      }
      LOGGER.info("loaded properties: " + file);
    } else {
      LOGGER.warn("properties file not found: " + file);
    }
    this.properties = properties;
  }

  public boolean isApplied() {
    return isApplied;
  }

  public void setApplied(boolean applied) {
    isApplied = applied;
  }

  /**
   * Loads the file on top of the current table, so keys in the file overwrite existing entries and
   * keys absent from the file keep their old values. Read failures are only logged here, while the
   * constructor throws IOException.
   */
  public void loadPropertiesFromFile() {
    final File propertiesFile = new File(dataDir, PROPERTIES_FILE_NAME);
    if (propertiesFile.exists()) {
      try (FileInputStream in = new FileInputStream(propertiesFile)) {
        properties.load(new InputStreamReader(in, "utf-8"));
        LOGGER.info(String.format("Loaded %s properties file: %s", PROPERTIES_FILE_NAME, propertiesFile.getAbsoluteFile()));
      } catch (final IOException ioe) {
        LOGGER.warn(String.format("Failed to load %s properties file: %s",
            PROPERTIES_FILE_NAME, propertiesFile.getAbsoluteFile()));
      }
    } else {
      LOGGER.info(String.format("%s properties file not found: %s", PROPERTIES_FILE_NAME, propertiesFile.getAbsoluteFile()));
    }
  }

  public String getProperty(String key, String defaultValue) {
    final String property = getProperty(key);
    return (property != null) ? property : defaultValue;
  }

  public String getProperty(String key) {
    return getPropertyImpl(key);
  }

  public String getRequiredProperty(String key) throws MissingRequiredSettingsException {
    final String property = getProperty(key);
    if (property == null) {
      throw new MissingRequiredSettingsException("missing required property: " + key);
    }
    return property;
  }

  /**
   * Falls back to the default when the key is missing or blank and also when the value is not a
   * valid int; for example, "12a" gives defaultValue.
   */
  public int getIntProperty(String key, int defaultValue) {
    final Integer property = getIntProperty(key);
    if (property == null) {
      return defaultValue;
    }
    return property.intValue();
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    final Boolean property = getBooleanProperty(key);
    if (property == null) {
      return defaultValue;
    }
    return property.booleanValue();
  }

  /**
   * Matches true or false ignoring case. Any other non-blank value, such as "yes", gives null, so
   * the defaulting overload returns its default.
   */
  public Boolean getBooleanProperty(String key) {
    final String value = getProperty(key);
    if ((value != null) && !value.trim().isEmpty()) {
      if (value.equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("true")) {
        return Boolean.TRUE;
      } else if (value.equalsIgnoreCase("false") || value.trim().equalsIgnoreCase("false")) {
        return Boolean.FALSE;
      }
    }
    return null;
  }

  public Integer getIntProperty(String key) {
    final String value = getProperty(key);
    if ((value != null) && !value.trim().isEmpty()) {
      try {
        // The value arrives already trimmed from getPropertyImpl, so " 42 " parses as 42. A value
        // outside the int range throws NumberFormatException and yields null.
        return Integer.parseInt(value);
      } catch (final NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  private String getPropertyImpl(String key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    final String property = properties.getProperty(key);
    // A blank value such as "   " comes back as null rather than an empty string, and a non-blank
    // value is returned trimmed.
    return ((property != null) && !property.trim().isEmpty()) ? property.trim() : null;
  }

  /**
   * Merges the entries into memory, then rewrites the whole file in UTF-8 with Properties.store, in
   * hash-table order. An empty argument changes nothing and writes nothing. Keys and values are
   * converted with toString.
   */
  public void updateAnalyticsNodePropertiesAndWriteToDisk(java.util.Properties updatedProperties) throws IOException {
    ValidationUtils.checkNull(updatedProperties);
    if(!updatedProperties.isEmpty()){
      for (Map.Entry<Object, Object> property : updatedProperties.entrySet()) {
        final String key = property.getKey().toString();
        final String value = property.getValue().toString();
        properties.setProperty(key, value);
      }
      final File propertyFile = new File(dataDir, PROPERTIES_FILE_NAME);
      try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(propertyFile), "utf-8"))) {
        properties.store(writer, null);
      }
    }
  }
}
