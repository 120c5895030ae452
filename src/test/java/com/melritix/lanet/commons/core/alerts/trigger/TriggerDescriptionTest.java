/*
 * Sends a TriggerDescription through Java object serialization into a byte array and back, then
 * requires the copy to have the same segments.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class TriggerDescriptionTest {

    @Test
    void sampleBasedDescriptionSurvivesSerialization() throws Exception {
        // The text holds a %s placeholder, so it has more than one segment to restore.
        TriggerDescription description = new TriggerDescription("High Volume For At Least %s Minute(s)");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(description);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Only the segments are compared, not the descriptions themselves.
            assertEquals(description.getSegments(), ((TriggerDescription) in.readObject()).getSegments());
        }
    }
}
