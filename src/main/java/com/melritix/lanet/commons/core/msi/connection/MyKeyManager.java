/*
 * Loads one X.509 certificate and one RSA private key in PKCS#8 form when constructed and offers
 * them to TLS as the only client identity, under the alias "admin". Any exception while loading is
 * logged and swallowed, so the object is still built but may hold a null certificate or key. The
 * server-side methods and getClientAliases return null.
 */
package com.melritix.lanet.commons.core.msi.connection;

import com.melritix.commons.io.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyKeyManager extends X509ExtendedKeyManager {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * A one-element array lets getCertificateChain return the loaded certificate directly as a
	 * chain of length one.
	 */
	private X509Certificate[] certs = new X509Certificate[1];
	private PrivateKey key;

	public MyKeyManager(File cert, File keyFile) {
		InputStream inStream = null;
		try {
			// First, set up the certificate
			inStream = new FileInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certs[0] = (X509Certificate) cf.generateCertificate(inStream);
			inStream.close();
			inStream = new FileInputStream(keyFile);
			// The buffer is sized from the key file's length, so the whole file is taken as the
			// encoded key.
			byte[] content = new byte[(int) keyFile.length()];
			inStream.read(content);
			inStream.close();
			// Next, set up the key from the file
			KeyFactory kf = KeyFactory.getInstance("RSA");
			KeySpec ks = new PKCS8EncodedKeySpec(content);
			key = kf.generatePrivate(ks);
			inStream.close();
		} catch (Exception e) {
			LOGGER.error("", e);
		} finally {
			IoUtils.tryClose(inStream);
		}
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		// Returns "admin" whatever key types or issuers are offered, matching the only alias
		// getCertificateChain accepts.
		return "admin";
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Yields the chain only for the alias "admin" and only when the certificate loaded;
		// otherwise the result is null.
		if ("admin".equals(alias) && certs[0] != null)
			return certs;
		else
			return null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		// Returns the key for any alias, or null if loading failed.
		return key;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

}
