/*
 * Uploads files to a remote HTTP endpoint one at a time and deletes each one after it is sent.
 * Callers queue files with requestUploadAndDelete, and tasks on a single upload executor take the
 * head file, post it as a multipart request (with basic authentication when credentials are set),
 * remove and delete it on success, then submit themselves again for the next file. A failure
 * leaves the file at the head of the queue and suspends uploading for five minutes before trying
 * again. The upload URI and credentials live in an immutable Config swapped through a volatile
 * field, and each change is handed to a separate executor that writes it to a property store when
 * one is present.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.jcip.annotations.Immutable;

import org.apache.camel.util.FileUtil;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The queue, the suspended flag and the HTTP context are read and written only inside tasks passed
 * to uploadExecutor, which is why they carry no lock; only config is shared with caller threads,
 * through a volatile field holding an immutable Config.
 */
@ThreadSafe
public final class UploadManagerImpl implements UploadManager {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * 5 * 60 * 1000 = 300,000 ms, so a failed upload is retried five minutes later.
     */
    private final static long UPLOAD_RETRY_INTERVAL_MILLIS = 5 * 60 * 1000;

    private final static String DATA_TYPE = "netflow";
    /**
     * With this set, createContext adds a BasicScheme for the target host to the auth cache, so
     * HttpClient sends the Authorization header on the first request instead of waiting for a 401
     * challenge.
     */
    private static final boolean USE_PREEMPTIVE_AUTHENTICATION = true;

    /**
     * Set to null by the only constructor, so the write-config tasks return without storing
     * anything.
     */
    private final PropNodeStore propNodeStore;
    private final HttpClientManager httpClientManager;
    /**
     * Replaced as a whole, never mutated: writers build a new Config under configWriteLock, and
     * readers on the upload thread see either the old or the new triple.
     */
    private volatile Config config;

    /**
     * Keeps the assignment of config and the submission of its write task together, so the write
     * tasks are queued in the same order as the assignments.
     */
    private final Object configWriteLock = new Object();
    private final SerialExecutor configWriteExecutor = new SkipToLastSerialExecutor("UploadManager.ConfigWriteTask");

    private final SerialExecutor uploadExecutor = new SerializingExecutor("UploadManager.UploadTask");
    /**
     * True while a failed upload waits out the retry delay; doUpload returns at once while it is
     * set, and new files still join the queue.
     */
    private boolean suspended;
    private final Deque<File> uploadQueue = new ArrayDeque<>();
    /**
     * Built from config by the first doUpload that needs it, and set back to null on the upload
     * thread whenever the URI or credentials change so the next upload rebuilds it.
     */
    private HttpClientContext context; // lazy-initialized

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public UploadManagerImpl(
            @Nonnull HttpClientManager httpClientManager,
            @Nonnull NodeId nodeId,
            @Nonnull URI uploadUri,
            @Nonnull UsernamePasswordCredentials credentials) throws PropNodeStoreException {
        if (httpClientManager == null) {
            throw new IllegalArgumentException("httpClientManager is null");
        }

        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }

        if (uploadUri == null) {
            throw new IllegalArgumentException("uploadUri is null");
        }

        if (credentials == null) {
            throw new IllegalArgumentException("credentials is null");
        }

        // Leaves the instance without a backing store; config lives only in memory.
        propNodeStore = null;
        this.httpClientManager = httpClientManager;
        config = new Config(nodeId, uploadUri, credentials);

        LOGGER.info("using upload uri: " + uploadUri);
    }


    @Override
    public void setUploadUri(@Nullable URI uploadUri) {
        // Once the synchronizer refuses the acquire, the manager is closed and the change is
        // rejected; the finally block releases only after a successful acquire.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("upload manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                config = config.setUploadUri(uploadUri);
                configWriteExecutor.execute(makeWriteConfigTask(config));
            }

            LOGGER.info("using upload uri: " + uploadUri);

            // The reset runs on the upload thread, because context is only touched there, and it
            // is queued before the doUpload below so that upload builds a context for the new
            // host.
            uploadExecutor.execute(() -> {
                context = null;
            });
            // A null URI disables uploads, and doUpload would return at once, so no upload task is
            // queued for it.
            if (uploadUri != null) {
                uploadExecutor.execute(this::doUpload);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }


    @Override
    public void setCredentials(@Nullable UsernamePasswordCredentials credentials) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("upload manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                config = config.setCredentials(credentials);
                configWriteExecutor.execute(makeWriteConfigTask(config));
            }
            // Unlike setUploadUri this does not start an upload; queued files go out with the new
            // credentials on the next doUpload, for example when another file is requested or a
            // retry fires.
            uploadExecutor.execute(() -> {
                context = null;
            });
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void requestUploadAndDelete(@Nonnull File file) throws IOException {
        // Checked on the caller's thread so an unreadable file fails fast with an IOException
        // instead of being logged and dropped later on the upload thread.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IOException("not a readable file: " + file);
        }

        // Adding to the queue inside the task keeps uploadQueue confined to the upload thread, so
        // the ArrayDeque needs no lock.
        uploadExecutor.execute(() -> {
            uploadQueue.addLast(file);
            doUpload();
        });
    }


    /* this method runs on the upload executor thread */
    private void doUpload() {
        // Returning here leaves the queue untouched; files stay pending until the retry task
        // clears suspended or, during shutdown, are not sent at all.
        if (suspended || shutdownSynchronizer.isShuttingDown()) {
            return;
        }

        final NodeId nodeId = config.nodeId;
        if (nodeId == null) {
            return;
        }

        final URI uploadUri = config.uploadUri;
        if (uploadUri == null) {
            // uploads are disabled
            return;
        }

        // Peek, not poll: the file stays at the head until it is sent or found unreadable, so a
        // failed upload is retried with the same file.
        File file = uploadQueue.peekFirst();
        if (file == null) {
            // nothing to do; uploads not pending
            return;
        }

        try {
            if (context == null) {
                context = createContext(config, uploadUri);
            }

            // A file that vanished or became unreadable after it was queued is dropped from the
            // queue with a warning, and processing moves on to the next file.
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                LOGGER.warn("not a readable file: " + file);
                uploadQueue.removeFirst();
            } else {
                long fileSize = file.length();
                MetricSystemFormat msf = new MetricSystemFormat("b", true);
                MetricSystemFormat msfr = new MetricSystemFormat("b/s", true);

                long begin = System.nanoTime();
                upload(uploadUri, context, nodeId, DATA_TYPE, file);
                long end = System.nanoTime();
                double elapsedNanos = (end - begin);

                // Converts the elapsed nanoseconds to a rate: 10,000,000 bytes in 2,000,000,000 ns
                // gives 10,000,000 * 1e9 / 2e9 = 5,000,000 b/s, logged with an elapsed time of
                // 2.0.
                double bytesPerSecond = ((double) fileSize * 1000000000.0) / elapsedNanos;
                LOGGER.info(String.format("uploaded %s [%s] in %,.1f at %s",
                        file,
                        msf.format(fileSize),
                        elapsedNanos / 1000000000.0,
                        msfr.format(bytesPerSecond)));

                // The file leaves the queue only after upload returned without an exception, and
                // it is deleted only then.
                uploadQueue.removeFirst();
                tryDelete(file);
            }

            // this enqueues the task again at the end of the task queue
            uploadExecutor.execute(this::doUpload);
        } catch (Exception e) {
            // Any exception, including an HTTP status of 300 or more turned into
            // HttpResponseException by upload, lands here; the file stays at the head of the queue
            // and uploading pauses for UPLOAD_RETRY_INTERVAL_MILLIS.
            LOGGER.error("upload failed; will retry in " + new TimeIntervalFormat().format(UPLOAD_RETRY_INTERVAL_MILLIS), e);
            suspended = true;
            // The retry runs on uploadExecutor, so clearing suspended and calling doUpload happen
            // on the same thread as the other queue work.
            onExecutorWithDelay(uploadExecutor, UPLOAD_RETRY_INTERVAL_MILLIS, () -> {
                suspended = false;
                doUpload();
            });
        }
    }


    /* this method runs on the upload executor thread or from verifyAnalyticsNodeCloudServer */
    private static HttpClientContext createContext(Config config, URI uri) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }

        HttpClientContext context = HttpClientContext.create();

        UsernamePasswordCredentials credentials = config.getCredentials();
        if (credentials != null) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();

            // AuthScope.ANY offers these credentials to any host, port and realm that challenges
            // the request.
            credsProvider.setCredentials(AuthScope.ANY, credentials);
            context.setCredentialsProvider(credsProvider);

            if (USE_PREEMPTIVE_AUTHENTICATION) {
                AuthCache authCache = new BasicAuthCache();
                BasicScheme basicAuth = new BasicScheme();
                // The auth cache is keyed by host, port and scheme, so these must match the
                // request target for preemptive authentication to apply; getHost and getPort fill
                // in defaults when the URI leaves them out.
                HttpHost targetHost = new HttpHost(getHost(uri), getPort(uri), uri.getScheme());
                authCache.put(targetHost, basicAuth);
                context.setAuthCache(authCache);
            }
        }

        return context;
    }


    private static String getHost(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }

        // A URI without a host, such as an opaque one, falls back to the name "unknown" so an
        // HttpHost can still be built, with a warning logged.
        String host = uri.getHost();
        if (host == null) {
            LOGGER.warn("uri contains no host!");
            host = "unknown";
        }

        return host;
    }


    private static int getPort(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }

        int port = uri.getPort();
        if (port == -1) { // -1 means no port was specified in uri
            switch (uri.getScheme().toLowerCase()) {
                case "http":
                    port = 80;
                    break;
                case "https":
                    port = 443;
                    break;
                default:
                    LOGGER.warn(String.format("can't determine port for unknown uri scheme: %s!", uri.getScheme()));
                    port = 0;
                    break;
            }
        }

        return port;
    }


    private static void onExecutorWithDelay(Executor executor, long delayMillis, Runnable task) {
        // Only the handoff runs on the shared scheduler; the task itself is passed to the given
        // executor, so upload-thread state is still touched from that executor alone.
        ThreadManagement.getSharedScheduledExecutorService().schedule(() -> {
            executor.execute(task);
        }, delayMillis, TimeUnit.MILLISECONDS);
    }


    private void tryDelete(@Nonnull File file) {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }

        // If deletion fails, deleteOnExit asks the JVM to try again at normal termination; the
        // file is already off the queue, so it is not uploaded again.
        if (!file.delete()) {
            LOGGER.warn("file could not be deleted: " + file);
            file.deleteOnExit();
        }
    }


    @Override
    public void close() {
        // Only the call for which shutdown() returns true runs the teardown; after waiting on the
        // synchronizer it drains the config writer first and then the upload executor.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();

            configWriteExecutor.shutdownAndWait();
            uploadExecutor.shutdownAndWait();
        }
    }


    /* this method runs on the upload executor thread */
    private void upload(
            @Nonnull URI uploadUri,
            @Nonnull HttpClientContext context,
            @Nonnull NodeId nodeId,
            @Nonnull String dataType,
            @Nonnull File file) throws IOException {
        if (uploadUri == null) {
            throw new IllegalArgumentException("uploadUri is null");
        }

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }

        if (dataType == null) {
            throw new IllegalArgumentException("dataType is null");
        }

        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }

        // If the file disappeared between the check in doUpload and here, nothing is sent and the
        // method returns normally, so the caller treats the file as done.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            LOGGER.warn("not a readable file: " + file);
        } else {
            HttpPost request = createHttpPostRequestForUpload(uploadUri, file, nodeId);

            CloseableHttpClient httpClient = httpClientManager.getHttpClient();
            try {
                // The response handler turns any status of 300 or more, such as a 302 redirect or
                // 401 rejection, into an HttpResponseException, which doUpload catches to schedule
                // a retry; a 2xx response returns null since the body is not needed.
                httpClient.execute(request, (response) -> {
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() >= 300) {
                        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                    }

                    return null;
                }, context);
            } finally {
                // A client is obtained from httpClientManager for each upload and closed after it,
                // whatever the outcome.
                httpClient.close();
            }
        }
    }


    private static Config readConfig(PropNodeStore propNodeStore) throws PropNodeStoreException {
        if (propNodeStore == null) {
            throw new IllegalArgumentException("propNodeStore is null");
        }

        // With no "upload-manager" child this yields a Config with every field null; a stored
        // "upload-uri" that is not valid URI syntax becomes a PropNodeStoreException with the
        // cause attached.
        return propNodeStore.perform(root -> {
            try {
                if (!root.hasChild("upload-manager")) {
                    return new Config();
                } else {
                    PropNode un = root.getChild("upload-manager");

                    String uploadUriStr = un.getString("upload-uri", null);
                    URI uploadUri = (uploadUriStr != null) ? new URI(uploadUriStr) : null;
                    NodeId nodeId = null;
                    String userName = null;
                    String password = null;
                    return new Config(nodeId, uploadUri, new UsernamePasswordCredentials(userName, password));
                }
            } catch (URISyntaxException use) {
                throw new PropNodeStoreException("", use);
            }
        });
    }


    private static void writeConfig(PropNodeStore propNodeStore, Config config) throws PropNodeStoreException {
        // note: this is only called from within the executor thread, so this doesn't need to be synchronized

        propNodeStore.perform(root -> {
            PropNode un = root.getOrAddChild("upload-manager");

            // Only the upload URI is stored, and only when it is non-null; a null URI leaves any
            // earlier stored value in place, and credentials are not written.
            URI uploadUri = config.getUploadUri();
            if (uploadUri != null) {
                un.putString("upload-uri", uploadUri.toString());
            }

            return null;
        });
    }


    /* this method may be called from multiple threads */
    private Runnable makeWriteConfigTask(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        // The task captures the Config it was given, so it writes that snapshot even if config has
        // been replaced again before it runs.
        return () -> {
            // note: this only runs with the configWriteExecutor thread
            if (propNodeStore == null) {
                return; // no store to save the config to
            }
            try {
                writeConfig(propNodeStore, config);
            } catch (PropNodeStoreException pnse) {
                LOGGER.error("failed to save config manager data", pnse);
            }
        };
    }


    public static void verifyAnalyticsNodeCloudServer(@Nonnull URI uploadUri, @Nonnull String userName, @Nonnull String password) throws IOException {
        ValidationUtils.checkNull(uploadUri, "uploadUri is null");
        ValidationUtils.checkNull(userName, "userName is null");
        ValidationUtils.checkNull(password, "password is null");

        // A throwaway Config with a random node id, built only to share createContext with the
        // regular upload path.
        Config config = new Config( // a temporary config
                new NodeId(UUID.randomUUID()),
                uploadUri,
                new UsernamePasswordCredentials(userName, password));
        HttpClientContext context = createContext(config, uploadUri);

        // Posts a new, empty temporary file so the check exercises the same multipart request as a
        // real upload.
        File file = File.createTempFile("testUpload", ".txt");
        HttpPost request = createHttpPostRequestForUpload(uploadUri, file, config.nodeId);

        LOGGER.info(String.format("Executing HTTP POST to %s to verify the URI and credentials.", uploadUri.toString()));
        // Uses its own HttpClientManager, so the check works without an UploadManagerImpl
        // instance; a status of 300 or more surfaces to the caller as an HttpResponseException.
        try (CloseableHttpClient httpClient = new HttpClientManager().getHttpClient()) {
            httpClient.execute(request, (response) -> {
                LOGGER.info(String.format("response status: %s", response.getStatusLine()));

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() >= 300) {
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }

                return null;
            }, context);
        } finally {
            // The temporary file is removed whether the request succeeded or threw.
            FileUtil.deleteFile(file);
        }
    }


    private static HttpPost createHttpPostRequestForUpload(@Nonnull URI uploadUri, @Nonnull File file, @Nonnull NodeId nodeId) {
        ValidationUtils.checkNull(uploadUri, "uploadUri is null");
        ValidationUtils.checkNull(file, "file is null");
        ValidationUtils.checkNull(nodeId, "nodeId is null");

        HttpPost request = new HttpPost(uploadUri);

        // Builds three parts, node_id and data_type as text and the file as binary, with strict
        // multipart formatting; data_type is always DATA_TYPE.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        builder.addTextBody("node_id", nodeId.toString());
        builder.addTextBody("data_type", DATA_TYPE);
        builder.addBinaryBody("file", file);
        request.setEntity(builder.build());

        return request;
    }


    @Immutable
    private static class Config {
        private final NodeId nodeId;
        private final URI uploadUri;
        private final UsernamePasswordCredentials credentials;

        public Config() {
            this(null, null, null);
        }

        public Config(NodeId nodeId, URI uploadUri, UsernamePasswordCredentials credentials) {
            this.nodeId = nodeId;
            this.uploadUri = uploadUri;
            this.credentials = credentials;
        }

        public URI getUploadUri() {
            return uploadUri;
        }

        public UsernamePasswordCredentials getCredentials() {
            return credentials;
        }

        /**
         * Returns a new Config and leaves this one unchanged, which is what lets readers hold a
         * reference without locking.
         */
        public Config setUploadUri(URI uploadUri) {
            return new Config(nodeId, uploadUri, credentials);
        }

        public Config setCredentials(UsernamePasswordCredentials credentials) {
            return new Config(nodeId, uploadUri, credentials);
        }
    }
}
