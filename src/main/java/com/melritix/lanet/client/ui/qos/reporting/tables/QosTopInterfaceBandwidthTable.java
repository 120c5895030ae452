/*
 * Top-ten interface bandwidth panel for one interface direction. The inherited FlexTableModel
 * drives a FlexTable in a white scroll pane, framed by a titled criteria panel 495 pixels wide.
 * Callers load rows through updateFlexTable, read the model back via getChartData, and can attach
 * one mouse listener to both the table and its scroll pane. hasData answers from the table's row
 * count.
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
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

/**
 * TopBandwidthTable show the criteria name and their throughput.
 *
 */
public class QosTopInterfaceBandwidthTable extends AbstractQosTable {

  /** The panel */
  private final TopTitledCriteriaPanel panel;

  /** The table */
  private final FlexTable flexTable;

  /** The Scroll Pane containing the table */
  private final JScrollPane scrollPane;

  /** The title */
  private String title;
  /** The maximum size */
  private static final int WIDTH = 495;

  /** The process */
  private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();

  /**
   * Constructor.
   */
  public QosTopInterfaceBandwidthTable(ClientServices services, InterfaceDirection interfaceDirection) {
    super(services);
    ValidationUtils.checkNull(interfaceDirection);
    setBackground(Color.WHITE);
    setLayout(new BorderLayout());
    // The count in the heading is fixed at 10; only the direction's display name varies, and the
    // result is kept in the title field.
    this.title = "Top 10 " + interfaceDirection.getDisplayName();
    this.panel = new TopTitledCriteriaPanel(this.title);
    // The model is assigned before the FlexTable that wraps it is constructed, and the base
    // class's updateFlexTable reads this same field.
    this.flexTableModel = new FlexTableModel(this.process, services);
    this.flexTable = new FlexTable(this.flexTableModel);
    this.flexTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setFont(ReportViewConstants.TABLE_FONT);
    this.flexTable.setGridColor(SystemColor.control);
    this.scrollPane = new JScrollPane(this.flexTable);
    this.scrollPane.getViewport().setBackground(Color.WHITE);
    // Preferred scroll height is the table's initial preferred height plus 65 pixels.
    this.scrollPane.setPreferredSize(new Dimension(this.flexTable.getPreferredSize().width, this.flexTable.getPreferredSize().height
        + 65));
    this.panel.getContentPanel().setLayout(new BorderLayout());
    this.panel.getContentPanel().add(this.scrollPane, BorderLayout.CENTER);

    add(this.panel, BorderLayout.CENTER);
    // Both minimum and preferred sizes are 495 by 245.
    setMinimumSize(new Dimension(WIDTH, 245));
    setPreferredSize(new Dimension(WIDTH, 245));
  }

  /**
   * Return the table model
   *
   * @return an AbstractTableModel
   */
  public AbstractTableModel getChartData() {
    // Returns the same model as getTableModel, typed for Swing table code.
    return this.flexTableModel;
  }

  /**
   * Add the mouse listener.
   *
   * @param mouseListener the mouse listener
   */
  public void addMouseListenerToFlexTable(MouseListener mouseListener) {
    // The listener is registered on both components so it receives mouse events from the table and
    // from the scroll pane around it; calling this twice registers it twice.
    this.flexTable.addMouseListener(mouseListener);
    this.scrollPane.addMouseListener(mouseListener);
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
    // Reads the table's row count, so it reflects the rows the table currently shows.
    return this.flexTable.getRowCount() > 0;
  }
}
