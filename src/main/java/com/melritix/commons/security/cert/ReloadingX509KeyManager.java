/*
 * Serves TLS key and certificate lookups from a keystore file and swaps in a freshly built
 * delegate when that file changes. The constructor loads the keystore once and throws on a bad
 * file or password, then registers a watcher with the shared file watch service. CREATED and
 * MODIFIED events reset the attempt counter and schedule a reload one second later, while DELETED
 * cancels any pending reload. Every lookup method forwards to the current volatile delegate.
 * Reloads run on the shared scheduler; a failed reload schedules itself once more before giving
 * up.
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
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This allows the local key and certificate chain to change automatically during runtime, so a
 * replaced keystore is picked up without a restart. It is the key side of
 * {@link ReloadingX509TrustManager}.
 * <p>
 * It extends X509ExtendedKeyManager because SSLEngine based connections ask for an alias through
 * the chooseEngine methods.
 */
public final class ReloadingX509KeyManager extends X509ExtendedKeyManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Same reload policy as the trust manager: a burst of file events becomes one reload, with at
     * most one retry.
     */
    private static final long RELOAD_DELAY_MILLIS = 1000;
    /**
     * The first try counts as well: attempt 1 fails and schedules a retry, then attempt 2 fails
     * and gives up, because 2 < 2 is false.
     */
    private static final int MAX_RELOAD_ATTEMPTS = 2;

    /**
     * Reloads run on this shared executor, not inside the file watch callback.
     */
    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    private final File keyStoreFile;
    /**
     * Kept as char arrays for the life of the object because every reload needs them again.
     */
    private final char[] keyStorePassword;
    private final char[] keyPassword;
    /**
     * Replaced whole on each reload, never mutated.
     */
    private volatile X509ExtendedKeyManager keyManager;

    /**
     * Guards only scheduledReload, so scheduling and cancelling from the watch callback and from a
     * failing reload on the scheduler cannot interleave and leave two reloads pending.
     */
    private final Object scheduleLock = new Object();
    @GuardedBy("scheduleLock")
    private ScheduledFuture<?> scheduledReload;

    /**
     * Incremented at the start of each reload run and reset to 0 by each create or modify event.
     */
    private final AtomicInteger reloadAttempts = new AtomicInteger();

    /**
     * The initial load comes before the watch call, so if it throws, no watcher is ever registered
     * for this keystore.
     */
    public ReloadingX509KeyManager(final File keyStoreFile, final String keyStorePassword, final String keyPassword)
            throws KeyStoreException, IOException {
        if (keyStoreFile == null) {
            throw new IllegalArgumentException("keyStoreFile is null");
        }
        if (keyStorePassword == null) {
            throw new IllegalArgumentException("keyStorePassword is null");
        }
        if (keyPassword == null) {
            throw new IllegalArgumentException("keyPassword is null");
        }

        this.keyStoreFile = keyStoreFile;
        // toCharArray returns a new array, so these fields do not share storage with the caller's
        // strings.
        this.keyStorePassword = keyStorePassword.toCharArray();
        this.keyPassword = keyPassword.toCharArray();

        // verify/cache keys
        keyManager = loadKeyManager(keyStoreFile, this.keyStorePassword, this.keyPassword);

        // watch file for changes
        FileWatchService.getSharedInstance().watch(keyStoreFile, event -> {
            switch (event.getEventType()) {
            case CREATED:
            case MODIFIED:
                LOGGER.info(String.format("detected change in keystore %s", keyStoreFile));
                // Restarting the count gives a fresh change its full two attempts, even after an
                // earlier reload gave up.
                reloadAttempts.set(0);
                scheduleReload();
                break;
            case DELETED:
                LOGGER.info(String.format("detected removed keystore %s", keyStoreFile));
                // The last loaded keys stay in use while the file is absent.
                cancelReload();
                break;
            // Only the three event types registered below are expected; any other type throws from
            // the callback.
            default:
                throw new RuntimeException("unhandled event type: " + event.getEventType());
            }

            return true;
        }, new FileWatchEventType[] {FileWatchEventType.CREATED, FileWatchEventType.MODIFIED, FileWatchEventType.DELETED});
    }

    /**
     * Each call reads the volatile field once, so that single lookup runs against one whole
     * delegate, old or new.
     */
    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        return keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyType, final Principal[] issuers, final SSLEngine engine) {
        return keyManager.chooseEngineClientAlias(keyType, issuers, engine);
    }

    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine engine) {
        return keyManager.chooseEngineServerAlias(keyType, issuers, engine);
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        return keyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return keyManager.getPrivateKey(alias);
    }

    /**
     * Each call pushes the reload back: events 200 ms apart keep cancelling and rescheduling, so
     * the load runs only once the file has been quiet for 1000 ms.
     */
    private void scheduleReload() {
        synchronized (scheduleLock) {
            if (scheduledReload != null) {
                // Passing false lets a reload that has already started run to its end; only one
                // that has not yet started is dropped.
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

    /**
     * Runs on the scheduler thread; a retry goes through scheduleReload, which replaces the
     * finished future stored in scheduledReload.
     */
    private void reload() {
        int attempts = reloadAttempts.incrementAndGet();

        try {
            // On failure the previous manager keeps serving handshakes.
            keyManager = loadKeyManager(keyStoreFile, keyStorePassword, keyPassword);
            LOGGER.info(String.format("reloaded keystore %s", keyStoreFile));
        } catch (Exception e) {
            if (attempts < MAX_RELOAD_ATTEMPTS) {
                LOGGER.error(String.format("failed to reload keystore %s; will retry", keyStoreFile), e);
                scheduleReload();
            } else {
                LOGGER.error(String.format("failed to reload keystore %s; giving up", keyStoreFile), e);
            }
        }
    }

    /**
     * Builds a keystore of the platform default type from the file and a key manager factory of
     * the default algorithm; the first password opens the store and the second unlocks its private
     * keys.
     */
    private static X509ExtendedKeyManager loadKeyManager(final File keyStoreFile, final char[] keyStorePassword,
            final char[] keyPassword) throws KeyStoreException, IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Both streams are closed after loading, even when load throws.
            try (InputStream in = new FileInputStream(keyStoreFile);
                    BufferedInputStream bin = new BufferedInputStream(in)) {
                keyStore.load(bin, keyStorePassword);
            }

            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, keyPassword);

            KeyManager[] managers = factory.getKeyManagers();
            // Returns the first SSLEngine capable key manager the factory produces.
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509ExtendedKeyManager) {
                    return (X509ExtendedKeyManager) managers[i];
                }
            }
            // Caught just below and rethrown wrapped in a KeyStoreException.
            throw new NoSuchAlgorithmException("No X509ExtendedKeyManager in KeyManagerFactory");
        }
        catch (KeyStoreException kse) {
            throw kse;
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (Exception e) {
            // Anything else, such as an UnrecoverableKeyException from a wrong key password,
            // becomes a KeyStoreException, so callers see only the two declared exception types.
            throw new KeyStoreException("failed to initialize key manager", e);
        }
    }

}
