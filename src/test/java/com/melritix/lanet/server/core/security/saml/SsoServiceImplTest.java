/*
 * Tests that SAML settings and SSO user entries saved back to back both reach the config store
 * while an earlier write is still blocked. Before each test, an anonymous PropNodeStore is set up
 * that forwards to an in-memory store but parks the next perform call on a latch. It signals
 * through a second latch once that call is parked. Each test issues more saves while that write
 * waits, then releases it. It then polls the in-memory store until the expected nodes appear or
 * five seconds pass.
 */
package com.melritix.lanet.server.core.security.saml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.Session;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Settings and SSO users saved close together, while an earlier write is still running: both
 * reach the config store.
 */
class SsoServiceImplTest {

    /** A self-signed EC certificate (CN=idp), base64 DER, standing for the identity provider's. */
    private static final String IDP_CERTIFICATE = "MIIBcDCCARegAwIBAgIUQNbY/0shL5FzYx7zmZHkxxejidQwCgYIKoZIzj0EAwIwDjEMMAoGA1UEAwwDaWRwMB4XDTI2MTIxNDIxNDI0M1oXDTM2MTIxMTIxNDI0M1ow"
            + "DjEMMAoGA1UEAwwDaWRwMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEezCWAnraIwPu9GSAfFQmCRSNgaSKysZqNklzd6VSELYywcNt5xg1x9uylWhwM0zbptEAgw0mMSML3S7UpPUNbKNTMFEwHQYDVR0OBBYE"
            + "FMjGrA+5GfMlr90oCAI0jFfvMKbeMB8GA1UdIwQYMBaAFMjGrA+5GfMlr90oCAI0jFfvMKbeMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgDYA40CJ/IjTyji4NtbBqzZ76QjCdgtoSkqwJOml0"
            + "y1ICIGGaFDpb17p8pA3FldSUjbTxyh+LsQ/JDw5hUqO5quyC";
    private static final SamlSettings SETTINGS = new SamlSettings("livenx", "https://127.0.0.1/sso/consume", "https://127.0.0.1/sso/logout",
            "https://127.0.0.1/idp/sso", "https://127.0.0.1/idp/trust", IDP_CERTIFICATE, true, SsoType.ADFS);

    private InMemoryPropNodeStore memory;
    /**
     * Counted down by the held write once it is inside perform, so a test can wait until the store
     * is busy before it issues its next saves.
     */
    private final CountDownLatch writing = new CountDownLatch(1);
    /**
     * Opened by the test to let the held write go on to the in-memory store.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set on the test thread and read and cleared by whichever thread calls perform. The test
     * thread itself waits on writing after enableUser returns, so the held write runs on another
     * thread, and volatile makes the flag visible there.
     */
    private volatile boolean holdNextWrite;
    private SsoServiceImpl sso;

    @BeforeEach
    void start() throws Exception {
        memory = new InMemoryPropNodeStore();
        // The store holds the next write until released, so the saves below queue up behind it.
        PropNodeStore store = new PropNodeStore() {
            public Session createSession() throws PropNodeStoreException {
                return memory.createSession();
            }

            public <T> T perform(PropNodeOp<T> op) throws PropNodeStoreException {
                // The flag is cleared before waiting, so only one write is held; the writes queued
                // behind it pass straight through.
                if (holdNextWrite) {
                    holdNextWrite = false;
                    writing.countDown();
                    // The held write reaches the in-memory store only after the test opens
                    // release.
                    ThreadUtils.awaitUninterruptibly(release);
                }
                return memory.perform(op);
            }

            public void close() throws PropNodeStoreException {
                memory.close();
            }
        };
        // The handler answers null to each call, so any session-manager call the service makes
        // here has no effect.
        ReplicableSessionManager sessions = (ReplicableSessionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ReplicableSessionManager.class}, (proxy, method, args) -> null);
        sso = new SsoServiceImpl(store, sessions);
        // Armed only after the service is built, so any write made by the constructor is not held
        // and the first write a test triggers is the one that parks.
        holdNextWrite = true;
    }

    @Test
    void settingsSavedJustBeforeAUserIsEnabledAreStored() throws Exception {
        // This write parks in the store, and the settings and user saves below are issued while it
        // waits.
        sso.enableUser("amy", "amy@idp");
        writing.await();
        sso.saveSamlSettings(SETTINGS);
        sso.enableUser("bob", "bob@idp");
        // Lets the parked write go, and with it the saves queued behind it.
        release.countDown();

        assertTrue(eventually("saml") && eventually("ssoUsers/bob"));
    }

    @Test
    void aUserEnabledJustBeforeSettingsAreSavedIsStored() throws Exception {
        // Here the settings save is the write that parks, and the user enable and second settings
        // save queue behind it.
        sso.saveSamlSettings(SETTINGS);
        writing.await();
        sso.enableUser("amy", "amy@idp");
        sso.saveSamlSettings(SETTINGS);
        release.countDown();

        assertTrue(eventually("ssoUsers/amy") && eventually("saml"));
    }

    /**
     * Walks the path one child name at a time from the root, inside a perform on the in-memory
     * store. For example, "ssoUsers/bob" needs a root child ssoUsers that has a child bob. It
     * retries every 20 ms until the deadline and returns false if the node never appears. Reads go
     * to memory directly, not through the holding store, so polling never trips the hold.
     */
    private boolean eventually(String path) throws Exception {
        // The deadline is five seconds on the monotonic nanoTime clock, so a wall-clock change
        // does not shorten or stretch the wait.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (System.nanoTime() < end) {
            boolean stored = memory.perform(root -> {
                for (String name : path.split("/")) {
                    if (!root.hasChild(name)) {
                        return false;
                    }
                    root = root.getChild(name);
                }
                return true;
            });
            if (stored) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
