package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.dashboard.Gadget;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.BidirectionalGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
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

/**
 * Shows the top 10 interfaces for one direction at a time. The last query event is cached so that
 * changing direction or an interface status redraws the table without a new query.
 */
public class QosInterfaceBandwidthGadget extends CollapsiblePaneGadget implements
    QosInterfaceBandwidthListener, BidirectionalGadget {

  private static final long serialVersionUID = 1L;
  private final QosQueryEngineAsync qosQueryEngine;
  // Allocate a header
  private final JPanel header = new JPanel();
  // Set the default table type to be used for this dashboard widget
  private Direction direction = Direction.IN_MBPS;
  /**
   * Null until the first error-free bandwidthChanged. Every redraw path checks it, so nothing is
   * drawn before data arrives.
   */
  private QosQueryEvent cachedEvent;
  private final JScrollPane scrollPane;
  // The table where to display the top 10 interface bandwidth
  private final QosTable table = new QosTable();
  private final InterfaceListener interfaceListener = new InterfaceListener();
  private final JComboBox directionComboBox;
  private final DirectionComboBoxActionListener actionListener = new DirectionComboBoxActionListener();

  public QosInterfaceBandwidthGadget(Gadget gadget, ClientServices services) {
    super(gadget, services);
    getContentPane().setLayout(new BorderLayout());
    // Create the header above the panel and put the description of the panel in the header
    header.setLayout(new BorderLayout());
    // Create a label to show the description on top of the accordion panel
    JLabel label = new JLabel("Top 10 Interface Bandwidth by ");
    label.setFont(ReportViewConstants.CHART_LABEL_FONT);
    directionComboBox = new JComboBox();
    // Items are display names; actionPerformed maps them back through Direction.getDirection, so
    // only IN_MBPS and OUT_MBPS can be selected.
    directionComboBox.addItem(Direction.IN_MBPS.getDisplayName());
    directionComboBox.addItem(Direction.OUT_MBPS.getDisplayName());
    directionComboBox.setFont(ReportViewConstants.CHART_LABEL_FONT);
    directionComboBox.addActionListener(actionListener);
    // put the label and the combo box in a panel
    JPanel description = new JPanel();
    description.add(label);
    description.add(directionComboBox);
    header.add(description, BorderLayout.CENTER);
    // Add the header to the panel
    getContentPane().add(header, BorderLayout.NORTH);
    // Set the font type and the font size
    table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
    table.setFont(ReportViewConstants.TABLE_FONT);
    // Allocate a scroll for the table
    scrollPane = new JScrollPane(table);
    // Set the preferred size of the scroll pane
    scrollPane.setPreferredSize(new Dimension(header.getPreferredSize().width,
        table.getPreferredSize().height + 65));
    // Add the scroll pane to the main panel
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    // Override the JScrollPane's preferred size, because the table might not have anything in it
    getContentPane().setPreferredSize(scrollPane.getPreferredSize());
    // Start getting the top 10
    qosQueryEngine = services.getQosQueryEngineAsync();
    // The null second argument must match the one passed to removeInterfaceBandwidthListener in
    // dispose.
    qosQueryEngine.addInterfaceBandwidthListener(this, null);
    this.services.getHierarchyMonitorModel().addMonitorModelListener(interfaceListener);
  }

  /**
   * This class implements an ActionListener to control the combo box for the interface
   * bandwidth table.
   */
  private class DirectionComboBoxActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent event) {
      // The field is updated before updatePanel runs, because updatePanel picks the table model
      // from it.
      direction = Direction.getDirection(directionComboBox.getSelectedItem().toString());
      if (direction.equals(Direction.IN_MBPS) && cachedEvent != null) {
        updatePanel(cachedEvent.getInboundData());
      } else if (direction.equals(Direction.OUT_MBPS) && cachedEvent != null) {
        updatePanel(cachedEvent.getOutboundData());
      } else {
        // With no cached event a selection change only records the direction; the next
        // bandwidthChanged draws it.
        if (cachedEvent != null) {
          throw new IllegalArgumentException("Invalid type: " + direction);
        }
      }
    }
  }

  @Override
  public void bandwidthChanged(QosQueryEvent event) {
    // On error the previous table and cachedEvent stay as they were; only the message is shown.
    if (event.getException() == null) {
      if (direction.equals(Direction.IN_MBPS)) {
        updatePanel(event.getInboundData());
      } else if (direction.equals(Direction.OUT_MBPS)) {
        updatePanel(event.getOutboundData());
      } else {
        throw new IllegalArgumentException("Invalid direction: " + direction);
      }
      // Cache the event
      cachedEvent = event;
      setUpdateMessage();
    } else {
      GadgetUtils.displayErrorMsg(event.getException(), this);
    }
  }

  /**
   * This method is responsible for updating the panel table for bidirectional gadget type.
   */
  private void updatePanel(List<QosQueryData> bandwidthData) {
    // The first row's value sets the maximum of the bar scale; an empty list leaves it at 0.
    Float maxValue = 0f;
    QosInterfaceBandwidthData data = null;
    if (!bandwidthData.isEmpty()) {
      data = (QosInterfaceBandwidthData) bandwidthData.get(0);
    }
    if (direction.equals(Direction.IN_MBPS)) {
      // Update the in table
      table.setModel(new InterfaceTableModel(services.getSdfConfigManager(),
          services.getHistoricalDeviceInfoService(), services.getClientPreferences(),
          services.getHierarchyMonitorModel(), bandwidthData,
          QosQueryType.INTERFACE_BANDWIDTH, true));
      if (data != null) {
        maxValue = data.getDataIn();
      }
    } else if (direction.equals(Direction.OUT_MBPS)) {
      // Update the out table
      table.setModel(new InterfaceTableModel(services.getSdfConfigManager(),
          services.getHistoricalDeviceInfoService(), services.getClientPreferences(),
          services.getHierarchyMonitorModel(), bandwidthData,
          QosQueryType.INTERFACE_BANDWIDTH, false));
      if (data != null) {
        maxValue = data.getDataOut();
      }
    } else {
      throw new IllegalArgumentException("Invalid type: " + direction);
    }
    // Update the cell renderer
    CustomBarChartTableCellRenderer renderer = new CustomBarChartTableCellRenderer(
        PlotOrientation.HORIZONTAL, maxValue.doubleValue(),
        60,
        ReportViewConstants.TABLE_FONT, 0, QosQueryType.INTERFACE_BANDWIDTH);
    // Renderers are set again after each setModel because JTable rebuilds its columns from a new
    // model, dropping the old renderers. Column 3 holds the bar and column 0 the interface,
    // matching InterfaceTableModel's order.
    table.getColumnModel().getColumn(3).setCellRenderer(renderer);
    InterfaceCellRenderer interfaceCellRenderer = new InterfaceCellRenderer(services);
    table.getColumnModel().getColumn(0).setCellRenderer(interfaceCellRenderer);
    // Override the JScrollPane's preferred size, because the table might not have anything in it
    scrollPane.setPreferredSize(new Dimension(header.getPreferredSize().width, table
        .getPreferredSize().height + 65));
    getContentPane().setPreferredSize(scrollPane.getPreferredSize());
    // Relayout so the new preferred size of the scroll pane takes effect.
    invalidate();
    validate();
  }

  @Override
  public void dispose() {
    // Undoes both registrations made in the constructor; without this the engine and the monitor
    // model keep calling a gadget that has been removed.
    qosQueryEngine.removeInterfaceBandwidthListener(this, null);
    services.getHierarchyMonitorModel().removeMonitorModelListener(interfaceListener);
  }

  private class InterfaceListener extends MonitorModelAdapter {
    @Override
    public void interfaceStatusChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce) {
      // Any interface status change redraws from the cached event so descriptions refresh;
      // setUpdateMessage runs even when nothing has been cached yet.
      if (direction.equals(Direction.IN_MBPS) && cachedEvent != null) {
        // Refresh the table with the new description
        updatePanel(cachedEvent.getInboundData());
      } else if (direction.equals(Direction.OUT_MBPS) && cachedEvent != null) {
        // Refresh the table with the new description
        updatePanel(cachedEvent.getOutboundData());
      } else {
        if (cachedEvent != null) {
          throw new IllegalArgumentException("Invalid direction: " + direction);
        }
      }
      setUpdateMessage();
    }
  }

  /**
   * Acquire information relevant to this gadget
   */
  @Override
  public PropNode export(PropNode attached, int index) {
    PropNode node = super.export(attached, index);
    // Must match the string returned by getGadgetName.
    node.putString("gadgetName", "QosInterfaceBandwidthGadget");
    node.putString("direction", direction.getDisplayName());

    return node;
  }

  /**
   * Sets the direction of the gadget.
   */
  @Override
  public void setDirection(Direction direction) {
    // Only the combo selection is set; the direction field changes through
    // DirectionComboBoxActionListener when the selection fires its action event.
    directionComboBox.setSelectedItem(direction.getDisplayName());
  }

  /**
   * The method returns the gadget's name.
   *
   * @return String
   */
  @Override
  public String getGadgetName() {
    return "QosInterfaceBandwidthGadget";
  }
}
