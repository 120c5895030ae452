/*
 * Turns clicks on the QoS interface bandwidth dashboard table into QoS report drill-downs. A
 * header click opens a report across all devices, with its direction taken from the model's sort
 * column and its time window from the model's data start and end times. A right-click on a row
 * takes that row's aggregate entry and looks up its interface through the "ALL" flex template. It
 * then pops up a one-item menu for that device and interface's bandwidth-utilization report over
 * the same window. Tree-table right-clicks do nothing.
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
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

public class QosInterfaceBandwidthTableListener implements DashboardTablePanelListener
{
    /**
     * Passed to every report helper and action this listener creates, and used to build the
     * template manager.
     */
    private ClientServices services;
    private FlexFlowTemplateConfigurationManager manager;

    public QosInterfaceBandwidthTableListener(ClientServices services)
    {
        this.services = services;
        // Built once per listener and queried again on every row right-click.
        this.manager = new ClientFlexFlowTemplateConfigurationManager(services);
    }

    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title)
    {
        // OUTPUT is the default. Only a sort on the in-bandwidth column switches to INPUT, so any
        // other sort column, or a null sort key that compares unequal, keeps OUTPUT.
        InterfaceDirection direction = InterfaceDirection.OUTPUT;
        InfoElementId sortBy = tableModel.getSortBy();
        if (SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId().equals(sortBy))
        {
            direction = InterfaceDirection.INPUT;
        }
        // The model's times are epoch milliseconds wrapped in Date. The interface argument is null
        // because this report covers every device rather than one interface.
        QosReportParams params = new QosReportParams(ReportingConstants.ALL_DEVICES_SERIAL, null, direction, new Date(tableModel.getDataStartTime()), new Date(tableModel.getDataEndTime()));
        // The window is set explicitly from the table's data range, so the report range is marked
        // CUSTOM rather than a preset period.
        params.setReportRange(ReportRange.CUSTOM);
        // The comparison parameters copy the device serial, dates, range, direction and class
        // query type from params, so both parameter sets describe the same window and direction.
        ComparisonReportParams qosComparisonParams = new ComparisonReportParams(params.getDeviceSerial());
        qosComparisonParams.setStartDate(params.getStartDate());
        qosComparisonParams.setEndDate(params.getEndDate());
        qosComparisonParams.setDeviceSerial(params.getDeviceSerial());
        qosComparisonParams.setReportRange(ReportRange.CUSTOM);
        qosComparisonParams.setDirection(params.getDirection());
        qosComparisonParams.setClassQueryType(params.getClassQueryType());

        // The all-devices serial is passed both directly and inside params, together with the
        // top-N interface report's display name.
        QosReportUtils.drillDownToReport(services, ReportingConstants.ALL_DEVICES_SERIAL, params.getStartDate(), params.getEndDate(), params, qosComparisonParams, QosReportType.TOP_N_INTERFACE.getDisplayName());
    }

    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table)
    {
        // rowAtPoint gives the row as displayed; getActualRowAt maps it back through the table's
        // sorting to the model row that getEntryAt expects.
        int rowIndex = table.rowAtPoint(event.getPoint());
        int modelIndex = table.getActualRowAt(rowIndex);

        // The table's model must be a SortableTableModel or this cast throws. Unwrapping it yields
        // the model that the index from getActualRowAt refers to.
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();
        // With any other underlying model type, the click is ignored and no menu appears.
        if (model instanceof FlexEntryTableModel)
        {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);

            FlexDataEntry aggregateEntry = entry.getAggregateEntry();

            FlexFlowTemplateConfiguration template = manager.getFlexFlowTemplateConfiguration("ALL");
            // The interface is read from the OUTPUT_SNMP field of the "ALL" template and cast to
            // FFInterface.
            FlexFlowTemplateField interfaceField = template.getFlexFlowTemplateField(SnmpInfoElements.OUTPUT_SNMP.getId());
            FFInterface ffInterface = (FFInterface) FlexEntryUtil.getValueAtLegacy(interfaceField, aggregateEntry, flexModel.getFlexFlowOptionsManager());

            // Direction here is always OUTPUT, whatever column the table is sorted by, unlike the
            // header-click path.
            QosReportParams params = new QosReportParams(aggregateEntry.getDeviceSerial(), ffInterface.getMappedObjectValue(), InterfaceDirection.OUTPUT, new Date(flexModel.getDataStartTime()), new Date(flexModel.getDataEndTime()));
            params.setReportRange(ReportRange.CUSTOM);

            QosDrillDownReportAction drillDownAction = new QosDrillDownReportAction(QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName() + " Report", params,
                    services, QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION);
            JPopupMenu popup = new JPopupMenu();
            popup.add(drillDownAction);
            // The menu opens at the click point, in the coordinates of the component that received
            // the event.
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable)
    {
        // N/A
    }
}
