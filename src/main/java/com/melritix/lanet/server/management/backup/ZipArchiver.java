/*
 * Defines how backup content goes into a zip: single files or streams under a given entry,
 * directory markers, and recursive lists of files, with close releasing whatever the archive
 * writes to.
 */
package com.melritix.lanet.server.management.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;

public interface ZipArchiver extends AutoCloseable {

    void addFile(ZipEntry zipEntry, File file) throws IOException;

    void addStream(ZipEntry zipEntry, InputStream inputStream) throws IOException;

    void addDir(File dir) throws IOException;

    void addFiles(List<File> files) throws IOException;

    void addFiles(List<File> files, String parentDir) throws IOException;

    @Override
    void close() throws IOException;
}
