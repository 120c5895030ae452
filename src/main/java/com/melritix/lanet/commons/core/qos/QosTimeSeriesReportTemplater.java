/*
 * Builds a two-part QoS time-series report from a historical chart result. The interface direction
 * and the report type pick a top chart type and a bottom chart type. Each one is drawn as a
 * JFreeChart, once with the last createChart flag false and once with it true. The chosen datasets
 * are then copied into the inherited time-series datasets (points, colors, labels) and into row
 * lists that hold a color swatch and formatted figures: top goes into the first set, bottom into
 * the second. Only buildArtifacts(QosHistoricalChartDto) fills state, and it must run before the
 * inherited fields are read.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.qos.report.FlexReportResult;
import com.melritix.lanet.commons.core.qos.report.QosAbstractReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.ui.qos.reporting.QosReportDataChartProcessor;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosTimeSeriesReportTemplater extends QosAbstractReportTemplater
{
    private static final Logger LOGGER = LogManager.getLogger();

    public QosTimeSeriesReportTemplater(QosReportService qosService, QosReport report)
    {
        super(qosService, report);
    }

    @Override
    protected void buildArtifacts(QosHistoricalChartDto result)
    {

        // The result is stored in the inherited field before any other step, so later steps and
        // toJson work from this result.
        this.result = result;

        QosChartType topChartType = null;
        QosChartType bottomChartType = null;
        Map<QosChartType, QosChartDto> topChartMap = null;
        Map<QosChartType, QosChartDto> bottomChartMap = null;
        Collection<QosDatasetDto> topDataset = null;
        Collection<QosDatasetDto> bottomDataset = null;
        QosHistoricalPolicyDto policyDto = null;

        QosReport report = getReport();

        // The result's actual start and end overwrite the dates in both the report parameters and
        // the report itself, so the report describes the range the data covers.
        report.getQosReportParams().setStartDate(result.getStart());
        report.getQosReportParams().setEndDate(result.getEnd());
        report.setStartDate(result.getStart());
        report.setEndDate(result.getEnd());
        InterfaceDirection direction = report.getQosReportParams().getDirection();


        // The direction must be INPUT or OUTPUT; the steps below assume one of these two branches
        // has set both chart types and chart maps.
        if (InterfaceDirection.INPUT.equals(direction))
        {
            policyDto = result.getInPolicyDto();
            // The chart pairs are: NBAR takes IN_NBAR from the result's own map and IN_POST_POLICY
            // from the policy map; CLASS takes pre-policy against post-policy; CLASS_DROP takes
            // pre-policy against drop-policy; INTERFACE takes interface against interface drop,
            // both from the result's map.
            switch (report.getReportType())
                {
                    case NBAR:
                        topChartMap = result.getChartMap();
                        bottomChartMap = result.getInPolicyDto().getChartMap();
                        topChartType = QosChartType.IN_NBAR;
                        bottomChartType = QosChartType.IN_POST_POLICY;
                        break;
                    case CLASS:
                        topChartMap = result.getInPolicyDto().getChartMap();
                        bottomChartMap = result.getInPolicyDto().getChartMap();
                        topChartType = QosChartType.IN_PRE_POLICY;
                        bottomChartType = QosChartType.IN_POST_POLICY;
                        break;
                    case CLASS_DROP:
                        topChartMap = result.getInPolicyDto().getChartMap();
                        bottomChartMap = result.getInPolicyDto().getChartMap();
                        topChartType = QosChartType.IN_PRE_POLICY;
                        bottomChartType = QosChartType.IN_DROP_POLICY;
                        break;
                    case INTERFACE:
                        topChartMap = result.getChartMap();
                        bottomChartMap = result.getChartMap();
                        topChartType = QosChartType.IN_INTERFACE;
                        bottomChartType = QosChartType.IN_INTERFACE_DROP;
                        break;
                    default:
                        throw new IllegalArgumentException("Unkownn report type");
                }
        }
        else if (InterfaceDirection.OUTPUT.equals(report.getQosReportParams().getDirection()))
        {
            policyDto = result.getOutPolicyDto();
            // This mirrors the input branch with the OUT_ chart types and the outbound policy's
            // chart map.
            switch (report.getReportType())
            {
                case NBAR:
                    topChartMap = result.getChartMap();
                    bottomChartMap = result.getOutPolicyDto().getChartMap();
                    topChartType = QosChartType.OUT_NBAR;
                    bottomChartType = QosChartType.OUT_POST_POLICY;

                    break;
                case CLASS:
                    topChartMap = result.getOutPolicyDto().getChartMap();
                    bottomChartMap = result.getOutPolicyDto().getChartMap();
                    topChartType = QosChartType.OUT_PRE_POLICY;
                    bottomChartType = QosChartType.OUT_POST_POLICY;
                    break;
                case CLASS_DROP:
                    topChartMap = result.getOutPolicyDto().getChartMap();
                    bottomChartMap = result.getOutPolicyDto().getChartMap();
                    topChartType = QosChartType.OUT_PRE_POLICY;
                    bottomChartType = QosChartType.OUT_DROP_POLICY;
                    break;
                case INTERFACE:
                    topChartMap = result.getChartMap();
                    bottomChartMap = result.getChartMap();
                    topChartType = QosChartType.OUT_INTERFACE;
                    bottomChartType = QosChartType.OUT_INTERFACE_DROP;
                    break;
                default:
                    throw new IllegalArgumentException("Unkownn report type");
            }
        }

        // The data type of each chart type is passed to its processor, so the top and bottom
        // charts can be built differently.
        QosDataType topType = topChartType.getDataType();
        QosDataType bottomType = bottomChartType.getDataType();

        // The chosen map must hold an entry for the chosen chart type; the datasets are read
        // straight from that entry.
        topDataset = topChartMap.get(topChartType).getDatasets();
        bottomDataset = bottomChartMap.get(bottomChartType).getDatasets();

        // There is one processor per half, and each is reused for both its plain chart and its
        // legend chart.
        QosReportDataChartProcessor topProcessor = new QosReportDataChartProcessor(result, direction, topType);
        QosReportDataChartProcessor bottomProcessor = new QosReportDataChartProcessor(result, direction, bottomType);

        // Four charts are built over the same start and end times in milliseconds. Top and bottom
        // each get the flag false into chart and chart2, and the flag true into chartWithLegend
        // and chart2WithLegend.
        JFreeChart topJFC = topProcessor.createChart(topDataset, result.getStart().getTime(), result.getEnd().getTime(), false);
        this.chart = topJFC;
        JFreeChart bottomJFC = bottomProcessor.createChart(bottomDataset, result.getStart().getTime(), result.getEnd().getTime(), false);
        this.chart2 = bottomJFC;


        JFreeChart topJFCLegend = topProcessor.createChart(topDataset, result.getStart().getTime(), result.getEnd().getTime(), true);
        this.chartWithLegend = topJFCLegend;
        JFreeChart bottomJFCLegend = bottomProcessor.createChart(bottomDataset, result.getStart().getTime(), result.getEnd().getTime(), true);
        this.chart2WithLegend = bottomJFCLegend;


        // Map keys are unique, so at most one entry matches topChartType. Only that entry's
        // datasets become top-half rows.
        for (QosChartType qt : topChartMap.keySet())
        {
            if (qt == topChartType)
            {
                Collection<QosDatasetDto> datasets = topChartMap.get(qt).getDatasets();
                for (QosDatasetDto qdto : datasets)
                {
                    qdto.getDataPoints();
                    //if max == 0 then there are no data for this dataset,
                    //so its data points are not added.
                    if (!NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()).equals("0"))
                    {
                        addTimeSeriesDataPoints(qdto.getName(), qdto);
                    }

                    //add the color of each item

                    getTimeSeriesDataset().addColor(qdto.getName(), qdto.getColor());

                    //also add the description
                    getTimeSeriesDataset().addLabel(qdto.getName(), qdto.getName());

                    //make small images with the color of the dataset
                    int w = 16;
                    int h = 16;
                    // A 16 by 16 RGB image filled with the dataset's color is encoded as PNG and
                    // then as unchunked Base64, giving a swatch that can be embedded as text.
                    BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = bimage.createGraphics();
                    graphics.setPaint(qdto.getColor());
                    graphics.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try
                    {
                        ImageIO.write(bimage, "PNG", out);
                    }
                    catch (IOException e)
                    {
                        LOGGER.error(e.getMessage(), e);
                    }
                    byte[] bytes = out.toByteArray();
                    String str = new String(Base64.encodeBase64(bytes, false));
                    String base64bytes = str;
                    // Each row holds the swatch, the name, the current value and the maximum, in
                    // that order. The three entries after the swatch follow the order of
                    // getHeaders.
                    List<String> values = new ArrayList<String>();
                    values.add(base64bytes);
                    String name = qdto.getName();
                    values.add(name);
                    values.add(NUMBER_FORMATTER.getDisplayString(qdto.getCurrent(), Locale.getDefault()));
                    values.add(NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()));
                    getRows().add(values);
                }

            }
        }
        // Same as the top loop, but the points go to the second dataset and the rows to getRows2.
        // The break ends the scan once the one matching key is handled.
        for (QosChartType pct : bottomChartMap.keySet())
        {
            if (pct == bottomChartType)
            {
                Collection<QosDatasetDto> datasets = bottomChartMap.get(pct).getDatasets();
                for (QosDatasetDto qdto : datasets)
                {
                    qdto.getDataPoints();
                    if (!NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()).equals("0"))
                    {
                        addTimeSeriesDataPoints2(qdto.getName(), qdto);
                    }

                    //add the color of each item
                    getTimeSeriesDataset2().addColor(qdto.getName(), qdto.getColor());

                    //also add the description
                    getTimeSeriesDataset2().addLabel(qdto.getName(), qdto.getName());

                    //make small images with the color of the dataset

                    int w = 16;
                    int h = 16;
                    BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = bimage.createGraphics();
                    graphics.setPaint(qdto.getColor());
                    graphics.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try
                    {
                        ImageIO.write(bimage, "PNG", out);
                    }
                    catch (IOException e)
                    {
                        LOGGER.error(e.getMessage(), e);
                    }
                    byte[] bytes = out.toByteArray();
                    String str = new String(Base64.encodeBase64(bytes, false));
                    List<String> list = new ArrayList<String>();
                    String base64bytes = str;
                    List<String> values2 = new ArrayList<String>();
                    values2.add(base64bytes);
                    String name = qdto.getName();
                    values2.add(name);
                    values2.add(NUMBER_FORMATTER.getDisplayString(qdto.getCurrent(), Locale.getDefault()));
                    values2.add(NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()));
                    getRows2().add(values2);
                }
                break;
            }
        }

        // This is called last, so it runs only after both datasets and both row lists are
        // complete.
        toJson();
    }

    /**
     * Each point's x value is turned into a long, passed through ReportTemplateUtils.getLocalTime
     * and paired with its y value. The pairs are added under the dataset name to the first
     * time-series dataset. A null dataset adds nothing.
     */
    private void addTimeSeriesDataPoints(String name, QosDatasetDto dataset)
    {

        if (dataset != null)
        {
            for (DataPointDto dps : dataset.getDataPoints())
            {
                Object value = null;

                    value = dps.getY();

                long time = ReportTemplateUtils.getLocalTime(dps.getX().longValue());
                Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, value);
                this.getTimeSeriesDataset().addPoint(name, pair);
            }
        }
    }
    /**
     * Same conversion as addTimeSeriesDataPoints, but the pairs go to the second time-series
     * dataset, which backs the bottom chart.
     */
    private void addTimeSeriesDataPoints2(String name, QosDatasetDto dataset)
    {

        if (dataset != null)
        {
            for (DataPointDto dps : dataset.getDataPoints())
            {
                Object value = null;

                    value =  dps.getY();

                long time = ReportTemplateUtils.getLocalTime(dps.getX().longValue());
                Pair<Object, Object> pair2 = new ImmutablePair<Object, Object>(time, value);
                this.getTimeSeriesDataset2().addPoint(name, pair2);
            }
        }
    }

    /* (non-Javadoc)
     * @see QosAbstractReportTemplater#getHeaders()
     */
    @Override
    public List<String> getHeaders()
    {
        // This returns a fixed list, built anew on each call, that labels the three table columns
        // after the swatch.
        String[] header = {"Name", "Average", "Peak"};
        return Arrays.asList(header);
    }

    /**
     * This overload and the build overloads below have empty bodies, so calling them changes no
     * state here.
     */
    @Override
    protected void buildArtifacts(List<QosChartDataEvent> results)
    {
    }

    @Override
    public void build(QosSiteBwChartResolvedDto result)
    {
    }
    @Override
    public void build(TopNReportData result)
    {

    }
    @Override
    public void buildArtifacts(QosHistoricalChartDto result, QosHistoricalChartDto comparisonResult, boolean isScheduled)
    {

    }

    /**
     * Renders the chart onto a new RGB image of the given size, filling the whole area, and frees
     * the graphics context afterwards.
     */
    private BufferedImage draw(JFreeChart chart, int width, int height)
    {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
        g2.dispose();
        return img;
    }
    @Override
    public void build(FlexReportResult result)
    {
    }
}
