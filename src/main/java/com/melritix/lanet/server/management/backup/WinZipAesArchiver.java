/*
 * Writes entries into a password-protected zip through an AES zip encrypter, under the ZipArchiver
 * contract. Every file, stream or directory marker ends in a call to the encrypter's add with the
 * password held since construction. A directory marker is an entry whose name ends in a slash and
 * whose content is empty. Recursive adds walk directory trees and build slash-separated entry
 * names from a growing prefix, and close passes straight through to the encrypter.
 */
package com.melritix.lanet.server.management.backup;

import com.melritix.commons.util.ValidationUtils;

import de.idyl.crypto.zip.AesZipFileEncrypter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;

public class WinZipAesArchiver implements ZipArchiver {

    private AesZipFileEncrypter aesEncrypter;
    private String password;

    private static final String SEPARATOR = "/";

    public WinZipAesArchiver(AesZipFileEncrypter aesEncrypter, String password) {
        ValidationUtils.checkNull(aesEncrypter);
        ValidationUtils.checkNull(password);

        this.aesEncrypter = aesEncrypter;
        this.password = password;
    }

    @Override
    public void addDir(File dir) throws UnsupportedEncodingException, IOException {
        String dirName = dir.getName();
        if (!dirName.endsWith(SEPARATOR)) {
            dirName += SEPARATOR;
        }

        try (InputStream inputStream = new ByteArrayInputStream(new byte[0])) {
            aesEncrypter.add(dirName, inputStream, password);
        }
    }

    @Override
    public void addFile(ZipEntry zipEntry, File file) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file);) {
            addStream(zipEntry, fileInputStream);
        }
    }

    @Override
    public void addStream(ZipEntry zipEntry, InputStream inputStream) throws UnsupportedEncodingException, IOException {
        aesEncrypter.add(zipEntry.getName(), inputStream, password);
    }

    @Override
    public void addFiles(List<File> files) throws IOException {
        addFilesInternal(files, "");
    }

    @Override
    public void addFiles(List<File> files, String parentDir) throws IOException {
        addFilesInternal(files, parentDir);
    }

    /**
     * Each entry name is the prefix plus the file name. For a parentDir of "" and a directory
     * "conf" holding "a.xml", this adds the marker "conf/" and then "conf/a.xml". A caller's
     * prefix must therefore be empty or already end in a slash.
     */
    private void addFilesInternal(List<File> files, String parentDir) throws IOException {
        for (File file : files) {
            String fileName = file.getName();
            String fullPath = parentDir + fileName;

            if (file.isDirectory()) {
                String nestedDir = fullPath + SEPARATOR;
                addStream(new ZipEntry(nestedDir), new ByteArrayInputStream(new byte[0]));
                addFilesInternal(Arrays.asList(file.listFiles()), nestedDir);
                continue;
            }

            ZipEntry zipEntry = new ZipEntry(fullPath);
            addFile(zipEntry, file);
        }
    }

    @Override
    public void close() throws IOException {
        aesEncrypter.close();
    }
}
