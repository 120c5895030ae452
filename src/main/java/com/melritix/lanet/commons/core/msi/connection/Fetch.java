/*
 * Opens one HTTPS request with a client certificate and logs the response line by line. It builds
 * a TLS context from a MyTrustManager and a MyKeyManager loaded from admin.cer and admin.pk8 in
 * the working directory. It then fits that context's socket factory and a MyVerifier to the
 * connection before reading.
 */
package com.melritix.lanet.commons.core.msi.connection;

import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Fetch {

	private static final Logger LOGGER = LogManager.getLogger();

	public static void main(String[] argv) throws Exception {

		Log4jUtils.configureConsoleAppender();

		X509TrustManager xtm = new MyTrustManager();
		TrustManager mytm[] = { xtm };

		X509KeyManager xkm = new MyKeyManager(new File("admin.cer"), new File("admin.pk8"));
		KeyManager mykm[] = { xkm };

		SSLContext ctx = SSLContext.getInstance("TLSv1");

		// The one-element arrays exist because SSLContext.init takes arrays of managers, and a
		// null SecureRandom selects the default source; init must run before getSocketFactory.
		ctx.init(mykm, mytm, null);

		SSLSocketFactory sf = ctx.getSocketFactory();

		URL url = new URL("https://172.16.67.73/msi");
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setDoOutput(true);
		// The socket factory and the hostname verifier only take effect if set before
		// getInputStream, which opens the connection.
		connection.setSSLSocketFactory(sf);

		connection.setHostnameVerifier(new MyVerifier());

		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		String line;
		while ((line = in.readLine()) != null) {
			LOGGER.info(line);
		}
		in.close();
	}
}
