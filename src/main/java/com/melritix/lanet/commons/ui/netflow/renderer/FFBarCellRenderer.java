/*
 * Draws a table cell as a small horizontal bar of the value's number on a fixed 0 to 100 scale,
 * followed by the text a wrapped delegate renderer produces. The constructor builds one chart and
 * one chart panel, which every cell shares. Each render call replaces the plot's dataset, renderer
 * and colours, then puts the shared panel and the delegate's label into a fresh panel whose
 * colours follow the label's background.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class FFBarCellRenderer<T extends DefaultTableCellRenderer> extends DefaultTableCellRenderer {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Supplies the text label and its selection colours; its component must be a JLabel, which any
   * DefaultTableCellRenderer returns as itself.
   */
  private T delegateCellRenderer;

  private final ChartPanel chartPanel;
  private final JFreeChart chart;

  public FFBarCellRenderer(T delegateCellRenderer) {
    this.delegateCellRenderer = delegateCellRenderer;
    setLayout(new BorderLayout());

    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    chart = ChartFactory.createBarChart(null, null, null, dataset, PlotOrientation.HORIZONTAL, false, false, false);
    chartPanel = createChartPanel();
    JFreeChartUtils.manageScaling(chartPanel);
  }

  /**
   * Builds the ChartPanel on the event dispatch thread, running directly when already there and
   * otherwise blocking in invokeAndWait. The MutableSingleton carries the panel out of the
   * anonymous Runnable, which cannot assign a local variable.
   */
  private ChartPanel createChartPanel() {
    MutableSingleton<ChartPanel> chartPanel = new MutableSingleton<>();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        chartPanel.set(new ChartPanel(chart));
      }
    };

    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(runnable);
      } catch (InterruptedException | InvocationTargetException e) {
        LOGGER.error("", e);
      }
    }

    return chartPanel.get();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Bars are drawn on a fixed 0-100 scale
    Double maxValue = 100.0;

    // Called first so the label's colours already reflect selection; they drive the bar's colours
    // below.
    JLabel valueLabel = (JLabel) delegateCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    // Stays null when the value is not a flow field or its object value is not a number; the null
    // is still added to the dataset.
    Double val = null;
    if (value instanceof FlexFlowFieldValue) {
      FlexFlowFieldValue<?, ?> fieldValue = (FlexFlowFieldValue<?, ?>) value;
      Object objectValue = fieldValue.getObjectValue();
      if (objectValue instanceof Number) {
        val = ((Number) objectValue).doubleValue();
      }
    }

    setBorder(valueLabel.getBorder());
    setOpaque(valueLabel.isOpaque());
    setBackground(valueLabel.getBackground());

    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    dataset.addValue(val, "1", "1");

    CategoryPlot plot = chart.getCategoryPlot();
    // With this fixed range, a value of 45 spans 45 percent of the axis.
    plot.getRangeAxis().setRange(0.0, maxValue);
    plot.setDataset(dataset);
    plot.setOutlineVisible(false);
    plot.getRangeAxis().setVisible(false);
    plot.getDomainAxis().setVisible(false);
    plot.setRangeGridlinesVisible(false);

    Color currentColor = new Color(0xFF5A6DFF);
    if (isSelected) {
      currentColor = new Color(0xFE1208FE);
    }
    CategoryItemRenderer renderer = new BarChartColorRenderer(currentColor);
    Color bgcolor = valueLabel.getBackground();
    // Rebuilding the colour from its red, green and blue parts drops any alpha, so the plot, chart
    // panel, chart and this renderer all get an opaque copy of the label background.
    plot.setBackgroundPaint(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));
    chartPanel.setBackground(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));
    chart.setBackgroundPaint(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));
    this.setBackground(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));
    plot.setRenderer(renderer);

    // insets 0 removes padding; growx lets the chart panel take the spare width, with the label at
    // its own size after it.
    JPanel panel = new JPanel(new MigLayout("insets 0"));
    panel.setBackground(bgcolor);
    panel.add(chartPanel, "growx");
    panel.add(valueLabel);

    return panel;
  }

  /**
   * Returns the largest numeric object value among all model rows of the column, or null when no
   * row holds one; values 12, 80 and 35 give 80.
   */
  private Double getMaxValue(JTable table, int column) {
    TableModel model = table.getModel();
    Double maxVal = null;
    for (int i = 0; i < model.getRowCount(); i++) {
      Object value = model.getValueAt(i, column);
      if (value instanceof FlexFlowFieldValue) {
        FlexFlowFieldValue<?, ?> fieldValue = (FlexFlowFieldValue<?, ?>) value;
        Object objectValue = fieldValue.getObjectValue();
        if (objectValue != null && objectValue instanceof Number) {
          Number numVal = (Number) objectValue;
          double doubleVal = numVal.doubleValue();
          if (maxVal == null || doubleVal > maxVal) {
            maxVal = doubleVal;
          }
        }
      }
    }
    return maxVal;
  }

  /**
   * Bar renderer with zero 3D offsets, so bars are flat. A single main colour takes precedence
   * over the per-column list, and black is used when neither covers the column.
   */
  public class BarChartColorRenderer extends BarRenderer3D {
    private ArrayList<Color> colors;
    private Color mainColor = null;

    public BarChartColorRenderer(ArrayList<Color> colors) {
      super(0, 0);
      this.colors = colors;
    }

    public BarChartColorRenderer(Color color) {
      super(0, 0);
      mainColor = color;
    }

    @Override
    public Paint getItemPaint(int row, int column) {
      if (mainColor != null) {
        return mainColor;
      }

      if (colors != null && colors.size() > column) {
        return colors.get(column);
      }
      return Color.BLACK;
    }

    /**
     * Left empty so the 3D renderer paints no background of its own and only the plot's background
     * paint shows.
     */
    @Override
    public void drawBackground(Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea) {}
  }

}
