package com.melritix.lanet.server.license;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Installs the Maverick SSH licence of this installation, once, before any SSH connection is made.
 * <p>
 * No licence ships with the product: it is read from the system property {@value #KEY_PROPERTY}
 * and handed to Maverick's own licence manager, which decides whether it is valid. Without the
 * property, or without Maverick's licence manager on the class path, nothing is installed and
 * Maverick keeps its own unlicensed behaviour.
 */
public final class MaverickSshLicense {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String KEY_PROPERTY = "maverick.license.key";

    private static final String LICENSE_MANAGER_CLASS_NAME = "com.maverick.ssh.LicenseManager";
    private static final String ADD_LICENSE_METHOD_NAME = "addLicense";

    private static boolean installed;

    private MaverickSshLicense() {
    }

    public static synchronized void install() {
        // Later calls, from other entry points of the same process, change nothing.
        if (installed) {
            return;
        }
        installed = true;

        String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            LOGGER.warn(String.format("no Maverick SSH licence configured (system property %s)", KEY_PROPERTY));
            return;
        }

        try {
            Class.forName(LICENSE_MANAGER_CLASS_NAME).getMethod(ADD_LICENSE_METHOD_NAME, String.class).invoke(null, key);
            LOGGER.info("Maverick SSH licence handed to Maverick");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            LOGGER.warn("Maverick SSH licence manager is not available; no licence installed");
        } catch (InvocationTargetException e) {
            LOGGER.warn("Maverick refused the configured licence", e.getCause());
        } catch (IllegalAccessException e) {
            LOGGER.warn("Maverick SSH licence manager is not accessible; no licence installed", e);
        }
    }
}
