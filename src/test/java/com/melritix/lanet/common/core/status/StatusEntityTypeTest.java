/*
 * Serializes StatusEntityType.INTERFACE with Java object serialization and reads it back,
 * expecting the very same instance. Identity holds for enum constants by the serialization rules;
 * for any other class it holds only if deserialized objects are resolved to the existing
 * constants.
 */
package com.melritix.lanet.common.core.status;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class StatusEntityTypeTest {

    @Test
    void typeSentToAnotherNodeIsStillTheSameConstant() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(StatusEntityType.INTERFACE);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertSame(StatusEntityType.INTERFACE, in.readObject());
        }
    }
}
