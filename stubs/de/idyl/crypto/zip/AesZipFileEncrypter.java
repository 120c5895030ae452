// Stand-in for de.idyl.crypto.zip.AesZipFileEncrypter, the old package of winzipaes that no Maven
// repository serves. The served de.idyl:winzipaes:1.0.1 writes the WinZip AES archive; this keeps
// the old one-argument constructor and uses the library's JCA (javax.crypto) AES encrypter.
package de.idyl.crypto.zip;

import de.idyl.winzipaes.impl.AESEncrypterJCA;

import java.io.File;
import java.io.IOException;

public class AesZipFileEncrypter extends de.idyl.winzipaes.AesZipFileEncrypter {

    public AesZipFileEncrypter(File zipFile) throws IOException {
        super(zipFile, new AESEncrypterJCA());
    }
}
