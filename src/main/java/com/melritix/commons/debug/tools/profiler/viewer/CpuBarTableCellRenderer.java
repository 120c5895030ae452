package com.melritix.commons.debug.tools.profiler.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer which shows the percentage of total CPU used by the method, and draws bars for the
 * percentage of max CPU consumed by the method and by the method itself.
 * 
 */
class CpuBarTableCellRenderer extends DefaultTableCellRenderer {
  private static final Color BAR_COLOR = Color.CYAN;
  private static final Color SELF_BAR_COLOR = Color.PINK;

  /**
   * One renderer instance paints every cell, so these carry the current cell's values into
   * paintComponent and must be reset on each call.
   */
  private double barPercent;
  private double selfBarPercent;

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {
    // Let parent do its styling.
    Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    if (value instanceof HasCpu) {
      HasCpu hasCpu = (HasCpu) value;
      Double percentOfTotal = hasCpu.getPercentOfTotalCpu();
      Double percentOfMax = hasCpu.getPercentOfMaxCpu();
      Double selfPercentOfMax = hasCpu.getSelfPercentOfMaxCpu();

      // The value is a fraction, so 0.1234 shows as "12.34 %".
      setText((percentOfTotal != null) ? String.format("%,1.2f %%", 100 * percentOfTotal) : "");
      barPercent = (percentOfMax != null) ? percentOfMax : 0;
      selfBarPercent = (selfPercentOfMax != null) ? selfPercentOfMax : 0;
    }
    else {
      setText("");
      barPercent = 0;
      selfBarPercent = 0;
    }
    return component;
  }

  @Override
  protected void paintComponent(Graphics g) {
    Insets r = this.getInsets();
    int availableWidth = getWidth() - r.left - r.right;
    int availableHeight = getHeight() - r.top - r.bottom;

    // Fractions scale the inner width: 200 px at 0.25 gives a 50 px bar.
    double availableBarWidth = availableWidth * barPercent;
    double availableSelfBarWidth = availableWidth * selfBarPercent;

    // Work on a copy so the color changes don't reach the Graphics passed to super.paintComponent.
    Graphics2D g2d = (Graphics2D) g.create();
    try {
      g2d.setColor(BAR_COLOR);
      g2d.fill(new Rectangle2D.Double(r.left, r.top, availableBarWidth, availableHeight));

      // Self bar is drawn at the right end of the total bar.
      g2d.setColor(SELF_BAR_COLOR);
      // A 50 px bar with a 20 px self part draws self from left + 30.
      g2d.fill(new Rectangle2D.Double(r.left + availableBarWidth - availableSelfBarWidth,
          r.top,
          availableSelfBarWidth,
          availableHeight));
    }
    finally {
      g2d.dispose();
    }

    // Called after the bars so the label text sits on top of them.
    super.paintComponent(g);
  }
}
