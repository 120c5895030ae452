// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// Decides whether the user accepts the licence terms of the licence a host holds.
package com.jp.protection.pub;

public interface LicenseAcceptanceDelegate {

    boolean acceptLicense(LicenseHost licenseHost);
}
