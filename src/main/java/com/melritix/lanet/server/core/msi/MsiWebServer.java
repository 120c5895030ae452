package com.melritix.lanet.server.core.msi;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.msi.connection.MyTrustManager;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
*
* MsiWebServer is the implementation of Sun HTTPS server used as a base to listen for MSI Notification.
*
*/

public class MsiWebServer {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * The server field is static, so each new instance replaces it. start and stop act on the last
    * server created.
    */
   private static HttpsServer server = null;

   private static String CAFolderPath = ApplicationProperties.getProperty("msi.ca.certificate.dir");
   private static String CAFileName = ApplicationProperties.getProperty("msi.ca.certificate.filename");
   private static String CAFilePass = ApplicationProperties.getProperty("msi.ca.certificate.password");

   private static String idFileName = "admin.p12";
   private Thread thread;

   static {
       // An unset password becomes empty so that toCharArray below does not throw.
       if(CAFilePass == null)
       {
           CAFilePass = "";
       }
   }


    /**
     * Creates the HTTPS server listening for notifications on the given port.
     * @throws IOException if the keystore cannot be read or the server cannot be created
     * @throws java.security.cert.CertificateException an exception for issues with certificate opening
     * @throws NoSuchAlgorithmException an exception for used algorithm inconsistent with expectation
     */

    public MsiWebServer(MsiEndpointDistributedService service, int port) throws IOException,
            NoSuchAlgorithmException,
            CertificateException,
            UnrecoverableKeyException,
            KeyManagementException,
            KeyStoreException {

        //initiate a new SSLContext object and using the desire protocol
        SSLContext ctx = initContext();

        //check that the service is not null
        ValidationUtils.checkNull(service);

        // 50 is the backlog of pending connections.
        server = HttpsServer.create(new InetSocketAddress(port), 50);
        //context used for URL filtering !
        server.createContext("/notifications", service);
        // A null executor makes the server use its default, which runs handlers on the thread
        // started by start().
        server.setExecutor(null); // creates a default executor

        server.setHttpsConfigurator (new HttpsConfigurator(ctx));
        // This replaces the configurator set on the line above. Only this one, with client auth
        // and protocol filtering, applies.
        server.setHttpsConfigurator (new HttpsConfigurator(ctx) {
            @Override
            public void configure (HttpsParameters params) {
                SSLParameters sslparams = getSSLContext().getDefaultSSLParameters ();
                // Clients must present a certificate, or the handshake fails.
                sslparams.setNeedClientAuth(true);
                params.setSSLParameters(sslparams);

                List<String> protocols = new ArrayList<String>(Arrays.asList(
                        params.getProtocols()));
                // Drops SSLv3 from the offered protocols. This does nothing if it is not in the
                // list.
                protocols.remove("SSLv3");
                String[] protoArray = protocols.toArray(new String[protocols.size()]);
                params.setProtocols(protoArray);
            }
        });
    }

    /**
     * Starts the server
     */
    public void start(){
    	if (server != null) {
    		server.start();
    	}

    }

    public void stop(){
    	if (server != null) {
    		// A delay of 0 stops at once, without waiting for exchanges in progress.
    		server.stop(0);
    	}
    }

    /**
     * Init the low level HTTPS context from the PKCS12 keystore, if one is configured
     * @return SSL Context
    *
    * @exception java.security.NoSuchAlgorithmException the exception raised while trying unsupported algorithm that get a SSL context
    * @throws FileNotFoundException an exception raised when the keystore file is missing
    * @throws CertificateException an exception for taking the passwd for the keystore inconsistent
    * @throws IOException an exception raised when the keystore opening and loading fails
    * @throws KeyStoreException an exception raised by the keystore is involved in a fail operation
    * @throws KeyManagementException an exception that refer the key used in the keystore
    */

    private SSLContext initContext() throws NoSuchAlgorithmException,
            CertificateException,
            FileNotFoundException, IOException,
            UnrecoverableKeyException,
            KeyStoreException,
            KeyManagementException {

        SSLContext ctx = SSLContext.getInstance("TLS");

        // Both the folder and file name properties are needed to load keys. Otherwise the context
        // is returned without init.
        if (CAFolderPath != null && CAFileName != null) {
            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            File caFile = new File(CAFolderPath + "/"+ CAFileName);
            try (FileInputStream keyStoreStream = new FileInputStream(caFile.getPath())) {
                keyStore.load(keyStoreStream, CAFilePass.toCharArray());
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The keystore password also unlocks the private key.
            kmf.init(keyStore, CAFilePass.toCharArray());

            ctx = SSLContext.getInstance("TLS");

            MyTrustManager manager= new MyTrustManager();
            TrustManager[] mytm={manager};

            // A null SecureRandom selects the default source.
            ctx.init(kmf.getKeyManagers(), mytm, null);
        }

        return ctx;
    }


}
