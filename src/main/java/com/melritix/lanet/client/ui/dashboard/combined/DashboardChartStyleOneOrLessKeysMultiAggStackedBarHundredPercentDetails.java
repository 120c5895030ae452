/*
 * Builds a JFreeChart stacked bar chart in which each bar stands for one aggregate flow entry, and
 * each segment is a series value expressed as a percentage of a per-entry denominator field.
 * Callers set category fields, series wrappers, display names and labels through the constructors
 * and setters. They then supply entry lists with setData and call createDataset followed by
 * createChart. Field lookups go through a template configuration that
 * resolveFFTemplateConfiguration rebuilds whenever category or series fields change. createDataset
 * turns each entry into a category title and passes it to buildSeriesData, and createChart relies
 * on the row order that method produces when it assigns colors by row index.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * Stacked bar chart details that show each series as a percentage of a
 * denominator field, with the remainder up to 100% stacked as its own series.
 */
@SuppressWarnings("deprecation")
public class DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails
		extends AbstractDashboardChartStyleDetails<CategoryDataset> {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Full height of each bar; series shares are scaled to it, and the remainder row fills up to
	 * it.
	 */
	private static final double MAX_PERCENT = 100d;

	private final ClientServices clientServices;
	/**
	 * Rebuilt on every call to resolveFFTemplateConfiguration; holds the template fields for the
	 * denominator, category and series ids, and every field lookup in this class goes through it.
	 */
	private FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
	/**
	 * When false, createChart passes an empty title to the chart.
	 */
	private boolean shouldDisplayTitle = true;
	private String yaxisLabel = "";
	private String xaxisLabel = "";
	private PlotOrientation plotOrientation = PlotOrientation.VERTICAL;
	/**
	 * Fields whose rendered values are joined into each entry's category title; when empty, every
	 * entry falls into the single category All.
	 */
	private final List<InfoElementId> categoryInfoIds = new ArrayList<>();
	/**
	 * Overrides for category values, series row keys and the remainder row key, keyed by field id.
	 */
	private final Map<InfoElementId, String> displayNames = new HashMap<>();
	/**
	 * Series in the order their colors are assigned; index i is painted as renderer row i + 1.
	 */
	private final List<SeriesDataWrapper> seriesDataWrappers = new ArrayList<>();
	private final FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();
	private final CustomApplicationResolver customApplicationResolver;
	private final PortAssignmentsManager portAssignmentManager;
	/**
	 * Entry lists keyed by the field id they are sorted by; createDataset reads only the list
	 * under the sort-by's id. Replaced by an unmodifiable view in setData.
	 */
	private Map<InfoElementId, List<SystemFlexEntry>> rawData = new HashMap<InfoElementId, List<SystemFlexEntry>>();

	private final TotalDataSortBy totalDataSortBy;
	/**
	 * Supplies the denominator id, the remainder row color and, through the template, the
	 * remainder row name; it must be non-null because resolveFFTemplateConfiguration reads its id
	 * during construction.
	 */
	private final SeriesDataWrapper denominatorField;


	/**
	 * Starts with no category or series fields, so the template configuration holds only the
	 * denominator field until setCategoryInfoIds or setSeriesDataWrapper is called.
	 */
	public DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(final String title,
			final ClientServices clientServices, final TotalDataSortBy totalDataSortBy,
			final SeriesDataWrapper denominatorField) {

		super(title, DashboardChartStyle.STACKED_BAR);

		ValidationUtils.checkNull(totalDataSortBy);
		this.totalDataSortBy = totalDataSortBy;
		this.clientServices = clientServices;
		this.customApplicationResolver = clientServices.getCustomApplicationResolver();
		this.portAssignmentManager = clientServices.getPortAssignmentsManager();
		this.denominatorField = denominatorField;

		// Must run after denominatorField is assigned, because the template lookup reads its id.
		resolveFFTemplateConfiguration();
	}


	/**
	 * Copies both lists into the owned final lists, so later changes to the caller's lists do not
	 * affect this chart.
	 */
	public DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(final String title,
			final String yaxisLabel, final String xaxisLabel, final PlotOrientation plotOrientation,
			final List<InfoElementId> categoryInfoIds, final List<SeriesDataWrapper> seriesDataWrappers,
			final ClientServices clientServices, final TotalDataSortBy totalDataSortBy,
			final SeriesDataWrapper denominatorField) {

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
		this.denominatorField = denominatorField;

		// Runs last so the copied category and series lists are included in the template
		// configuration.
		resolveFFTemplateConfiguration();
	}


	/**
	 * Replaces all overrides with a copy of the given map; no template rebuild is needed because
	 * display names are only read while building the dataset.
	 */
	@Override
	public void setDisplayNames(final Map<InfoElementId, String> displayNames) {

		this.displayNames.clear();
		this.displayNames.putAll(displayNames);
	}


	/**
	 * Returns the live internal map, so changes made through it apply to the next createDataset
	 * call.
	 */
	@Override
	public Map<InfoElementId, String> getDisplayNames() {

		return displayNames;
	}


	public void setTitle(final String title) {
		// Null is stored as an empty string so createChart never passes null as the chart title.
		this.title = title != null ? title : "";
	}


	/**
	 * @param yaxisLabel The yaxisLabel to set.
	 */
	public void setYAxisLabel(final String yaxisLabel) {
		this.yaxisLabel = yaxisLabel != null ? yaxisLabel : "";
	}


	/**
	 * @param xaxisLabel The xaxisLabel to set.
	 */
	public void setXAxisLabel(final String xaxisLabel) {
		this.xaxisLabel = xaxisLabel != null ? xaxisLabel : "";
	}


	public void setDenominatorField(final InfoElementId denominatorField) {
		// Intentionally does nothing.
	}


	public void setCategoryInfoIds(final List<InfoElementId> categoryInfoIds) {

		this.categoryInfoIds.clear();
		this.categoryInfoIds.addAll(categoryInfoIds);
		// Rebuilds the template configuration so the new category fields can be resolved in
		// createDataset.
		resolveFFTemplateConfiguration();
	}


	public void setSeriesDataWrapper(final List<SeriesDataWrapper> seriesDataWrappers) {

		this.seriesDataWrappers.clear();
		this.seriesDataWrappers.addAll(seriesDataWrappers);
		// Rebuilds so each new series field has a template entry for buildSeriesData to read its
		// view name and value from.
		resolveFFTemplateConfiguration();
	}


	/**
	 * Builds a fresh configuration from the one named ALL, adding the denominator, then each
	 * category field, then each series field. An id missing from ALL gets an undefined template
	 * field instead, so later lookups for these ids find a field.
	 */
	private void resolveFFTemplateConfiguration() {

		final FlexFlowTemplateConfigurationManager manager = new ClientFlexFlowTemplateConfigurationManager(clientServices);
		final FlexFlowTemplateConfiguration allFFConfigurations = manager.getFlexFlowTemplateConfiguration("ALL");
		flexFlowTemplateConfiguration = new FlexFlowTemplateConfiguration("DYNAMIC_DASHBOARD_CHART_STYLE_STACKED_BAR_DETAILS");

		FlexFlowTemplateField flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(denominatorField.getInfoElementId());
		if (flexFlowTemplateField == null) {
			flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(denominatorField.getInfoElementId());
		}
		flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);

		for (final InfoElementId categoryId : categoryInfoIds) {
			flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(categoryId);
			if (flexFlowTemplateField == null) {
				flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(categoryId);
			}
			flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);
		}

		for (final SeriesDataWrapper seriesDataWrapper : seriesDataWrappers) {
			final InfoElementId seriesId = seriesDataWrapper.getInfoElementId();
			flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(seriesId);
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
	public void setData(final Map<InfoElementId, List<SystemFlexEntry>> dataSets) {

		// Stores an unmodifiable view, so callers of getRawData cannot modify the map through it.
		this.rawData = Collections.unmodifiableMap(dataSets);
	}


	@Override
	public CategoryDataset createDataset(final FlexFlowOptionsManager flexFlowOptionsManager) {

		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Only the list under the sort-by field's id is charted; a missing list yields an empty
		// dataset and thus an empty chart.
		final List<SystemFlexEntry> data = rawData.get(totalDataSortBy.getInfoElementId());
		if (data == null) {
			return dataset;
		}

		for (final SystemFlexEntry sfe : data) {
			final FlexDataEntry flexDataEntry = sfe.getAggregateEntry();
			final DataRecord dataRecord = flexDataEntry.getDataRecord();
			// Wraps the aggregate record so NFEntryUtil can read field values from it.
			final NetFlowEntry netFlowEntry = new FlexFlowEntryFlowRecordImpl(dataRecord);

			if (!categoryInfoIds.isEmpty()) {

				String categoryTitle = "";
				final Iterator<InfoElementId> iter = categoryInfoIds.iterator();
				while (iter.hasNext()) {
					final InfoElementId categoryInfoId = iter.next();
					String category;
					if (displayNames.containsKey(categoryInfoId)) {
						category = displayNames.get(categoryInfoId);
					} else {
						final FlexFlowTemplateField categoryTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(categoryInfoId);
						category = NFEntryUtil.getStringValueAt(Locale.getDefault(), categoryTemplateField, netFlowEntry, flexFlowOptionsManager,
								processing, flexFlowTemplateConfiguration, clientServices.getCustomApplicationResolver(),
								clientServices.getPortAssignmentsManager(), clientServices.getClientPreferences(),
								clientServices.getIpAddressProperties());
					}
					// Values are appended with no separator, so category values A and B give the
					// title AB. A field with a display name contributes that fixed name for every
					// entry instead of the entry's value.
					categoryTitle += category;
				}
				// If two entries produce the same title, addValue in buildSeriesData overwrites
				// the earlier entry's values for that category.
				buildSeriesData(categoryTitle, netFlowEntry, flexFlowOptionsManager, dataset);
			} else {
				buildSeriesData("All", netFlowEntry, flexFlowOptionsManager, dataset);
			}
		}

		return dataset;
	}


	/**
	 * Returns the denominator's value only when it is a FlexFlowFieldValue holding a Number; any
	 * other result, including null, yields null. The parameter shadows the field of the same name.
	 */
	private Number getDenominatorValue(final SeriesDataWrapper denominatorField, final NetFlowEntry netFlowEntry,
			final FlexFlowOptionsManager flexFlowOptionsManager) {

		final FlexFlowTemplateField flexFlowTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(denominatorField.getInfoElementId());
		final Object valueAt = NFEntryUtil.getValueAt(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager,
				flexFlowTemplateConfiguration, processing, customApplicationResolver, portAssignmentManager);
		if ((valueAt != null) && (valueAt instanceof FlexFlowFieldValue)) {
			final FlexFlowFieldValue<?, ?> fieldValue = (FlexFlowFieldValue<?, ?>) valueAt;
			final Object objectValue = fieldValue.getObjectValue();
			if (objectValue instanceof Number) {
				return (Number) objectValue;
			}
		}
		return null;
	}


	/**
	 * Adds each series of the entry as a percentage of the denominator value,
	 * plus the remainder up to 100% under the denominator's display name.
	 */
	private void buildSeriesData(final String categoryTitle, final NetFlowEntry netFlowEntry,
			final FlexFlowOptionsManager flexFlowOptionsManager, final DefaultCategoryDataset dataset) {

		// An entry without a nonzero numeric denominator adds nothing to the dataset, not even the
		// remainder bar, so its category does not appear at all.
		final Number denominatorValue = getDenominatorValue(denominatorField, netFlowEntry, flexFlowOptionsManager);
		if ((denominatorValue == null) || (denominatorValue.doubleValue() == 0d)) {
			LOGGER.warn("Denominator is invalid for pfrv3 widget: " + title);
			return;
		}

		// Only categoryTitle is ever used as a key here, so this map holds at most one entry, and
		// the loop below runs once, or not at all when no series had a numeric value.
		final Map<String, Double> categoryTotal = new HashMap<>();
		// Keyed by series title and category title in series order; two series with the same title
		// keep only the later value here, though both are added to the total.
		final Map<Pair<String, String>, Double> tempDataset = new LinkedHashMap<>();
		for (final SeriesDataWrapper wrapper : seriesDataWrappers) {

			final InfoElementId infoElementId = wrapper.getInfoElementId();
			final FlexFlowTemplateField flexFlowTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElementId);
			String seriesTitle;
			if (displayNames.containsKey(infoElementId)) {
				seriesTitle = displayNames.get(infoElementId);
			} else {
				seriesTitle = flexFlowTemplateField.getViewName();
			}

			final Object valueAt = NFEntryUtil.getValueAt(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager,
					flexFlowTemplateConfiguration, processing, customApplicationResolver, portAssignmentManager);
			if ((valueAt != null) && (valueAt instanceof FlexFlowFieldValue)) {
				final FlexFlowFieldValue<?, ?> fieldValue = (FlexFlowFieldValue<?, ?>) valueAt;
				final Object objectValue = fieldValue.getObjectValue();
				if (objectValue instanceof Number) {
					final double totalRecordCount = ((Number) objectValue).doubleValue();
					// For example, a value of 30 against a denominator of 120 gives 30 / 120 * 100
					// = 25.
					final double percentOfTotal = ((totalRecordCount / denominatorValue.doubleValue()) * MAX_PERCENT);

					tempDataset.put(new ImmutablePair<String, String>(seriesTitle, categoryTitle), percentOfTotal);

					final Double categorySum = categoryTotal.get(categoryTitle);
					if (categorySum != null) {
						categoryTotal.put(categoryTitle, categorySum + percentOfTotal);
					} else {
						categoryTotal.put(categoryTitle, percentOfTotal);
					}
				}
			}
		}

		for (final Map.Entry<String, Double> categoryEntry : categoryTotal.entrySet()) {

			final String categoryName = categoryEntry.getKey();
			// The remainder is 100 minus the summed series shares. With series at 25 and 40 it is
			// 35. It is added before the series so that, for the first entry, it becomes row 0,
			// which createChart paints with the denominator color. Its row key is the display
			// name, or the template view name when no display name is set.
			String remainderTitle = displayNames.get(denominatorField.getInfoElementId());
			if (remainderTitle == null) {
				remainderTitle = flexFlowTemplateConfiguration.getFlexFlowTemplateField(denominatorField.getInfoElementId()).getViewName();
			}
			// If the series shares exceed 100, the remainder is negative; shares of 60 and 70 give
			// -30.
			dataset.addValue((MAX_PERCENT - categoryEntry.getValue().doubleValue()), remainderTitle,
					categoryName);

			// Every key carries the same category title, so this adds all numeric series in
			// wrapper order after the remainder row.
			for (final Map.Entry<Pair<String, String>, Double> entryPair : tempDataset.entrySet()) {
				if (entryPair.getKey().getSecond().equals(categoryName)) {
					dataset.addValue(entryPair.getValue(), entryPair.getKey().getFirst(), categoryName);
				}
			}
		}
	}


	@Override
	public JFreeChart createChart(final CategoryDataset dataset) {

		// The local shadows the title field; an empty string hides the chart title.
		final String title = shouldDisplayTitle ? this.title : "";

		// The domain axis is the category axis, so a vertical chart gives it xaxisLabel and the
		// range axis yaxisLabel, while a horizontal chart swaps them and the x label stays on the
		// horizontal axis.
		final boolean vertical = plotOrientation == PlotOrientation.VERTICAL;
		final JFreeChart chart = ChartFactory.createStackedBarChart(title, vertical ? xaxisLabel : yaxisLabel,
				vertical ? yaxisLabel : xaxisLabel, dataset, plotOrientation, true, true, // tooltips
				false); // urls

		chart.setBackgroundPaint(Color.white);
		final CategoryPlot plot = chart.getCategoryPlot();

		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
		plot.setRangeGridlinePaint(Color.darkGray);
		// Zero insets place the axes flush against the data area.
		plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

		final LegendTitle legend = chart.getLegend();
		legend.setFrame(new BlockBorder(Color.white));
		legend.setPosition(RectangleEdge.RIGHT);

		final CategoryAxis categoryAxis = plot.getDomainAxis();
		categoryAxis.setAxisLineVisible(false);
		categoryAxis.setTickMarksVisible(false);

		final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setAxisLineVisible(true);
		rangeAxis.setMinorTickMarksVisible(false);
		rangeAxis.setMinorTickCount(0);
		rangeAxis.setVisible(true);
		rangeAxis.setTickMarksVisible(false);

		// The range axis is first set up from the sort-by, then replaced on the plot by an
		// AdjustableAxis built from that configured axis and the sort-by.
		ReportUtils.setupRangeAxis(rangeAxis, totalDataSortBy);

		plot.setRangeAxis(new AdjustableAxis(rangeAxis, totalDataSortBy));

		final CategoryItemRenderer categoryRenderer = plot.getRenderer();
		// Styling applies only when the plot's renderer is a BarRenderer.
		if (categoryRenderer instanceof BarRenderer) {
			final BarRenderer renderer = (BarRenderer) categoryRenderer;
			// Row 0 is the remainder row that buildSeriesData adds first, so it gets the
			// denominator color. Colors follow row index, and rows are ordered by when their keys
			// were first added to the dataset.
			renderer.setSeriesPaint(0, denominatorField.getColor());

			for (int i = 0; i < seriesDataWrappers.size(); i++) {
				final SeriesDataWrapper seriesDataWrapper = seriesDataWrappers.get(i);
				final Color color = seriesDataWrapper.getColor();
				renderer.setSeriesPaint(i + 1, color);
			}
			renderer.setDrawBarOutline(false);
			renderer.setShadowVisible(false);

			// Caps each bar at 10 percent of the available axis space.
			renderer.setMaximumBarWidth(0.1d);

			// Removing the gradient transformer and using StandardBarPainter gives flat,
			// single-color bars.
			renderer.setGradientPaintTransformer(null);
			renderer.setBarPainter(new StandardBarPainter());
		}

		return chart;
	}


	/**
	 * Read at createChart time, so it affects only charts created after the call.
	 */
	public void setShouldDisplayTitle(final boolean shouldDisplayTitle) {

		this.shouldDisplayTitle = shouldDisplayTitle;
	}


	/**
	 * @param plotOrientation The plotOrientation to set.
	 */
	public void setPlotOrientation(final PlotOrientation plotOrientation) {
		// Also decides which label createChart places on which axis.
		this.plotOrientation = plotOrientation;
	}
}
