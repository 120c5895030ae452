/*
 * Resolves the application's data directory path from a properties file in the work directory's
 * config folder, falling back to a path supplied through setDatadirOption. All state is static and
 * shared by every caller. The stored path is read once when the class loads, and
 * getDatadirLocation prefers that value over the option. setDatadirLocation writes a new absolute
 * path to the same file and rereads it, so the cached value matches what is on disk.
 */
package com.melritix.lanet.common.core.service;

import com.melritix.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatadirLocationManager {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String APP_DATADIR_KEY = "app.datadir";
    /**
     * Built from the work directory plus the segments config and datadir.location. It must stay
     * declared above DATADIR_LOCATION, because static fields initialize in order and
     * loadDatadirLocation reads this field.
     */
    private static final File DATADIR_LOCATION_FILE = FileUtils.getFileForPath(FileUtils.getWorkDir(), "config", "datadir.location");
    private static String DATADIR_LOCATION = loadDatadirLocation();
    /**
     * Remains null until setDatadirOption receives a non-null file; after that it is never
     * changed.
     */
    private static String DATADIR_OPTION;

    /**
     * Returns null when the file is missing, cannot be read, lacks the app.datadir key, or holds
     * only whitespace for it; otherwise returns the raw, untrimmed value.
     */
    private static String loadDatadirLocation() {
        if (DATADIR_LOCATION_FILE.exists()) {
            try {
                LOGGER.error(String.format("Attempting to load datadir location file from: %s", DATADIR_LOCATION_FILE.getAbsoluteFile()));


                final Properties properties = new Properties();
                try (FileInputStream in = new FileInputStream(DATADIR_LOCATION_FILE)) {
                    properties.load(in);
                }

                LOGGER.info(String.format("Loaded datadir location file: %s", DATADIR_LOCATION_FILE.getAbsoluteFile()));


                final String datadirLocation = properties.getProperty(APP_DATADIR_KEY);
                // A whitespace-only value such as "app.datadir=   " counts as unset, so
                // getDatadirLocation falls through to the option.
                if (datadirLocation == null || datadirLocation.trim().isEmpty()) {
                    return null;
                } else {
                    LOGGER.info(String.format("Datadir located at: %s", datadirLocation));
                    return datadirLocation;
                }
            } catch (final IOException ioe) {
                LOGGER.error("", ioe);
                LOGGER.warn(String.format("Failed to load datadir location file: %s", DATADIR_LOCATION_FILE.getAbsoluteFile()));
            }
        } else {
            LOGGER.error(String.format("Datadir location file not found: %s", DATADIR_LOCATION_FILE.getAbsoluteFile()));
            LOGGER.info(String.format("Datadir location file not found: %s", DATADIR_LOCATION_FILE.getAbsoluteFile()));
        }
        return null;
    }

    /**
     * The file value wins whenever it is non-null; if neither source is set, this returns null.
     */
    public static String getDatadirLocation() {
        return (DATADIR_LOCATION != null) ? DatadirLocationManager.DATADIR_LOCATION
                : DatadirLocationManager.DATADIR_OPTION;
    }

    public static void setDatadirLocation(final String datadirLocation) {
        setDatadirLocationInternal(datadirLocation);
    }

    private static void setDatadirLocationInternal(final String datadirLocationString) {
        try {
            final File datadirLocation = new File(datadirLocationString);
            // Building the configuration from the file loads its existing keys, so saving keeps
            // entries other than app.datadir; a load failure surfaces as ConfigurationException.
            final PropertiesConfiguration propsConfig = new PropertiesConfiguration(DATADIR_LOCATION_FILE);

            // A path that is not an existing directory is ignored: nothing is written and the
            // cached value stays as it was.
            if (datadirLocation.isDirectory()) {
                //write the datadir location to a file
                final String absFilePath = datadirLocation.getAbsolutePath();
                propsConfig.setProperty(APP_DATADIR_KEY, absFilePath);
                // FileWriter truncates the file before the save, and the try-with-resources closes
                // the writer before the reread, so the reload sees the complete new content.
                try (FileWriter writer = new FileWriter(DATADIR_LOCATION_FILE)) {
                    propsConfig.save(writer);
                }

                // reload the file location file
                DATADIR_LOCATION = loadDatadirLocation();
            }
        } catch (ConfigurationException e) {
            // Both failures are only logged; the caller gets no signal and the cached location is
            // left unchanged.
            LOGGER.error("", e);
            LOGGER.warn("Failed to read properties file.", e);
        } catch (IOException e) {
            LOGGER.error("", e);
            LOGGER.warn("Failed to write properties file.", e);
        }
    }

    // Sets the datadir option only once; returns whether a non-null option was set
    static boolean setDatadirOption(final File datadirOption) {
        // Example: a call with null returns false and leaves the slot open; a later call with new
        // File("data") stores its absolute path and returns true; every call after that returns
        // false.
        if (DATADIR_OPTION == null) {
            DATADIR_OPTION = (datadirOption != null) ? datadirOption.getAbsolutePath() : null;
            return DATADIR_OPTION != null;
        }

        return false;
    }
}
