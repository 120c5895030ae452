/*
 * Checks that closing a SubPropNodeStore does not hang after one of its sessions was started,
 * written to and closed without a commit.
 */
package com.melritix.commons.propnode.store;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class SubPropNodeStoreTest {

    @Test
    void closeReturnsAfterASessionIsClosedMidTransaction() throws Exception {
        SubPropNodeStore store = new SubPropNodeStore(new InMemoryPropNodeStore(), "components", "c1");
        Session session = store.createSession();
        session.start();
        session.getRoot().putString("k", "v");
        session.close();

        // Runs close on another thread and fails the test if it takes more than 5 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), store::close);
    }
}
