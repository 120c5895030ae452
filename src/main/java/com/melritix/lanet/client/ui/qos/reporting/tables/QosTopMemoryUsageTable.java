/*
 * Top-ten memory-usage panel: the inherited FlexTableModel feeds a FlexTable in a white scroll
 * pane inside a titled criteria panel. It differs from the other QoS tables in three ways: its
 * height is 238 instead of 245, it sets no preferred size on the scroll pane, and it validates its
 * layout at the end of the constructor. Rows arrive through updateFlexTable, and hasData reports
 * the table's row count.
 */
package com.melritix.lanet.client.ui.qos.reporting.tables;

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
import javax.swing.table.AbstractTableModel;

/**
 * TopMemoryUsageTable show the criteria name and their memory usage.
 *
 */
public class QosTopMemoryUsageTable extends AbstractQosTable {

  /** The panel */
  private final TopTitledCriteriaPanel panel;

  /** The table */
  private final FlexTable flexTable;

  /** The Scroll Pane containing the table */
  private final JScrollPane scrollPane;

  /** The maximum size */
  private static final int WIDTH = 375;

  /** The maximum size */
  private static final int HEIGHT = 238;

  /** The process */
  private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();

  /**
   * Constructor.
   */
  public QosTopMemoryUsageTable(ClientServices services) {
    super(services);
    setBackground(Color.WHITE);
    setLayout(new BorderLayout());
    // Fixed heading; the constructor takes no count or direction.
    String title = "Top 10 Memory Usage";
    this.panel = new TopTitledCriteriaPanel(title);
    // The model is set before the FlexTable wraps it, and the base class's updateFlexTable relies
    // on this field.
    this.flexTableModel = new FlexTableModel(this.process, services);
    this.flexTable = new FlexTable(this.flexTableModel);
    this.flexTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setGridColor(SystemColor.control);
    this.scrollPane = new JScrollPane(this.flexTable);
    this.scrollPane.getViewport().setBackground(Color.WHITE);
    // No preferred size is set on the scroll pane here, so the center of the content panel's
    // border layout decides its size.
    this.panel.getContentPanel().setLayout(new BorderLayout());
    this.panel.getContentPanel().add(this.scrollPane, BorderLayout.CENTER);

    // Sizes are fixed before the panel is added; minimum and preferred are both 375 by 238.
    setMinimumSize(new Dimension(WIDTH, HEIGHT));
    setPreferredSize(new Dimension(WIDTH, HEIGHT));
    add(this.panel, BorderLayout.CENTER);
    // Marking the container invalid and then validating it lays out the children at once, inside
    // the constructor.
    invalidate();
    validate();
  }

  /**
   * Return the table model
   *
   * @return an AbstractTableModel
   */
  public AbstractTableModel getChartData() {
    // Same model as getTableModel, typed as an AbstractTableModel.
    return this.flexTableModel;
  }

  /**
   * Return the table.
   *
   * @return the table.
   */
  public FlexTable getTable() {
    return this.flexTable;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.melritix.lanet.client.ui.qos.reporting.tables.AbstractQosTable#hasData()
   */
  @Override
  public boolean hasData() {
    // Based on the table's row count, so it reflects what the table currently shows.
    return this.flexTable.getRowCount() > 0;
  }

    /**
     * Return the ScrollPane.
     *
     * @return JScrollPane
     */
    public JScrollPane getScrollPane() {
        return this.scrollPane;
    }
}
