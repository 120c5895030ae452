/*
 * Checks parsing of MAC address ranges: a dash-separated string of twelve octets splits into two
 * addresses. Text that is neither a full address nor an ascending range is rejected.
 */
package com.melritix.lanet.commons.domain.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.ex.ParseException;

import org.junit.jupiter.api.Test;

class MacAddressRangeTest {

    @Test
    void rangeInDashFormatIsSplitBetweenTheTwoAddresses() throws Exception {
        // Dashes serve as both octet and range separators, so the first six octets form the start
        // and the last six form the end.
        MacAddressRange range = MacAddressRange.parse("00-00-5e-00-53-00-00-00-5e-00-53-ff");

        assertTrue(range.isValueInRange(MacAddress.parse("00:00:5e:00:53:7f")));
        assertFalse(range.isValueInRange(MacAddress.parse("00:00:5e:00:54:00")));
        assertEquals("00:00:5e:00:53:00-00:00:5e:00:53:ff", range.format(MacAddress.Format.COLON));
    }

    @Test
    void textThatIsNoAddressOrRangeIsRejected() {
        // Five octets are not a MAC address and give a ParseException, while a start above the end
        // gives an IllegalArgumentException.
        assertThrows(ParseException.class, () -> MacAddressRange.parse("00:00:5e:00:53"));
        assertThrows(IllegalArgumentException.class, () -> MacAddressRange.parse("00:00:5e:00:53:ff-00:00:5e:00:53:00"));
    }
}
