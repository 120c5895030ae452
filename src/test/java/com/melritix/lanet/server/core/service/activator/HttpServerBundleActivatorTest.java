/*
 * Starts the web server through the activator's startHttpServer method, with the port taken from
 * application.properties. It then fetches the login page over HTTPS on that port and expects 200
 * rather than a redirect. Every collaborator the method asks for is a proxy whose handler returns
 * null, and the server is stopped in finally whatever the outcome.
 */
package com.melritix.lanet.server.core.service.activator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.msi.connection.MyTrustManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpServerBundleActivatorTest {

    @Test
    void theWebServerAnswersOnAnHttpServerPortOtherThan443(@TempDir File dataDir) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the web server can
        // bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File configDir = new File(dataDir, "config");
        configDir.mkdirs();
        // Written before initialize, which is handed this config directory, so the port setting is
        // in place when the server starts.
        Files.writeString(new File(configDir, "application.properties").toPath(), "httpserver.port=" + port + "\n");
        ApplicationProperties.initialize(configDir, dataDir);
        // Two levels up from the login page on the test classpath; this folder is passed to
        // FileLocationsImpl as the resources location.
        File resources = new File(getClass().getResource("/LiveActionWebServer/login.htm").toURI()).getParentFile().getParentFile();

        HttpServerBundleActivator activator = new HttpServerBundleActivator();
        // The method is not accessible from the test, so it is looked up by its exact parameter
        // types and opened with setAccessible; a change to that signature makes getDeclaredMethod
        // throw NoSuchMethodException.
        Method startHttpServer = HttpServerBundleActivator.class.getDeclaredMethod("startHttpServer",
                HierarchyMonitorModel.class, SdfConfigManager.class, FileLocations.class, AdvisoryManager.class, RemoteServerServices.class);
        startHttpServer.setAccessible(true);
        startHttpServer.invoke(activator, none(HierarchyMonitorModel.class), none(SdfConfigManager.class), new FileLocationsImpl(dataDir, dataDir, resources),
                none(AdvisoryManager.class), none(RemoteServerServices.class));
        try {
            HttpsURLConnection page = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/login.htm").openConnection();
            SSLContext anyCertificate = SSLContext.getInstance("TLS");
            // The context trusts through MyTrustManager alone, and the verifier below accepts any
            // host name, since the request goes to the bare loopback address.
            anyCertificate.init(null, new TrustManager[] {new MyTrustManager()}, null);
            page.setSSLSocketFactory(anyCertificate.getSocketFactory());
            page.setHostnameVerifier((host, session) -> true);
            // Without this, a redirect would be followed and the final page's status reported. The
            // Location header is passed as the assertion message, so a redirect shows where it
            // pointed.
            page.setInstanceFollowRedirects(false);

            assertEquals(200, page.getResponseCode(), page.getHeaderField("Location"));
        } finally {
            activator.doStop(null);
        }
    }

    /**
     * Every method of the returned proxy answers null; a method declared with a primitive return
     * type would throw NullPointerException when called.
     */
    private static <T> T none(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }
}
