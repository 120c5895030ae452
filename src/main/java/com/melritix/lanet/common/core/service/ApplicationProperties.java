package com.melritix.lanet.common.core.service;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.management.nodeini.TransferNodeConnManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings come in two layers: defaults read from the config directory and user overrides read
 * from the datadir. Lookups check the user layer first, and blank values count as absent in both
 * layers.
 */
public final class ApplicationProperties {
    public static final String FILE_VERSION_VALUE = "1";
    public static final String FILE_VERSION_FIELD = "file.version";

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String PROPERTIES_FILE_NAME = "application.properties";
    /**
     * Guards both reads and replacement of userProperties, which
     * updateUserPropertiesAndWriteToDisk reloads and mutates while other threads read.
     * defaultProperties is only swapped whole, so volatile is enough for it.
     */
    private static final Object userPropertiesLock = new Object();

    private static volatile Properties defaultProperties;
    @GuardedBy("userPropertiesLock") private static Properties userProperties;

    private ApplicationProperties() {
    }

    /**
     * Loads the default and user properties, creating the datadir and the user properties file if they are missing.
     */
    public static void initializePropertiesOnServer(File configDirOption, File datadirOption) throws FileNotFoundException, IOException {
        // Set up the datadir in memory even if we don't have a place to save the datadir option
        if (datadirOption != null) {
            if (!datadirOption.exists()) {
                datadirOption.mkdirs();
            }
            // The datadir option must be registered before app.datadir is read below. That key is
            // answered by DatadirLocationManager, not by the properties files.
            DatadirLocationManager.setDatadirOption(datadirOption);
        }

        defaultProperties = loadPropertiesFromFile("default", new File(configDirOption, PROPERTIES_FILE_NAME));
        String datadirString = getProperty("app.datadir");

        if (datadirString != null) {
            File propertyFile = new File(datadirString, PROPERTIES_FILE_NAME);

            // A new file is seeded with only the version field. As a result, the HTTP defaults
            // below apply to pre-existing unversioned files and never to a fresh one.
            if (!propertyFile.exists()) {
                Properties emptyDefaultProperties = new Properties();
                emptyDefaultProperties.setProperty(FILE_VERSION_FIELD, FILE_VERSION_VALUE);
                try (FileOutputStream stream = new FileOutputStream(propertyFile)) {
                    emptyDefaultProperties.store(stream, "");
                }
            }
            synchronized (userPropertiesLock) {
                userProperties = loadPropertiesForRewrite("user", propertyFile);

                // get returns the raw stored value, so even an empty "file.version=" counts as
                // versioned and skips the defaults.
                if (userProperties.get(FILE_VERSION_FIELD) == null) {
                    // Unversioned file: fill in the HTTP server settings only where they are missing,
                    // so existing user settings are not overwritten.

                    if (userProperties.getProperty("httpserver.api.enabled") == null) {
                        userProperties.setProperty("httpserver.api.enabled", "true");
                    }

                    if (userProperties.getProperty("httpserver.secure") == null) {
                        userProperties.setProperty("httpserver.secure", "true");
                    }

                    userProperties.setProperty(FILE_VERSION_FIELD, FILE_VERSION_VALUE);
                }

                // The file is rewritten on every start, and Properties.store drops the file's
                // comments and original key order.
                try (FileOutputStream stream = new FileOutputStream(propertyFile)) {
                    userProperties.store(stream, "");
                }
            }
        }
    }

    /**
     * Read-only: neither creates the datadir nor writes any file. If app.datadir resolves to null,
     * userProperties keeps whatever it held; when that is null, lookups use only the defaults.
     */
    public static void initialize(File configDirOption, File datadirOption) {
        // Set up the datadir in memory even if we don't have a place to save the datadir option
        if (datadirOption != null) {
            DatadirLocationManager.setDatadirOption(datadirOption);
        }

        defaultProperties = loadPropertiesFromFile("default", new File(configDirOption, PROPERTIES_FILE_NAME));
        String datadirString = getProperty("app.datadir");

        if (datadirString != null) {
            synchronized (userPropertiesLock) {
                userProperties = loadPropertiesFromFile("user", new File(datadirString, PROPERTIES_FILE_NAME));
            }
        }
    }

    /**
     * Unlike the server variant, this does not create the datadir. If the datadir is missing,
     * writing the user file throws FileNotFoundException.
     */
    public static void initializePropertiesOnNode(File configDirOption, File datadirOption) throws FileNotFoundException, IOException {
        // Set up the datadir in memory even if we don't have a place to save the datadir option
        if (datadirOption != null) {
            DatadirLocationManager.setDatadirOption(datadirOption);
        }

        defaultProperties = loadPropertiesFromFile("default", new File(configDirOption, PROPERTIES_FILE_NAME));
        final String datadirString = getProperty("app.datadir");

        if (datadirString != null) {
            final File dataDir = new File(datadirString);

            final File propertyFile = new File(dataDir, PROPERTIES_FILE_NAME);

            synchronized (userPropertiesLock) {
                userProperties = loadPropertiesForRewrite("user", propertyFile);

                // If the user properties file has not been versioned yet ...
                if (userProperties.get(FILE_VERSION_FIELD) == null) {
                    userProperties.setProperty(FILE_VERSION_FIELD, FILE_VERSION_VALUE);
                }
                try (FileOutputStream stream = new FileOutputStream(propertyFile)) {
                    userProperties.store(stream, "");
                }

                // Look for akka.conf and migrate the contents
                File akkaConf = new File(dataDir, "akka.conf");
                try {
                    if (akkaConf.exists()) {
                        Pair<NodeId, String> nodeParams = TransferNodeConnManager.extractNodeIdFromAkkaConf(akkaConf);
                        // Values taken from akka.conf overwrite any remoting.node.id and
                        // remoting.node.name already in the user file.
                        userProperties.put("remoting.node.id", nodeParams.getFirst().getUuid().toString());
                        userProperties.put("remoting.node.name", nodeParams.getSecond());
                    } else {
                        // the file did not exist, so don't delete it
                        akkaConf = null;
                    }
                } catch (MissingRequiredSettingsException msre) {
                    LOGGER.error("failed to migrate akka.conf", msre);
                    // keep akka.conf so its node id is not lost
                    akkaConf = null;
                }

                // Write the user properties to disk again before removing akka.conf
                try (FileOutputStream stream = new FileOutputStream(propertyFile)) {
                    userProperties.store(stream, "");
                }

                // Delete akka.conf if it exists
                if (akkaConf != null) {
                    // Reached only after the rewrite above succeeded, so the migrated values are
                    // on disk before akka.conf is deleted. If that write throws, akka.conf stays
                    // in place for the next start.
                    LOGGER.info("migrated properties from akka.conf");
                    akkaConf.delete();
                }
            }
        }
    }

    /**
     * Will check for a property first in the user file, then the default file, then use the default if all else fails.
     */
    public static String getProperty(String key, String defaultValue) {
        // The default also applies when the stored value is blank in both layers.
        String property = getProperty(key);

        if (property == null) {
            property = defaultValue;
        }

        return property;
    }

    /**
     * Will check for a property first in the user file, then the default file.  Will return null if no value could be found.
     */
    public static String getProperty(String key) {
        // Both layers are read under the lock, so userProperties is seen consistently while
        // updates replace or mutate it.
        synchronized (userPropertiesLock) {
            String property = getProperty(key, userProperties);

            if (property == null) {
                property = getProperty(key, defaultProperties);
            }

            return property;
        }
    }

    public static String getRequiredProperty(String key) throws MissingRequiredSettingsException {
        String property = getProperty(key);
        if (property == null) {
            throw new MissingRequiredSettingsException("missing required property: " + key);
        }
        return property;
    }

    /**
     * Will check for a property in the specified properties container.  Will return null if no value could be found.
     */
    private static String getProperty(String key, Properties propertiesContainer) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (propertiesContainer == null) {
            return null;
        }

        // app.datadir is never read from the files; DatadirLocationManager supplies it. That
        // happens only once some container has been loaded, so before initialization this key
        // comes back null.
        if (key.equals("app.datadir")) {
            return DatadirLocationManager.getDatadirLocation();
        }

        String property = propertiesContainer.getProperty(key);

        // Blank values fall through to the next layer, and non-blank values are returned
        // untrimmed.
        if (property == null || property.trim().isEmpty()) {
            return null;
        }

        return property;
    }

    /**
     * Will check for a property first in the user file, then the default file, then use the default if all else fails.
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        Boolean property = getBooleanProperty(key);

        if (property == null) {
            return defaultValue;
        }

        return property.booleanValue();
    }

    /**
     * Will check for a property first in the user file, then the default file.  Will return null if no value could be found.
     */
    public static Boolean getBooleanProperty(String key) {
        synchronized (userPropertiesLock) {
            // An unrecognised user value such as "yes" yields null and falls through to the
            // default file's value rather than raising an error.
            Boolean property = getBooleanProperty(key, userProperties);

            if (property == null) {
                property = getBooleanProperty(key, defaultProperties);
            }

            return property;
        }
    }

    /**
     * Will check for a property in the specified properties container.  Will return null if no value could be found.
     */
    public static Boolean getBooleanProperty(String key, Properties propertiesContainer) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (propertiesContainer == null) {
            return null;
        }

        String value = propertiesContainer.getProperty(key);

        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        // Matching is case-insensitive after trimming, so "TRUE " gives true.
        if (value.equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }

        if (value.equalsIgnoreCase("false") || value.trim().equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }

        return null;
    }

    /**
     * Will check for a property first in the user file, then the default file, then use the default if all else fails.
     */
    public static int getIntProperty(String key, int defaultValue) {
        Integer property = getIntProperty(key);

        if (property == null) {
            return defaultValue;
        }

        return property.intValue();
    }

    /**
     * Will check for a property first in the user file, then the default file.  Will return null if no value could be found.
     */
    public static Integer getIntProperty(String key) {
        synchronized (userPropertiesLock) {
            Integer property = getIntProperty(key, userProperties);

            if (property == null) {
                property = getIntProperty(key, defaultProperties);
            }

            return property;
        }
    }

    /**
     * Will check for a property in the specified properties container.  Will return null if no value could be found.
     */
    public static Integer getIntProperty(String key, Properties propertiesContainer) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (propertiesContainer == null) {
            return null;
        }

        String value = propertiesContainer.getProperty(key);

        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        try {
            // Values are parsed untrimmed, so " 7026" or "7026 " give null, as do "7026.0" and
            // anything beyond the int range. Callers then get the next layer or their own default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Will check for a property first in the user file, then the default file, then use the default if all else fails.
     */
    public static long getLongProperty(String key, long defaultValue) {
        Long property = getLongProperty(key);

        if (property == null) {
            return defaultValue;
        }

        return property.longValue();
    }

    /**
     * Will check for a property first in the user file, then the default file.  Will return null if no value could be found.
     */
    public static Long getLongProperty(String key) {
        synchronized (userPropertiesLock) {
            Long property = getLongProperty(key, userProperties);

            if (property == null) {
                property = getLongProperty(key, defaultProperties);
            }

            return property;
        }
    }

    /**
     * Will check for a property in the specified properties container.  Will return null if no value could be found.
     */
    public static Long getLongProperty(String key, Properties propertiesContainer) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (propertiesContainer == null) {
            return null;
        }

        String value = propertiesContainer.getProperty(key);

        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        try {
            // Follows the same parsing rule as the int variant, over the long range.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Never returns null. A missing or unreadable file yields an empty Properties, which lookups
     * treat as having no values at all. A load failure is logged without the exception.
     */
    public static Properties loadPropertiesFromFile(String name, File propertiesFile) {
        if (propertiesFile.exists()) {
            try {
                return loadPropertiesForRewrite(name, propertiesFile);
            } catch (IOException ioe) {
                LOGGER.warn(String.format("Failed to load %s properties file: %s", name, propertiesFile.getAbsoluteFile()));
                // if we can't load the properties file then we will use the defaults
            }
        } else {
            LOGGER.info(String.format("%s properties file not found: %s", name, propertiesFile.getAbsoluteFile()));
        }

        return new Properties();
    }

    /**
     * Like loadPropertiesFromFile, but a read failure is thrown to the caller instead of yielding
     * an empty Properties.
     */
    public static Properties loadPropertiesForRewrite(String name, File propertiesFile) throws IOException {
        if (!propertiesFile.exists()) {
            return loadPropertiesFromFile(name, propertiesFile);
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
        }
        LOGGER.info(String.format("Loaded %s properties file: %s", name, propertiesFile.getAbsoluteFile()));
        return properties;
    }

    /**
     * Allows a client to update one or more properties and write them to disk in the user properties file.  The argument may contain
     * properties that are not already contained in the default or user properties files.  The provided properties must also take precedence
     * over the default properties.  Note that property order is not preserved in the properties files.
     *
     * @param properties - A Properties object containing the properties to be written or updated.  Note that any null or empty string value
     *                     will result in the property being removed from the user properties file.
     */
    public static void updateUserPropertiesAndWriteToDisk(Properties properties) throws FileNotFoundException, IOException {
        ValidationUtils.checkNull(properties);
        // An empty argument neither reloads nor rewrites the file.
        if (!properties.isEmpty()) {
            String dataDirString = getProperty("app.datadir");
            if (dataDirString == null) {
                throw new IOException("datadir location is not set");
            }
            synchronized (userPropertiesLock) {
                File propertyFile = new File(dataDirString, PROPERTIES_FILE_NAME);
                // Reloading from disk first keeps edits made to the file since startup. The
                // in-memory user layer becomes the file's contents plus the updates.
                userProperties = loadPropertiesForRewrite("user", propertyFile);
                // If the file version is missing, then we need to upgrade this file to the latest version.
                if (userProperties.get(FILE_VERSION_FIELD) == null) {
                    // All we need to do is add the file version value if it is missing.
                    userProperties.setProperty(FILE_VERSION_FIELD, FILE_VERSION_VALUE);
                }

                for (Map.Entry<Object, Object> property : properties.entrySet()) {
                    String key = property.getKey().toString();

                    // Only an empty string removes a key. A whitespace-only value is stored, yet
                    // lookups treat it as absent.
                    if (property.getValue() == null || property.getValue().toString().isEmpty()) {
                        userProperties.remove(property.getKey());
                        continue;
                    }

                    String value = property.getValue().toString();

                    userProperties.setProperty(key, value);
                }

                try (FileOutputStream stream = new FileOutputStream(propertyFile)) {
                    userProperties.store(stream, "");
                }
            }
        }
    }
}
