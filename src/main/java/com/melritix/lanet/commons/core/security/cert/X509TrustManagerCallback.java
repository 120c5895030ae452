/*
 * Asked whether a chain that failed validation should be accepted, separately for client and
 * server checks.
 */
package com.melritix.lanet.commons.core.security.cert;

import java.security.cert.X509Certificate;

public interface X509TrustManagerCallback {
    boolean acceptClientCertificate(X509Certificate[] chain, String authType);

    boolean acceptServerCertificate(X509Certificate[] chain, String authType);
}
