/*
 * Lists and updates application properties held in two files with the same name: defaults in the
 * config directory and overrides in the app data directory. readFile merges them, letting user
 * values win, skips three hidden keys, adds a synthetic app.datadir entry, types each value as
 * boolean, integer or string, and sorts the result. updateProperties accepts only names present in
 * either file and hands the new values to ApplicationProperties for writing. Both public methods
 * synchronize on one lock, so a read never sees a half-finished update.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.FileManagement;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.core.service.DatadirLocationManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.services.NodePropertiesService;
import com.melritix.lanet.server.management.PropertyNotFoundException;
import com.melritix.lanet.server.rest.responses.MultiplePropertiesResponse;
import com.melritix.lanet.server.rest.responses.ServerPropertyResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class SystemPropertiesService implements NodePropertiesService {

    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Applied to keys from both the user and the default properties files in readFile.
     */
    private final static ImmutableSet<String> HIDDEN_PROPERTIES = CollectionUtils.toImmutableSet(new String[]{"file.version", "remoting.node.id", "remoting.node.name"});
    private static final String PROPERTIES_FILE_NAME = "application.properties";
    private static final String EMPTY_STRING = "";

    private final FileLocations fileLocations;
    private final Object systemPropertiesLock = new Object();
    /**
     * Reported alongside every property listing; each update sets it to false, and only the
     * constructor can supply true.
     */
    private boolean arePropertiesApplied = false;

    public SystemPropertiesService(FileLocations fileLocations, boolean arePropertiesApplied) {
        this.fileLocations = fileLocations;
        this.arePropertiesApplied = arePropertiesApplied;
    }

    public MultiplePropertiesResponse getProperties() throws ConfigurationException {
        synchronized (systemPropertiesLock) {
            return new MultiplePropertiesResponse(readFile(), arePropertiesApplied);
        }
    }

    @Override
    public void updateProperties(List<ServerPropertyResponse> serverProperties) throws IOException, PropertyNotFoundException {
        synchronized (systemPropertiesLock) {
            // Collects just the submitted values; the two loaded files serve only to check that
            // each name exists.
            Properties properties = new Properties();
            Properties configProperties = ApplicationProperties.loadPropertiesFromFile("default",
                    new File(FileManagement.getConfigDir(), PROPERTIES_FILE_NAME));
            Properties userProperties = ApplicationProperties.loadPropertiesFromFile("default",
                    new File(fileLocations.getAppDataDir(), PROPERTIES_FILE_NAME));


            for (ServerPropertyResponse serverProperty : serverProperties) {
                final String key = serverProperty.getName();
                // An unknown name throws before anything is written, so a list with one bad entry
                // changes nothing; hidden keys pass if either file has them.
                if (!configProperties.containsKey(key) && !userProperties.containsKey(key)) {
                    throw new PropertyNotFoundException("Property " + serverProperty.getName() + " does not exist");
                }

                // A null value is stored as an empty string because Properties, being a Hashtable,
                // rejects null values.
                if (serverProperty.getValue() == null) {
                    properties.put(key, EMPTY_STRING);
                } else {
                    properties.put(key, serverProperty.getValue());
                }
            }
            // Cleared before the write, so it stays false even if writing to disk throws
            // IOException.
            arePropertiesApplied = false;
            ApplicationProperties.updateUserPropertiesAndWriteToDisk(properties);
        }
    }

    private List<ServerPropertyResponse> readFile() throws ConfigurationException {
        List<ServerPropertyResponse> properties = new ArrayList<>();

        final File propertiesFile = new File(FileManagement.getConfigDir(), PROPERTIES_FILE_NAME);
        final File userPropertiesFile = new File(fileLocations.getAppDataDir(), propertiesFile.getName());

        // Constructing PropertiesConfiguration from a File loads it immediately; load failures
        // surface as ConfigurationException from getProperties.
        final PropertiesConfiguration config = new PropertiesConfiguration(propertiesFile);
        final PropertiesConfiguration userConfig = new PropertiesConfiguration(userPropertiesFile);

        List<String> propsAdded = new ArrayList<>();
        String datadirLocation = DatadirLocationManager.getDatadirLocation();

        if(datadirLocation == null){
            datadirLocation = EMPTY_STRING;
        }

        // Added before either file is read, and falls back to an empty string when no location is
        // known.
        properties.add(new ServerPropertyResponse("app.datadir", datadirLocation));

        for (Iterator i = userConfig.getKeys(); i.hasNext(); ) {
            String key = i.next().toString();
            if (key != null && !key.isEmpty() && !HIDDEN_PROPERTIES.contains(key)) {
                properties.add(getPropertyValue(userConfig, key));
                propsAdded.add(key);
            }
        }

        for (Iterator i = config.getKeys(); i.hasNext(); ) {
            String key = i.next().toString();

            // Values from the user file take precedence over defaults. Hidden keys are skipped here
            // too.
            if (!propsAdded.contains(key) && !HIDDEN_PROPERTIES.contains(key)) {
                if (key != null && !key.isEmpty()) {
                    properties.add(getPropertyValue(config, key));
                }
            }

        }
        // Ordering comes from ServerPropertyResponse's natural order, so the app.datadir entry
        // ends up wherever that order puts it.
        Collections.sort(properties);
        return properties;
    }

    /**
     * Tries the narrowest type first: "true" gives a Boolean, "8080" fails as a boolean and gives
     * Integer 8080, and "abc" fails both and comes back as a string.
     */
    private ServerPropertyResponse getPropertyValue(PropertiesConfiguration config, String key) {
        checkNull(config);
        final Boolean boolPropertyValue = getBooleanValue(config, key);

        if (boolPropertyValue != null) {
            return new ServerPropertyResponse(key, boolPropertyValue);
        }

        final Integer numberPropertyValue = getIntegerValue(config, key);
        if (numberPropertyValue != null) {
            return new ServerPropertyResponse(key, numberPropertyValue);
        }

        return new ServerPropertyResponse(key, config.getString(key));
    }

    /**
     * Null signals "not a boolean" so getPropertyValue can fall through to the integer attempt.
     */
    private Boolean getBooleanValue(PropertiesConfiguration config, String key) {
        checkNull(config);
        try {
            return config.getBoolean(key);
        } catch (ConversionException e) {
            return null;
        }
    }

    /**
     * Null on ConversionException lets getPropertyValue return the raw string instead.
     */
    private Integer getIntegerValue(PropertiesConfiguration config, String key) {
        checkNull(config);
        try {
            return config.getInt(key);
        } catch (ConversionException e) {
            return null;
        }
    }
}
