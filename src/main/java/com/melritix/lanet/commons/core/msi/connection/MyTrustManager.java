package com.melritix.lanet.commons.core.msi.connection;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the connections to MSI endpoints, which present self-signed certificates: like
 * {@link MyVerifier} for host names, it accepts any certificate chain. It must be used only for
 * those endpoint connections.
 */
public class MyTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// any client certificate is accepted
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// any server certificate is accepted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
