package com.melritix.lanet.commons.management.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;

/**
 * This is used to unzip compressed files
 *
 */
public interface ZipUnArchiver
{

    /**
     * This {@link #unzip()} is used to un-zip  a zip file
     *
     * @throws IOException throws IOException
     * @throws DataFormatException throws DataFormatException
     */
     void unzip() throws IOException, DataFormatException;

    /**
     * This {@link #getInputStream(String)} is used to get input stream of an entry
     *
     * @param filePath gives the path
     * @return input stream of that entry
     * @throws IOException thrown
     * @throws DataFormatException thrown
     */
     InputStream getInputStream(String filePath) throws IOException, DataFormatException;

    /**
     * This {@link #close()} closes the streams and zip file
     *
     * @throws IOException thrown
     */
     void close() throws IOException;
}
