// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// Settings kept in a properties file.
package com.jp.protection.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileSecretStorage extends SecretStorage {

    private static final Logger LOGGER = Logger.getLogger(FileSecretStorage.class.getName());

    private final File file;
    private final boolean readOnly;

    FileSecretStorage(File file, boolean readOnly) {
        this.file = file;
        this.readOnly = readOnly;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, e);
            }
        }
    }

    @Override
    public synchronized void save() {
        if (readOnly) {
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to write " + file, e);
        }
    }

    public static class Provider {

        private final File file;
        private final boolean readOnly;

        public Provider(String folder, String fileName, boolean readOnly) {
            this.file = new File(folder, fileName);
            this.readOnly = readOnly;
        }

        public SecretStorage create() {
            return new FileSecretStorage(file, readOnly);
        }
    }
}
