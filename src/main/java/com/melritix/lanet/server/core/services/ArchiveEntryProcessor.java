/*
 * Callback for handling one entry of an open zip archive against a target output file, and it may
 * throw IOException.
 */
package com.melritix.lanet.server.core.services;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@FunctionalInterface
public interface ArchiveEntryProcessor {

	void processEntry(ZipFile zipFile, ZipEntry zipEntry, File outputFile) throws IOException;
}
