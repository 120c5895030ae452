/*
 * Builds a Swing action that opens a drilled-down QoS report for a fixed time window. The
 * constructor captures everything up front. It keeps a copy of the given report parameters pinned
 * to a custom range, plus a separate set of comparison parameters with the same device serial,
 * dates and direction. When fired, both parameter sets and the report type's display name go to
 * QosReportUtils.drillDownToReport, so each firing reuses the window captured at construction.
 */
package com.melritix.lanet.client.ui.qos.reporting.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosDrillDownReportAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private static final Logger LOGGER = LogManager.getLogger();

        private QosReportParams qosReportParams;
        private ComparisonReportParams qosComparisonParams;
        private ClientServices services;
        private QosReportType reportType;

        /**
         * QosDrillDownReportAction is intended to create new reports using existing qosReportParams. It changes reportRange to custom
         * to ensure the same start/end date is used in the drilled-down report
         */
        public QosDrillDownReportAction(String actionName, QosReportParams qosReportParams, ClientServices services, QosReportType reportType) {
                super(actionName);
                // All three inputs are checked before any field is set.
                ValidationUtils.checkNull(qosReportParams);
                ValidationUtils.checkNull(services);
                ValidationUtils.checkNull(reportType);

                this.services = services;
                // The range is changed on the object returned by copy(), not on the argument
                // itself.
                this.qosReportParams = qosReportParams.copy();
                this.qosReportParams.setReportRange(ReportRange.CUSTOM);
                this.reportType = reportType;
                // Here qosReportParams is the constructor argument, which shadows the field, so
                // the comparison values are read from the caller's object rather than from the
                // copy.
                this.qosComparisonParams = new ComparisonReportParams(qosReportParams.getDeviceSerial());
                qosComparisonParams.setStartDate(qosReportParams.getStartDate());
                qosComparisonParams.setEndDate(qosReportParams.getEndDate());
                qosComparisonParams.setDeviceSerial(qosReportParams.getDeviceSerial());
                qosComparisonParams.setReportRange(ReportRange.CUSTOM);
                qosComparisonParams.setDirection(qosReportParams.getDirection());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
                QosReportUtils.drillDownToReport(services,
                        qosReportParams.getDeviceSerial(),
                        qosReportParams.getStartDate(),
                        qosReportParams.getEndDate(),
                        qosReportParams,
                        qosComparisonParams,
                        reportType.getDisplayName());
        }
}
