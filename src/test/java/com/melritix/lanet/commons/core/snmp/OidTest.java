/*
 * Covers parsing, formatting and structural operations of object identifiers. Input may start with
 * or without a dot, and formatted output starts with one. Subidentifiers hold unsigned 32-bit
 * values in Java ints, and malformed text fails to parse. Prefix and suffix operations match whole
 * subidentifiers only.
 */
package com.melritix.lanet.commons.core.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.ex.ParseException;

import org.junit.jupiter.api.Test;

class OidTest {

    @Test
    void parsesWithOrWithoutLeadingDotAndFormatsWithIt() throws Exception {
        Oid oid = Oid.parse("1.3.6.1.2.1.1.3");

        // The leading dot is optional: both spellings parse to equal OIDs.
        assertEquals(Oid.parse(".1.3.6.1.2.1.1.3"), oid);
        assertEquals(new Oid(1, 3, 6, 1, 2, 1, 1, 3), oid);
        // Equal OIDs must hash alike, or hash-based collections would treat them as different.
        assertEquals(new Oid(1, 3, 6, 1, 2, 1, 1, 3).hashCode(), oid.hashCode());
        assertEquals(".1.3.6.1.2.1.1.3", oid.format());
    }

    @Test
    void subidentifiersAreUnsigned32Bit() throws Exception {
        // 4294967295 is 2^32 - 1, the largest unsigned 32-bit value.
        Oid oid = Oid.parse(".4294967295.0");

        // Stored in a Java int, 2^32 - 1 has the bit pattern of -1, yet it formats back as the
        // unsigned number.
        assertEquals(-1, oid.get(0));
        assertEquals(".4294967295.0", oid.format());
        assertArrayEquals(new int[] {-1, 0}, oid.toIntegers());
        // One past the unsigned range does not fit and is rejected.
        assertThrows(ParseException.class, () -> Oid.parse(".4294967296"));
    }

    @Test
    void rejectsTextThatIsNoOid() {
        assertThrows(ParseException.class, () -> Oid.parse(""));
        assertThrows(ParseException.class, () -> Oid.parse("."));
        // Empty subidentifiers, whether between dots or after a trailing dot, are rejected.
        assertThrows(ParseException.class, () -> Oid.parse(".1..3"));
        assertThrows(ParseException.class, () -> Oid.parse(".1.3."));
        assertThrows(ParseException.class, () -> Oid.parse(".1.a"));
        // The constructor that takes text throws IllegalArgumentException for a negative part,
        // unlike parse, which throws ParseException.
        assertThrows(IllegalArgumentException.class, () -> new Oid(".1.-3"));
    }

    @Test
    void tableIndexIsWhatFollowsTheColumn() {
        Oid column = new Oid(1, 3, 6, 1, 2, 1, 2, 2, 1, 10);
        // Appending the index 7.128 to a table column gives the instance OID of that row.
        Oid instance = column.append(new Oid(7, 128));

        assertTrue(instance.startsWith(column));
        assertEquals(new Oid(7, 128), instance.removeHead(column));
        assertEquals(128, instance.last());
        // getLast(1) is one place before the last, so it gives 7.
        assertEquals(7, instance.getLast(1));
        assertEquals(column, instance.dropLastN(2));
        assertEquals(new Oid(7, 128), instance.takeLastN(2));
        // The column does not start with the longer instance, so the instance cannot be removed
        // from it as a head.
        assertThrows(IllegalArgumentException.class, () -> column.removeHead(instance));
    }

    @Test
    void endsWithMatchesWholeSubidentifiersOnly() {
        // .128 is encoded 0x81 0x00 and .0 is 0x00: the bytes end alike but the OIDs do not.
        Oid oid = new Oid(1, 128);

        // Whole-subidentifier matching: the last part is 128, not 0.
        assertFalse(oid.endsWith(new Oid(0)));
        assertTrue(oid.endsWith(new Oid(128)));
        assertEquals(new Oid(1), oid.removeTail(new Oid(128)));
        // Since .0 is not a suffix, removing it as a tail fails.
        assertThrows(IllegalArgumentException.class, () -> oid.removeTail(new Oid(0)));
    }
}
