// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// Told by the licence host when a licence is found invalid.
package com.jp.protection.pub;

public interface LicenseHostListener {

    void licenseInvalid(LicenseHost source, License license);
}
