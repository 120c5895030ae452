/*
 * Checks that an FFVoipSignalingProtocol field built from zero bytes gives null as its value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FFVoipSignalingProtocolTest {

    @Test
    void anEmptyFieldHasNoProtocolName() {
        assertNull(new FFVoipSignalingProtocol(new byte[0]).getObjectValue());
    }
}
