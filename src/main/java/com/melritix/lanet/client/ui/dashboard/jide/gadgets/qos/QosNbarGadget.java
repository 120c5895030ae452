/*
 * Shows a dashboard gadget with a table of top NBAR QoS entries, including a bar-chart column, for
 * either inbound or outbound traffic. The constructor builds a header with a direction combo box.
 * It registers the gadget for NBAR results from the async QoS query engine and for interface
 * status changes from the hierarchy monitor model, and dispose removes both. Each successful
 * result is cached, so the combo box and the interface listener can redraw from that event without
 * a new query. updatePanel is the one place that replaces the table model and renderers and
 * resizes the pane.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.dashboard.Gadget;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.BidirectionalGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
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

public class QosNbarGadget extends CollapsiblePaneGadget implements QosNbarInfoListener, BidirectionalGadget {
    private static final long serialVersionUID = 1L;

    private final QosQueryEngineAsync qosQueryEngine;
    private final JPanel header = new JPanel();
    /**
     * Last successful query event. It stays null until the first result arrives, and while it is
     * null, direction changes only update the field and nothing is redrawn.
     */
    private QosQueryEvent cachedEvent;
    /**
     * Starts as inbound, which matches the combo box's first item, so the field and the selection
     * agree before any user action.
     */
    private Direction direction = Direction.IN_KBPS;
    private final JScrollPane scrollPane;
    private final QosTable table = new QosTable();
    private final InterfaceListener interfaceListener = new InterfaceListener();
    private final JComboBox directionComboBox;
    private final DirectionComboBoxActionListener actionListener = new DirectionComboBoxActionListener();

    public QosNbarGadget(Gadget gadget, ClientServices services) {
        super(gadget, services);
        getContentPane().setLayout(new BorderLayout());
        header.setLayout(new BorderLayout());

        JLabel label = new JLabel("Top 10 NBAR by ");
        label.setFont(ReportViewConstants.CHART_LABEL_FONT);
        directionComboBox = new JComboBox();
        directionComboBox.addItem(Direction.IN_KBPS.getDisplayName());
        directionComboBox.addItem(Direction.OUT_KBPS.getDisplayName());
        directionComboBox.setFont(ReportViewConstants.CHART_LABEL_FONT);
        directionComboBox.addActionListener(actionListener);

        JPanel description = new JPanel();
        description.add(label);
        description.add(directionComboBox);

        header.add(description, BorderLayout.CENTER);
        getContentPane().add(header, BorderLayout.NORTH);

        table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        table.setFont(ReportViewConstants.TABLE_FONT);
        scrollPane = new JScrollPane(table);
        // The pane is the table's preferred height plus 65 pixels tall and as wide as the header.
        // The content pane copies this size, and updatePanel repeats the calculation after each
        // new model.
        scrollPane.setPreferredSize(new Dimension(header.getPreferredSize().width, table.getPreferredSize().height + 65));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().setPreferredSize(scrollPane.getPreferredSize());

        qosQueryEngine = this.services.getQosQueryEngineAsync();
        qosQueryEngine.addNbarInfoListener(this, null);
        this.services.getHierarchyMonitorModel().addMonitorModelListener(interfaceListener);
    }

    private class DirectionComboBoxActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The combo box holds display names, so the selected string is mapped back to a
            // Direction. The branches below redraw only when a cached event exists.
            direction = Direction.getDirection(directionComboBox.getSelectedItem().toString());
            if ((direction.equals(Direction.IN_KBPS)) && (cachedEvent != null)) {
                updatePanel(cachedEvent.getInboundData());
            } else if ((direction.equals(Direction.OUT_KBPS)) && (cachedEvent != null)) {
                updatePanel(cachedEvent.getOutboundData());
            } else if (cachedEvent != null) {
                throw new IllegalArgumentException("Invalid direction: " + direction);
            }
        }

    }

    @Override
    public void nbarInfoChanged(QosQueryEvent event) {
        // On a failed query, the previous cached event and table are kept and only an error
        // message is shown.
        if (event.getException() == null) {
            if (direction.equals(Direction.IN_KBPS)) {
                updatePanel(event.getInboundData());
            } else if (direction.equals(Direction.OUT_KBPS)) {
                updatePanel(event.getOutboundData());
            } else {
                throw new IllegalArgumentException("Invalid direction: " + direction);
            }
            // Cached after redrawing, so later direction switches can use either the inbound or
            // the outbound list from this event.
            cachedEvent = event;
            setUpdateMessage();
        } else {
            GadgetUtils.displayErrorMsg(event.getException(), this);
        }
    }

    private void updatePanel(List<QosQueryData> nbarData) {
        // Stays 0 when the list is empty, and the renderer then gets a maximum of 0.
        Float maxValue = 0f;
        if (direction.equals(Direction.IN_KBPS)) {
            table.setModel(new NbarTableModel(services, nbarData, true));
        } else if (direction.equals(Direction.OUT_KBPS)) {
            table.setModel(new NbarTableModel(services, nbarData, false));
        } else {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }
        if (!nbarData.isEmpty()) {
            // The bar scale maximum comes from the first entry only, which must be a QosNbarData.
            // For example, if the first row averages 800 kbps, the renderer gets 800.0.
            maxValue = ((QosNbarData) nbarData.get(0)).getAverageKbps();
        }
        CustomBarChartTableCellRenderer renderer = new CustomBarChartTableCellRenderer(PlotOrientation.HORIZONTAL, maxValue.doubleValue(), 60,
                ReportViewConstants.TABLE_FONT,
                0, QosQueryType.NBAR);
        // Renderers are reattached after every setModel call. With JTable's default column
        // auto-creation, a new model rebuilds the columns and drops renderers set earlier. Column
        // 3 shows bars and column 0 shows interfaces.
        table.getColumnModel().getColumn(3).setCellRenderer(renderer);
        InterfaceCellRenderer interfaceCellRenderer = new InterfaceCellRenderer(services);
        table.getColumnModel().getColumn(0).setCellRenderer(interfaceCellRenderer);

        // The size is recomputed for the new row count, then invalidate and validate lay out the
        // gadget again.
        scrollPane.setPreferredSize(new Dimension(header.getPreferredSize().width, table.getPreferredSize().height + 65));
        getContentPane().setPreferredSize(scrollPane.getPreferredSize());
        invalidate();
        validate();
    }

    @Override
    public void dispose() {
        // Mirrors the constructor's registrations with the same arguments. Without this, both
        // sources would keep the gadget referenced and keep calling it.
        qosQueryEngine.removeNbarInfoListener(this, null);
        services.getHierarchyMonitorModel().removeMonitorModelListener(interfaceListener);
    }

    private class InterfaceListener extends MonitorModelAdapter {
        @Override
        public void interfaceStatusChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce) {
            // An interface status change rebuilds the table from the cached data, which also
            // creates a fresh interface renderer, without a new query.
            if (direction.equals(Direction.IN_KBPS) && cachedEvent != null) {
                updatePanel(cachedEvent.getInboundData());
            } else if (direction.equals(Direction.OUT_KBPS) && cachedEvent != null) {
                updatePanel(cachedEvent.getOutboundData());
            } else if (cachedEvent != null) {
                throw new IllegalArgumentException("Invalid direction: " + direction);
            }
        }
    }

    @Override
    public PropNode export(PropNode parentNode, int index) {
        PropNode propNode = super.export(parentNode, index);
        propNode.putString("gadgetName", "QosNbarGadget");
        // Saves the display name, the same string form that the combo box holds and
        // Direction.getDirection reads.
        propNode.putString("direction", direction.getDisplayName());
        return propNode;
    }

    @Override
    public void setDirection(Direction direction) {
        // Only the combo box selection is set. JComboBox.setSelectedItem fires the action
        // listener, which updates the field and redraws, so direction changes go through a single
        // path.
        directionComboBox.setSelectedItem(direction.getDisplayName());
    }

    @Override
    public String getGadgetName() {
        // Matches the gadgetName value written by export.
        return "QosNbarGadget";
    }
}
