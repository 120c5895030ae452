/*
 * Shared Swing layout for the per-class QoS tables: a FlexTable over the inherited FlexTableModel
 * sits in a white scroll pane inside a titled criteria panel. The panel heading combines the fetch
 * size, the subclass title and the interface direction. The model must exist before the table is
 * built from it, so the constructor creates them in that order. Rows arrive later through
 * updateFlexTable, and hasData reports whether the table shows any.
 */
package com.melritix.lanet.client.ui.qos.reporting.tables;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

/**
 * Top class table : display top class throughput or top class drop rate information.
 *
 */
public abstract class QosTopClassTable extends AbstractQosTable {

  protected TopTitledCriteriaPanel panel;
  protected final FlexTable flexTable;
  private static final int WIDTH = 750;
  protected JScrollPane scrollPane;

  /** The process */
  private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();

  /**
   * Parameter order differs from the subclasses, which take (services, fetchSize, direction) and
   * pass them on as (services, direction, fetchSize, title).
   */
  public QosTopClassTable(ClientServices services, InterfaceDirection direction, int fetchSize, String title) {
    super(services);
    ValidationUtils.checkNull(direction);
    ValidationUtils.checkNegative(fetchSize);
    setBackground(Color.WHITE);
    setLayout(new BorderLayout());
    // Concatenation inserts single spaces, e.g. fetchSize 5 and title "Classes Dropped Bitrate by"
    // give "Top 5 Classes Dropped Bitrate by " followed by the direction name.
    panel = new TopTitledCriteriaPanel("Top " + fetchSize + " " + title + " " + direction.getDisplayName());
    this.flexTableModel = new FlexTableModel(process, services);
    this.flexTable = new FlexTable(flexTableModel);
    this.flexTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setGridColor(SystemColor.control);
    this.scrollPane = new JScrollPane(this.flexTable);
    this.scrollPane.getViewport().setBackground(Color.WHITE);
    // Sized from the table's preferred size at construction, before any rows are loaded, plus 65
    // pixels of height.
    this.scrollPane.setPreferredSize(new Dimension(this.flexTable.getPreferredSize().width, this.flexTable.getPreferredSize().height
        + 65));
    this.panel.getContentPanel().setLayout(new BorderLayout());
    this.panel.getContentPanel().add(scrollPane, BorderLayout.CENTER);

    add(this.panel, BorderLayout.CENTER);
    // Explicit sizes override the computed ones, so loading rows does not change the preferred 750
    // by 245.
    setMinimumSize(new Dimension(WIDTH, 245));
    setPreferredSize(new Dimension(WIDTH, 245));
  }

  /**
   * Return the table model
   *
   * @return an AbstractTableModel
   */
  public AbstractTableModel getChartData() {
    // Same object as getTableModel, exposed through the Swing table-model type.
    return flexTableModel;
  }

  public FlexTable getTable() {
    return this.flexTable;
  }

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
    // Reads the row count from the table rather than the model, so it reflects what the table
    // currently displays.
    return this.flexTable.getRowCount() > 0;
  }

}
