/*
 * Lets import code ask the dialog whether a chosen file is an encrypted zip; a failed read
 * surfaces as ZipException or IOException.
 */
package com.melritix.lanet.server.management.ui.backup;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public interface ImportBackupDialogInterface {

    public boolean isZipFileEncrypted(File file) throws ZipException, IOException;

}
