/*
 * Shows interface traffic over time as stacked area curves on a date x axis with a Kbps y axis,
 * and draws per-point markers on top of them. The base constructor calls the overridden initChart
 * to build the AreaLineChart before this class's own field initializers run. Each refresh goes
 * through updateDataSets: the data is replaced, the base class recomputes the time window from the
 * newest x value, and updateZoom moves any active zoom by as much as the end time moved. The
 * right-click menu adds Reset Zoom and, for licensed flow charts, a drill-down into a 24-hour flow
 * report picked by the drill-down chart type.
 */
package com.melritix.lanet.client.ui.charts;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.charts.ErrorDatum;
import com.melritix.lanet.commons.ui.charts.SdfDatum;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.ve.kavachart.chart.Area;
import com.ve.kavachart.chart.AreaLineChart;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.DateAxis;
import com.ve.kavachart.chart.Datum;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class SDFAreaChart2 extends SDFChart {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Initialized after the base constructor returns, so it wraps the AreaLineChart that initChart
	 * has just assigned; a later setChart does not rebind it. Both the tooltip and the marker code
	 * map datums to pixels through it.
	 */
	private DataTransform dataTransform = new DataTransform(chart);
	/**
	 * Created lazily by the first updateZoom, so it stays null until the first updateDataSets.
	 */
	private ChartZoomer zoomer = null;
	/**
	 * Most recent default view, as [xStart, xEnd, yStart, yEnd], handed to the zoomer on each
	 * refresh.
	 */
	private double[] defaultState;
	/**
	 * End time seen at the previous refresh. It has no initializer, so the value initChart sets
	 * during the super constructor survives; adding one would reset it after initChart ran.
	 */
	private double lastEndTime;
	/**
	 * Number format for the y axis and tooltip, with at most one fraction digit (12.345 shows as
	 * 12.3); like lastEndTime, it is set inside initChart.
	 */
	private NumberFormat nf;
    private boolean isNetFlowChart;
    /**
     * True only when the license service returns features and those features allow historical
     * flow; the Reports menu entry also needs isNetFlowChart.
     */
    private boolean hIstoricalFlowSupported;
    private String interfaceName;
    private InterfaceDirection direction;
    private NetFlowChartType chartType;

	public SDFAreaChart2(final ClientServices services, final DeviceSerial input) {
		super(services, input);
        hIstoricalFlowSupported = services.getClientLicensePropertiesService().getLicenseFeatures() != null
                && services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported();
	}


    /**
     * Marks the chart as a flow chart for one interface and direction, which the Reports
     * drill-down passes on as report parameters.
     */
    public SDFAreaChart2(final ClientServices services, final DeviceSerial input, final String interfaceName, final InterfaceDirection direction) {
		this(services, input);
		this.isNetFlowChart = true;
        this.interfaceName = interfaceName;
        this.direction = direction;
        this.hIstoricalFlowSupported = services.getClientLicensePropertiesService().getLicenseFeatures() != null
                && services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported();
	}

	@Override
	protected void initChart() {
		// Keeps the base mouse listeners for tooltips and the popup.
		super.initChart();

		// Static limit shared by every chart instance, set before this chart is created.
		Chart.MAX_DATASETS = SDFChartUtility.MAX_DATASET;

		chart = new AreaLineChart();

		Font smFont = (Font) preferences.getGeneralPreference("chartFontSm");
		Font lgFont = (Font) preferences.getGeneralPreference("chartFontLg");
		Color gridColor = (Color) preferences.getGeneralPreference("chartGridColor");

		// chart properties
		chart.getBackground().setTitleFont(lgFont);
		chart.getBackground().setTitleX(chart.getPlotarea().getLlX());
		chart.getBackground().setTitleY(chart.getPlotarea().getUrY());
		chart.getBackground().setSubTitleFont(smFont);
		chart.getBackground().setSubTitleX(0.5);
		chart.getBackground().setSubTitleY(chart.getPlotarea().getUrY());
		chart.getPlotarea().getGc().setFillColor(chart.getBackground().getGc().getFillColor());

		// x-axis
		SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");
		DateAxis timeAxis = new DateAxis(); 
		
		timeAxis.setSide(0); // 0 is the bottom
		timeAxis.setScalingType(1); // 1 is linear
		chart.setXAxis(timeAxis);
		// With auto-scaling off, the x range comes only from setTimeRange, updateTimeRange and the
		// zoom code.
		chart.getXAxis().setAutoScale(false);
		chart.getXAxis().setLabelFont(smFont);
		chart.getXAxis().setLabelFormat(df);
		chart.getXAxis().getGridGc().setLineColor(gridColor);
		chart.getXAxis().setGridVis(true);

		// y-axis
		chart.getYAxis().setSide(3); // 3 is right, 2 is left
		chart.getYAxis().setTitleString(Unit.Kbps.toString());
		chart.getYAxis().setTitleRotated(true);
		chart.getYAxis().setAutoScale(false);
		chart.getYAxis().setLabelFont(lgFont);
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(0);
		chart.getYAxis().setLabelFormat(nf);
		chart.getYAxis().getGridGc().setLineColor(gridColor);
		chart.getYAxis().setGridVis(true);
		// The y axis starts at 0 to 1 with auto-scaling off.
		chart.getYAxis().setAxisStart(0);
		chart.getYAxis().setAxisEnd(1);


		((AreaLineChart) chart).setArea(new AreaWithMarker());
		((AreaLineChart) chart).getArea().setXAxis(timeAxis);
		((AreaLineChart) chart).getArea().setYAxis(chart.getYAxis());
		((AreaLineChart) chart).getArea().setStackAreas(true);
		((AreaLineChart) chart).getArea().setDoClip(true);

		((AreaLineChart) chart).getLine().setXAxis(timeAxis);
		((AreaLineChart) chart).getLine().setYAxis(chart.getYAxis());
		((AreaLineChart) chart).getLine().setClip(true);
		((AreaLineChart) chart).dataAllocation[0] = 1;
		// Slot 0 is set to 1 and every other slot to 0; AreaWithMarker.draw calls drawMarker once
		// for each 0 slot.
		for (int i = 1; i < Chart.MAX_DATASETS; i++) {
			((AreaLineChart) chart).dataAllocation[i] = 0;
		}

		// For example, a 60,000 ms interval gives a 1,800,000 ms window, thirty minutes ending
		// now.
		long now = services.getTimeService().getCurrentTimeMillis();
        // start off showing the last 30 polling intervals
       setTimeRange(now - (getPollingInterval(deviceSerial) * 30L), now);
		// Seeds the end time that the first updateZoom offset is measured from.
		lastEndTime = chart.getXAxis().getAxisEnd();
		// doTooltip hit-tests against this display list.
		chart.setUseDisplayList(true);
	}


	@Override
	protected void doTooltip(Point mousePoint) {
		SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");
		String toolTipText = null;
		// The display list fills this with the drawn objects under the mouse; it is walked from
		// the last entry backwards, and the first Datum found sets the text.
		Vector list = new Vector();
		chart.getDisplayList().contains(mousePoint, list);
		int i = list.size();
		while (i > 0) {
			Object object = list.elementAt(--i);
			if (!(object instanceof Datum)) {
				continue;
			}
			Datum datum = (Datum) object;
			// X values are epoch milliseconds, formatted with the user's date preference.
			Double d = datum.getX();

			if (datum instanceof ErrorDatum) {
				Point datumP = dataTransform.datumToPoint(datum);

				// Within 4 px either side of the error point the text leaves out the series label;
				// farther off, it names the series.
				if (mousePoint.x < datumP.x + 4 && mousePoint.x > datumP.x - 4) { // within 4 px of datum error
					toolTipText = "Error at " + df.format(new Date(d.longValue())) + " - " + ((ErrorDatum) datum).getErrorMsg();
				} else {
					toolTipText = datum.getLabel() + " error at " + df.format(new Date(d.longValue())) + " - " + ((ErrorDatum) datum).getErrorMsg();
				}
			} else {
				// Value and unit are joined with no space, so 12.3 and Kbps give 12.3Kbps.
				toolTipText = datum.getLabel() + ": " + df.format(new Date(d.longValue())) + " " + nf.format(datum.getY()) + chart.getYAxis().getTitleString();
			}
			break;
		}
		// Stays null when no Datum is under the mouse, which turns the Swing tooltip off.
		setToolTipText(toolTipText);
	}
	
	public void setIsNetFlowChartFlag(boolean isNetFlowChart) {
		this.isNetFlowChart = isNetFlowChart;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {}

	/**
	 * Order matters: the data comes first, then the base class derives startTime and endTime from
	 * the new x values, then updateZoom reads those fields and creates the zoomer that the
	 * isZoomed check below needs.
	 */
	public void updateDataSets(final List<? extends Dataset> datasets) {
		updateChart(datasets);
		updateChartTimeRange();
		repaint();
		updateZoom();
		LOGGER.info("resetting zoom here");
		// Only an unzoomed chart is reset; a zoomed one keeps the window updateZoom moved.
		if (!zoomer.getIsZoomed()) {
			zoomer.resetChart();
		}
	}

    /**
     * The Reports menu action reads this to choose the report type.
     */
    public void setDrilldownChartType(NetFlowChartType chartType) {
        this.chartType = chartType;
    }


	/**
	 * Replaces all the data; each fill colour comes from the colour service, keyed by the dataset
	 * name, and every outline uses the chartRestAreaColor preference.
	 */
	private void updateChart(List<? extends Dataset> datasets) {
		chart.clearAllData();
		for (Dataset dataset : datasets) {
			chart.addDataset(dataset);
			Color color = LiveActionColorUtils.getColor(services.getCSPColorsService(), dataset.getName());
			dataset.getGc().setOutlineFills(true);
			dataset.getGc().setLineColor((Color) preferences.getGeneralPreference("chartRestAreaColor")); //line around each Dataset
			dataset.getGc().setFillColor(color);
		}
	}

	private void updateZoom() {
		if (zoomer == null) {
			zoomer = new ChartZoomer(this, chart, chart.getYAxis().getAutoScale());
		}
		// Example: a last end of 1,000,000 and a new end of 1,060,000 give an offset of 60,000, so
		// a zoomed x window of 900,000 to 950,000 moves to 960,000 to 1,010,000 while the y range
		// stays.
		double offset = this.endTime - this.lastEndTime;
		this.defaultState = new double[] { this.startTime, this.endTime, chart.getYAxis().getAxisStart(), chart.getYAxis().getAxisEnd() };
		zoomer.setDefaultState(this.defaultState);
		if (zoomer.getIsZoomed()) {
			// update current zoom state if zoomed
			chart.getXAxis().setAxisStart(zoomer.getCurrentZoomState()[0] + offset);
			chart.getXAxis().setAxisEnd(zoomer.getCurrentZoomState()[1] + offset);
			chart.getYAxis().setAxisStart(zoomer.getCurrentZoomState()[2]);
			chart.getYAxis().setAxisEnd(zoomer.getCurrentZoomState()[3]);
			zoomer.setCurrentZoomState(new double[] { chart.getXAxis().getAxisStart(), chart.getXAxis().getAxisEnd(), chart.getYAxis().getAxisStart(), chart.getYAxis().getAxisEnd() });
		}
		// Runs last, so the next call measures its offset from this end.
		this.lastEndTime = this.endTime;
	}
	/**
	 * Moves only the x axis; startTime, endTime and the zoomer's default state keep their values
	 * until the next updateDataSets.
	 */
	public void updateTimeRange(double startTime, double endTime) {
		chart.getXAxis().setAxisStart(startTime);
		chart.getXAxis().setAxisEnd(endTime);
		chart.getXAxis().setAutoScale(false);
	}

	@Override
	protected void addChartContextMenus() {
		// The base class calls this once, when it first builds the popup, and then keeps that
		// popup; if zoomer is still null then, neither Reset Zoom nor Reports is added.
		if (zoomer != null) {
            if(isNetFlowChart && hIstoricalFlowSupported) {
                popup.add(new AbstractAction(MenuStrings.Reports.REPORTS) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The report covers the 24 hours (86,400,000 ms) before the system clock's
                        // current time, not the chart's visible range.
                        Date endDate = new Date();
                        Date startDate = new Date(endDate.getTime() - 86400000L);
                        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
                        defaultParams.setChartType(ChartType.TIME_SERIES);
                        defaultParams.setInterfaceName(interfaceName);
                        // Any other direction leaves the report direction unset.
                        if (direction.equals(InterfaceDirection.INPUT)) {
                            defaultParams.setDirection(DataDirection.INBOUND);
                        } else if (direction.equals(InterfaceDirection.OUTPUT)) {
                            defaultParams.setDirection(DataDirection.OUTBOUND);
                        }
                        ReportConfigurationManager rcm = new ReportConfigurationManager();
                        ReportTypeDto reportType = null;
                        // Port maps to the protocols report; DSCP, SourceIP and DestinationIP map
                        // to their own reports; anything else maps to the application report.
                        switch (chartType) {
                            case Port:
                                reportType = ReportTypeDto.PROTOCOLS;
                                break;
                            case DSCP:
                                reportType = ReportTypeDto.DSCP;
                                break;
                            case SourceIP:
                                reportType = ReportTypeDto.SRC_ADDRESS;
                                break;
                            case DestinationIP:
                                reportType = ReportTypeDto.DST_ADDRESS;
                                break;
                            default:
                                reportType = ReportTypeDto.APPLICATION;
                                break;
                        }

                        ReportDefinition reportDefinition = rcm.getReportDefinition(reportType);
                        ClientNetFlowReportUtils.drillDownToFlexReport(services, reportDefinition, defaultParams);
                    }
                });
            }
            popup.add(new AbstractAction("Reset Zoom") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    LOGGER.info("resetting zoom here");
                    zoomer.resetChart();
                    repaint();
                }
            });

		}
	}

	/**
	 * Inner class, so it reads the outer chart and dataTransform; initChart installs it as the
	 * chart's area renderer.
	 */
	class AreaWithMarker extends Area {
		public AreaWithMarker() {
			super();
		}

		@Override
		public void draw(Graphics g) {
			try {
				// Markers are drawn after the areas, so they paint over them.
				super.draw(g);
				for (int i = 0; i < ((AreaLineChart)chart).dataAllocation.length; i++) {
					if (((AreaLineChart)chart).dataAllocation[i] == 0) {
						drawMarker(g, i);
					}
				}
			} catch (ArrayIndexOutOfBoundsException arrayExp) {
				// Index errors are logged at INFO as too few points, and any other exception is
				// logged too, so no exception leaves draw.
				String msg = "Wait for next poll.  Not enough points to plot area for dataset";
				LOGGER.log(Level.INFO, msg);
			} catch (Exception exp) {
				LOGGER.log(Level.INFO, exp);
			}
		}				

		/**
		 * The series argument is not read; each call goes through every SdfDatum of every non-null
		 * dataset.
		 */
		protected void drawMarker(Graphics g, int series) { 
			for (Dataset dataset : chart.getDatasets()) {
				if (dataset != null) {
					for (int i = 0; i < dataset.getData().size(); i++) {
						Datum datum = (Datum) dataset.getData().get(i);
						if (datum != null && datum instanceof SdfDatum) {
							SdfDatum sdfDatum = (SdfDatum) datum;
							Point p = dataTransform.datumToPoint(datum);
							// The marker anchor's y is the chart height times the plot area's
							// lower-left y, plus 4 px; p1 shares its x and takes its y from the
							// upper-right y.
							p.y = (int)(((double)chart.getHeight()) * chart.getPlotarea().getLlY()) + 4; // 4 px offset
							Point p1 = new Point(p.x, 0);
							p1.y = (int)(((double)chart.getHeight()) * chart.getPlotarea().getUrY());
							Point[] points = {p};
							// A marker is drawn only for x strictly after the axis start and below
							// the axis end plus 1. For example, with an axis of 1,000 to 2,000, an
							// x of 1,000 is skipped and 2,000 is drawn.
							if ((sdfDatum.getX() > chart.getXAxis().getAxisStart()) && (sdfDatum.getX() < chart.getXAxis().getAxisEnd() + 1)) {
								sdfDatum.drawMarker(g, points, p1);
							}
						}
					}
				}
			}
		}
	}
}
