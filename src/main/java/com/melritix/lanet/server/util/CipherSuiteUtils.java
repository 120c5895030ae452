/*
 * Widens the JVM's TLS disabled-algorithm list at runtime. It reads the current
 * jdk.tls.disabledAlgorithms security property, appends a fixed set of entries and the entries
 * from the application's disabled.cipher.suites setting, and writes the combined list back. Both
 * sources go through one split-and-trim helper, each with its own delimiter.
 */
package com.melritix.lanet.server.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CipherSuiteUtils {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String TLS_DISABLED_ALGORITHMS_PROPERTY = "jdk.tls.disabledAlgorithms";
    /**
     * Read once when the class loads; entries are separated by slashes, not commas, and a null
     * setting contributes nothing.
     */
    private static final String APPLICATION_DISABLED_ALGORITHMS = ApplicationProperties.getProperty("disabled.cipher" +
            ".suites");

    private static final List<String> LIVEACTION_DISABLED_CIPHERS = Arrays.asList("DESede", "TLSv1", "TLSv1.1");
    private static final String CIPHER_DELIMITTER = ",";
    private static final String USER_CIPHER_DELIMITTER = "/";

    public static void disableUserDefinedCiphers() {
        // Example: a JDK value "SSLv3, RC4" and a setting "3DES_EDE_CBC/NULL" yield
        // SSLv3,RC4,DESede,TLSv1,TLSv1.1,3DES_EDE_CBC,NULL; entries are appended and never
        // deduplicated.
        ArrayList<String> disabledCiphers = getDefaultCiphers();
        disabledCiphers.addAll(LIVEACTION_DISABLED_CIPHERS);
        disabledCiphers.addAll(getUserDefinedCiphers());
        Security.setProperty(TLS_DISABLED_ALGORITHMS_PROPERTY, String.join(CIPHER_DELIMITTER, disabledCiphers));
        LOGGER.info("Disabled Cipher Algorithms: " + disabledCiphers);
    }

    public static ArrayList<String> getDefaultCiphers() {
        String defaultDisabledCiphers = Security.getProperty(TLS_DISABLED_ALGORITHMS_PROPERTY);
        if (defaultDisabledCiphers != null) {
            return splitAndTrimString(defaultDisabledCiphers, CIPHER_DELIMITTER);
        }
        return new ArrayList<>();
    }

    private static ArrayList<String> getUserDefinedCiphers() {
        if (APPLICATION_DISABLED_ALGORITHMS != null) {
            return splitAndTrimString(APPLICATION_DISABLED_ALGORITHMS, USER_CIPHER_DELIMITTER);
        }
        return new ArrayList<>();
    }

    private static ArrayList<String> splitAndTrimString(String splittableString, String delimitter) {
        ValidationUtils.checkNull(delimitter);
        ArrayList<String> result = new ArrayList<>();
        // Splitting an empty string yields one empty entry; each piece is trimmed so spaces around
        // delimiters are dropped.
        String[] splitString = splittableString.split(delimitter);
        for (String string : splitString) {
            result.add(string.trim());
        }
        return result;
    }
}
