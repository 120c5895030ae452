/*
 * Checks that OrderedArrayList.move onto a position another element already holds throws
 * IllegalArgumentException and leaves the list a, b, c unchanged.
 */
package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OrderedArrayListTest {

    @Test
    void moveToATakenPositionThrowsAndKeepsTheElement() {
        OrderedArrayList<String> list = new OrderedArrayList<>(Arrays.asList("a", "b", "c"));

        assertThrows(IllegalArgumentException.class, () -> list.move(list.positionAt(0), list.positionAt(2)));

        assertEquals(Arrays.asList("a", "b", "c"), list);
    }
}
