/*
 * Styles a JFreeChart in place. It first sets the chart background, a translucent plot and a
 * no-data message, then branches on the plot type. Category plots get a white background,
 * light-gray range gridlines, visible item labels, fixed axis fonts and flat bar painting. XY
 * plots get the same axis fonts, outlined stacked areas and a fixed date format on date axes. A
 * plot of any other type keeps only the common settings.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.ui.TextAnchor;

public class LiveActionChartTheme implements ChartTheme {

    /**
     * Shared by both plot branches, so every chart styled here uses the same label, tick and
     * item-label fonts.
     */
    private static final Font AXIS_LABEL_FONT = new Font("Verdana", Font.BOLD, 14);
    private static final Font AXIS_TICK_FONT = new Font("Verdana", Font.PLAIN, 12);
    private static final Font ITEM_FONT = new Font("Verdana", Font.BOLD, 12);

    @Override
    public void apply(final JFreeChart chart) {
        chart.setBackgroundPaint(ReportViewConstants.BACKGROUND_COLOR);

        final Plot plot = chart.getPlot();
        // An alpha of 0.7 leaves overlapping series partly visible through one another.
        plot.setForegroundAlpha(0.7f);
        plot.setNoDataMessage("There is no data to display");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_LABEL_FONT);

        if (plot instanceof CategoryPlot) {
            // getCategoryPlot casts the same plot object, and the instanceof test above is what
            // keeps that cast from throwing.
            final CategoryPlot categoryPlot = chart.getCategoryPlot();
            categoryPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
            categoryPlot.setBackgroundPaint(Color.WHITE);

            categoryPlot.setRangeGridlinePaint(Color.LIGHT_GRAY);
            categoryPlot.setRangeGridlinesVisible(true);

            final CategoryItemRenderer renderer = categoryPlot.getRenderer();

            // Item labels are switched on for every category renderer; the standard generator
            // shows each item's value.
            renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
            renderer.setBaseItemLabelsVisible(true);
            renderer.setBaseItemLabelFont(ITEM_FONT);

            categoryPlot.getRangeAxis().setLabelFont(AXIS_LABEL_FONT);
            categoryPlot.getRangeAxis().setTickLabelFont(AXIS_TICK_FONT);

            categoryPlot.getDomainAxis().setLabelFont(AXIS_LABEL_FONT);
            categoryPlot.getDomainAxis().setTickLabelFont(AXIS_TICK_FONT);

            // Bar renderers lose their shadow, gain an outline around each bar and paint with
            // StandardBarPainter instead of the renderer's default painter.
            if (renderer instanceof BarRenderer) {
                final BarRenderer barRenderer = (BarRenderer) renderer;
                barRenderer.setShadowVisible(false);
                barRenderer.setDrawBarOutline(true);
                barRenderer.setBarPainter(new StandardBarPainter());
                // Plain bars have their positive labels centred inside the bar with no rotation;
                // stacked bars keep the renderer's default label position.
                if (!(barRenderer instanceof StackedBarRenderer)) {
                    final ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.CENTER,
                            TextAnchor.CENTER, TextAnchor.CENTER, 0.0);
                    renderer.setBasePositiveItemLabelPosition(position);
                }
            }

        } else if (plot instanceof XYPlot) {
            final XYPlot xyPlot = chart.getXYPlot();
            // Only a StackedXYAreaRenderer2 gets outlined areas; any other XY renderer skips this
            // step.
            if (xyPlot.getRenderer() instanceof StackedXYAreaRenderer2) {
                final StackedXYAreaRenderer2 xyRenderer = (StackedXYAreaRenderer2) xyPlot.getRenderer();
                xyRenderer.setOutline(true);
            }
            xyPlot.getRangeAxis().setLabelFont(AXIS_LABEL_FONT);
            xyPlot.getRangeAxis().setTickLabelFont(AXIS_TICK_FONT);

            xyPlot.getDomainAxis().setLabelFont(AXIS_LABEL_FONT);
            xyPlot.getDomainAxis().setTickLabelFont(AXIS_TICK_FONT);

            // A date domain axis formats its tick labels with ReportViewConstants.DATE_FORMAT in
            // place of the axis's automatic format.
            if (chart.getXYPlot().getDomainAxis() instanceof DateAxis) {
                final DateAxis dateAxis = (DateAxis) chart.getXYPlot().getDomainAxis();
                dateAxis.setDateFormatOverride(ReportViewConstants.DATE_FORMAT);
            }
        }
    }
}
