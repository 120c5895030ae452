package com.melritix.lanet.commons.configpersistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.function.Function;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.ThreadSafe;

/**
 * Helper class to load configs from disk using the builder pattern for setting up file name, immutable config class and object mapper class constructor parameters.
 *
 * @param <T> the class of the actual persistence storage format
 * @param <V> the class of the config that uses this persistence manager
 */
@ThreadSafe
public class FilePersistenceManager<T, V> {
    /**
     * All fields are final and set once from the builder; concurrent access relies on the
     * persister's own synchronization.
     */
    private final ConfigFilePersister<T> persister;
    private final Function<V, T> toStorageFormatFunction;
    private final Function<T, V> fromStorageFormatFunction;
    private final File configFolder;
    private final String fileName;

    private FilePersistenceManager(final Builder<T, V> builder) {
        ValidationUtils.checkNull(builder);

        persister = builder.persister;
        toStorageFormatFunction = builder.toStorageFormatFunction;
        fromStorageFormatFunction = builder.fromStorageFormatFunction;
        configFolder = builder.configFolder;
        fileName = builder.fileName;
    }

    /**
     * Load a config contained in a file into the configuration object of class V that is used by the running system .
     *
     * @return the config if the file exists, otherwise null
     * @throws IOException if there was an error reading the file
     */
    public V readConfig() throws IOException {
        // Only a missing file maps to null; parse errors and other IOExceptions propagate to the
        // caller.
        try {
            // read the data with the persister from the file system
            final T storageFormatObject = persister.readFile(configFolder, fileName);
            // convert the storage format parameter into a format usable by the configuration builder
            return fromStorageFormatFunction.apply(storageFormatObject);
        } catch (final FileNotFoundException exception) {
            return null;
        }
    }

    /**
     * Writes a config object of class V to persistent storage.
     *
     * @param config config to persist
     * @throws IOException if there was an error persisting the config
     */
    public void writeConfig(final V config) throws IOException {
        ValidationUtils.checkNull(config);

        // The conversion runs before anything touches the disk, so if it throws, the existing file
        // is left unchanged.
        final T storageFormatObject = toStorageFormatFunction.apply(config);
        persister.writeFile(configFolder, fileName, storageFormatObject);
    }

    /**
     * setPersister, useJsonFile and useXmlFile all set the same persister field, so the last call
     * wins.
     */
    public static final class Builder<T, V> {
        private Class<T> storageClass;
        private ConfigFilePersister<T> persister;
        private Function<V, T> toStorageFormatFunction;
        private Function<T, V> fromStorageFormatFunction;
        private File configFolder;
        private String fileName;

        /**
         * configClass is checked but never stored; it only fixes the V type parameter.
         */
        public Builder(final Class<T> storageClass, final Class<V> configClass) {
            ValidationUtils.checkAllNull(storageClass, configClass);

            // storageClass is kept only so useJsonFile and useXmlFile can create a persister for
            // it.
            this.storageClass = storageClass;
        }

        public Builder<T, V> setPersister(final ConfigFilePersister<T> persister) {
            ValidationUtils.checkNull(persister);

            this.persister = persister;
            return this;
        }

        public Builder<T, V> useJsonFile(final ObjectMapper objectMapper) {
            ValidationUtils.checkNull(objectMapper);

            this.persister = ConfigFilePersisterFactory.makeJsonFilePersister(storageClass, objectMapper);
            return this;
        }

        /**
         * Throws JAXBException because the XML persister creates its JAXBContext immediately.
         */
        public Builder<T, V> useXmlFile() throws JAXBException {
            this.persister = ConfigFilePersisterFactory.makeXmlFilePersister(storageClass);
            return this;
        }

        public Builder<T, V> setToStorageFormatFunction(final Function<V, T> toStorageFormatFunction) {
            ValidationUtils.checkNull(toStorageFormatFunction);

            this.toStorageFormatFunction = toStorageFormatFunction;
            return this;
        }

        public Builder<T, V> setFromStorageFormatFunction(final Function<T, V> fromStorageFormatFunction) {
            ValidationUtils.checkNull(fromStorageFormatFunction);

            this.fromStorageFormatFunction = fromStorageFormatFunction;
            return this;
        }

        public Builder<T, V> setConfigFolder(final File configFolder) {
            ValidationUtils.checkNull(configFolder);

            this.configFolder = configFolder;
            return this;
        }

        public Builder<T, V> setFileName(final String fileName) {
            ValidationUtils.checkNull(fileName);

            this.fileName = fileName;
            return this;
        }

        /**
         * All five parts are required, and their values are copied into the manager, so changing
         * the builder afterwards does not affect managers already built.
         */
        public FilePersistenceManager<T, V> build() {
            ValidationUtils.checkAllNull(persister, toStorageFormatFunction, fromStorageFormatFunction, configFolder, fileName);

            return new FilePersistenceManager<>(this);
        }
    }
}
