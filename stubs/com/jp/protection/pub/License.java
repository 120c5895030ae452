// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// A licence as the product reads it.
package com.jp.protection.pub;

import java.util.Date;

public interface License {

    String getLicenseNumber();

    int getLicenseType();

    String getProduct();

    int getProductMajorVersion();

    int getProductMinorVersion();

    String getProductEdition();

    Date getLicenseIssueDate();

    Date getLicenseExpirationDate();

    int getGracePeriod();

    String getProperty(String name, String defaultValue);
}
