/*
 * Checks that an Invocation of the private method twice still runs after a serialization round
 * trip, giving 2 × 21 = 42.
 */
package com.melritix.lanet.server.akka.util.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.io.IoUtils;

import org.junit.jupiter.api.Test;

/**
 * An invocation of a non-public method sent across the wire.
 */
class InvocationTest {

    @Test
    void nonPublicMethodSurvivesSerialization() throws Throwable {
        // getDeclaredMethod finds private methods, which getMethod would not. 21 is the single
        // argument.
        Invocation invocation = new Invocation(InvocationTest.class.getDeclaredMethod("twice", int.class), 21);

        Invocation copy = IoUtils.serializeDeserialize(invocation);

        // The copy is invoked on a new instance because twice is an instance method, and get()
        // unwraps the result.
        assertEquals(42, copy.invoke(new InvocationTest()).get());
    }

    private int twice(int value) {
        return 2 * value;
    }
}
