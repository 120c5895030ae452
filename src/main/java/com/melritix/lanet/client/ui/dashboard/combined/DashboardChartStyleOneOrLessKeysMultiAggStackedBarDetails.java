/*
 * Builds a JFreeChart category bar chart from aggregate flow entries. The bars are stacked unless
 * the four-argument constructor is given false. The category and series field lists are looked up
 * in the "ALL" template configuration and copied into a private configuration, which is rebuilt on
 * construction and whenever either list is replaced. createDataset takes the entry list stored by
 * setData under the sort field's info element. For each entry it joins the category field values
 * into one label, then calls buildSeriesData to add one numeric value per series field.
 * createChart styles the plot and colors each series by its position in the same series list, so
 * both calls should see an unchanged list.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails extends AbstractDashboardChartStyleDetails<CategoryDataset> {

    private final ClientServices clientServices;
    /**
     * Rebuilt from scratch by resolveFFTemplateConfiguration, so it only holds fields for the
     * current category and series lists.
     */
    private FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;

    private boolean shouldDisplayTitle = true;
    private String yaxisLabel = "";
    private String xaxisLabel = "";
    private PlotOrientation plotOrientation = PlotOrientation.VERTICAL;
    private final List<InfoElementId> categoryInfoIds = new ArrayList<>();
    /**
     * Overrides keyed by info element. A category override replaces that field's value in every
     * entry's label, and a series override replaces the template view name as the series key.
     */
    private final Map<InfoElementId, String> displayNames = new HashMap<>();
    private final List<SeriesDataWrapper> seriesDataWrappers = new ArrayList<>();
    private final FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentManager;
    private String joiningWord = "and";
    /**
     * Replaced by setData with an unmodifiable view. Until then it is an empty map, so
     * createDataset returns an empty dataset.
     */
    private Map<InfoElementId, List<SystemFlexEntry>> rawData = new HashMap<>();
    /**
     * Only its info element id is used, to pick which raw entry list feeds createDataset.
     */
    private final TotalDataSortBy totalDataSortBy;
    private final boolean isStacked;

    /**
     * Starts with empty category and series lists, so the template configuration stays empty until
     * the setters below are called.
     */
    public DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(String title, ClientServices clientServices, TotalDataSortBy totalDataSortBy) {
        this(title, clientServices, totalDataSortBy, true);
    }

    /**
     * clientServices is dereferenced straight away, so it must not be null.
     * resolveFFTemplateConfiguration runs last because it reads clientServices and the lists set
     * above.
     */
    public DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(String title, ClientServices clientServices, TotalDataSortBy totalDataSortBy, boolean isStacked) {
        super(title, DashboardChartStyle.STACKED_BAR);
        ValidationUtils.checkNull(totalDataSortBy);
        this.totalDataSortBy = totalDataSortBy;
        this.clientServices = clientServices;
        this.customApplicationResolver = clientServices.getCustomApplicationResolver();
        this.portAssignmentManager = clientServices.getPortAssignmentsManager();
        this.isStacked = isStacked;
        resolveFFTemplateConfiguration();
    }

    /**
     * Copies both lists into its own fields, so later changes to the caller's lists have no effect
     * here. The lists must not be null, and isStacked is always true on this path. Unlike the
     * setters, this path does not turn null labels into empty text.
     */
    public DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(String title, String yaxisLabel, String xaxisLabel, PlotOrientation plotOrientation, List<InfoElementId> categoryInfoIds, List<SeriesDataWrapper> seriesDataWrappers, ClientServices clientServices, TotalDataSortBy totalDataSortBy) {
        super(title, DashboardChartStyle.STACKED_BAR);
        ValidationUtils.checkNull(totalDataSortBy);
        this.clientServices = clientServices;
        this.yaxisLabel = yaxisLabel;
        this.xaxisLabel = xaxisLabel;
        this.plotOrientation = plotOrientation;
        this.categoryInfoIds.addAll(categoryInfoIds);
        this.seriesDataWrappers.addAll(seriesDataWrappers);
        this.customApplicationResolver = clientServices.getCustomApplicationResolver();
        this.portAssignmentManager = clientServices.getPortAssignmentsManager();
        this.totalDataSortBy = totalDataSortBy;
        isStacked = true;
        resolveFFTemplateConfiguration();
    }

    @Override
    public void setDisplayNames(Map<InfoElementId, String> displayNames) {
        // The map is copied rather than kept, but getDisplayNames returns this live map, so edits
        // made through it change the labels too.
        this.displayNames.clear();
        this.displayNames.putAll(displayNames);
    }

    @Override
    public Map<InfoElementId, String> getDisplayNames() {
        return displayNames;
    }

    public void setTitle(String title) {
        // title belongs to the superclass, and null is stored as empty text.
        this.title = (title != null ? title : "");
    }

    public void setYAxisLabel(String yaxisLabel) {
        this.yaxisLabel = (yaxisLabel != null ? yaxisLabel : "");
    }

    public void setXAxisLabel(String xaxisLabel) {
        this.xaxisLabel = (xaxisLabel != null ? xaxisLabel : "");
    }

    public void setJoiningWord(String joiningWord) {
        // Null is not replaced here. String concatenation would then put the text "null" between
        // the category parts.
        this.joiningWord = joiningWord;
    }

    public void setCategoryInfoIds(List<InfoElementId> categoryInfoIds) {
        this.categoryInfoIds.clear();
        this.categoryInfoIds.addAll(categoryInfoIds);
        // The template configuration must be rebuilt, or createDataset would find no template
        // field for the new ids.
        resolveFFTemplateConfiguration();
    }

    public void setSeriesDataWrapper(List<SeriesDataWrapper> seriesDataWrappers) {
        this.seriesDataWrappers.clear();
        this.seriesDataWrappers.addAll(seriesDataWrappers);
        resolveFFTemplateConfiguration();
    }

    /**
     * Creates a new manager on each call and takes every field from the "ALL" configuration. An id
     * that configuration lacks gets an undefined placeholder field instead, so later lookups for
     * ids in either list find a field.
     */
    private void resolveFFTemplateConfiguration() {
        FlexFlowTemplateConfigurationManager m = new ClientFlexFlowTemplateConfigurationManager(clientServices);
        FlexFlowTemplateConfiguration allFFConfigurations = m.getFlexFlowTemplateConfiguration("ALL");
        flexFlowTemplateConfiguration = new FlexFlowTemplateConfiguration("DYNAMIC_DASHBOARD_CHART_STYLE_STACKED_BAR_DETAILS");

        for (InfoElementId categoryId : categoryInfoIds) {
            FlexFlowTemplateField flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(categoryId);
            if (flexFlowTemplateField == null) {
                flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(categoryId);
            }

            flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);

        }

        // Series fields are added after the category fields, and a series id that is also a
        // category id is added a second time.
        for (SeriesDataWrapper seriesDataWrapper : seriesDataWrappers) {
            InfoElementId seriesId = seriesDataWrapper.getInfoElementId();
            FlexFlowTemplateField flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(seriesId);
            if (flexFlowTemplateField == null) {
                flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(seriesId);
            }
            flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);
        }
    }

    @Override
    public Map<InfoElementId, List<SystemFlexEntry>> getRawData() {
        return rawData;
    }

    @Override
    public void setData(Map<InfoElementId, List<SystemFlexEntry>> dataSets) {
        // Wraps the map as a read-only view rather than a copy, so later changes to the caller's
        // map still show up here. A null map throws NullPointerException.
        this.rawData = Collections.unmodifiableMap(dataSets);
    }

    @Override
    public CategoryDataset createDataset(FlexFlowOptionsManager flexFlowOptionsManager) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Only the list stored under the sort field is charted; lists under other keys are
        // ignored.
        List<SystemFlexEntry> data = rawData.get(totalDataSortBy.getInfoElementId());
        if (data == null) {
            return dataset;
        }

        for (SystemFlexEntry sfe : data) {
            FlexDataEntry flexDataEntry = sfe.getAggregateEntry();
            DataRecord dr = flexDataEntry.getDataRecord();
            // Wraps each entry's aggregate record so that NFEntryUtil can read its fields as a
            // NetFlowEntry.
            NetFlowEntry netFlowEntry = new FlexFlowEntryFlowRecordImpl(dr);

            // If there are no category fields, every entry goes under the single category "All".
            // Since addValue replaces a value that has the same series and category keys, the last
            // entry's values are the ones kept.
            if (!categoryInfoIds.isEmpty()) {
                String categoryTitle = "";
                for (Iterator<InfoElementId> iter = categoryInfoIds.iterator(); iter.hasNext();) {
                    InfoElementId categoryInfoId = iter.next();
                    String category;
                    if (displayNames.containsKey(categoryInfoId)) {
                        category = displayNames.get(categoryInfoId);
                    } else {
                        FlexFlowTemplateField categoryTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(categoryInfoId);
                        // The template field here is not null, because
                        // resolveFFTemplateConfiguration registered every category id.
                        category = NFEntryUtil.getStringValueAt(Locale.getDefault(),
                                categoryTemplateField, netFlowEntry, flexFlowOptionsManager, processing,
                                flexFlowTemplateConfiguration, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager(), clientServices.getClientPreferences(), clientServices.getIpAddressProperties());
                    }
                    // join title parts
                    categoryTitle += category;
                    // The word is only placed between parts. For example, categories A and B with
                    // "and" give "A and B", and a single category gives just its value.
                    if (iter.hasNext()) {
                        categoryTitle += " " + joiningWord + " ";
                    }
                }
                // Two entries that produce the same label share one category, and the later
                // entry's values overwrite the earlier ones.
                buildSeriesData(categoryTitle, netFlowEntry, flexFlowOptionsManager, dataset);
            } else {
                buildSeriesData("All", netFlowEntry, flexFlowOptionsManager, dataset);
            }
        }

        return dataset;
    }

    /**
     * Adds one cell per series wrapper, in list order, for the given category.
     * DefaultCategoryDataset numbers its rows by the order their keys were first added, and
     * createChart relies on this when it colors series by index.
     */
    private void buildSeriesData(String categoryTitle, NetFlowEntry netFlowEntry, FlexFlowOptionsManager flexFlowOptionsManager, DefaultCategoryDataset dataset) {
        for (SeriesDataWrapper wrapper : seriesDataWrappers) {
            InfoElementId infoElementId = wrapper.getInfoElementId();
            FlexFlowTemplateField flexFlowTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElementId);
            String seriesTitle;
            if (displayNames.containsKey(infoElementId)) {
                seriesTitle = displayNames.get(infoElementId);
            } else {
                seriesTitle = flexFlowTemplateField.getViewName();
            }
            Object valueAt = NFEntryUtil.getValueAt(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager, flexFlowTemplateConfiguration, processing, customApplicationResolver, portAssignmentManager);
            // Values that are not a FlexFlowFieldValue holding a Number are skipped, so that
            // series has no cell for this category.
            if (valueAt != null && valueAt instanceof FlexFlowFieldValue) {
                FlexFlowFieldValue<?, ?> ff = (FlexFlowFieldValue<?, ?>) valueAt;
                Object objectValue = ff.getObjectValue();
                if (objectValue instanceof Number) {
                    dataset.addValue((Number) objectValue, seriesTitle, categoryTitle);
                }
            }
        }
    }

    @Override
    public JFreeChart createChart(CategoryDataset dataset) {
        // Hiding the title still builds the chart, with an empty title string.
        String title = shouldDisplayTitle ? this.title : "";
        JFreeChart chart = null;
        boolean vertical = plotOrientation == PlotOrientation.VERTICAL;
        if (isStacked) {
            // The factory takes the category axis label and then the value axis label. In a
            // vertical plot the categories run along x, so xaxisLabel goes first; in a horizontal
            // plot the category axis is vertical, so the labels swap. The flags turn on the legend
            // and tooltips and leave URLs off.
            chart = ChartFactory.createStackedBarChart(title, vertical ? xaxisLabel : yaxisLabel, vertical ? yaxisLabel : xaxisLabel, dataset, plotOrientation, true, true, false);
        } else {
            chart = ChartFactory.createBarChart(title, vertical ? xaxisLabel : yaxisLabel, vertical ? yaxisLabel : xaxisLabel, dataset, plotOrientation, true, true, false);
        }
        chart.setBackgroundPaint(Color.white);
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
        plot.setRangeGridlinePaint(Color.darkGray);
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        // The legend is not null here, because the factory call asked for one.
        LegendTitle legend = chart.getLegend();
        legend.setFrame(new BlockBorder(Color.white));
        legend.setPosition(RectangleEdge.RIGHT);

        CategoryAxis categoryAxis = plot.getDomainAxis();
        categoryAxis.setAxisLineVisible(false);
        categoryAxis.setTickMarksVisible(false);

        // The cast holds because the bar chart factories build a NumberAxis for the range.
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setAxisLineVisible(true);
        rangeAxis.setMinorTickMarksVisible(false);
        rangeAxis.setMinorTickCount(0);
        rangeAxis.setVisible(true);
        rangeAxis.setTickMarksVisible(false);

        // The setup is applied to the original axis, which is then wrapped in an AdjustableAxis
        // and set back on the plot. Both calls use PIVOT rather than totalDataSortBy.
        ReportUtils.setupRangeAxis(rangeAxis, TotalDataSortBy.PIVOT);
        plot.setRangeAxis(new AdjustableAxis(rangeAxis, TotalDataSortBy.PIVOT));
        CategoryItemRenderer r = plot.getRenderer();
        if (r instanceof BarRenderer) {
            BarRenderer renderer = (BarRenderer) r;
            // Series index i gets the color of wrapper i. This matches only while the dataset rows
            // were first added in wrapper order.
            for (int i = 0; i < seriesDataWrappers.size(); i++) {
                SeriesDataWrapper seriesDataWrapper = seriesDataWrappers.get(i);
                Color color = seriesDataWrapper.getColor();
                renderer.setSeriesPaint(i, color);
            }
            renderer.setDrawBarOutline(false);
            renderer.setShadowVisible(false);
            // A bar can be at most a tenth of the available axis length, which keeps bars narrow
            // when there are few categories.
            renderer.setMaximumBarWidth(0.1);
            renderer.setGradientPaintTransformer(null);
            // Removing the gradient transformer and using StandardBarPainter gives flat,
            // single-colour bars with no shading.
            renderer.setBarPainter(new StandardBarPainter());
        }

        return chart;

    }

    /**
     * Read only by createChart, so it affects charts built after the call.
     */
    public void setShouldDisplayTitle(boolean shouldDisplayTitle) {
        this.shouldDisplayTitle = shouldDisplayTitle;
    }

    /**
     * Also decides which axis label createChart treats as the category label.
     */
    public void setPlotOrientation(PlotOrientation plotOrientation) {
        this.plotOrientation = plotOrientation;
    }
}
