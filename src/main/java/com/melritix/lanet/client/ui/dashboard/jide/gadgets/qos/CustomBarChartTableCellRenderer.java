/*
 * Draws a numeric table cell as a single bar beside a formatted value label. One chart, chart
 * panel and label are built in the constructor and reused for every cell. Because of that,
 * getTableCellRendererComponent resets their text, sizes, colours, dataset and renderer on each
 * call. Values of unsupported types fall back to a plain default cell. The bar's length is scaled
 * against a fixed maximum shared by all rows, and BarChartColorRenderer supplies the bar colour.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.qos.QosQueryType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * This component's purpose is to render the values in the table in the form of a bar. It uses a default
 * categoryDataSet to render a Bar Chart 3D.
 *
 */
public class CustomBarChartTableCellRenderer extends JPanel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;
    private final int labelHorizontalAlignment;
    private final ChartPanel chartPanel;
    private final JFreeChart chart;
    private final JLabel valueLabel;
    /**
     * Upper end of the value axis for every row; it is unboxed from the constructor argument, so a
     * null there throws.
     */
    private final double maxValue;
    private final NumberDisplayFormatter formatter;
    private final int widthOfValueLabel;
    private final QosQueryType queryType;


    /**
     *
     * @param plotOrientationValue The plot orientation of the chart
     * @param maxValue The max value available in all rows.
     * @param widthOfValueLabel The width of the column.
     * @param font The Font to use for the label showing the value of the bar.
     * @param labelHorizontalAlignment The horizontal alignment of the label
     */
    public CustomBarChartTableCellRenderer(final PlotOrientation plotOrientationValue, final Double maxValue, final int widthOfValueLabel, final Font font, final int labelHorizontalAlignment, final QosQueryType queryType) {
        valueLabel = new JLabel();
        this.maxValue = maxValue;

        setName("Table.cellRenderer");
        setLayout(new BorderLayout());

        valueLabel.setMinimumSize(new Dimension(widthOfValueLabel, 0));
        valueLabel.setHorizontalAlignment(JLabel.CENTER);
        valueLabel.setFont(valueLabel.getFont().deriveFont((float) valueLabel.getFont().getSize() - 2));
        final DefaultCategoryDataset dataSet = new DefaultCategoryDataset();

        // No title, axis labels, legend, tooltips or URLs; the dataset given here is replaced on
        // every render.
        chart = ChartFactory.createBarChart(null, null, null, dataSet, plotOrientationValue, false, false, false);
        chartPanel = new ChartPanel(chart);

        // This BoxLayout replaces the BorderLayout set above and lays the chart and the label out
        // side by side along the line axis.
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        add(chartPanel);
        add(valueLabel);

        formatter = new NumberDisplayFormatter();

        this.widthOfValueLabel = widthOfValueLabel;
        this.labelHorizontalAlignment = labelHorizontalAlignment;
        valueLabel.setFont(font);

        this.queryType = queryType;
    }

    /**
     * Only Integer, Double and Float related values are supported into the CustomBarChartTableCellRenderer
     *
     * @param value the cell value
     * @return true if it is supported false otherwise.
     */
    private static boolean isValidDataType(final Object value) {
        // Integer, Long and other boxed types fail this test, so an Integer 5, for example, is
        // drawn as a plain text cell with no bar.
        return ((value instanceof Double) || (value instanceof Float) || (value instanceof FFDefaultIntegerValue));
    }

    /**
     * Renders a row in the table.
     */
    public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // A fresh default renderer supplies the look-and-feel background, foreground and border
        // for the current selection and focus state, which are copied onto this panel below.
        final JComponent c = (JComponent) new DefaultTableCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!isValidDataType(value)) {
            final Color bg = c.getBackground();
            // Rebuilds the background from its red, green and blue parts, giving a plain opaque
            // Color.
            c.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue()));
            return c;
        }
        double val;
        if (value instanceof FFDefaultIntegerValue) {
            // The wrapped integer is unwrapped and value is replaced by the boxed double, so a
            // wrapper holding 42 reaches the formatter as 42.0.
            val = ((FFDefaultIntegerValue) value).getObjectValue().intValue();
            value = val;
        } else if (value instanceof Float) {
            val = ((Float) value).doubleValue();
        } else {
            val = ((Double) value).doubleValue();
        }

        // display the % sign only for CPU_USAGE & MEMORY_USAGE.
        String valueStr = formatter.getDisplayString(value, Locale.getDefault());
        // Whatever text the formatter returns gets a percent sign appended, and only for these two
        // query types.
        if (queryType.equals(QosQueryType.CPU_USAGE) || queryType.equals(QosQueryType.MEMORY_USAGE)) {
            valueStr += "%";
        }
        valueLabel.setText(valueStr);
        setToolTipText(valueStr);

        final Color bg = c.getBackground();
        valueLabel.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue()));
        valueLabel.setForeground(c.getForeground());
        valueLabel.setHorizontalAlignment(labelHorizontalAlignment);
        // Setting minimum, maximum and preferred width to the same value keeps the label at
        // widthOfValueLabel in the BoxLayout and leaves the rest of the cell width to the chart.
        valueLabel.setMinimumSize(new Dimension(widthOfValueLabel, 0));

        valueLabel.setSize(new Dimension(widthOfValueLabel, valueLabel.getPreferredSize().height));
        valueLabel.setMaximumSize(new Dimension(widthOfValueLabel, valueLabel.getPreferredSize().height));
        valueLabel.setPreferredSize(new Dimension(widthOfValueLabel, valueLabel.getPreferredSize().height));
        valueLabel.setVisible(true);

        setBorder(c.getBorder());
        setOpaque(c.isOpaque());
        setBackground(c.getBackground());

        // A new single-cell dataset with row and column key "1" produces exactly one bar holding
        // val.
        final DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
        dataSet.addValue(val, "1", "1");
        final CategoryPlot plot = chart.getCategoryPlot();

        // A fixed range makes bars comparable across rows: with maxValue 200, a value of 50 fills
        // a quarter of the axis length.
        plot.getRangeAxis().setRange(0, maxValue);

        plot.setDataset(dataSet);
        plot.setOutlineVisible(false);
        plot.getRangeAxis().setVisible(false);
        plot.getDomainAxis().setVisible(false);
        plot.setRangeGridlinesVisible(false);

        Color currentAxisColor = new Color(0xFF5A6DFF);
        // Selected rows get a different bar colour from unselected ones.
        if (isSelected) {
            currentAxisColor = new Color(0xFE1208FE);
        }
        // A new renderer is built on every call so the colour chosen above takes effect.
        final CategoryItemRenderer renderer = (CategoryItemRenderer) new BarChartColorRenderer(currentAxisColor);

        // The same opaque background is pushed onto the plot, chart panel, chart and panel so the
        // cell shows one uniform colour behind the bar.
        final Color bgcolor = c.getBackground();
        plot.setBackgroundPaint(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));
        chartPanel.setBackground(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));
        chart.setBackgroundPaint(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));
        setBackground(new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue()));

        plot.setRenderer(renderer);

        // The same panel instance is returned for every cell, which is why every property above is
        // set again on each call.
        return this;
    }

    /**
     * The BarChartColorRenderer class is only used to set the serie color for every bar in the chart.
     *
     */
    public class BarChartColorRenderer extends BarRenderer3D {
        private ArrayList<Color> colors;
        private Color mainColor = null;

        public BarChartColorRenderer(final ArrayList<Color> colors) {
            // Zero x and y offsets give the bar no visible 3D depth.
            super(0.0, 0.0);
            this.colors = colors;
        }

        public BarChartColorRenderer(final Color color) {
            super(0.0, 0.0);
            this.mainColor = color;
        }

        @Override
        public Paint getItemPaint(final int row, final int column) {
            if (mainColor != null) {
                return mainColor;
            } else if ((colors != null) && (colors.size() > column)) {
                return (Color) colors.get(column);
            } else {
                return Color.BLACK;
            }
        }

        /**
         * Skips the background BarRenderer3D would draw, so the renderer paints nothing behind the
         * bar.
         */
        @Override
        public void drawBackground(final Graphics2D g2, final CategoryPlot plot, final Rectangle2D dataArea) {
            // do nothing
        }
    }

}
