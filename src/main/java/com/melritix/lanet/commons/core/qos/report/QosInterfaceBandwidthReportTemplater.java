/*
 * Builds the interface bandwidth report from a historical QoS chart result. build() sets the
 * report's direction to input, maps the report type to a chart type, queues the request through
 * the QoS service and runs it as a cancellable job, then hands the result to buildArtifacts.
 * buildArtifacts reads the inbound and outbound interface bandwidth datasets. The inbound dataset
 * goes to the first time-series dataset and row list, and the outbound dataset goes to the second.
 * It then builds plain and legend versions of two comparison charts and calls toJson. addDataSet
 * is shared by both directions and also makes a colour swatch image for each table row.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.ui.qos.reporting.QosReportDataChartProcessor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * @purpose This class is responsible for templating Interface Bandwidth reports. This class is also responsible for generating charts and table data for the Interface Bandwidth reports.
 */
public class QosInterfaceBandwidthReportTemplater extends QosAbstractReportTemplater {

	/**
	 * Used only to log a failure while PNG-encoding the colour swatch in addDataSet.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/*****************************************************
	 * Constructors
	 ****************************************************/
	public QosInterfaceBandwidthReportTemplater(QosReportService qosService, QosReport report) {
		// The service passed here is the inherited qosService that build() uses to queue and run
		// the data request.
		super(qosService, report);
	}

	/*****************************************************
	 * Private Methods
	 ****************************************************/

	private void addTimeSeriesDataPoints(String name, QosDatasetDto dataset) {
		if (dataset != null) {
			for (DataPointDto dataPoint : dataset.getDataPoints()) {
				Object value = null;
				value = dataPoint.getY();

				// X is unboxed to a long before conversion, so a point with a null X throws a
				// NullPointerException.
				long time = ReportTemplateUtils.getLocalTime(dataPoint.getX().longValue());
				Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, value);

				getTimeSeriesDataset().addPoint(name, pair);
			}
		}
	}

	/**
	 * Same conversion as addTimeSeriesDataPoints, except the points go to the second time-series
	 * dataset, which addDataSet uses for the outbound series.
	 */
	private void addTimeSeriesDataPoints2(String name, QosDatasetDto dataset) {
		if (dataset != null) {
			for (DataPointDto dataPoint : dataset.getDataPoints()) {
				Object value = null;
				value = dataPoint.getY();

				long time = ReportTemplateUtils.getLocalTime(dataPoint.getX().longValue());
				Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, value);

				getTimeSeriesDataset2().addPoint(name, pair);
			}
		}
	}

	/**
	 * These column labels follow the row layout built in addDataSet, where the swatch image comes
	 * first and is followed by the name and three formatted numbers.
	 */
	@Override
	public List<String> getHeaders() {

		final String[] headers = new String[] { "Name", "Average", "95th", "Peak" };

		return Arrays.asList(headers);
	}

	@Override
	protected void buildArtifacts(List<QosChartDataEvent> results) {
	}

    @Override
    protected void buildArtifacts(QosHistoricalChartDto qosHistoricalChartDto) {
        // The result is stored before any dataset is read, so it is already set even if a later
        // step throws.
        setResult(qosHistoricalChartDto);
        QosChartDto inInterfaceBandwidthData = null;
        QosChartDto outInterfaceBandwidthData = null;

        // If either direction is missing from the chart map, the getInterfaceBw calls below throw
        // a NullPointerException.
        inInterfaceBandwidthData = qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH);
        outInterfaceBandwidthData = qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH);

        // The params carry the device serial, when there is one, plus the chart's start and end
        // dates, for the processor calls below.
        ComparisonReportParams params = null;
        if (qosHistoricalChartDto.getDeviceSerial() != null) {
            params = new ComparisonReportParams(qosHistoricalChartDto.getDeviceSerial());
        }
        else {
            params = new ComparisonReportParams();
        }

        params.setStartDate(qosHistoricalChartDto.getStart());
        params.setEndDate(qosHistoricalChartDto.getEnd());

        QosDatasetDto inInterfaceBandwidthDataSet = inInterfaceBandwidthData.getInterfaceBw();
        // The inbound set fills the top-chart dataset and rows, and the outbound set fills the
        // bottom-chart dataset and rows.
        addDataSet(inInterfaceBandwidthDataSet, false);

        QosDatasetDto outInterfaceBandwidthDataSet = outInterfaceBandwidthData.getInterfaceBw();
        addDataSet(outInterfaceBandwidthDataSet, true);

        QosReportDataChartProcessor processor = new QosReportDataChartProcessor();
        QosReportDataChartProcessor processor2 = new QosReportDataChartProcessor();

        boolean isClassComparison = false;
        // Epoch-millisecond bounds taken from the chart result's start and end. They bound both
        // the datasets and the charts.
        long nbarStartTime = params.getStartDate().getTime();
        long nbarEndTime = params.getEndDate().getTime();

        Collection<QosDatasetDto> qosDataSets = processor.createIfBWComparisonTimeDataset(params, isClassComparison,
                qosHistoricalChartDto, InterfaceDirection.INPUT, QosDataType.DEVICE_BW, nbarStartTime, nbarEndTime);
        // Differs from the inbound call only in direction and in passing true for the
        // class-comparison flag.
        Collection<QosDatasetDto> compQosDataSets = processor.createIfBWComparisonTimeDataset(params, true,
                qosHistoricalChartDto, InterfaceDirection.OUTPUT, QosDataType.DEVICE_BW, nbarStartTime, nbarEndTime);

        String chartTitle = "Interface BW";

        // The four chart calls differ only in the dataset, the second argument and the final
        // argument, which is true for the two legend variants. Each call receives the same time
        // window twice.
        chart = processor2.createComparisonChart(qosDataSets, false, false, chartTitle, nbarStartTime, nbarEndTime,
                nbarStartTime, nbarEndTime, false);
        chart2 = processor2.createComparisonChart(compQosDataSets, true, false, chartTitle, nbarStartTime, nbarEndTime,
                nbarStartTime, nbarEndTime, false);
        chartWithLegend = processor2.createComparisonChart(qosDataSets, false, false, chartTitle, nbarStartTime,
                nbarEndTime, nbarStartTime, nbarEndTime, true);
        chart2WithLegend = processor2.createComparisonChart(compQosDataSets, true, false, chartTitle, nbarStartTime,
                nbarEndTime, nbarStartTime, nbarEndTime, true);
        // Runs after every chart and dataset field has been filled.
        toJson();
    }

	@Override
	public QosHistoricalChartDto build() {
		QosReport report = getReport();
		QosReportParams params = report.getQosReportParams();
		// Overwrites the direction on the report's own params object, so the request always asks
		// for input direction and the report keeps that change.
		params.setDirection(InterfaceDirection.INPUT);

		QoSHistoricalChartType type = null;
		QosReportType reportType = report.getReportType();

		// Only DEVICE_INTERFACE_BW selects a chart type. For any other report type the request is
		// sent with a null type.
		switch (reportType) {
		case DEVICE_INTERFACE_BW:
			type = QoSHistoricalChartType.INTERFACE_BANDWIDTH;
			break;
		default:
			break;
		}

		QosHistoricalChartRequest dataRequest = null;
		dataRequest = new QosHistoricalChartRequest(
				this.getClass().getName(), params.getDeviceSerial(), params.getDeviceInterface(),
				params.getDirection(), report.getStartDate(), report.getEndDate(), type,
				null, reportType);
		JobDetail detail = qosService.queue(dataRequest);
		// The classification is set on the job detail before the job is started.
		ReportUtils2.setExecutionClassification(detail, ReportExecutionClassification.JAVA_SCHEDULED_REPORT);
		// Blocks on the cancellable job and casts its return value to a historical chart result.
		QosHistoricalChartDto result = (QosHistoricalChartDto) qosService.startCancellable(detail);

		buildArtifacts(result);

		this.setResult(result);
		return result;
	}

	/**
	 * Adds one series to a chart dataset and one table row. bottomChart true routes both to the
	 * second dataset and row list.
	 */
	private void addDataSet(QosDatasetDto qdto, boolean bottomChart) {
		if (bottomChart) {
			// Points are skipped when the max formats to "0", but the colour and label are still
			// registered and the row is still added. For example, an all-zero series appears in
			// the table with no plotted line.
			if (!NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()).equals("0")) {
				addTimeSeriesDataPoints2(qdto.getName(), qdto);
			}
			getTimeSeriesDataset2().addColor(qdto.getName(), qdto.getColor());
			getTimeSeriesDataset2().addLabel(qdto.getName(), qdto.getName());
		}
		else {
			if (!NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()).equals("0")) {
				addTimeSeriesDataPoints(qdto.getName(), qdto);
			}
			getTimeSeriesDataset().addColor(qdto.getName(), qdto.getColor());
			getTimeSeriesDataset().addLabel(qdto.getName(), qdto.getName());
		}

		// A 16x16 image filled with the series colour becomes the row's colour swatch.
		int w = 16;
		int h = 16;
		BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		// Create a graphics contents on the buffered image
		Graphics2D g2d = bimage.createGraphics();
		g2d.setPaint(qdto.getColor());
		g2d.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// If writing fails, the error is logged and whatever bytes were written are still encoded,
		// so the swatch string can be empty.
		try {
			ImageIO.write(bimage, "PNG", out);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}

		byte[] bytes = out.toByteArray();

		// The false argument gives unchunked Base64 output. The output is ASCII, so the platform
		// charset does not change the string.
		String encoded = new String(Base64.encodeBase64(bytes, false));

		String base64bytes = encoded;
		// Row order is swatch, name, current value, 95th percentile and max.
		List<String> values = new ArrayList<String>();

		values.add(base64bytes);
		String name = qdto.getName();
		values.add(name);
		values.add(NUMBER_FORMATTER.getDisplayString(qdto.getCurrent(), Locale.getDefault()));
		values.add(NUMBER_FORMATTER.getDisplayString(qdto.getPercentile95(), Locale.getDefault()));
		values.add(NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()));

		if (bottomChart) {
			getRows2().add(values);
		}
		else {
			getRows().add(values);
		}
	}

	@Override
	public void build(TopNReportData result) {
	}

	@Override
	public void build(FlexReportResult result) {
	}

	@Override
	public void build(QosSiteBwChartResolvedDto result) {
	}

	@Override
	public void buildArtifacts(QosHistoricalChartDto result, QosHistoricalChartDto comparisonResult, boolean isScheduled) {
	}
}
