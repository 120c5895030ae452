/*
 * Reads a password-protected AES zip, either extracting its file entries under a destination
 * directory or returning one entry's bytes in memory. The decrypter is opened over the archive in
 * the constructor and held until close. During extraction, directory entries are skipped, and
 * excluded paths are matched exactly against the stored entry names.
 */
package com.melritix.lanet.server.management.backup;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.management.backup.ZipUnArchiver;

import de.idyl.crypto.zip.AesZipFileDecrypter;
import de.idyl.crypto.zip.impl.ExtZipEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

public class WinZipAesUnArchiver implements ZipUnArchiver {
    private final AesZipFileDecrypter decrypter;
    private final String password;
    private final File destDir;
    private final List<String> excludedPaths;

    public WinZipAesUnArchiver(File compressedFile, File destDir, List<String> excludedPaths, String password) throws ZipException, IOException {
        ValidationUtils.checkNull(compressedFile);
        ValidationUtils.checkNull(destDir);
        ValidationUtils.checkNull(excludedPaths);
        ValidationUtils.checkNull(password);

        this.decrypter = new AesZipFileDecrypter(compressedFile);
        this.destDir = destDir;
        this.excludedPaths = excludedPaths;
        this.password = password;
    }

    @Override
    public void unzip() throws ZipException, IOException, DataFormatException {
        // Extract all file entries except the excluded paths
        for (ExtZipEntry zipEntry : decrypter.getEntryList()) {
            String entryName = zipEntry.getName();
            // Directory entries are never extracted themselves. An exclusion must equal the full
            // stored name, such as "conf/a.xml"; a folder name such as "conf/" excludes nothing.
            if (! zipEntry.isDirectory() && ! excludedPaths.contains(entryName)) {
                decrypter.extractEntryWithTmpFile(zipEntry, resolveEntryFile(entryName), password);
            }
        }
    }

    private File resolveEntryFile(String entryName) throws IOException {
        File entryFile = new File(destDir, entryName);
        // Both paths are made canonical before they are compared. An entry named "../x" therefore
        // resolves outside destDir and is refused with a ZipException before anything is written.
        if (! entryFile.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
            throw new ZipException("Entry is outside of the target directory: " + entryName);
        }
        return entryFile;
    }

    @Override
    public void close() throws IOException {
        decrypter.close();
    }

    @Override
    public InputStream getInputStream(String filePath) throws IOException, DataFormatException {
        // The whole entry is decompressed into memory first, so the returned stream reads from a
        // byte array and does not depend on the decrypter staying open.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            decrypter.extractEntry(decrypter.getEntry(filePath),  outputStream, password);
            return new ByteArrayInputStream(outputStream.toByteArray());
        }
    }
}
