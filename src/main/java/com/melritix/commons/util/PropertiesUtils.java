/*
 * Loads and saves java.util.Properties between files, strings and byte arrays. Every entry point
 * first rejects null arguments through ValidationUtils.checkNull. The in-memory writers turn the
 * IOException declared by Properties.store into an unchecked exception.
 */
package com.melritix.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

public final class PropertiesUtils {

    private PropertiesUtils() {}

    public static Properties readProperties(File file) throws IOException {
        ValidationUtils.checkNull(file);
        Properties properties = new Properties();
        try (FileInputStream fin = new FileInputStream(file);
             BufferedInputStream bin = new BufferedInputStream(fin)) {
            // load on a byte stream decodes it as ISO 8859-1 with unicode escapes, so a file must
            // be written in that form to read back unchanged.
            properties.load(bin);
        }
        return properties;
    }

    public static void writeProperties(Properties properties, File file) throws IOException {
        ValidationUtils.checkNull(properties);
        ValidationUtils.checkNull(file);
        try (FileOutputStream fout = new FileOutputStream(file);
             BufferedOutputStream bout = new BufferedOutputStream(fout)) {
            // Even with a null comment, store writes its timestamp comment line before the
            // entries.
            properties.store(bout, null);
        }
    }

    public static String writeToString(Properties properties) {
        ValidationUtils.checkNull(properties);
        try {
            try (Writer w = new StringWriter()) {
                properties.store(w, null);
                w.flush();
                return w.toString();
            }
        } catch (IOException ioe) {
            // Wrapping keeps the checked exception away from callers that only write to memory.
            throw new RuntimeException("unexpected failure", ioe); //NOPMD
        }
    }

    public static byte[] writeToBytes(Properties properties) {
        ValidationUtils.checkNull(properties);
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 Writer w = new OutputStreamWriter(baos)) {
                properties.store(w, null);
                // The writer may still hold encoded characters, and toByteArray runs before the
                // resources close, so without this flush the tail of the output could be missing.
                w.flush();
                return baos.toByteArray();
            }
        } catch (IOException ioe) {
            throw new RuntimeException("unexpected failure", ioe); //NOPMD
        }
    }
}
