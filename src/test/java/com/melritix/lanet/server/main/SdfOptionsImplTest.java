/*
 * Checks that option parsing rejects a process control port that is not a number.
 */
package com.melritix.lanet.server.main;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.ex.ParseException;

import org.junit.jupiter.api.Test;

class SdfOptionsImplTest {

    @Test
    void aNonNumericProcessControlPortIsRejected() {
        // "80a" starts with digits, so the whole value has to be checked, not just its leading
        // part.
        assertThrows(ParseException.class, () -> SdfOptionsImpl.parseOptions("-ProcessControlPort", "80a"));
    }
}
