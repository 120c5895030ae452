/*
 * Shows a dashboard gadget with a table of the top interface drops from QoS query results,
 * switchable between inbound and outbound through a combo box in its header. The constructor
 * builds the header and table, then registers with the async QoS query engine for drop events and
 * with the hierarchy monitor model for interface status changes; dispose removes both
 * registrations. Each successful drops event rebuilds the table for the current direction and is
 * cached, so a direction change or an interface status change redraws from that cached event
 * without a new query. The chosen direction is exported with the gadget and restored through
 * setDirection, which works through the combo box.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.dashboard.Gadget;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.BidirectionalGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.InterfaceTableModel;
import com.melritix.lanet.commons.core.qos.report.QosTable;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.plot.PlotOrientation;

public class QosInterfaceDropsGadget extends CollapsiblePaneGadget implements QosInterfaceDropsListener, BidirectionalGadget
{

    private static final long serialVersionUID = 1L;
    private final QosQueryEngineAsync qosQueryEngine;
    private final JPanel header = new JPanel();
    /**
     * Starts as IN to match the combo box, whose first added item (the IN display name) becomes
     * its initial selection.
     */
    private Direction direction = Direction.IN;
    /**
     * Null until the first error-free drops event arrives; the redraw handlers do nothing while it
     * is null.
     */
    private QosQueryEvent cachedEvent;
    private final JScrollPane scrollPane;
    private final QosTable table = new QosTable();
    private final InterfaceListener interfaceListener = new InterfaceListener();
    private final JComboBox<String> directionComboBox;
    private final DirectionComboBoxActionListener actionListener = new DirectionComboBoxActionListener();

    public QosInterfaceDropsGadget(Gadget gadget, ClientServices services)
    {
        super(gadget, services);
        getContentPane().setLayout(new BorderLayout());
        header.setLayout(new BorderLayout());
        JLabel label = new JLabel("Top 10 Interface Drops by ");
        label.setFont(ReportViewConstants.CHART_LABEL_FONT);
        directionComboBox = new JComboBox<>();
        directionComboBox.addItem(Direction.IN.getDisplayName());
        directionComboBox.addItem(Direction.OUT.getDisplayName());
        directionComboBox.setFont(ReportViewConstants.CHART_LABEL_FONT);
        // Added after both items, so filling the combo box does not run the handler before
        // anything is cached.
        directionComboBox.addActionListener(actionListener);
        JPanel description = new JPanel();
        description.add(label);
        description.add(directionComboBox);
        header.add(description, BorderLayout.CENTER);
        getContentPane().add(header, BorderLayout.NORTH);
        table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        table.setFont(ReportViewConstants.TABLE_FONT);
        scrollPane = new JScrollPane(table);
        // Width follows the header; height is the table's preferred height plus a fixed 65 pixels,
        // recomputed in updatePanel whenever the rows change.
        scrollPane.setPreferredSize(new Dimension(header.getPreferredSize().width,
            table.getPreferredSize().height + 65));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().setPreferredSize(scrollPane.getPreferredSize());
        qosQueryEngine = this.services.getQosQueryEngineAsync();
        // Registered here and removed in dispose, so each gadget instance must be disposed to stop
        // receiving events.
        qosQueryEngine.addInterfaceDropsListener(this, null);
        this.services.getHierarchyMonitorModel().addMonitorModelListener(interfaceListener);
    }

    private class DirectionComboBoxActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Maps the selected display name back to a Direction; this is also how setDirection
            // takes effect, since it only changes the selection.
            direction = Direction.getDirection(directionComboBox.getSelectedItem().toString());
            if (direction.equals(Direction.IN) && cachedEvent != null)
                updatePanel(cachedEvent.getInboundData());
            else if (direction.equals(Direction.OUT) && cachedEvent != null)
                updatePanel(cachedEvent.getOutboundData());
            else if (cachedEvent != null)
                throw new IllegalArgumentException("Invalid direction: " + direction);
        }
    }

    @Override
    public void interfaceDropsChanged(QosQueryEvent event)
    {
        // On failure only an error message is shown, so the previous table and cachedEvent stay in
        // place.
        if (event.getException() == null)
        {
            if (direction.equals(Direction.IN))
                updatePanel(event.getInboundData());
            else if (direction.equals(Direction.OUT))
                updatePanel(event.getOutboundData());
            else
                throw new IllegalArgumentException("Invalid direction: " + direction);
            // The whole event is cached after drawing, keeping both inbound and outbound lists so
            // a later direction switch needs no new query.
            cachedEvent = event;
            setUpdateMessage();
        }
        else
        {
            GadgetUtils.displayErrorMsg(event.getException(), this);
        }
    }

    private void updatePanel(List<QosQueryData> dropsData)
    {
        // Stays 0 when the list is empty, giving the bar renderer a zero scale.
        Float maxValue = 0f;
        QosInterfaceDropsData data = null;
        if (!dropsData.isEmpty())
        {
            // The bar chart scale comes from the first entry alone, e.g. a first entry of 500
            // drops in means every bar is sized against 500.
            data = (QosInterfaceDropsData) dropsData.get(0);
        }
        if (direction.equals(Direction.IN))
        {
            // The final true selects inbound values for the model; the OUT branch passes false.
            table.setModel(new InterfaceTableModel(services.getSdfConfigManager(),services.getHistoricalDeviceInfoService(),services.getClientPreferences(),
                services.getHierarchyMonitorModel(), dropsData, QosQueryType.INTERFACE_DROPS, true));
            if (data != null)
                maxValue = data.getDataIn();
        }
        else if (direction.equals(Direction.OUT))
        {
            table.setModel(new InterfaceTableModel(services.getSdfConfigManager(),services.getHistoricalDeviceInfoService(),services.getClientPreferences(),
                services.getHierarchyMonitorModel(), dropsData, QosQueryType.INTERFACE_DROPS, false));
            if (data != null)
                maxValue = data.getDataOut();
        }
        else
        {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }
        // Rebuilt on every update because maxValue changes with the data.
        CustomBarChartTableCellRenderer renderer = new CustomBarChartTableCellRenderer(
            PlotOrientation.HORIZONTAL, maxValue.doubleValue(), 60, ReportViewConstants.TABLE_FONT, 0,
            QosQueryType.INTERFACE_DROPS);
        // Renderers are set after setModel so they apply to the columns of the new model; column 3
        // holds the drop bars and column 0 the interface.
        table.getColumnModel().getColumn(3).setCellRenderer(renderer);
        InterfaceCellRenderer interfaceCellRenderer = new InterfaceCellRenderer(services);
        table.getColumnModel().getColumn(0).setCellRenderer(interfaceCellRenderer);

        scrollPane.setPreferredSize(new Dimension(header.getPreferredSize().width,
            table.getPreferredSize().height + 65));
        getContentPane().setPreferredSize(scrollPane.getPreferredSize());
        // Revalidates so the new preferred sizes take effect in the layout.
        invalidate();
        validate();
    }

    @Override
    public void dispose()
    {
        qosQueryEngine.removeInterfaceDropsListener(this, null);
        // Must match the listener object added in the constructor, which is why it is kept in a
        // field.
        services.getHierarchyMonitorModel().removeMonitorModelListener(interfaceListener);
    }

    private class InterfaceListener extends MonitorModelAdapter
    {

        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce)
        {
            // Redraws from the cached event so the new InterfaceCellRenderer reflects the changed
            // interface status.
            if (direction.equals(Direction.IN) && cachedEvent != null)
                updatePanel(cachedEvent.getInboundData());
            else if (direction.equals(Direction.OUT) && cachedEvent != null)
                updatePanel(cachedEvent.getOutboundData());
            else if (cachedEvent != null)
                throw new IllegalArgumentException("Invalid direction: " + direction);
            // Runs even when nothing is cached yet.
            setUpdateMessage();
        }
    }

    @Override
    public PropNode export(PropNode parentNode, int childNodeId)
    {
        PropNode childNode = super.export(parentNode, childNodeId);
        childNode.putString("gadgetName", "QosInterfaceDropsGadget");
        // Stores the display name, the same string setDirection puts back into the combo box.
        childNode.putString("direction", direction.getDisplayName());
        return childNode;
    }

    @Override
    public void setDirection(Direction direction)
    {
        // Does not assign the field directly; the combo box action listener updates direction and
        // redraws.
        directionComboBox.setSelectedItem(direction.getDisplayName());
    }

    @Override
    public String getGadgetName()
    {
        return "QosInterfaceDropsGadget";
    }

}
