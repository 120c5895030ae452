/*
 * Checks that a wildcard pattern's last segment is matched at the end of the text even when that
 * segment also appears earlier.
 */
package com.melritix.lanet.commons.core.customapp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class WildcardMatcherTest {

    @Test
    void lastSegmentMatchesAtTheEndWhenItAlsoOccursEarlier() {
        assertTrue(new WildcardMatcher("*.com").matches("www.company.com"));
        assertTrue(new WildcardMatcher("static.*.com").matches("static.cdn.com.edge.com"));
    }
}
