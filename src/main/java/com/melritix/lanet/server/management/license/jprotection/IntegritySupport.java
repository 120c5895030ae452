package com.melritix.lanet.server.management.license.jprotection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks that the application code has not been altered: the archive holding this class must be a
 * signed jar whose entries all match their signed digests.
 */
public final class IntegritySupport {
    private static final Logger LOGGER = LogManager.getLogger();

    private IntegritySupport() {
    }

    /**
     * @return true only if the code is in a signed jar and every signed entry matches its digest;
     * false for unsigned or altered code, or code not loaded from a jar
     */
    public static boolean checkDigest() {
        CodeSource codeSource = IntegritySupport.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            return false;
        }

        File archive;
        try {
            archive = new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return false;
        }
        if (!archive.isFile()) {
            return false;
        }

        boolean anySigned = false;
        byte[] buffer = new byte[8192];
        try (JarFile jar = new JarFile(archive, true)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // Reading an entry to its end makes the jar verify it against its signed digest.
                try (InputStream in = jar.getInputStream(entry)) {
                    int read;
                    do {
                        read = in.read(buffer);
                    } while (read != -1);
                }
                if (entry.getCodeSigners() == null) {
                    return false;
                }
                anySigned = true;
            }
        } catch (SecurityException | IOException e) {
            LOGGER.warn("Application code integrity check failed for " + archive, e);
            return false;
        }
        return anySigned;
    }
}
