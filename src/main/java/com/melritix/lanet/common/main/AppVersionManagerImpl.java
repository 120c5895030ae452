/*
 * Reads the application version once, when the class loads, and serves it from static fields. The
 * version is taken from the version.properties resource if possible, with git as the fallback.
 * That string is then parsed into a ReleaseVersion.
 */
package com.melritix.lanet.common.main;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.main.ReleaseVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AppVersionManagerImpl implements AppVersionManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String VERSION_STRING;
    /**
     * Stays null when parsing the version string throws IllegalArgumentException.
     */
    private static ReleaseVersion RELEASE_VERSION;

    static {
        VERSION_STRING = readVersion();
        try {
            RELEASE_VERSION = AppVersionUtils.createReleaseVersionFromAppVersionString(VERSION_STRING);
        } catch (IllegalArgumentException ignored) {
            //Not present
        }
    }

    @Override
    public String getVersionString() {
        return VERSION_STRING;
    }

    public ReleaseVersion getReleaseVersion() {
        return RELEASE_VERSION;
    }

    private static String readVersion() {
        String version = readVersionFromResource();
        // A null from the resource covers a missing file, a missing "version" key and a read
        // error, and all three fall through to git.
        if (version == null) {
            version = AppVersionUtils.readVersionFromGit();
        }
        return version;
    }

    private static String readVersionFromResource() {
        InputStream input = AppVersionManagerImpl.class.getResourceAsStream("/version.properties");
        if (input != null) {
            try {
                Properties version = new Properties();
                version.load(input);
                input.close();

                // Properties.getProperty returns null when the key is absent, which triggers the
                // git fallback.
                return version.getProperty("version");
            } catch (IOException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * For testing
     *
     * @param args command line arguments (ignored)
     */
    public static void main(String... args) throws Exception {
        // Logs the resource and git versions separately so they can be compared, bypassing
        // readVersion's fallback order.
        Log4jUtils.configureConsoleAppender();
        LOGGER.info(String.format("resource version: \"%s\"", readVersionFromResource()));
        LOGGER.info(String.format("git version: \"%s\"", AppVersionUtils.readVersionFromGit()));
    }
}
