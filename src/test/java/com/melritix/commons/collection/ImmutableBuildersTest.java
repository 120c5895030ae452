/*
 * Checks that freezing an ImmutableMapBuilder or ImmutableListBuilder yields a snapshot that later
 * builder changes cannot reach. The same holds for changes made through a key view taken before
 * freezing. It also checks that frozen collections reject changes with
 * UnsupportedOperationException, and that a frozen map's key set can be written and read back with
 * Java serialization.
 */
package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ImmutableBuildersTest {

    @Test
    void changesAfterFreezeDoNotReachTheFrozenMap() {
        // The expected key lists below are in insertion order.
        ImmutableMapBuilder<String, Integer> builder = new ImmutableMapBuilder<>(true);
        builder.put("a", 1);
        builder.put("b", 2);
        ImmutableMap<String, Integer> frozen = builder.freeze();

        // These changes come after the freeze, so only the builder's next freeze shows them: "b"
        // and "c", with "a" gone and "c" appended.
        builder.put("c", 3);
        builder.remove("a");

        assertEquals(Arrays.asList("a", "b"), Arrays.asList(frozen.keySet().toArray()));
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(builder.freeze().keySet().toArray()));
        assertThrows(UnsupportedOperationException.class, () -> frozen.put("d", 4));
    }

    @Test
    void frozenListIsASnapshotOfTheBuilder() {
        ImmutableListBuilder<String> builder = new ImmutableListBuilder<>();
        builder.add("x");
        ImmutableList<String> frozen = builder.freeze();
        // Inserting at index 0 after freezing must reach only the builder.
        builder.add(0, "w");

        assertEquals(Arrays.asList("x"), frozen);
        assertEquals(Arrays.asList("w", "x"), builder.freeze());
        assertThrows(UnsupportedOperationException.class, () -> frozen.add("y"));
    }

    @Test
    void viewsOfAFrozenMapSurviveJavaSerialization() throws Exception {
        ImmutableMapBuilder<String, Integer> builder = new ImmutableMapBuilder<>();
        builder.put("a", 1);
        builder.put("b", 2);
        ImmutableSet<String> keys = builder.freeze().keySet();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(keys);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // The read-back set is compared with a HashSet, so only membership counts, not order
            // or implementation.
            assertEquals(new HashSet<>(Arrays.asList("a", "b")), in.readObject());
        }
    }

    @Test
    void aViewTakenBeforeFreezeDoesNotChangeTheFrozenMap() {
        ImmutableMapBuilder<String, Integer> builder = new ImmutableMapBuilder<>(true);
        builder.put("a", 1);
        builder.put("b", 2);
        // The key view is taken while the builder is still open; removing through it afterwards
        // must not reach the map frozen in between.
        Set<String> keys = builder.keySet();
        ImmutableMap<String, Integer> frozen = builder.freeze();

        keys.remove("a");

        assertEquals(Arrays.asList("a", "b"), Arrays.asList(frozen.keySet().toArray()));
    }
}
