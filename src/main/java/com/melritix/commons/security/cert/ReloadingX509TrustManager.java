/*
 * Implements X509TrustManager by handing every check to a delegate built from a keystore file, and
 * rebuilds that delegate when the file changes. The constructor loads the file once, so a bad file
 * fails construction, then registers a file watcher whose events schedule or cancel a delayed
 * reload on a scheduler. A reload replaces the volatile delegate only after loading succeeds, so a
 * failed reload leaves the old delegate in use.
 */
package com.melritix.commons.security.cert;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.filewatch.FileWatchEventType;
import com.melritix.commons.io.filewatch.FileWatchService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This allows a set of trusted certificates to change automatically during runtime in order to accept new entries
 * or drop old entries.
 */
public final class ReloadingX509TrustManager implements X509TrustManager {

    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Events arriving within this window of the latest one collapse into one reload: two writes
     * 300 ms apart load the file once, about 1000 ms after the second.
     */
    private static final long RELOAD_DELAY_MILLIS = 1000;
    /**
     * With 2, a failed reload is retried once. The first failure sees attempts 1 and reschedules,
     * the second sees 2 and gives up until the next file event resets the count.
     */
    private static final int MAX_RELOAD_ATTEMPTS = 2;

    /**
     * Reloads run on this executor's threads, not on the watcher callback's thread.
     */
    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    private final File trustStoreFile;
    private final char[] trustStorePassword;
    /**
     * Volatile, so a delegate set by reload on a scheduler thread is seen by the next check on any
     * thread.
     */
    private volatile X509TrustManager trustManager;

    private final Object scheduleLock = new Object();
    /**
     * Holds the pending reload, if any, and is changed only under scheduleLock, so
     * cancel-and-replace is atomic between watcher and scheduler threads.
     */
    @GuardedBy("scheduleLock")
    private ScheduledFuture<?> scheduledReload;

    private final AtomicInteger reloadAttempts = new AtomicInteger();

    public ReloadingX509TrustManager(final File trustStoreFile, final String trustStorePassword)
            throws KeyStoreException, IOException {
        if (trustStoreFile == null) {
            throw new IllegalArgumentException("trustStoreFile is null");
        }
        if (trustStorePassword == null) {
            throw new IllegalArgumentException("trustStorePassword is null");
        }

        this.trustStoreFile = trustStoreFile;
        // The password is kept as chars so that every later reload can use it.
        this.trustStorePassword = trustStorePassword.toCharArray();

        // verify/cache certificates
        trustManager = loadTrustManager(trustStoreFile, this.trustStorePassword);

        // watch file for changes
        FileWatchService.getSharedInstance().watch(trustStoreFile, event -> {
            switch (event.getEventType()) {
            case CREATED:
            case MODIFIED:
                LOGGER.info(String.format("detected change in truststore %s", trustStoreFile));
                // A fresh change restarts the retry budget, even if the previous reload had given
                // up.
                reloadAttempts.set(0);
                scheduleReload();
                break;
            case DELETED:
                LOGGER.info(String.format("detected removed truststore %s", trustStoreFile));
                // Deletion drops any pending reload and keeps the last loaded delegate in use; a
                // later CREATED event schedules a new reload.
                cancelReload();
                break;
            default:
                // Only the three subscribed types are expected, and anything else is thrown out of
                // the callback.
                throw new RuntimeException("unhandled event type: " + event.getEventType());
            }

            return true;
        }, new FileWatchEventType[] {FileWatchEventType.CREATED, FileWatchEventType.MODIFIED, FileWatchEventType.DELETED});
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        // The delegate is read once per call, so a concurrent reload affects only later calls.
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    private void scheduleReload() {
        synchronized (scheduleLock) {
            // cancel(false) does not interrupt a running reload. When reload reschedules itself
            // for a retry, the future cancelled here is the one currently running, and it goes on
            // to finish.
            if (scheduledReload != null) {
                scheduledReload.cancel(false);
            }

            scheduledReload = SCHEDULER.schedule(this::reload,
                    RELOAD_DELAY_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void cancelReload() {
        synchronized (scheduleLock) {
            if (scheduledReload != null) {
                scheduledReload.cancel(false);
                scheduledReload = null;
            }
        }
    }

    private void reload() {
        // This attempt is counted before loading, so the check below sees 1 on the first failure
        // since the last reset.
        int attempts = reloadAttempts.incrementAndGet();

        try {
            // The field is assigned only when loading succeeds.
            trustManager = loadTrustManager(trustStoreFile, trustStorePassword);
            LOGGER.info(String.format("reloaded truststore %s", trustStoreFile));
        } catch (Exception e) {
            if(attempts < MAX_RELOAD_ATTEMPTS) {
                LOGGER.error(String.format("failed to reload truststore %s; will retry", trustStoreFile), e);
                scheduleReload();
            } else {
                LOGGER.error(String.format("failed to reload truststore %s; giving up", trustStoreFile), e);
            }
        }
    }
  
    private static X509TrustManager loadTrustManager(final File trustStoreFile, final char[] trustStorePassword)
            throws KeyStoreException, IOException {
        if (trustStoreFile == null) {
            throw new IllegalArgumentException("trustStoreFile is null");
        }
        if (trustStorePassword == null) {
            throw new IllegalArgumentException("trustStorePassword is null");
        }

        try {
            // Uses the platform's default keystore type and, below, the default trust algorithm.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(trustStoreFile);
                    BufferedInputStream bin = new BufferedInputStream(in)) {
                trustStore.load(bin, trustStorePassword);
            }

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);

            TrustManager[] managers = factory.getTrustManagers();
            // Returns the first X509TrustManager the factory offers; if there is none, the
            // NoSuchAlgorithmException is wrapped below into KeyStoreException.
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509TrustManager) {
                    return (X509TrustManager) managers[i];
                }
            }
            throw new NoSuchAlgorithmException("No X509TrustManager in TrustManagerFactory");
        }
        catch (KeyStoreException kse) {
            // KeyStoreException and IOException pass through unchanged. Others, such as a
            // CertificateException from load, become KeyStoreException, so the method throws only
            // its two declared checked types.
            throw kse;
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (Exception e) {
            throw new KeyStoreException("failed to initialize trust manager", e);
        }
    }

}
