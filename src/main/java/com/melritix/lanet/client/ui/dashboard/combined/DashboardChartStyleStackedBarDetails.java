/*
 * Turns flex flow entries into a JFreeChart stacked bar chart. The callers set the category and
 * series info element ids, and each change rebuilds a private template configuration from the
 * "ALL" configuration. setData stores the entries, keyed by info element id. createDataset charts
 * only the list stored under the sort-by metric's id. It first seeds the row and column keys in
 * descending order of total value, then adds one value per entry, using labels built by joining
 * field strings with " and ". createChart then renders that dataset with fixed white styling, a
 * right-hand legend and a ten-colour series palette.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowChartPanelUtil;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

/**
 * Keeps the chart's label text, its orientation and the ordered id lists, alongside the template
 * configuration that is derived from those lists.
 */
public class DashboardChartStyleStackedBarDetails extends AbstractDashboardChartStyleDetails<CategoryDataset> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;

    /**
     * Rebuilt from scratch by resolveFFTemplateConfiguration whenever either id list changes, so
     * the field lookups in createDataset match the current ids.
     */
    private FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;

    private boolean shouldDisplayTitle = true;
    private String yaxisLabel = "";
    private String xaxisLabel = "";
    private PlotOrientation plotOrientation = PlotOrientation.VERTICAL;

    /**
     * Order matters: each category label joins the field values in this list order.
     */
    private final List<InfoElementId> categoryInfoIds = new ArrayList<>();
    private final Map<InfoElementId, String> displayNames = new HashMap<>();

    /**
     * Plain info element ids despite the name; each distinct joined label built from them becomes
     * one stacked series (a dataset row).
     */
    private final List<InfoElementId> seriesDataWrappers = new ArrayList<>();

    /**
     * One shared instance, passed to every string lookup in both dataset passes.
     */
    private final FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();

    private final PortAssignmentsManager portAssignmentManager;

    private final TotalDataSortBy totalDataSortBy;

    /**
     * Replaced wholesale by setData; starts empty, so createDataset returns an empty dataset until
     * data is set.
     */
    private Map<InfoElementId, List<SystemFlexEntry>> rawData = new HashMap<>();

    /**
     * Placeholder key added only while seeding the key order, and removed again before any real
     * value is added.
     */
    private static final String LA_SORTING_KEY = "LA_SORTING_KEY";

    public DashboardChartStyleStackedBarDetails(final String title, final TotalDataSortBy totalDataSortBy, final ClientServices clientServices) {
        super(title, DashboardChartStyle.STACKED_BAR);
        this.clientServices = clientServices;
        this.portAssignmentManager = clientServices.getPortAssignmentsManager();
        this.totalDataSortBy = totalDataSortBy;

        // Resolving here means flexFlowTemplateConfiguration is non-null even before any id list
        // is set.
        resolveFFTemplateConfiguration();
    }

    @Override
    public void setDisplayNames(final Map<InfoElementId, String> displayNames) {
        // Copies the entries, so later changes to the caller's map do not reach this instance.
        this.displayNames.clear();
        this.displayNames.putAll(displayNames);
    }

    @Override
    public Map<InfoElementId, String> getDisplayNames() {
        return displayNames;
    }

    public void setTitle(final String title) {
        // A null title becomes an empty string; the title field itself is declared in the
        // superclass.
        this.title = (title != null) ? title : "";
    }

    public void setYAxisLabel(final String yaxisLabel) {
        this.yaxisLabel = (yaxisLabel != null) ? yaxisLabel : "";
    }

    public void setXAxisLabel(final String xaxisLabel) {
        this.xaxisLabel = (xaxisLabel != null) ? xaxisLabel : "";
    }

    public void setCategoryInfoIds(final List<InfoElementId> categoryInfoIds) {
        this.categoryInfoIds.clear();
        this.categoryInfoIds.addAll(categoryInfoIds);
        // The template configuration must be rebuilt, because createDataset looks up a field for
        // every id in this list.
        resolveFFTemplateConfiguration();
    }

    public void setSeriesDataWrapper(final List<InfoElementId> seriesDataWrappers) {
        this.seriesDataWrappers.clear();
        this.seriesDataWrappers.addAll(seriesDataWrappers);
        resolveFFTemplateConfiguration();
    }

    /**
     * Builds a fresh configuration named for this chart style. Each category id and then each
     * series id gets its field from the "ALL" configuration, or an undefined placeholder field
     * when "ALL" has none, so every configured id has a field to look up. The derived fields that
     * the derived-field manager returns for the union of both id lists are added afterwards. A new
     * configuration manager is created on every call.
     */
    private void resolveFFTemplateConfiguration() {
        FlexFlowTemplateConfigurationManager configurationManager = new ClientFlexFlowTemplateConfigurationManager(clientServices);
        FlexFlowTemplateConfiguration allFFConfigurations = configurationManager.getFlexFlowTemplateConfiguration("ALL");

        flexFlowTemplateConfiguration = new FlexFlowTemplateConfiguration("DYNAMIC_DASHBOARD_CHART_STYLE_STACKED_BAR_DETAILS");

        for (InfoElementId categoryId : categoryInfoIds) {
            FlexFlowTemplateField flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(categoryId);
            if (flexFlowTemplateField == null) {
                flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(categoryId);
            }
            flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);
        }
        for (InfoElementId seriesDataWrapper : seriesDataWrappers) {
            InfoElementId seriesId = seriesDataWrapper;
            FlexFlowTemplateField flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(seriesId);
            if (flexFlowTemplateField == null) {
                flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(seriesId);
            }
            flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);
        }
        // The set removes ids that appear in both lists before the derived fields are requested.
        Set<InfoElementId> set = new HashSet<>(this.categoryInfoIds);
        set.addAll(seriesDataWrappers);
        FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFFConfigurations, set);
        for (FlexFlowTemplateField derivedField : derivedFields) {
            flexFlowTemplateConfiguration.addFlexFlowTemplateField(derivedField);
        }
    }

    @Override
    public Map<InfoElementId, List<SystemFlexEntry>> getRawData() {
        return rawData;
    }

    @Override
    public void setData(final Map<InfoElementId, List<SystemFlexEntry>> dataSets) {
        // Wraps the caller's map rather than copying it, so later changes to that map show
        // through, and writes through rawData throw UnsupportedOperationException.
        rawData = Collections.unmodifiableMap(dataSets);
    }

    @Override
    public CategoryDataset createDataset(FlexFlowOptionsManager flexFlowOptionsManager) {
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Only the list stored under the sort-by metric's own info element id is charted; any
        // other lists in rawData are ignored here.
        final List<SystemFlexEntry> data = rawData.get(totalDataSortBy.getInfoElementId());
        if (data == null) {
            return dataset;
        }
        /*
         * Special hack to order the dataset keys appropriately.
         */
        initializeDatasetOrdering(dataset, data, flexFlowOptionsManager);
        for (SystemFlexEntry sfe : data) {
            final FlexDataEntry flexDataEntry = sfe.getAggregateEntry();
            final DataRecord dr = flexDataEntry.getDataRecord();
            final NetFlowEntry netFlowEntry = new FlexFlowEntryFlowRecordImpl(dr);
            String category = "";
            String series = "";
            int countdown = categoryInfoIds.size();

            for (InfoElementId catId : categoryInfoIds) {
                final FlexFlowTemplateField categoryTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(catId);
                category += NFEntryUtil.getStringValueAt(Locale.getDefault(), categoryTemplateField, netFlowEntry, flexFlowOptionsManager, processing, flexFlowTemplateConfiguration, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager(), clientServices.getClientPreferences(), clientServices.getIpAddressProperties()) + ((--countdown) != 0 ? " and " : "");
            }

            countdown = seriesDataWrappers.size();

            for (InfoElementId seriesId : seriesDataWrappers) {
                final FlexFlowTemplateField seriesTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(seriesId);
                series += NFEntryUtil.getStringValueAt(Locale.getDefault(), seriesTemplateField, netFlowEntry, flexFlowOptionsManager, processing, flexFlowTemplateConfiguration, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager(), clientServices.getClientPreferences(), clientServices.getIpAddressProperties()) + ((--countdown) != 0 ? " and " : "");
            }

            // The plotted number is the entry's value for the sort-by metric, for example bytes or
            // packets, chosen through NetFlowChartPanelUtil.
            final Number valueFor = NetFlowChartPanelUtil.getValueFor(totalDataSortBy, netFlowEntry);
            // addValue replaces any value already held for the same (series, category) pair
            // instead of adding to it. Keys seeded earlier by initializeDatasetOrdering keep their
            // sorted positions.
            dataset.addValue(valueFor, series, category);
        }
        return dataset;
    }

    /**
     * Sums each entry's metric value per category label and per series label, then registers the
     * keys in descending order of those sums. DefaultCategoryDataset keeps keys in insertion
     * order, so categories are added as columns of the placeholder row and series as rows of the
     * placeholder column. The placeholder row and column are then removed, leaving only the
     * ordered keys for createDataset to fill in.
     */
    private void initializeDatasetOrdering(final DefaultCategoryDataset dataset, final List<SystemFlexEntry> data, final FlexFlowOptionsManager flexFlowOptionsManager) {
        ValidationUtils.checkNull(dataset);
        ValidationUtils.checkNull(data);

        final Aggregator<Double, Double> sumAggregator = Aggregators.getSumAggregator(Double.class);
        final Map<String, Aggregate<Double, Double>> categoryOrderMap = new HashMap<String, Aggregate<Double, Double>>();
        final Map<String, Aggregate<Double, Double>> seriesOrderMap = new HashMap<String, Aggregate<Double, Double>>();

        for (SystemFlexEntry sfe : data) {
            final FlexDataEntry flexEntry = sfe.getAggregateEntry();
            final DataRecord dr = flexEntry.getDataRecord();
            final NetFlowEntry nfe = new FlexFlowEntryFlowRecordImpl(dr);
            Number value = NetFlowChartPanelUtil.getValueFor(totalDataSortBy, nfe);
            // Integer-typed values are widened through longValue; for example a Long of 1500
            // becomes 1500.0. Every value is summed as a double regardless.
            if ((value instanceof Double) || (value instanceof Float)) {
                // Do nothing
            } else {
                value = new Double(value.longValue());
            }
            String category = "";
            int countdown = categoryInfoIds.size();
            for (InfoElementId catId : categoryInfoIds) {
                final FlexFlowTemplateField categoryTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(catId);
                // Builds the label exactly as createDataset does, so the seeded keys match the
                // keys that are filled in later.
                category += NFEntryUtil.getStringValueAt(Locale.getDefault(), categoryTemplateField, nfe, flexFlowOptionsManager, processing, flexFlowTemplateConfiguration, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager(), clientServices.getClientPreferences(), clientServices.getIpAddressProperties()) + ((--countdown) != 0 ? " and " : "");
            }
            Aggregate<Double, Double> aggregator = categoryOrderMap.get(category);
            if (aggregator == null) {
                aggregator = sumAggregator.createAggregate();
                categoryOrderMap.put(category, aggregator);
            }
            aggregator.addElement(value.doubleValue());

            String series = "";
            countdown = seriesDataWrappers.size();
            for (InfoElementId seriesId : seriesDataWrappers) {
                final FlexFlowTemplateField seriesTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(seriesId);
                series += NFEntryUtil.getStringValueAt(Locale.getDefault(), seriesTemplateField, nfe, flexFlowOptionsManager, processing, flexFlowTemplateConfiguration, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager(), clientServices.getClientPreferences(), clientServices.getIpAddressProperties()) + ((--countdown) != 0 ? " and " : "");
            }
            aggregator = seriesOrderMap.get(series);
            if (aggregator == null) {
                aggregator = sumAggregator.createAggregate();
                seriesOrderMap.put(series, aggregator);
            }
            aggregator.addElement(value.doubleValue());
        }

        // Orders ascending by summed total, counting a null aggregate as 0; it is reversed below
        // to get the largest first.
        final Comparator<Entry<String, Aggregate<Double, Double>>> comparator = new Comparator<Entry<String, Aggregate<Double, Double>>>() {

            @Override
            public int compare(final Entry<String, Aggregate<Double, Double>> o1, final Entry<String, Aggregate<Double, Double>> o2) {
                final Aggregate<Double, Double> aggregator = o1.getValue();
                Double o1Value = aggregator.getAggregate();
                if (o1Value == null) {
                    o1Value = new Double(0);
                }
                final Aggregate<Double, Double> aggregator2 = o2.getValue();
                Double o2Value = aggregator2.getAggregate();
                if (o2Value == null) {
                    o2Value = new Double(0);
                }
                return o1Value.compareTo(o2Value);
            }
        };
        final List<Entry<String, Aggregate<Double, Double>>> sortedCategories = new ArrayList<Entry<String, Aggregate<Double, Double>>>(categoryOrderMap.entrySet());
        if (!sortedCategories.isEmpty()) {
            // Example: category A totalling 30 and B totalling 50 gives the order B, A, so B
            // becomes the first bar. Because the sort is stable, equal totals keep the HashMap's
            // unspecified iteration order.
            Collections.sort(sortedCategories, Comparators.getReverseComparator(comparator));
            for (Entry<String, Aggregate<Double, Double>> category : sortedCategories) {
                dataset.addValue(0, LA_SORTING_KEY, category.getKey());
            }
            // Drops the placeholder row while the category column keys it created keep their
            // sorted positions.
            dataset.removeRow(LA_SORTING_KEY);
        }

        final List<Entry<String, Aggregate<Double, Double>>> sortedSeries = new ArrayList<Entry<String, Aggregate<Double, Double>>>(seriesOrderMap.entrySet());
        if (!sortedSeries.isEmpty()) {
            Collections.sort(sortedSeries, Comparators.getReverseComparator(comparator));
            for (Entry<String, Aggregate<Double, Double>> category : sortedSeries) {
                // Series become rows in descending order of total, and createChart colours rows by
                // index, so the largest series gets palette colour 0.
                dataset.addValue(0, category.getKey(), LA_SORTING_KEY);
            }
            // Removes the placeholder column, keeping the seeded series rows and their order.
            dataset.removeColumn(LA_SORTING_KEY);
        }
    }

    @Override
    public JFreeChart createChart(CategoryDataset dataset) {
        // Passing an empty title when display is off keeps the chart from drawing any title text.
        final String title = shouldDisplayTitle ? this.title : "";
        final boolean vertical = plotOrientation == PlotOrientation.VERTICAL;
        // In JFreeChart the category axis label comes first. With a horizontal plot the category
        // axis runs vertically, so yaxisLabel goes to it and xaxisLabel to the value axis.
        final JFreeChart chart = ChartFactory.createStackedBarChart(title, vertical ? xaxisLabel : yaxisLabel, vertical ? yaxisLabel : xaxisLabel, dataset, plotOrientation, true, true, false);
        chart.setBackgroundPaint(Color.white);

        final CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
        plot.getLegendItems();
        plot.setRangeGridlinePaint(Color.darkGray);
        // Zero insets place both axes flush against the plot area.
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        final LegendTitle legend = chart.getLegend();
        legend.setFrame(new BlockBorder(Color.white));
        legend.setPosition(RectangleEdge.RIGHT);

        final CategoryAxis categoryAxis = plot.getDomainAxis();
        categoryAxis.setAxisLineVisible(false);
        categoryAxis.setTickMarksVisible(false);

        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setAxisLineVisible(true);
        rangeAxis.setVisible(true);
        rangeAxis.setTickMarksVisible(false);

        // The range axis is configured for the sort-by metric and then replaced on the plot by an
        // AdjustableAxis built from it and the same metric.
        ReportUtils.setupRangeAxis(rangeAxis, totalDataSortBy);
        plot.setRangeAxis(new AdjustableAxis(rangeAxis, totalDataSortBy));

        final CategoryItemRenderer itemRenderer = plot.getRenderer();
        // The palette and the flat styling apply only when the default renderer is a BarRenderer.
        if (itemRenderer instanceof BarRenderer) {
            final BarRenderer renderer = (BarRenderer) itemRenderer;
            // Colours follow row order, which initializeDatasetOrdering set to descending series
            // totals.
            for (int i = 0; i < dataset.getRowCount(); i++) {
                renderer.setSeriesPaint(i, LiveActionColorUtils.getColorFor10ColorScheme(i));
            }

            renderer.setDrawBarOutline(false);
            renderer.setShadowVisible(false);
            // Caps each bar at 10% of the category axis length, so a few categories do not produce
            // very wide bars.
            renderer.setMaximumBarWidth(0.1);
            renderer.setGradientPaintTransformer(null);
            // StandardBarPainter fills bars flat, and the null gradient transformer keeps the fill
            // from being gradient-transformed.
            renderer.setBarPainter(new StandardBarPainter());
        }

        return chart;
    }

    public void setShouldDisplayTitle(final boolean shouldDisplayTitle) {
        // Takes effect only on later createChart calls.
        this.shouldDisplayTitle = shouldDisplayTitle;
    }

    public void setPlotOrientation(final PlotOrientation plotOrientation) {
        // Any value other than VERTICAL makes createChart swap which label goes to which axis.
        this.plotOrientation = plotOrientation;
    }
}
