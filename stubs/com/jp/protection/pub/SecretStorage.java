// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// A store of name/value settings the licence host keeps between runs (acceptance flags, dates).
package com.jp.protection.pub;

import java.util.Properties;

public abstract class SecretStorage {

    protected final Properties properties = new Properties();

    public synchronized String getProperty(String name) {
        return properties.getProperty(name);
    }

    public synchronized void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    /** Writes the settings to where this storage keeps them. */
    public abstract void save();
}
