/*
 * Checks that OverlayMap keeps removals, replacements and additions to itself without changing its
 * base map. It also checks that, when built with a value-wrapping function and true, a wrapped
 * value is returned again on the next get.
 */
package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OverlayMapTest {

    @Test
    void changesStayInTheOverlayAndHideBaseEntries() {
        Map<String, String> base = new HashMap<>();
        base.put("a", "1");
        base.put("b", "2");
        OverlayMap<String, String> overlay = new OverlayMap<>(base);

        overlay.remove("a");
        overlay.put("b", "20");
        overlay.put("c", "3");

        // "a" is hidden, "b" replaced and "c" added, so the overlay holds "b" and "c" while the
        // base still holds a=1 and b=2.
        assertFalse(overlay.containsKey("a"));
        assertEquals("20", overlay.get("b"));
        assertEquals(2, overlay.size());
        assertEquals(2, base.size());
        assertEquals("1", base.get("a"));
        assertEquals("2", base.get("b"));
    }

    @Test
    void keptWrappedValuesAreReturnedAgain() {
        Map<String, StringBuilder> base = new HashMap<>();
        base.put("a", new StringBuilder("x"));
        // Each base value is wrapped in a new StringBuilder, so appending to the returned one
        // leaves the base's "x" as it was.
        OverlayMap<String, StringBuilder> overlay = new OverlayMap<>(base, value -> new StringBuilder(value), true);

        StringBuilder first = overlay.get("a");
        first.append("y");

        assertSame(first, overlay.get("a"));
        assertEquals("x", base.get("a").toString());
    }
}
