/*
 * Writes plain zip entries to a ZipOutputStream it is given and closes that stream on close. Every
 * file and stream goes through addStream, which opens an entry, copies the bytes and closes the
 * entry, so entries are written strictly one after another. Recursive adds turn the tree under
 * each listed directory into slash-separated entry names relative to a given prefix.
 */
package com.melritix.lanet.server.management.backup;

import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiverImpl implements ZipArchiver {
    private final ZipOutputStream zipOutputStream;

    private static final String SEPARATOR = "/";

    public ZipArchiverImpl(ZipOutputStream zipOutputStream) {
        ValidationUtils.checkNull(zipOutputStream);

        this.zipOutputStream = zipOutputStream;
    }

    @Override
    public void addFile(ZipEntry zipEntry, File file) throws IOException {
        ValidationUtils.checkNull(zipEntry);
        ValidationUtils.checkNull(file);

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            addStream(zipEntry, fileInputStream);
        }
    }

    @Override
    public void addStream(ZipEntry zipEntry, InputStream inputStream) throws IOException {
        ValidationUtils.checkNull(zipEntry);
        ValidationUtils.checkNull(inputStream);

        zipOutputStream.putNextEntry(zipEntry);
        IoUtils.bufferedCopyStream(inputStream, zipOutputStream);
        zipOutputStream.closeEntry();
    }

    @Override
    public void addDir(File dir) throws IOException {
        ValidationUtils.checkNull(dir);

        // Only the directory's own name plus a trailing slash is used, so "logs" becomes "logs/"
        // at the archive root.
        ZipEntry entry = new ZipEntry(dir.getName() + SEPARATOR);
        zipOutputStream.putNextEntry(entry);
        zipOutputStream.closeEntry();
    }

    public void addDir(File dir, String parent) throws IOException {
        ValidationUtils.checkAllNull(dir, parent);

        // Platform separators are normalized first. On Windows, a parent of "a\b" and a directory
        // "c" give the entry "a/b/c/".
        parent = parent.replace(File.separator, SEPARATOR);

        ZipEntry entry = new ZipEntry(parent + SEPARATOR + dir.getName() + SEPARATOR);
        zipOutputStream.putNextEntry(entry);
        zipOutputStream.closeEntry();
    }

    @Override
    public void addFiles(List<File> files) throws IOException {
        ValidationUtils.checkNull(files);

        addFilesInternal(files, "");
    }

    @Override
    public void addFiles(List<File> files, String parentDir) throws IOException {
        ValidationUtils.checkNull(files);

        addFilesInternal(files, parentDir);
    }

    private void addFilesInternal(List<File> files, String parentDir) throws IOException {
        for (File file : files) {
            // Directories get no entry of their own here; only their files are written, so an
            // empty directory leaves nothing in the archive. The nested prefix is built with File,
            // so it carries the platform separator until it is normalized below.
            if (file.isDirectory()) {
                File nestedDir = new File(parentDir, file.getName());
                addFilesInternal(Arrays.asList(file.listFiles()), nestedDir.getPath());
                continue;
            }

            // A leading slash is stripped, so a prefix of "/conf" yields "conf/a.xml". An empty
            // prefix gives just the file name.
            parentDir = parentDir.replace(File.separator, SEPARATOR);
            if (parentDir.startsWith(SEPARATOR)) {
                parentDir = parentDir.substring(1);
            }

            String entryName = parentDir.isEmpty() ? file.getName() : parentDir + SEPARATOR + file.getName();
            ZipEntry entry = new ZipEntry(entryName);
            entry.setSize(file.length());
            addFile(entry, file);
        }
    }

    @Override
    public void close() throws IOException {
        zipOutputStream.close();
    }
}
