/*
 * Checks that IpslaReport.copy gives the copy its own threshold settings: setting the copy's voice
 * MOS leaves the original at the 3.5 a new OVERALL_HEALTH report holds.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IpslaReportTest {

    @Test
    void copyHasItsOwnThresholds() {
        IpslaReport original = new IpslaReport(IpslaReportType.OVERALL_HEALTH);
        original.copy().getThresholdSettings().setVoiceMos(1.0f);
        assertEquals(3.5f, original.getThresholdSettings().getVoiceMos());
    }
}
