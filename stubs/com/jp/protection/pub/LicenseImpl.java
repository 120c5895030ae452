// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// A licence held as the name/value pairs of a licence file.
package com.jp.protection.pub;

import java.util.Date;
import java.util.Properties;

public class LicenseImpl implements License {

    private final Properties properties;

    public LicenseImpl(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String getLicenseNumber() {
        return getProperty("License Number", "");
    }

    @Override
    public int getLicenseType() {
        return getInt("License Type Code");
    }

    @Override
    public String getProduct() {
        return getProperty("Product", "");
    }

    @Override
    public int getProductMajorVersion() {
        return getInt("Product Major Version");
    }

    @Override
    public int getProductMinorVersion() {
        return getInt("Product Minor Version");
    }

    @Override
    public String getProductEdition() {
        return getProperty("Product Edition", "");
    }

    @Override
    public Date getLicenseIssueDate() {
        return new Date(Long.parseLong(getProperty("Issue Date", "0")));
    }

    @Override
    public Date getLicenseExpirationDate() {
        return new Date(Long.parseLong(getProperty("Expiration Date", "0")));
    }

    @Override
    public int getGracePeriod() {
        return getInt("Grace Period");
    }

    public int getLicenseOptions() {
        return getInt("License Options");
    }

    public int getUserLicensingModel() {
        return getInt("User Licensing Model");
    }

    public String getActivationKey() {
        return getProperty("Activation Key", "");
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    private int getInt(String name) {
        return Integer.parseInt(getProperty(name, "0").trim());
    }
}
