/*
 * Checks that a proxy built by AsyncInvocationSender with non-void methods allowed can be called
 * through an int-returning method. Its messages go to the actor system's dead letters. Each test
 * gets its own actor system, which is terminated afterwards.
 */
package com.melritix.lanet.server.akka.util.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import akka.actor.ActorSystem;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A proxy that allows non-void methods, called through a method with a primitive return type.
 */
class AsyncInvocationSenderTest {

    private final ActorSystem system = ActorSystem.create("AsyncInvocationSenderTest");

    @AfterEach
    void terminate() throws Exception {
        system.terminate();
        // Blocks until termination completes, and fails with a timeout after 10 s.
        system.getWhenTerminated().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void primitiveReturningMethodIsSent() {
        Counter counter = AsyncInvocationSender.builder(system.deadLetters(), Counter.class)
                .setAllowNonVoidMethods(true)
                .build();

        // Dead letters never answer, yet the call is expected to return 0 without throwing.
        assertEquals(0, counter.count());
    }

    public interface Counter {
        int count();
    }
}
