// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// Resolves problems the licence reader meets (a missing or corrupted licence file). Resolving means
// installing a licence, which this stand-in never does, so no issue is ever resolved.
package com.jp.protection.gui.dialogs.pro;

import com.jp.protection.pub.LicenseReader;
import com.jp.protection.pub.ProductInfo;
import com.jp.protection.pub.pro.LicenseHostPro;

import java.awt.Component;

public class DefaultLicenseReaderIssueResolverPro {

    private final LicenseReader licenseReader;
    private final Component owner;
    private LicenseHostPro licenseHost;
    private ProductInfo productInfo;

    public DefaultLicenseReaderIssueResolverPro(LicenseReader licenseReader, Component owner) {
        this.licenseReader = licenseReader;
        this.owner = owner;
    }

    public void setLicenseHost(LicenseHostPro licenseHost) {
        this.licenseHost = licenseHost;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    public boolean resolveLicenseMissing(LicenseReader source) {
        return false;
    }

    public boolean resolveLicenseCorrupted(LicenseReader source) {
        return false;
    }
}
