// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// The reader of the licence file. Licence files are signed in the vendor's format, which this
// stand-in cannot verify, so no file is ever accepted as a licence.
package com.jp.protection.pub;

import java.io.File;

public class LicenseReader {

    private final File licenseFile;

    public LicenseReader(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    /** Always false: no licence file can be verified, so none is ever read. */
    public boolean isLicenseRead() {
        return false;
    }

    /** Always null: there is no verified licence. */
    public License getLicense() {
        return null;
    }
}
