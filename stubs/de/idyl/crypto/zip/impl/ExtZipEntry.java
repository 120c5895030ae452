// Stand-in for de.idyl.crypto.zip.impl.ExtZipEntry, the old package of winzipaes that no Maven
// repository serves: an entry read by AesZipFileDecrypter, keeping the served
// de.idyl:winzipaes:1.0.1 entry it came from, which extraction needs.
package de.idyl.crypto.zip.impl;

import java.util.zip.ZipEntry;

public class ExtZipEntry extends ZipEntry {

    private final de.idyl.winzipaes.impl.ExtZipEntry entry;

    public ExtZipEntry(de.idyl.winzipaes.impl.ExtZipEntry entry) {
        super(entry);
        this.entry = entry;
    }

    public boolean isEncrypted() {
        return entry.isEncrypted();
    }

    public de.idyl.winzipaes.impl.ExtZipEntry getLibraryEntry() {
        return entry;
    }
}
