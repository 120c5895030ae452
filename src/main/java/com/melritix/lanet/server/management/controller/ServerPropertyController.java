/*
 * Holds the editable server settings and writes changes to a separate user properties file.
 * readFile merges three sources into one sorted list: the data-directory location from its
 * manager, then values from the user file, then defaults for keys the user file lacks, leaving out
 * a fixed set of hidden keys. Edits are queued as beans by updateProperty and take effect only in
 * applyChangesToProperties, which rereads the files, writes each edit and empties the queue;
 * revert just empties it. Each change to the queue is announced to model subscribers with the new
 * queue size.
 */
package com.melritix.lanet.server.management.controller;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.DatadirLocationManager;
import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.Publisher;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.server.management.ServerProperty;
import com.melritix.lanet.server.management.ui.property.ServerPropertyBean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerPropertyController implements Publisher {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * These keys are never listed. file.version is also the one key the constructor writes into a
     * new user file, so a fresh user file adds nothing to the list.
     */
    private static final ImmutableSet<String> HIDDEN_PROPERTIES = CollectionUtils.toImmutableSet("file.version", "remoting.node.id", "remoting.node.name", "http.proxy.password");

    private final Publisher publisher = new BasicPublisher();

    private final File propertiesFile;
    private PropertiesConfiguration config; // Default values
    private final File userPropertiesFile;
    private PropertiesConfiguration userConfig; // User-specified values (i.e. anything overridden by User)
    private final List<ServerProperty> serverProperties = new ArrayList<>();
    /**
     * Pending edits, in the order they were last touched; nothing is written until
     * applyChangesToProperties.
     */
    private List<ServerPropertyBean> editedServerProperties = new ArrayList<>();

    /**
     * Built once when the class loads. Only the clause naming the service account differs between
     * Windows and other systems.
     */
    public static final String DATA_DIR_ERROR_MSG = "NOTE: If any of the settings below are modified, the service needs to be restarted in order for the changes to take effect.\n\n"
            + "If the 'app.datadir' setting is changed, ensure that the specified location has full read/write access privileges granted to "
            + (OsUtils.isWindowsOs() ? "either the 'NT SERVICE\\LiveActionService' or 'LOCAL SERVICE' account before restarting the service -- the account differs depending "
            + "on the Windows Operating System used." : "the account used to start the service.");

    public ServerPropertyController(File propertiesFile, File appDataDir) throws ConfigurationException, IOException {
        ValidationUtils.checkNull(propertiesFile);
        this.propertiesFile = propertiesFile;

        // The user file has the same name as the defaults file but lives in appDataDir; for
        // example, "server.properties" pairs with appDataDir/server.properties.
        this.userPropertiesFile = new File(appDataDir, propertiesFile.getName());
        // A missing user file is created holding only file.version=1 so that readFile can open it
        // later. An existing file is left untouched.
        if (! userPropertiesFile.exists()) {
            PropertiesConfiguration emptyConfig = new PropertiesConfiguration();
            emptyConfig.setProperty("file.version", "1");
            try (FileWriter writer = new FileWriter(userPropertiesFile)) {
                emptyConfig.save(writer);
            }
        }
    }

    public void readFile() throws ConfigurationException {
        config = new PropertiesConfiguration(propertiesFile);
        userConfig = new PropertiesConfiguration(userPropertiesFile);

        // Wipe out serverproperties. Flush slate clean and rebuild after reading file
        serverProperties.clear();

        // Records the keys taken from the user file so that the pass over defaults skips them,
        // which makes user values win.
        List<String> propsAdded = new ArrayList<>();
        String datadirLocation = DatadirLocationManager.getDatadirLocation();
        // A null location is listed as an empty string. This entry comes from the manager, not
        // from either file.
        if (datadirLocation == null) {
            datadirLocation = "";
        }

        serverProperties.add(new ServerProperty("app.datadir", datadirLocation));

        // Add initial values from userConfig - these override values from the main config
        Iterator i = userConfig.getKeys();
        while (i.hasNext()) {
            String name = i.next().toString();

            // There are some properties that can't be edited (local properties), skip them
            if (HIDDEN_PROPERTIES.contains(name))
                continue;

            String value = userConfig.getString(name);
            serverProperties.add(new ServerProperty(name, value));
            propsAdded.add(name);
        }

        // Add the rest of properties from the config
        Iterator i1 = config.getKeys();
        while (i1.hasNext()) {
            String name = i1.next().toString();

            // Skip properties already taken from userConfig
            if (propsAdded.contains(name) || HIDDEN_PROPERTIES.contains(name))
                continue;

            String defaultValue = config.getString(name);
            serverProperties.add(new ServerProperty(name, defaultValue));
        }

        // Sorting uses ServerProperty's natural order, so the insertion order above does not reach
        // callers.
        Collections.sort(serverProperties);
    }

    public void updateProperty(ServerPropertyBean propertyBean) {
        // If an equal bean is already queued, it is removed and the new one is appended. A second
        // edit of a setting therefore replaces the first instead of both being queued.
        if (editedServerProperties.contains(propertyBean)) {
            editedServerProperties.remove(propertyBean);
            editedServerProperties.add(propertyBean);
        } else {
            editedServerProperties.add(propertyBean);
        }
        updateModelSubscribers(new EditServerPropertiesModelEvent(editedServerProperties.size()));
    }

    public List<ServerPropertyBean> getPropertyBeans() {
        List<ServerPropertyBean> propertyBeans = new ArrayList<>();

        for (ServerProperty serverProperty: serverProperties) {
            String name = serverProperty.getName();
            Object value = serverProperty.getValue();

            // Beans are built fresh from the list of the last readFile, so they show saved values,
            // not pending edits.
            ServerPropertyBean serverPropertyBean = ServerPropertyBean.getServerPropertyBean(name, value);
            propertyBeans.add(serverPropertyBean);
        }

        return propertyBeans;
    }

    public boolean hasChangesToApply() {
        return editedServerProperties.size() != 0;
    }

    public ServerProperty getProperty(String key){
        ValidationUtils.checkNull(key);

        for(ServerProperty serverProperty: serverProperties){
            if(serverProperty.getName().equals(key)){
                return serverProperty;
            }
        }
        // An unknown key yields null, and so does a hidden key, since hidden keys never enter the
        // list.
        return null;
    }

    public boolean hasChangesToApply(String property){
        for(int i = 0; i < editedServerProperties.size(); i++){
            String name = editedServerProperties.get(i).getName();

            // Both names are trimmed before comparing, so " http.port" matches a queued
            // "http.port".
            if(name.trim().equals(property.trim())){
                return true;
            }
        }
        return false;
    }

    public void applyChangesToProperties() {
        LOGGER.info("Applying changes to properties.");
        String name = null;
        Object value = null;

        // The user file may have changed since it was read (a configuration import, the server's
        // own settings service), so it is read again before the edits are written over it.
        try {
            readFile();
        } catch (ConfigurationException e) {
            LOGGER.warn("Failed to read properties file.", e);
        }

        // Edits are applied in queue order. Each setProperty saves the user file and rereads both
        // files, so three edits mean three saves. A failed edit is only logged, and the loop moves
        // on.
        for (int i = 0; i < editedServerProperties.size(); i++) {
            name = editedServerProperties.get(i).getName();
            value = editedServerProperties.get(i).getStringValue();

            setProperty(name, value);
        }
        editedServerProperties.clear();

        // The queue is empty here, so subscribers get a count of zero and hasEdits is false.
        updateModelSubscribers(new EditServerPropertiesModelEvent(editedServerProperties.size()));
    }

    public void revertChangesToProperties() {
        LOGGER.info("Reverting properties to last known state.");
        editedServerProperties.clear();

        // Nothing is written; the list keeps the values from the last readFile.
        updateModelSubscribers(new EditServerPropertiesModelEvent(editedServerProperties.size()));
    }

    private void setProperty(String name, Object value) {
        // trim Strings
        if (value instanceof String) {
            // Only String values are trimmed; " 8080 " is stored as "8080".
            String sValue = (String) value;
            value = sValue.trim();
        }

        try {
            // The data directory goes to its manager and is never written to the user file.
            if ("app.datadir".equals(name)) {
                DatadirLocationManager.setDatadirLocation((String)value);
            } else {
                // The whole in-memory user configuration is saved, and the FileWriter truncates
                // the file first, so its old text is replaced.
                userConfig.setProperty(name, value);
                try (FileWriter writer = new FileWriter(userPropertiesFile)) {
                    userConfig.save(writer);
                }
            }
            // trigger a reread of values
            readFile();
        } catch (ConfigurationException e) {
            LOGGER.warn("Failed to read properties file.", e);
        } catch (IOException e) {
            LOGGER.warn("Failed to write properties file.", e);
        }
    }

    /**
     * Subscriber handling is delegated to the private BasicPublisher, so events reach only
     * subscribers registered through this controller.
     */
    @Override
    public void addSubscriber(Subscriber subscriber) {
        publisher.addSubscriber(subscriber);
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        publisher.removeSubscriber(subscriber);
    }

    @Override
    public List<ModelSubscriber> getModelSubscribers() {
        return publisher.getModelSubscribers();
    }

    @Override
    public List<ViewSubscriber> getViewSubscribers() {
        return publisher.getViewSubscribers();
    }

    @Override
    public void updateModelSubscribers(ModelEvent event) {
        publisher.updateModelSubscribers(event);
    }

    @Override
    public void updateViewSubscribers(ViewEvent event) {
        publisher.updateViewSubscribers(event);
    }

}
