/*
 * Archives a directory tree with WinZipAesArchiver and reads the entry names back, checking that
 * nested directories keep their full path.
 */
package com.melritix.lanet.server.management.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.idyl.crypto.zip.AesZipFileDecrypter;
import de.idyl.crypto.zip.AesZipFileEncrypter;
import de.idyl.crypto.zip.impl.ExtZipEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WinZipAesArchiverTest {

    @Test
    void aNestedDirectoryEntryKeepsItsParentPath(@TempDir File tempDir) throws Exception {
        File conf = new File(tempDir, "conf");
        File sub = new File(conf, "sub");
        sub.mkdirs();
        Files.writeString(new File(sub, "a.xml").toPath(), "<a/>");
        File zip = new File(tempDir, "backup.zip");

        // The archiver writes through the AES encrypter with the given password.
        WinZipAesArchiver archiver = new WinZipAesArchiver(new AesZipFileEncrypter(zip), "secret");
        // Only the top directory is given, so its subdirectory and file are added by walking the
        // tree.
        archiver.addFiles(Arrays.asList(conf));
        // Closing finishes the archive, which has to happen before the decrypter opens the file.
        archiver.close();

        AesZipFileDecrypter decrypter = new AesZipFileDecrypter(zip);
        try {
            List<String> names = decrypter.getEntryList().stream().map(ExtZipEntry::getName).collect(Collectors.toList());
            // Directory entries end in "/" and come before their contents, and the nested one
            // keeps its parent as "conf/sub/" rather than just "sub/".
            assertEquals(Arrays.asList("conf/", "conf/sub/", "conf/sub/a.xml"), names);
        } finally {
            // The decrypter is closed in finally so the zip file is released even if the assertion
            // fails.
            decrypter.close();
        }
    }
}
