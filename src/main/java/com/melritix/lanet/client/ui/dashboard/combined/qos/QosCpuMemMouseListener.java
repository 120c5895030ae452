/*
 * Offers drill-downs from dashboard tables of device CPU and memory usage into QoS reports. A
 * header click opens the all-device top-N CPU or top-N memory report for the table's data window,
 * chosen by the table title. A right-click on a row can arrive through the dashboard listener
 * callback or through a Swing mouse click on a FlexTable. Either way it reaches showPopup, which
 * builds a CPU/memory usage report for the row's device and shows it as a single popup action.
 * Each popup overwrites the device serial field with the clicked row's device.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardConfigurationManager;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardTablePanelListener;
import com.melritix.lanet.client.ui.dashboard.combined.FlexEntryTableModel;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTreeTable;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

public class QosCpuMemMouseListener extends MouseAdapter implements DashboardTablePanelListener {

    /**
     * Checked with ValidationUtils.checkNull in the constructor before it is stored.
     */
    private ClientServices services;
    /**
     * Set to the clicked row's device serial each time showPopup reaches a row entry, so it holds
     * the most recent such device between clicks.
     */
    private DeviceSerial serial;

    public QosCpuMemMouseListener(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }


    @Override
    public void mouseClicked(MouseEvent e) {
        // Only right-clicks whose source is a FlexTable lead to a popup; left clicks and events
        // from other components are ignored.
        if (!SwingUtilities.isRightMouseButton(e)) {
            return;
        }

        if (!(e.getSource() instanceof FlexTable)) {
            return;
        }

        FlexTable table = (FlexTable) e.getSource();
        showPopup(e, table);
    }

    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title) {
        // Direction is fixed to OUTPUT and no interface is given; the all-devices serial spans
        // every device over the model's epoch-millis window.
        QosReportParams params = new QosReportParams(ReportingConstants.ALL_DEVICES_SERIAL, null, InterfaceDirection.OUTPUT, new Date(tableModel.getDataStartTime()),
                new Date(tableModel.getDataEndTime()));
        params.setReportRange(ReportRange.CUSTOM);
        // The comparison params copy the main ones. The class query type is never set here, so the
        // QosReportParams default is carried over.
        ComparisonReportParams qosComparisonParams = new ComparisonReportParams(params.getDeviceSerial());

        qosComparisonParams.setStartDate(params.getStartDate());
        qosComparisonParams.setEndDate(params.getEndDate());
        qosComparisonParams.setDeviceSerial(params.getDeviceSerial());
        qosComparisonParams.setReportRange(ReportRange.CUSTOM);
        qosComparisonParams.setDirection(params.getDirection());
        qosComparisonParams.setClassQueryType(params.getClassQueryType());

        // The header title selects the report: QOS_TOP_CPU opens top-N CPU usage and
        // QOS_TOP_MEMORY opens top-N memory usage. Any other title opens nothing, even though the
        // params were already built.
        if (DashboardConfigurationManager.QOS_TOP_CPU.equals(title)) {
            QosReportUtils.drillDownToReport(services, ReportingConstants.ALL_DEVICES_SERIAL, params.getStartDate(), params.getEndDate(), params, qosComparisonParams,
                    QosReportType.TOP_N_CPU_USAGE.getDisplayName());
        } else if (DashboardConfigurationManager.QOS_TOP_MEMORY.equals(title)) {
            QosReportUtils.drillDownToReport(services, ReportingConstants.ALL_DEVICES_SERIAL, params.getStartDate(), params.getEndDate(), params, qosComparisonParams,
                    QosReportType.TOP_N_MEMORY_USAGE.getDisplayName());
        }
    }

    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table) {
        // Shares the popup logic with mouseClicked, so both right-click routes behave the same.
        showPopup(event, table);
    }

    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable) {
        // nothing to do here
    }


    private void showPopup(MouseEvent event, FlexTable table) {
        // A result of -1 means the click missed every row, and nothing happens.
        int rowIndex = table.rowAtPoint(event.getPoint());
        if (rowIndex < 0) {
            return;
        }
        // Converts the sorted view row to the model row: with model row 3 sorted to the top,
        // clicking the top row gives rowIndex 0 and modelIndex 3.
        int modelIndex = table.getActualRowAt(rowIndex);
        final SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        final TableModel model = sortableModel.getActualModel();
        // Returns without a popup unless the JIDE sortable wrapper holds a FlexEntryTableModel.
        if (!(model instanceof FlexEntryTableModel)) {
            return;
        }
        final FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
        final SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);
        final long dataStartTime = flexModel.getDataStartTime();
        final long dataEndTime = flexModel.getDataEndTime();
        serial = entry.getAggregateEntry().getDeviceSerial();

        // Drill down to the sub report
        QosReportParams qosReportParams = new QosReportParams(serial);
        // Only the device serial is given, followed by a custom range over the model's window; no
        // direction or interface is set for this per-device report.
        qosReportParams.setReportRange(ReportRange.CUSTOM);
        qosReportParams.setStartDate(new Date(dataStartTime));
        qosReportParams.setEndDate(new Date(dataEndTime));

        // The label is the report type's display name plus " Report", and selecting the single
        // popup entry runs the drill-down.
        QosDrillDownReportAction drillDownAction = new QosDrillDownReportAction(QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName() + " Report", qosReportParams, services,
                QosReportType.DEVICE_CPU_MEMORY_USAGE);

        JPopupMenu popup = new JPopupMenu();
        popup.add(drillDownAction);
        popup.show(event.getComponent(), event.getX(), event.getY());
    }
}
