/*
 * Hostname verifier whose verify returns true for every host name and session.
 */
package com.melritix.lanet.commons.core.msi.connection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class MyVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
