package com.melritix.lanet.reporting.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A report request that sends the presentation mode parameter with an empty value.
 */
class ReportUtilsTest {

    @Test
    void emptyPresentationModeIsValid() {
        assertTrue(ReportUtils.isValidPresentationMode(""));
    }
}
