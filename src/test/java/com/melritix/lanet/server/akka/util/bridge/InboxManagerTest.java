/*
 * Checks that an InboxManager keeps handling messages after one of its handlers throws. Two
 * handlers are registered in order. The first throws on "first" and returns false otherwise; the
 * second counts down a latch and returns true. Both messages are sent to the manager's own inbox,
 * and the test waits up to 10 s for the latch.
 */
package com.melritix.lanet.server.akka.util.bridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorSystem;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A message handler that throws while handling one message.
 */
class InboxManagerTest {

    private final ActorSystem system = ActorSystem.create("InboxManagerTest");

    @AfterEach
    void terminate() throws Exception {
        system.terminate();
        system.getWhenTerminated().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void throwingHandlerDoesNotStopLaterMessages() throws Exception {
        InboxManager inboxManager = new InboxManager(system, "InboxManagerTest");
        // With a count of one, a single call from the second handler releases the wait.
        CountDownLatch received = new CountDownLatch(1);
        inboxManager.addMsgHandler(msg -> {
            if (msg.equals("first")) {
                throw new IllegalStateException("handler failure");
            }
            return false;
        });
        inboxManager.addMsgHandler(msg -> {
            received.countDown();
            return true;
        });

        inboxManager.send(inboxManager.getInbox().getRef(), "first");
        inboxManager.send(inboxManager.getInbox().getRef(), "second");

        assertTrue(received.await(10, TimeUnit.SECONDS), "second message not handled");
        // Reached only if the wait succeeded; otherwise the actor system shutdown in terminate
        // still runs.
        inboxManager.close(true);
    }
}
