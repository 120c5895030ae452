/*
 * Standalone CPU-usage panel with the same layout as the other QoS tables. The inherited
 * FlexTableModel feeds a FlexTable inside a white scroll pane, placed in a titled criteria panel
 * headed "Top N CPU Usage". Unlike the per-class tables it takes no interface direction, and its
 * fixed width is 375. Data comes in through updateFlexTable, and hasData checks the resulting row
 * count.
 */
package com.melritix.lanet.client.ui.qos.reporting.tables;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.JScrollPane;

/**
 * TopCpuUsageTable show the criteria name and their cpu usage.
 *
 */
public class QosTopCpuUsageTable extends AbstractQosTable {

  /** The panel */
  private final TopTitledCriteriaPanel panel;

  /** The table */
  private FlexTable flexTable;

  /** The Scroll Pane containing the table */
  private final JScrollPane scrollPane;

  /** The maximum size */
  private static final int WIDTH = 375;

  /** The process */
  private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();

  /**
   * Constructor.
   */
  public QosTopCpuUsageTable(ClientServices services, int fetchSize) {
    super(services);
    // fetchSize is used only in the title, e.g. 5 gives "Top 5 CPU Usage"; nothing else in this
    // class reads it.
    ValidationUtils.checkNegative(fetchSize);
    setBackground(Color.WHITE);
    setLayout(new BorderLayout());
    final String title = "Top " + fetchSize + " CPU Usage";
    this.panel = new TopTitledCriteriaPanel(title);
    // The model has to be assigned before the FlexTable is built over it, and before the base
    // class's updateFlexTable is called.
    this.flexTableModel = new FlexTableModel(this.process, services);
    this.flexTable = new FlexTable(this.flexTableModel);
    this.flexTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setGridColor(SystemColor.control);
    this.scrollPane = new JScrollPane(this.flexTable);
    this.scrollPane.getViewport().setBackground(Color.WHITE);
    // Preferred height is the empty table's preferred height plus 65 pixels, fixed at
    // construction.
    this.scrollPane.setPreferredSize(new Dimension(this.flexTable.getPreferredSize().width, this.flexTable.getPreferredSize().height
        + 65));
    this.panel.getContentPanel().setLayout(new BorderLayout());
    this.panel.getContentPanel().add(this.scrollPane, BorderLayout.CENTER);

    add(this.panel, BorderLayout.CENTER);
    // Minimum and preferred sizes are both 375 by 245, half the width of the top-class tables.
    setMinimumSize(new Dimension(WIDTH, 245));
    setPreferredSize(new Dimension(WIDTH, 245));
  }

  /**
   * Return the table.
   *
   * @return the table.
   */
  public FlexTable getTable() {
    return this.flexTable;
  }

  /**
   * Return the ScrollPane
   *
   * @return JScrollPane
   */
  public JScrollPane getScrollPane() {
    return this.scrollPane;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.melritix.lanet.client.ui.qos.reporting.tables.AbstractQosTable#hasData()
   */
  @Override
  public boolean hasData() {
    // Looks at the table's row count, so it reflects the rows currently shown.
    return this.flexTable.getRowCount() > 0;
  }

}
