/*
 * A dashboard gadget that shows a "Top 10 Memory Usage" table of devices and refills it from
 * memory usage results of the async QoS query engine. The constructor places a header label above
 * a scrolling QosTable and registers the gadget as a memory usage listener. Each successful result
 * replaces the table model, sets a bar chart renderer on one column and resizes the gadget.
 * dispose removes the listener.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.dashboard.Gadget;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.DeviceTableModel;
import com.melritix.lanet.commons.core.qos.report.QosTable;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.plot.PlotOrientation;

public class QosMemoryGadget extends CollapsiblePaneGadget implements QosMemoryUsageListener {
  private static final long serialVersionUID = 1L;
  private final QosQueryEngineAsync qosQueryEngine;
  private final JPanel header = new JPanel();
  private final JScrollPane scrollPane;
  private final QosTable table = new QosTable();
  private static final int NUM_COLUMNS = 2;

  public QosMemoryGadget(Gadget gadget, ClientServices services) {
    super(gadget, services);
    this.getContentPane().setLayout(new BorderLayout());

    // Header
    header.setLayout(new BorderLayout());
    JLabel label = new JLabel("Top 10 Memory Usage");    
    label.setFont(ReportViewConstants.CHART_LABEL_FONT);

    JPanel description = new JPanel();
    description.add(label);
    header.add(description, BorderLayout.CENTER);
    this.getContentPane().add(header, BorderLayout.NORTH);

    // QoS Report Table
    table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
    table.setFont(ReportViewConstants.TABLE_FONT);
    scrollPane = new JScrollPane(table);
    // The width is the header width plus 120 and the height is the table height plus 60, so a
    // 300-pixel header and a 160-pixel table give 420 by 220; memoryUsageChanged reapplies the
    // same formula.
    scrollPane.setPreferredSize(new Dimension(table.getTableHeader().getPreferredSize().width + 120,
        table.getPreferredSize().height + 60));
    this.getContentPane().add(scrollPane, BorderLayout.CENTER);

    // Listen for memory usage queries
    qosQueryEngine = services.getQosQueryEngineAsync();
    // Registered during construction, so results can arrive before the gadget is shown, and
    // dispose removes it with the same null second argument.
    qosQueryEngine.addMemoryUsageListener(this, null);

  }

  @Override
  public void memoryUsageChanged(QosQueryEvent event) {
    if (event.getException() == null) {

      //Update data and appearance of table
      table.setModel(new DeviceTableModel(services.getSdfConfigManager(), services.getHistoricalDeviceInfoService(),
          services.getClientPreferences(), event.getUsage(), QosQueryType.MEMORY_USAGE, NUM_COLUMNS));

      //Format bar chart column
      CustomBarChartTableCellRenderer renderer = new CustomBarChartTableCellRenderer(PlotOrientation.HORIZONTAL,
          100.0, 60, ReportViewConstants.TABLE_FONT, 0, QosQueryType.MEMORY_USAGE);
      // Index 4 is the fifth column, so the new model must have at least five columns for this
      // lookup.
      table.getColumnModel().getColumn(4).setCellRenderer(renderer);

      //Update size of gadget
      scrollPane.setPreferredSize(new Dimension(table.getTableHeader().getPreferredSize().width + 120,
          table.getPreferredSize().height + 60));
      // The content pane takes the scroll pane's new size, and the invalidate and validate calls
      // lay the gadget out again with it.
      this.getContentPane().setPreferredSize(scrollPane.getPreferredSize());

      setUpdateMessage();
      this.invalidate();
      this.validate();
    } else {
      // On failure the table keeps its previous model and only an error message is shown.
      GadgetUtils.displayErrorMsg(event.getException(), this);
    }
  }

  @Override
  public void dispose() {
    qosQueryEngine.removeMemoryUsageListener(this, null);
  }

  @Override
  public String getGadgetName() {
    return "QosMemoryUsageGadget";
  }
}
