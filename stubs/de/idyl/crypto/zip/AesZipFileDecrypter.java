// Stand-in for de.idyl.crypto.zip.AesZipFileDecrypter, the old package of winzipaes that no Maven
// repository serves. The served de.idyl:winzipaes:1.0.1 reads and decrypts the archive with its JCA
// (javax.crypto) AES decrypter; entries are handed out as this package's ExtZipEntry, and a wrong
// password is reported as "wrong password", the words the callers look for.
package de.idyl.crypto.zip;

import de.idyl.crypto.zip.impl.ExtZipEntry;
import de.idyl.winzipaes.impl.AESDecrypterJCA;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

public class AesZipFileDecrypter {

    private static final String PASSWORD_VERIFICATION_FAILED = "Password verification failed";

    private final de.idyl.winzipaes.AesZipFileDecrypter decrypter;

    public AesZipFileDecrypter(File zipFile) throws IOException {
        decrypter = new de.idyl.winzipaes.AesZipFileDecrypter(zipFile, new AESDecrypterJCA());
    }

    public List<ExtZipEntry> getEntryList() throws IOException, ZipException {
        List<ExtZipEntry> entries = new ArrayList<>();
        for (de.idyl.winzipaes.impl.ExtZipEntry entry : decrypter.getEntryList()) {
            entries.add(new ExtZipEntry(entry));
        }
        return entries;
    }

    /** Returns null when the archive holds no entry of that name. */
    public ExtZipEntry getEntry(String name) throws IOException, ZipException, DataFormatException {
        de.idyl.winzipaes.impl.ExtZipEntry entry = decrypter.getEntry(name);
        return entry == null ? null : new ExtZipEntry(entry);
    }

    public void extractEntry(ExtZipEntry entry, OutputStream out, String password)
            throws IOException, ZipException, DataFormatException {
        try {
            decrypter.extractEntry(entry.getLibraryEntry(), out, password);
        } catch (ZipException e) {
            throw wrongPassword(e);
        }
    }

    public void extractEntryWithTmpFile(ExtZipEntry entry, File file, String password)
            throws IOException, ZipException, DataFormatException {
        try {
            decrypter.extractEntryWithTmpFile(entry.getLibraryEntry(), file, password);
        } catch (ZipException e) {
            throw wrongPassword(e);
        }
    }

    /**
     * The served library reports a wrong password as "Password verification failed"; callers
     * of the old package look for "wrong password".
     */
    private static ZipException wrongPassword(ZipException e) {
        if (!PASSWORD_VERIFICATION_FAILED.equals(e.getMessage())) {
            return e;
        }
        ZipException wrongPassword = new ZipException("wrong password");
        wrongPassword.initCause(e);
        return wrongPassword;
    }

    public void close() throws IOException {
        decrypter.close();
    }
}
