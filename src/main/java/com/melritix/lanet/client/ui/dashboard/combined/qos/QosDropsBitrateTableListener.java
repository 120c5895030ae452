/*
 * Turns clicks on a dashboard table of QoS class drops into drill-downs to QoS drop reports. A
 * header click opens the all-device top-N class drop report over the table's data window. A
 * right-click on a row offers a class drop report for that row's device and interface in a
 * one-item popup. Both paths build QosReportParams from the model's start and end times with a
 * custom range and the direction fixed at construction. The right-click path also reads the row's
 * interface through a flow template from the manager created in the constructor.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardTablePanelListener;
import com.melritix.lanet.client.ui.dashboard.combined.FlexEntryTableModel;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTreeTable;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

public class QosDropsBitrateTableListener implements DashboardTablePanelListener {

    /**
     * Used to build the template manager and passed to the drill-down helper and each popup
     * action.
     */
    private ClientServices services;
    /**
     * Looks up the template that is used to pull the interface value out of a clicked row.
     */
    private FlexFlowTemplateConfigurationManager manager;
    /**
     * Direction for every report opened here; it is set once in the constructor.
     */
    private InterfaceDirection direction;

    public QosDropsBitrateTableListener(ClientServices services, InterfaceDirection direction) {
        this.services = services;
        this.manager = new ClientFlexFlowTemplateConfigurationManager(services);
        this.direction = direction;
    }

    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title) {
        // The all-devices serial and a null interface make the header report span every device;
        // the window comes from the model's epoch-millis start and end.
        QosReportParams params = new QosReportParams(ReportingConstants.ALL_DEVICES_SERIAL, null, direction, new Date(tableModel.getDataStartTime()),
                new Date(tableModel.getDataEndTime()));
        params.setReportRange(ReportRange.CUSTOM);

        // The comparison params mirror the main ones. No class query type is chosen from the sort
        // column, so the copied value is the QosReportParams default.
        ComparisonReportParams qosComparisonParams = new ComparisonReportParams(params.getDeviceSerial());
        qosComparisonParams.setStartDate(params.getStartDate());
        qosComparisonParams.setEndDate(params.getEndDate());
        qosComparisonParams.setDeviceSerial(params.getDeviceSerial());
        qosComparisonParams.setReportRange(ReportRange.CUSTOM);
        qosComparisonParams.setDirection(params.getDirection());
        qosComparisonParams.setClassQueryType(params.getClassQueryType());

        // The report is selected by the top-N class drop display name.
        QosReportUtils.drillDownToReport(services, ReportingConstants.ALL_DEVICES_SERIAL, params.getStartDate(), params.getEndDate(), params, qosComparisonParams,
                QosReportType.TOP_N_CLASS_DROP.getDisplayName());
    }

    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table) {
        // A click outside every row gives -1 and ends the handling.
        int rowIndex = table.rowAtPoint(event.getPoint());
        if (rowIndex < 0) {
            return;
        }
        // Converts the view row to the model row because the table may be sorted: model row 7
        // shown second gives rowIndex 1 and modelIndex 7.
        int modelIndex = table.getActualRowAt(rowIndex);
        final SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        final TableModel model = sortableModel.getActualModel();
        // Only a FlexEntryTableModel inside the JIDE sortable wrapper leads to a popup; any other
        // model produces nothing.
        if (model instanceof FlexEntryTableModel) {
            final FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            final SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);
            final FlexDataEntry aggregateEntry = entry.getAggregateEntry();
            // The interface value comes from the aggregate entry through the OUTPUT_SNMP field of
            // the template the manager returns for "ALL", resolved with the model's options
            // manager.
            final FlexFlowTemplateConfiguration template = manager.getFlexFlowTemplateConfiguration("ALL");
            final FlexFlowTemplateField interfaceField = template.getFlexFlowTemplateField(SnmpInfoElements.OUTPUT_SNMP.getId());
            final FFInterface ffInterface = (FFInterface) FlexEntryUtil.getValueAtLegacy(interfaceField, aggregateEntry, flexModel.getFlexFlowOptionsManager());


            // The row report is scoped to the entry's device and to the mapped object value of its
            // interface.
            QosReportParams params = new QosReportParams(aggregateEntry.getDeviceSerial(), ffInterface.getMappedObjectValue(), direction,
                    new Date(flexModel.getDataStartTime()), new Date(flexModel.getDataEndTime()));
            params.setReportRange(ReportRange.CUSTOM);

            // A single popup action, labelled with the class drop display name plus " Report", is
            // shown at the click point.
            QosDrillDownReportAction action = new QosDrillDownReportAction(QosReportType.CLASS_DROP.getDisplayName() + " Report", params, services, QosReportType.CLASS_DROP);
            JPopupMenu popup = new JPopupMenu();
            popup.add(action);
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable) {
        // nothing to do here
    }
}
