/*
 * Lists the SMTP connection security modes, each carrying a readable label that getDisplayName
 * returns.
 */
package com.melritix.lanet.commons.email;

public enum SmtpSecurity {

    NONE("None"),
    TLS("TLS"),
    SSL("SSL");

    private String securityDisplayName;

    SmtpSecurity(String securityName) {
        securityDisplayName = securityName;
    }

    public String getDisplayName() {
        return securityDisplayName;
    }
}
