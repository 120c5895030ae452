/*
 * Checks that a copy of an interface report taken without changes equals the original, so equality
 * and copying cover the same fields.
 */
package com.melritix.lanet.commons.core.qos.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class QosReportTest {

    @Test
    void anUnchangedCopyEqualsTheReport() {
        QosReport report = new QosReport(QosReportType.INTERFACE, "interface", new Date(0L), new Date(3_600_000L), new QosReportParams());

        assertEquals(report, report.copy());
    }
}
