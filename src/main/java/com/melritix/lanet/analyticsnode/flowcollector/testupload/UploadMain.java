/*
 * A command-line client that uploads one local file to the test upload server and logs its size,
 * elapsed time and throughput. main calls upload, which checks that the file is readable, builds
 * an HttpClientContext that may carry basic-auth credentials, and times uploadAsMultipart.
 * uploadAsEntity is an alternative that posts the raw file to /upload instead of /multipart. In
 * both upload methods the response handler turns a status of 300 or above into an
 * HttpResponseException. The constants choose the scheme, port and authentication once at class
 * load.
 */
package com.melritix.lanet.analyticsnode.flowcollector.testupload;

import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.analyticsnode.flowcollector.HttpClientManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadMain {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final File FILE = new File("c:\\dev\\ParquetFlows\\test.txt");

    private static final String HOST = "localhost";
    private static final int INSECURE_PORT = 8080;
    private static final int SECURE_PORT = 8443;
    private static final boolean SECURE = true;

    /**
     * SECURE picks https with port 8443 or http with 8080, the two connector ports opened by
     * UploadServerMain.
     */
    private static final String SCHEME = SECURE ? "https" : "http";
    private static final int PORT = SECURE ? SECURE_PORT : INSECURE_PORT;

    /**
     * These paths match the servlet mappings in UploadServerMain: /upload for UploadFileServlet
     * and /multipart for MultipartServlet.
     */
    private static final URI UPLOAD_ENTITY_URI = URI.create(String.format("%s://%s:%s/upload", SCHEME, HOST, PORT));
    private static final URI UPLOAD_MULTIPART_URI =
            URI.create(String.format("%s://%s:%s/multipart", SCHEME, HOST, PORT));

    private static final boolean USE_AUTHENTICATION = true;
    private static final boolean USE_PREEMPTIVE_AUTHENTICATION = true;
    /**
     * When authentication is off this is null, and createContext then returns a context without
     * credentials.
     */
    private static final Credentials CREDENTIALS = USE_AUTHENTICATION ?
            new UsernamePasswordCredentials("tester", "test123") : null;

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender(Level.DEBUG, Log4jPattern.FULL);

        try {
            upload(FILE);
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            System.exit(0);
        }
    }

    private static void upload(File file) throws Exception {
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            LOGGER.warn("not a readable file: " + file);
            return;
        }
        HttpClientContext context = createContext();

        long size = file.length();
        MetricSystemFormat sizeFormat = new MetricSystemFormat("b", true);
        MetricSystemFormat rateFormat = new MetricSystemFormat("b/s", true);
        LOGGER.info(String.format("uploading %s [%s]", file, sizeFormat.format(size)));

        long startNanos = System.nanoTime();

        uploadAsMultipart(file, context);

        long elapsedNanos = System.nanoTime() - startNanos;
        // Bytes are scaled to bytes per second. For example, 10,000,000 bytes in 2,000,000,000 ns
        // gives 5,000,000 b/s.
        double ratePerSecond = size * 1_000_000_000.0 / elapsedNanos;
        LOGGER.info(String.format("uploaded %s [%s] in %,.1f at %s",
                file,
                sizeFormat.format(size),
                elapsedNanos / 1_000_000_000.0,
                rateFormat.format(ratePerSecond)));
    }

    /**
     * Sends the file as the whole request body, which UploadFileServlet only counts against
     * Content-Length.
     */
    private static void uploadAsEntity(File file, HttpClientContext _context) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (_context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            LOGGER.warn("not a readable file: " + file);
            return;
        }
        HttpClientManager manager = new HttpClientManager();

        HttpPost post = new HttpPost(UPLOAD_ENTITY_URI);

        post.setEntity(new FileEntity(file));

        final HttpClientContext context = _context;
        CloseableHttpClient client = manager.getHttpClient();
        LOGGER.info(String.format("Executing HTTP POST to %s", UPLOAD_ENTITY_URI));
        // A new client is made on each call and closed by try-with-resources once the single
        // request completes.
        try (client) {
            // The handler returns null because only the status matters. The exception thrown for a
            // status of 300 or above propagates out of execute to the caller.
            client.execute(post, (response) -> {
                LOGGER.info(String.format("response status: " + response.getStatusLine()));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() >= 300) {
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }
                return null;
            }, context);
        }
    }

    private static HttpClientContext createContext() {
        HttpClientContext context = HttpClientContext.create();
        if (CREDENTIALS != null) {
            // the credentials provider is added to the context after creation

            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers the same credentials to any host, port and realm that asks for
            // them.
            credentialsProvider.setCredentials(AuthScope.ANY, CREDENTIALS);

            context.setCredentialsProvider(credentialsProvider);

            // Putting a BasicScheme in the auth cache makes the client send the Authorization
            // header on the first request. Without it, the first request goes out without
            // credentials and is answered with a 401 challenge before a retry.
            if (USE_PREEMPTIVE_AUTHENTICATION) {
                // auth cache provides preemptive auth
                AuthCache authCache = new BasicAuthCache();

                BasicScheme basicAuth = new BasicScheme();
                // The cache is keyed by host, so this must match the scheme, host and port of the
                // upload URIs, or the cached scheme is not found.
                HttpHost host = new HttpHost(HOST, PORT, SCHEME);
                authCache.put(host, basicAuth);

                context.setAuthCache(authCache);
            }
        }
        return context;
    }

    private static void uploadAsMultipart(File file, HttpClientContext _context) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (_context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            LOGGER.warn("not a readable file: " + file);
            return;
        }
        HttpClientManager manager = new HttpClientManager();

        HttpPost post = new HttpPost(UPLOAD_MULTIPART_URI);

        // single part multipart file
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.STRICT)
                .addTextBody("node_id", "testnode")
                .addTextBody("data_type", "netflow")
                .addBinaryBody("file", file);
        post.setEntity(builder.build());

        final HttpClientContext context = _context;
        CloseableHttpClient client = manager.getHttpClient();
        LOGGER.info(String.format("Executing HTTP POST to %s", UPLOAD_MULTIPART_URI));
        try (client) {
            client.execute(post, (response) -> {
                LOGGER.info(String.format("response status: " + response.getStatusLine()));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() >= 300) {
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }
                return null;
            }, context);
        }
    }

}
