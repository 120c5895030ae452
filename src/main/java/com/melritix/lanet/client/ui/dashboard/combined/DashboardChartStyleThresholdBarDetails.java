/*
 * Turns aggregated flow entries into a category bar chart whose bars can be coloured by threshold
 * fields. Setting the category or series element ids rebuilds a private template configuration,
 * which createDataset then uses to render each entry's fields as text: the category fields become
 * the column key, and the series text or a threshold colour becomes the row key. createDataset
 * also fills rowColors, and updateGraphColors reads it when createChart paints the rows. For the
 * colours to match, createChart should get the dataset from the latest createDataset call on the
 * same instance.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowChartPanelUtil;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

public class DashboardChartStyleThresholdBarDetails extends AbstractDashboardChartStyleDetails<CategoryDataset> {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ClientServices clientServices;
	/**
	 * Rebuilt by resolveFFTemplateConfiguration whenever the id lists change; createDataset looks
	 * up every category and series field here, not in the full configuration.
	 */
	private FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
	private boolean shouldDisplayTitle = true;
	private String yaxisLabel = "";
	private String xaxisLabel = "";
	private PlotOrientation plotOrientation = PlotOrientation.VERTICAL;
	/**
	 * Category element ids, in the order their rendered values are joined into the column key.
	 */
	private final List<InfoElementId> categoryInfoIds = new ArrayList<>();
	private final Map<InfoElementId, String> displayNames = new HashMap<>();
	/**
	 * Series element ids; their joined values form the row key unless a threshold colour replaces
	 * it in createDataset.
	 */
	private final List<InfoElementId> seriesDataWrappers = new ArrayList<>();
	private final FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();
	private TotalDataSortBy totalDataSortBy;
	private TotalDataSortBy secondTotalDataSortBy;
	/**
	 * Checked in list order for each uncoloured category, and the first element with a positive
	 * value picks the colour. When the list is non-empty, updateGraphColors takes column colours
	 * from rowColors instead of the ten-colour scheme.
	 */
	private List<SeriesDataWrapper> thresholdDataWrapper = new ArrayList<>();
	/**
	 * Maps category text to its threshold colour. It is cleared at the start of each createDataset
	 * and holds only categories where some threshold matched.
	 */
	private Map<String, Color> rowColors = new HashMap<>();
	private List<DashboardWidgetPivotPair> possiblePivots = new ArrayList<>();
	/**
	 * Keyed by the element id of the sort metric; createDataset reads one list from it.
	 */
	private Map<InfoElementId, List<SystemFlexEntry>> data = new HashMap<>();

	private final static String LA_SORTING_KEY = "LA_SORTING_KEY";

	public DashboardChartStyleThresholdBarDetails(String title, TotalDataSortBy totalDataSortBy, ClientServices clientServices) {
		// With no second metric, each bar shows only the primary value.
		this(title, totalDataSortBy, null, clientServices);

	}

	public DashboardChartStyleThresholdBarDetails(String title, TotalDataSortBy totalDataSortBy, TotalDataSortBy secondTotalDataSortBy, ClientServices clientServices) {
		super(title, DashboardChartStyle.BAR);
		this.clientServices = clientServices;
		this.totalDataSortBy = totalDataSortBy;
		this.secondTotalDataSortBy = secondTotalDataSortBy;
		// Runs here so the template configuration exists before any setter; with empty id lists it
		// holds only the derived fields returned for an empty set.
		resolveFFTemplateConfiguration();
	}

	@Override
	public void setDisplayNames(Map<InfoElementId, String> displayNames) {
		this.displayNames.clear();
		this.displayNames.putAll(displayNames);
	}

	@Override
	public Map<InfoElementId, String> getDisplayNames() {
		// Returns the live field, so changes a caller makes to it are seen here.
		return displayNames;
	}

	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
	}

	public void setYAxisLabel(String yaxisLabel) {
		this.yaxisLabel = (yaxisLabel == null) ? "" : yaxisLabel;
	}

	public void setXAxisLabel(String xaxisLabel) {
		this.xaxisLabel = (xaxisLabel == null) ? "" : xaxisLabel;
	}

	public void setCategoryInfoIds(List<InfoElementId> categoryInfoIds) {
		this.categoryInfoIds.clear();
		this.categoryInfoIds.addAll(categoryInfoIds);
		// Rebuilt after the ids change so that createDataset finds template fields for the new
		// ids.
		resolveFFTemplateConfiguration();
	}

	public void setSeriesDataWrapper(List<InfoElementId> seriesDataWrappers) {
		this.seriesDataWrappers.clear();
		this.seriesDataWrappers.addAll(seriesDataWrappers);
		// Same rebuild as for category ids.
		resolveFFTemplateConfiguration();
	}

	public void setPivots(List<? extends DashboardWidgetPivotPair> possiblePivots) {
		this.possiblePivots.clear();
		this.possiblePivots.addAll(possiblePivots);
	}

	/**
	 * Takes the sort value of every pivot pair whose key equals the argument as the primary
	 * metric; the loop does not stop, so with duplicate keys the last match wins. An AVG or PEAK
	 * pivot also moves an existing second metric to packet loss average or peak, and a null second
	 * metric stays null.
	 */
	public void pivot(Object pivot) {
		for (DashboardWidgetPivotPair possiblePivot : possiblePivots) {
			if (possiblePivot.getPivotKey().equals(pivot)) {
				totalDataSortBy = possiblePivot.getPivotValue();
				if (secondTotalDataSortBy != null && pivot.equals(Pfrv3DashboardPivotPair.PfrWidgetPivots.AVG)) {
					secondTotalDataSortBy = TotalDataSortBy.PFR_PKT_LOSS_AVG;
				} else if (secondTotalDataSortBy != null && pivot.equals(Pfrv3DashboardPivotPair.PfrWidgetPivots.PEAK)) {
					secondTotalDataSortBy = TotalDataSortBy.PFR_PKT_LOSS_PEAK;
				}
			}
		}
	}

	public void setThresholdDataWrapper(List<SeriesDataWrapper> thresholdDataWrapper) {
		// Keeps the caller's list itself, not a copy.
		this.thresholdDataWrapper = thresholdDataWrapper;
	}

	/**
	 * Copies the template field for each category id, then each series id, from the configuration
	 * named ALL, using the undefined placeholder field when ALL has none. It then adds the derived
	 * fields the manager reports for the union of both id sets.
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

		// A set, so an id used as both category and series is passed to the derived-field lookup
		// once.
		final Set<InfoElementId> set = new HashSet<>(categoryInfoIds);
		set.addAll(seriesDataWrappers);
		FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
		Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFFConfigurations, set);
		for (FlexFlowTemplateField derivedField : derivedFields) {
			flexFlowTemplateConfiguration.addFlexFlowTemplateField(derivedField);
		}
	}

	@Override
	public void setData(Map<InfoElementId, List<SystemFlexEntry>> dataSets) {
		// A read-only view over the caller's map, not a copy: later changes to dataSets show
		// through, but this class cannot modify them.
		data = Collections.unmodifiableMap(dataSets);
	}

	@Override
	public CategoryDataset createDataset(FlexFlowOptionsManager flexFlowOptionsManager) {
		// Cleared first so colours from a previous dataset do not carry into this one.
		rowColors.clear();
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		InfoElementId datasetKey = totalDataSortBy.getInfoElementId();
		// The two loss metrics of each kind share one combined data list, so PFR_LOSS_AVG and
		// PFR_PKT_LOSS_AVG both read the PFR_COMBINED_LOSS_AVG list.
		switch (totalDataSortBy) {
			case PFR_LOSS_AVG:
			case PFR_PKT_LOSS_AVG:
				datasetKey = TotalDataSortBy.PFR_COMBINED_LOSS_AVG.getInfoElementId();
				break;
			case PFR_LOSS_PEAK:
			case PFR_PKT_LOSS_PEAK:
				datasetKey = TotalDataSortBy.PFR_COMBINED_LOSS_PEAK.getInfoElementId();
				break;
			default:
				break;
		}
		List<SystemFlexEntry> list = data.get(datasetKey);
		// No data for the metric gives an empty dataset.
		if (list == null) {
			return dataset;
		}
		for (SystemFlexEntry systemFlexEntry : list) {
			FlexDataEntry flexDataEntry = systemFlexEntry.getAggregateEntry();
			DataRecord dataRecord = flexDataEntry.getDataRecord();
			// Wraps the record so NFEntryUtil and NetFlowChartPanelUtil can read it as a flow
			// entry.
			NetFlowEntry netFlowEntry = new FlexFlowEntryFlowRecordImpl(dataRecord);

			String category = "";
			String series = "";
			int countdown = categoryInfoIds.size();
			for (InfoElementId catId : categoryInfoIds) {
				FlexFlowTemplateField categoryTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(catId);
				category += NFEntryUtil.getStringValueAt(
						Locale.getDefault(),
						categoryTemplateField,
						netFlowEntry,
						flexFlowOptionsManager,
						processing,
						flexFlowTemplateConfiguration,
						clientServices.getCustomApplicationResolver(),
						clientServices.getPortAssignmentsManager(),
						clientServices.getClientPreferences(),
						clientServices.getIpAddressProperties())
						+ (--countdown != 0 ? " and " : "");
			}

			// Series text is built the same way; it is the row key unless a threshold colour
			// replaces it below.
			countdown = seriesDataWrappers.size();
			for (InfoElementId seriesId : seriesDataWrappers) {
				FlexFlowTemplateField seriesTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(seriesId);
				series += NFEntryUtil.getStringValueAt(
						Locale.getDefault(),
						seriesTemplateField,
						netFlowEntry,
						flexFlowOptionsManager,
						processing,
						flexFlowTemplateConfiguration,
						clientServices.getCustomApplicationResolver(),
						clientServices.getPortAssignmentsManager(),
						clientServices.getClientPreferences(),
						clientServices.getIpAddressProperties())
						+ (--countdown != 0 ? " and " : "");
			}

			Number valueFor = NetFlowChartPanelUtil.getValueFor(totalDataSortBy, netFlowEntry);

			// With a second metric the larger value is plotted, compared as longs. For example, 5
			// against 12 plots 12, but 0.4 against 0.9 both truncate to 0, so the first value,
			// 0.4, is kept.
			Number selectedValue = valueFor;
			if (secondTotalDataSortBy != null) {
				Number secondValueFor = NetFlowChartPanelUtil.getValueFor(secondTotalDataSortBy, netFlowEntry);
				if (valueFor.longValue() < secondValueFor.longValue()) {
					selectedValue = secondValueFor;
				}
			}
			// row color
			if (!rowColors.containsKey(category)) {
				// Runs for each entry whose category has no colour yet. On a match the colour's
				// text becomes the row key, and updateGraphColors later maps that key back to the
				// colour; entries of an already coloured category keep their field-based series
				// text.
				for (SeriesDataWrapper wrapper : thresholdDataWrapper) {
					try {
						// A field missing from the record reads as null and is skipped, as are
						// zero and negative values; a read error is logged and the next wrapper is
						// tried.
						Number thresholdValue = (Number) dataRecord.readFieldValueOrNull(wrapper.getInfoElement());
						if ((thresholdValue != null) && (thresholdValue.floatValue() > 0f)) {
							series = wrapper.getColor().toString();
							rowColors.put(category, wrapper.getColor());
							break;
						}
					} catch (InvalidDataException e) {
						LOGGER.error("Unable to read threshold info element");
					}
				}
				// When no threshold matched and no series fields gave text, the row key becomes
				// the text of Color.GREEN, which updateGraphColors matches to paint that row green
				// when thresholds are set.
				if (series.isEmpty()) {
					series = Color.GREEN.toString();
				}
			}
			// Adding a value for an existing row and column pair replaces the old value rather
			// than summing it.
			dataset.addValue(selectedValue, series, category);
		}
		return dataset;
	}

	@Override
	public Map<InfoElementId, List<SystemFlexEntry>> getRawData() {
		return data;
	}

	@Override
	public JFreeChart createChart(CategoryDataset dataset) {
		String title = shouldDisplayTitle ? this.title : "";
		// ChartFactory takes the category axis label before the value axis label, so the labels
		// are swapped for a horizontal plot to keep each text on the screen axis it names.
		boolean vertical = plotOrientation == PlotOrientation.VERTICAL;
		// Bars from different rows in the same category are stacked; there is no legend and there
		// are no URLs, but tooltips are on.
		JFreeChart chart = ChartFactory.createStackedBarChart(title, vertical ? xaxisLabel : yaxisLabel, vertical ? yaxisLabel : xaxisLabel, dataset, plotOrientation, false, true, false);

		chart.setBackgroundPaint(Color.white);

		CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
		plot.setRangeGridlinePaint(Color.darkGray);
		plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

		CategoryAxis categoryAxis = plot.getDomainAxis();
		categoryAxis.setAxisLineVisible(false);
		categoryAxis.setTickMarksVisible(false);

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setAxisLineVisible(true);
		rangeAxis.setVisible(true);
		rangeAxis.setTickMarksVisible(false);
		ReportUtils.setupRangeAxis(rangeAxis, totalDataSortBy);
		// The range axis is configured first and then wrapped in AdjustableAxis, which replaces it
		// on the plot.
		plot.setRangeAxis(new AdjustableAxis(rangeAxis, totalDataSortBy));
		updateGraphColors(plot, dataset);
		return chart;
	}

	/**
	 * Each column picks a colour, either from the ten-colour scheme by column index or, when
	 * thresholds are set, from rowColors with green as the default. If a row key equals that
	 * colour's text, that row gets the colour; for example, a category coloured red produced a row
	 * keyed by red's text, so that row is painted red. Rows keyed by field text are left as the
	 * renderer draws them.
	 */
	private void updateGraphColors(CategoryPlot plot, CategoryDataset dataset) {
		CategoryItemRenderer itemRenderer = plot.getRenderer();
		if (itemRenderer instanceof BarRenderer) {
			// ensure a consistent color associations with the same data.
			BarRenderer renderer = (BarRenderer) itemRenderer;

			// Maps each row key's text to its row index for the lookup below.
			Map<String, Integer> colorToIndex = new HashMap<>();
			for (int i = 0; i < dataset.getRowKeys().size(); i++) {
				colorToIndex.put(dataset.getRowKey(i).toString(), i);
			}

			for (int i = 0; i < dataset.getColumnKeys().size(); i++) {
				Color color = LiveActionColorUtils.getColorFor10ColorScheme(i);
				if (!thresholdDataWrapper.isEmpty()) {
					color = rowColors.get(dataset.getColumnKey(i));
					if (color == null) {
						color = Color.green;
					}
				}
				Integer rowIndex = colorToIndex.get(color.toString());
				if (rowIndex != null) {
					renderer.setSeriesPaint(rowIndex, color);
				}
			}

			// Tooltips show the category and the value as ({1}, {2}).
			renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator("({1}, {2})", NumberFormat.getInstance()));
			renderer.setDrawBarOutline(false);
			renderer.setShadowVisible(false);
			// Caps each bar at a tenth of the available axis length, so a few categories do not
			// give very wide bars.
			renderer.setMaximumBarWidth(0.1);

			// Flat colour fill: no gradient transform and a plain StandardBarPainter.
			renderer.setGradientPaintTransformer(null);
			renderer.setBarPainter(new StandardBarPainter());
		}
	}

	public void setShouldDisplayTitle(boolean shouldDisplayTitle) {
		this.shouldDisplayTitle = shouldDisplayTitle;
	}

	public void setPlotOrientation(PlotOrientation plotOrientation) {
		this.plotOrientation = plotOrientation;
	}

	/**
	 * Pairs a threshold element, read from each record, with the colour its bars get when that
	 * value is positive. Equality and hash use both fields and allow nulls.
	 */
	public static class SeriesDataWrapper {

		private final InfoElement infoElement;
		private final Color color;

		public SeriesDataWrapper(InfoElement infoElementId, Color color) {
			this.infoElement = infoElementId;
			this.color = color;
		}

		public InfoElement getInfoElement() {
			return infoElement;
		}

		public Color getColor() {
			return color;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((color == null) ? 0 : color.hashCode());
			result = prime * result + ((infoElement == null) ? 0 : infoElement.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SeriesDataWrapper other = (SeriesDataWrapper) obj;
			if (color == null) {
				if (other.color != null)
					return false;
			} else if (!color.equals(other.color))
				return false;
			if (infoElement == null) {
				if (other.infoElement != null)
					return false;
			} else if (!infoElement.equals(other.infoElement))
				return false;
			return true;
		}

	}

}
