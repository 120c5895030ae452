package com.melritix.lanet.commons.configpersistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and persists config objects of class T to a {@link File}.
 *
 * @param <T> the class of the config objects
 */
public interface ConfigFilePersister<T> {
    /**
     * Reads the config object of class T from {@code fileName} at {@code configFolder}.
     *
     * @param configFolder the folder to read the config from
     * @param fileName     the name of the file to read the config from
     * @return the config object
     * @throws IOException if the data could not be retrieved or deserialized, or if {@code fileName} cannot be found at {@code configFolder}
     */
    T readFile(File configFolder, String fileName) throws IOException;

    /**
     * Reads the config object of class T from {@code inputStream}.
     *
     * @param inputStream stream with data
     * @return the config object
     * @throws IOException if the stream could not be deserialized
     */
    T readStream(InputStream inputStream) throws IOException;

    /**
     * Writes the config object of class T from {@code config} to {@code fileName} at {@code folder}.
     *
     * @param folder the folder to persist the config to
     * @param fileName the name of the file to write the config to
     * @param config the config object to persist
     * @throws IOException if the config could not be serialized
     */
    void writeFile(File folder, String fileName, T config) throws IOException;

}
