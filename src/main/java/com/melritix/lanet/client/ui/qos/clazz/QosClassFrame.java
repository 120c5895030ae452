package com.melritix.lanet.client.ui.qos.clazz;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.DataController;
import com.melritix.lanet.client.core.service.QosClassChartDataControllerImpl;
import com.melritix.lanet.client.ui.qos.interfce.Legend;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDto;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Window showing the statistics chart and legend of a QoS class.
 */
public class QosClassFrame extends JFrame implements DataListener<QosClassChartDataEvent>
{
    private static final Logger LOGGER = LogManager.getLogger();
    private ClientServices services;
    private DeviceSerial deviceSerial;
    private Collection<String> path;

    private QosClassLineChart lineChart;
    private ClassLegendTable legendTable;

    private DataController qosClassChartController;
    private DataRequest chartDataRequest;
    private long pollInterval;

    public QosClassFrame(Frame parent, ClientServices services, DeviceSerial deviceSerial, Collection<String> path, QosObjectPair qosObjectPair)
    {
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        // The title is built before the null checks, so path must already hold at least four
        // elements: index 3 is read for the direction, and the last two are read for class and
        // policy.
        setTitle(getTitle(path));
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(path);
        ValidationUtils.checkNull(qosObjectPair);

        this.services = services;
        this.deviceSerial = deviceSerial;
        this.path = path;

        SdfConfigManager configManager = services.getSdfConfigManager();
        // Per-device settings take precedence. Without them, the general "pollingInterval"
        // preference sets the chart's time window.
        if(configManager.getDeviceSettings(deviceSerial) != null)
        {
            this.pollInterval = configManager.getDeviceSettings(deviceSerial).getPollInterval();
        }
        else
        {
            this.pollInterval = services.getClientPreferences().getGeneralLongPreference("pollingInterval");
        }
        
        // The content pane must be built after pollInterval is set, because createChartPanel
        // passes it to the line chart.
        this.setContentPane(createContentPane());
        this.setSize(new Dimension(600, 350));

        qosClassChartController = services.getQosClassChartDataController();
        ((QosClassChartDataControllerImpl) qosClassChartController).addListener(path, this);
        chartDataRequest = new DataRequestImpl(deviceSerial, path, qosObjectPair);
        // This request object is kept so that close() can stop exactly this stream.
        qosClassChartController.startDataStream(chartDataRequest);

        SDFGUIHelper.centerWindowOnParent(this);
        setVisible(true);
    }

    /**
     * Determine the title of this frame based on its path, which is the path from the tree node.
     * The last element is the class name, the one before it the policy name.
     */
    private String getTitle(Collection<String> path)
    {
        // The collection is copied into a list for index access. Any value at index 3 other than
        // "Inbound" is treated as OUTPUT.
        List<String> list = new ArrayList<String>();
        list.addAll(path);
       
        String className = list.get(list.size() - 1);
        String policyName = list.get(list.size() - 2);
        InterfaceDirection direction =
            (list.get(3).equals("Inbound") ? InterfaceDirection.INPUT : InterfaceDirection.OUTPUT);
        String title = "Class Statistics - " + className + " (" + direction.getDisplayName() + ": " + policyName + ")"; 
        
        return title;
    }

    private JComponent createContentPane()
    {
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.add(createChartPanel());
        splitPane.add(createLegendPanel());
        // This wiring must follow both panel creations, because they are what assign lineChart and
        // legendTable.
        legendTable.addLegendSelectionListener(lineChart);
        splitPane.setProportionalLayout(true);
        // The chart side gets 65% of the width and the legend the remainder, even when the window
        // is resized.
        splitPane.setProportions(new double[]{.65});
        return splitPane;
    }

    private JComponent createChartPanel()
    {
        lineChart = new QosClassLineChart(deviceSerial, path, pollInterval, services);
        JPanel fill = new JPanel();
        // The zero-height filler only adds its 200 px minimum width to the BorderLayout, so the
        // chart panel does not collapse below that width.
        fill.setMinimumSize(new Dimension(200, 0));
        JPanel p = new JPanel(new BorderLayout());
        p.add(fill, BorderLayout.NORTH);
        p.add(lineChart, BorderLayout.CENTER);
        return new JScrollPane(p);
    }

    private JComponent createLegendPanel()
    {
        legendTable = new ClassLegendTable(new ArrayList<Legend>(), services);
        JPanel fill = new JPanel();
        // The same filler approach keeps the legend at least 120 px wide.
        fill.setMinimumSize(new Dimension(120, 0));
        JPanel p = new JPanel(new BorderLayout());
        p.add(fill, BorderLayout.NORTH);
        p.add(new JScrollPane(legendTable), BorderLayout.CENTER);
        return p;
    }

    /**
     * This is an implementation of DataListener.  This method is called when ever new chartdata
     * is received from the server
     */
    @Override
    public void dataFired(QosClassChartDataEvent event)
    {
        LOGGER.info("new class data event");
        QosClassChartDto chartDto = event.getQosClassChartDto();

        // Get dataset data from server which is returned in
        // a QosClassChartDto instance.  The QosClassChartDto class
        // contains all of the chart data encapsulated - for example,
        // line colors and chart data
        Collection<QosDatasetDto> dtos = chartDto.getDatasets();

        List<Dataset> newDataSets = new ArrayList<Dataset>();
        List<Legend> newLegends = new ArrayList<Legend>();

        // This cast assumes the event's path is a List.
        List<String> eventPath = (List<String>) event.getPath();
        for(QosDatasetDto qosDatasetDto : dtos)
        {
            if(shouldSkip(eventPath, qosDatasetDto)) //check if this dataset belongs to the selected tunnel ip 
            {
                continue;
            }

            // Create a dataset and legend from the dto data.  The dataset
            // will be displayed on the chart and the legends will be displayed
            // in the legend table
            ImmutablePair<Dataset, ClassLegend> created = createDatasetAndLegendFromDto(qosDatasetDto, lineChart.getChart().getGlobals());
            // Datasets and legends are added in pairs, so both lists stay index-aligned.
            newDataSets.add(created.getFirst());
            newLegends.add(created.getSecond());
        }

        // Update the chart and legends
        lineChart.updateDataSets(newDataSets);
        legendTable.updateLegends(newLegends);
    }

    private boolean shouldSkip(List<String> eventPath, QosDatasetDto qosDatasetDto)
    {
        // Filtering only applies when the event path has both "Tunnel Destination IP" and
        // "Policy". A dataset is then kept only if its policy name appears in the path, and one
        // without a policy name is dropped. A null path skips nothing.
        if(eventPath != null && eventPath.contains("Tunnel Destination IP") && eventPath.contains("Policy"))
        {
            String policyName = qosDatasetDto.getPolicyName();
            if(policyName != null)
            {
                return !eventPath.contains(policyName);
            }
            else
            {
                return true;

            }
        }
        return false;
    }

    /**
     * A Legend encapsulates the data for display in the legend table.
     * A Dataset encapsulates data for display on the chart.  This method creates
     * both and returns the instances
     */
    private ImmutablePair<Dataset, ClassLegend> createDatasetAndLegendFromDto(QosDatasetDto dto, Globals globals)
    {
        Dataset dataset = new Dataset();
        dataset.setName(dto.getName());
        Color color = dto.getColor();
        final int SOLID = -1;
        dataset.getGc().setLineColor(color);
        dataset.getGc().setLineStyle(SOLID);
        dataset.getGc().setLineWidth(2);

        // Iterate over the data points contained in the DTO and
        // add the datums to the dataset.  The dataset represents
        // the line being displayed on the chart.
        Float current = null;
        for(DataPointDto<Number, Number> dataPoint : dto.getDataPoints(Number.class, Number.class))
        {
            Datum datum = new Datum(dataPoint.getX().doubleValue(), dataPoint.getY().doubleValue(), true, globals);
            dataset.addDatum(datum);
            current = dataPoint.getY().floatValue();
        }

        ClassLegend legend = new ClassLegend(dto.getName(), dto.getPath(), current, dto.getObjectPair());
        legend.setColor(color);

        return new ImmutablePair<Dataset, ClassLegend>(dataset, legend);
    }

    public void setPollInterval(long pollInterval)
    {
        lineChart.setPollInterval(pollInterval);
    }

    public void close()
    {
        ((QosClassChartDataControllerImpl) qosClassChartController).removeListener(path, this);
        qosClassChartController.removeStream(chartDataRequest);
    }
}
