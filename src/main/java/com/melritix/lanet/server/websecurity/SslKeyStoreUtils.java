package com.melritix.lanet.server.websecurity;

import com.melritix.lanet.commons.core.security.cert.LaKeyStoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Optional;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for managing LiveNX SSL Certificate (i.e. JKS keystore file(s)).
 *
 */
public class SslKeyStoreUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    // This is the signature algorithm value expected in current self-signed certificates.
    private static final String CURRENT_SELF_SIGNED_CERTIFICATE_ALG_NAME = "SHA256withRSA";

    /**
     * Static method for validating (and creating if necessary) the JKS keystore used for the LiveNX server's SSL certificate.
     *
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws KeyStoreException
     */
    public static void validateOrCreateKeyStore(File keyStoreFile, char[] keyStorePassword)
                                                                                            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Both arguments are checked before the file is touched. The same password opens the store
        // and is passed to key generation and to store.
        if (keyStoreFile == null) {
            throw new IllegalArgumentException("keyStoreFile is null");
        }
        if (keyStorePassword == null) {
            throw new IllegalArgumentException("keyStorePassword is null");
        }

        // Only JKS is read and written. A keystore in another format fails in load, is logged and
        // rethrown by the generic catch, and the file is left as it is.
        final KeyStore keyStore = KeyStore.getInstance("JKS");
        if (keyStoreFile.exists()) {
            // A path that is a directory or lacks read or write permission is rejected with
            // IOException, never overwritten.
            if (keyStoreFile.isFile() && keyStoreFile.canRead() && keyStoreFile.canWrite()) {
                try {
                    // Read the certificate in the keystore file and check if it is an outdated self-signed certificate,
                    // i.e. one not signed with the current signature algorithm; such a certificate gets regenerated.
                    Certificate cert = null;
                    try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                        // A wrong password or a corrupt file throws here. The generic catch logs
                        // and rethrows it, and the method does not regenerate.
                        keyStore.load(in, keyStorePassword);
                        // The server certificate always lives under the alias "webserver". Entries
                        // under other aliases are loaded and kept.
                        cert = keyStore.getCertificate("webserver");
                    }
                    // A store without "webserver" gets a new pair under that alias. Any other
                    // entries are written back unchanged with it.
                    if (cert == null) {
                        LOGGER.warn(String.format("Self-signed certificate not detected in keystore. Regenerating %s.", keyStoreFile.getName()));
                        generateCertAndStore(keyStoreFile, keyStore, keyStorePassword);
                    }
                    // if keystore exists but with certificates that are detected as old self signed verstion, replace but end user warned.
                    else if (isCertificateOldLiveActionSelfSignedOne(cert)) {
                        // Regeneration would replace only "webserver" and leave the other
                        // certificates in place. So when any other alias exists, it stops instead.
                        if (hasOtherAliases(keyStore)) {
                            throw new IllegalStateException(String.format("Outdated keystore containing custom certificate(s): The %s file contains an outdated self-signed certificate and "
                                    + "needs to be regenerated. The file also contains at least one user added certificate that might need to be updated using more current security "
                                    + "algorithms and/or key sizes before being re-imported. Please shut down the LiveNX server, delete the keystore file, restart the LiveNX server "
                                    + "to regenerate the keystore file, and then re-import the user certificate(s) before restarting the LiveNX server again.", keyStoreFile.getName()));
                        }
                        LOGGER.warn(String.format("An outdated self-signed certificate was detected. Regenerating %s.", keyStoreFile.getName()));
                        generateCertAndStore(keyStoreFile, keyStore, keyStorePassword);
                    }
                } catch (IllegalStateException e) {
                    LOGGER.error("", e);
                    System.exit(1);
                } catch (InvalidNameException e) {
                    throw new CertificateException(e);
                } catch (Exception e) {
                    LOGGER.error(String.format("An exception occurred while trying to read the certificate in keystore %s.", keyStoreFile.getName()), e);
                    throw e;
                }
            } else {
                throw new IOException(String.format("%s is not a readable/writable file", keyStoreFile.getName()));
            }
        } else { // no keyStoreFile
            LOGGER.info("creating new ssl certificate");
            // Create a new keystore for the webserver's SSL certificate.
            keyStore.load(null, keyStorePassword);
            generateCertAndStore(keyStoreFile, keyStore, keyStorePassword);
        }
    }

    /**
     * True as soon as any alias other than "webserver" is found. An empty store, or one holding
     * only "webserver", gives false.
     */
    private static boolean hasOtherAliases(KeyStore keyStore)
                                                             throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!"webserver".equals(alias)) {
                return true;
            }
        }
        return false;
    }

    private static void generateCertAndStore(File keyStoreFile, KeyStore keyStore, char[] keyStorePassword)
                                                                                                           throws KeyStoreException, IOException, NoSuchAlgorithmException,
                                                                                                           CertificateException {
        // 36500 days is 100 years of 365 days.
        final int validityDays = 36500;
        // The pair is stored under "webserver", the alias that validation reads back.
        LaKeyStoreUtils.genKeyPair(keyStore, "webserver", keyStorePassword, validityDays, true);

        // FileOutputStream truncates the existing file, so the whole in-memory store, including
        // other entries, is rewritten.
        try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
            keyStore.store(out, keyStorePassword);
        }
    }

    // returns true if certificate is old LiveAction self-signed version, i.e. LiveAction Inc. or ActionPacked Networks.
    private static boolean isCertificateOldLiveActionSelfSignedOne(Certificate certificate)
                                                                                           throws InvalidNameException {
        // True only for an X.509 certificate whose issuer O attribute matches one of the two names
        // and whose signature algorithm differs from the current one.
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        // Have to make sure that the given certificate object is an X509 type of cert
        if (!(certificate instanceof X509Certificate)) {
            return false;
        }
        final X509Certificate x509Certificate = (X509Certificate) certificate;
        // Get the issuer info from the cert in the form of an X500 principal.
        final X500Principal issuer = x509Certificate.getIssuerX500Principal();
        // Format the X500 principal in RFC2253 format
        LdapName formattedIssuerName = new LdapName(issuer.getName(X500Principal.RFC2253));
        // Takes the first O attribute in RFC 2253 order. The name comparisons below are exact and
        // case-sensitive.
        Optional<Rdn> organizationNameOpt = formattedIssuerName.getRdns().stream().filter(r -> r.getType().equals("O")).findFirst();
        // Check for an issuer organization of "ActionPacked Networks" or "LiveAction Inc."
        boolean isLiveActionSelfSignedCertificate = organizationNameOpt.isPresent()
                && (organizationNameOpt.get().getValue().equals("ActionPacked Networks") || organizationNameOpt.get().getValue().equals("LiveAction Inc."));
        // If we think the cert is an older one then check the signature algorithm used for the cert
        return isLiveActionSelfSignedCertificate && !x509Certificate.getSigAlgName().equals(CURRENT_SELF_SIGNED_CERTIFICATE_ALG_NAME);
    }

}
