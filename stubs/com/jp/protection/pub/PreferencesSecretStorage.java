// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// Settings kept in a node of the system preferences.
package com.jp.protection.pub;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferencesSecretStorage extends SecretStorage {

    private static final Logger LOGGER = Logger.getLogger(PreferencesSecretStorage.class.getName());

    private final Preferences node;
    private final boolean readOnly;

    PreferencesSecretStorage(Preferences node, boolean readOnly) {
        this.node = node;
        this.readOnly = readOnly;
        try {
            for (String key : node.keys()) {
                properties.setProperty(key, node.get(key, ""));
            }
        } catch (BackingStoreException e) {
            LOGGER.log(Level.WARNING, "Unable to read preferences " + node, e);
        }
    }

    @Override
    public synchronized void save() {
        if (readOnly) {
            return;
        }
        try {
            for (String key : properties.stringPropertyNames()) {
                node.put(key, properties.getProperty(key));
            }
            node.flush();
        } catch (BackingStoreException | SecurityException e) {
            LOGGER.log(Level.WARNING, "Unable to write preferences " + node, e);
        }
    }

    public static class Provider {

        private final String nodePath;
        private final boolean readOnly;

        public Provider(String nodePath, boolean readOnly) {
            this.nodePath = nodePath;
            this.readOnly = readOnly;
        }

        public SecretStorage create() {
            return new PreferencesSecretStorage(Preferences.systemRoot().node(nodePath), readOnly);
        }
    }
}
