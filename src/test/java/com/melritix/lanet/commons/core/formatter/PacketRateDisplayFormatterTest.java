/*
 * Checks how PacketRateDisplayFormatter, built with argument 1, prints rates below one in the US
 * locale.
 */
package com.melritix.lanet.commons.core.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class PacketRateDisplayFormatterTest {

    private final PacketRateDisplayFormatter formatter = new PacketRateDisplayFormatter(1);

    @Test
    void ratesBelowOneRoundHalfUpAndPrintWithoutExponent() {
        // 0.35 rounds half-up to "0.4". 0.0000003 keeps its digit in plain notation instead of
        // becoming zero or an exponent form. Zero prints as a bare "0".
        assertEquals("0.4", formatter.getDisplayString(0.35, Locale.US));
        assertEquals("0.0000003", formatter.getDisplayString(0.0000003, Locale.US));
        assertEquals("0", formatter.getDisplayString(0.0, Locale.US));
    }
}
