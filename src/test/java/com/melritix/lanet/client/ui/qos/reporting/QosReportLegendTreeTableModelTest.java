/*
 * Checks that an interface bandwidth report model builds a percentile row for a legend whose
 * maximum is zero. The single legend list is shared by the model and its selection model. The test
 * checks the row count and the exact class of the only row.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegend;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendSelectionModel;
import com.melritix.lanet.client.ui.qos.interfce.QosPercentileLegendRow;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class QosReportLegendTreeTableModelTest {

    @Test
    void interfaceBandwidthLegendWithZeroMaxGetsAPercentileRow() {
        List<QosBaseLegend> legends = new ArrayList<>();
        // The third argument, 0, is the zero maximum this test is about.
        legends.add(new QosBaseLegend("Inbound", Collections.singletonList("Inbound"), 0));
        QosReportLegendTreeTableModel model = new QosReportLegendTreeTableModel(
                QoSHistoricalChartType.INTERFACE_BANDWIDTH, legends, new QosLegendSelectionModel<>(legends));

        assertEquals(1, model.getRowCount());
        // getClass equality fails for a subclass too, so the row must be exactly a
        // QosPercentileLegendRow.
        assertEquals(QosPercentileLegendRow.class, model.getRowAt(0).getClass());
    }
}
