/*
 * Turns a QosChartDto into KavaChart datasets and matching legend rows, and rebuilds the datasets
 * when the user changes the legend selection. generateData stores the DTO and may add bandwidth,
 * peak and error series. It then adds one filled series per shown leaf class and ends with
 * update(), which redraws the chart and pushes the legends to every registered LegendDataListener.
 * legendSelectionChanged must only run after generateData, because it reuses the stored DTO and
 * the first three datasets; it rebuilds only the leaf series and calls super.update(), so legends
 * are not re-sent. The selection map is never cleared by generateData, so a hidden class stays
 * hidden when new data arrives.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDtoComparator;
import com.ve.kavachart.beans.data.SimpleDataFeed;
import com.ve.kavachart.chart.Dataset;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class QosDataFeed extends SimpleDataFeed implements LegendSelectionListener
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Kept from the last generateData call so legendSelectionChanged can rebuild the leaf series
     * without a new DTO.
     */
    private QosChartDto dto;
    /**
     * Legend rows in DTO order; filtered-out policy classes are never added.
     */
    private List<QosLegend> legends;
    private QosLegend totalLegend;

    protected List<LegendDataListener> legendListeners = new ArrayList<LegendDataListener>();
    protected QosLegendDataEvent legendDataEvent = new QosLegendDataEvent(this);

    /**
     * Maps a dataset path to its legend state; only a state of 1, or no entry at all, lets that
     * leaf be drawn.
     */
    private Map<Collection<String>, Integer> selectionMap = new HashMap<>();

    /**
     * Decides which classes survive for policy-related data: QUEUING keeps queuing classes, QOS
     * keeps the rest.
     */
    private final PolicyMapType policyType;

    /**
     * When true the datasets are sorted with the reversed QosDatasetDtoComparator; when false
     * their given order is reversed.
     */
    private boolean reportSorting = false;

    public QosDataFeed(PolicyMapType policyType, boolean reportSorting)
    {
        ValidationUtils.checkNull(policyType);
        this.policyType = policyType;
        this.reportSorting = reportSorting;
    }

    public void addLegendDataListener(LegendDataListener l)
    {
        legendListeners.add(l);
    }

    public void removeLegendDataListener(LegendDataListener l)
    {
        legendListeners.remove(l);
    }

    public void generateData(QosChartDto dto)
    {
        this.dto = dto;

        // The array gets 3 slots plus one per leaf, counting leaves that may later be filtered or
        // hidden, so it has room for every dataset this method adds.
        int sampleSetCount = 3; // leaves + Data + error + peak
        for (QosDatasetDto datasetDto : dto.getDatasets())
        {
            if (datasetDto.isLeaf())
            {
                sampleSetCount++;
            }
        }
        this.myDatasetArray = new Dataset[sampleSetCount];

        this.legends = new ArrayList<>(dto.getDatasets().size());
        this.totalLegend = new QosLegend("Total", new ArrayList<String>());

        // Maps each x value, as a double, to an error message; a point at that x then shows the
        // message as its label instead of the series name.
        Map<Double, String> errorMaps = new HashMap<>();
        QosDatasetDto error = dto.getError();
        if (error != null)
        {
            for (DataPointDto<Number, String> dataPoint : error.getDataPoints(Number.class, String.class))
            {
                errorMaps.put(dataPoint.getX().doubleValue(), dataPoint.getY());
            }
        }

        int datasetIndex = 0;

        // Bandwidth Dataset
        QosDatasetDto interfaceBw = dto.getInterfaceBw();
        Dataset bwDataset = new Dataset();

        if (interfaceBw != null)
        {
            String name = interfaceBw.getName();
            bwDataset.setName(name);
            bwDataset.getGc().setLineStyle(0);
            bwDataset.getGc().setLineColor(Color.black);
            bwDataset.getGc().setLineWidth(2);

            // Peak Dataset
            Dataset peakDataset = new Dataset();
            peakDataset.setName("Peak");
            peakDataset.getGc().setLineStyle(0);
            peakDataset.getGc().setLineColor(Color.RED);
            peakDataset.getGc().setLineWidth(1);

            // Error dataset
            Dataset errorDataset = new Dataset();
            errorDataset.setName("Error");
            double peak = 0;

            // A missing peak draws the peak line at 0.
            if (dto.getPeak() != null)
            {
                peak = dto.getPeak().doubleValue();
            }

            // Bandwidth, peak and error series share the bandwidth x values, so each of the three
            // gets exactly one point per sample; the error series sits at y=0 with an empty label
            // unless an error exists at that x.
            for (DataPointDto<Number, Number> dataPoint : interfaceBw.getDataPoints(Number.class, Number.class))
            {
                String errorMsg = errorMaps.get(dataPoint.getX().doubleValue());

                bwDataset.addPoint(dataPoint.getX().doubleValue(), dataPoint.getY().doubleValue(), errorMsg == null ? name : errorMsg);
                peakDataset.addPoint(dataPoint.getX().doubleValue(), peak, errorMsg == null ? "Peak" : errorMsg);
                errorDataset.addPoint(dataPoint.getX().doubleValue(), 0, errorMsg == null ? "" : errorMsg);
            }

            // These three fill slots 0, 1 and 2, which legendSelectionChanged later reads back by
            // index.
            this.myDatasetArray[datasetIndex] = bwDataset;
            datasetIndex++;

            this.myDatasetArray[datasetIndex] = peakDataset;
            datasetIndex++;

            this.myDatasetArray[datasetIndex] = errorDataset;
            datasetIndex++;
        }

        List<QosDatasetDto> datasetDtos = new ArrayList<QosDatasetDto>();
        datasetDtos.addAll(dto.getDatasets());
        if (reportSorting)
        {
            Collections.sort(datasetDtos, Comparators.getReverseComparator(new QosDatasetDtoComparator()));
        }
        else
        {
            // Datasets are reversed here and legends are inserted at the front below, so the chart
            // draws [C, B, A] while the legends read [A, B, C] for DTO order [A, B, C].
            Collections.reverse(datasetDtos);
        }

        for (QosDatasetDto datasetDto : datasetDtos)
        {
            Collection<String> path = datasetDto.getPath();

            String name = datasetDto.getName();

            QosLegend legend = new QosLegend(name, path, datasetDto.getCurrent(), datasetDto.getObjectPair());

            // For policy related data, only keep the classes matching the policy type
            if ((!isPolicyRelatedData(dto.getQosDataType()))
                    || (this.policyType == PolicyMapType.QUEUING && ClassMapTypeQueuings.isTypeQueuingClass(name))
                    || (this.policyType == PolicyMapType.QOS && !ClassMapTypeQueuings.isTypeQueuingClass(name)))
            {
                legend.setMax(datasetDto.getMax());
                legend.setDrop(datasetDto.getDrop());
                legend.setAvg5m(datasetDto.getFiveMinuteAverage());
                legend.setAvg1h(datasetDto.getOneHourAverage());
                legend.setColor(datasetDto.getColor());
                legend.setIsLeaf(datasetDto.isLeaf());
                // Insertion at index 0 undoes the reversal above for the legend list.
                legends.add(0, legend);
            }
            else
            {
                // A filtered class gets neither a legend row nor a dataset.
                continue;
            }

            // Non-leaf datasets only get a legend; a leaf is drawn unless its path is in the
            // selection map with a state other than 1.
            if ((datasetDto.isLeaf()) && (selectionMap.get(path) == null || selectionMap.get(path).intValue() == 1))
            {
                Dataset dataset = new Dataset();
                dataset.setName(name);
                dataset.getGc().setFillColor(datasetDto.getColor());

                for (DataPointDto<Number, Number> dataPoint : datasetDto.getDataPoints(Number.class, Number.class))
                {
                    String errorMsg = errorMaps.get(dataPoint.getX().doubleValue());

                    dataset.addPoint(dataPoint.getX().doubleValue(), dataPoint.getY().doubleValue(), errorMsg == null ? name : errorMsg);
                }

                this.myDatasetArray[datasetIndex] = dataset;
                datasetIndex++;
            }
        }

        // The total row carries only current, max and the two averages; drop and color are not
        // set.
        totalLegend.setCurrent(dto.getCurrentTotal());
        totalLegend.setMax(dto.getPeakTotal());
        totalLegend.setAvg5m(dto.getFiveMinuteTotal());
        totalLegend.setAvg1h(dto.getOneHourTotal());

        // Calls the overridden update so legend listeners are told after the datasets are
        // refreshed.
        this.update();
    }

    /**
     * True only for CLASS_DROP, POST_POLICY and PRE_POLICY.
     */
    private boolean isPolicyRelatedData(QosDataType type)
    {
        List<QosDataType> policyRelatedTypes = Arrays.asList(QosDataType.CLASS_DROP, QosDataType.POST_POLICY, QosDataType.PRE_POLICY);
        if (policyRelatedTypes.contains(type))
        {
            return true;
        }
        return false;
    }

    @Override
    public void update()
    {
        // The chart data is refreshed first, so listeners handle the legends after the new
        // datasets exist.
        super.update();
        fireLegendEvent();
    }

    private void fireLegendEvent()
    {
        // One shared event object is reused for every fire, so listeners see the same instance
        // each time.
        legendDataEvent.setNewLegends(this.legends, this.totalLegend);
        for (LegendDataListener l : this.legendListeners)
        {
            l.newLegendData(legendDataEvent);
        }
    }

    @Override
    public void legendSelectionChanged(LegendSelectionEvent e)
    {
        // Reload dataset
        selectionMap.clear();
        selectionMap.putAll(e.getSelectionMap());
        // Counts only entries with state 1, plus the three fixed slots.
        int sampleSetCount = 3; // leaves + Data + error + peak
        for (Integer state : selectionMap.values())
        {
            if (state.intValue() == 1)
            {
                sampleSetCount++;
            }
        }

        // The bandwidth, peak and error series do not depend on the selection, so they are kept
        // from the previous array instead of being rebuilt.
        Dataset bwDataset = myDatasetArray[0];
        Dataset peakDataset = myDatasetArray[1];
        Dataset errorDataset = myDatasetArray[2];
        this.myDatasetArray = new Dataset[sampleSetCount];

        // Keys here are x as a double, so a lookup matches whatever Number type the x carries.
        Map<Double, String> errorMaps = new HashMap<>();
        QosDatasetDto error = dto.getError();
        if (error != null)
        {
            for (DataPointDto<Number, String> dataPoint : error.getDataPoints(Number.class, String.class))
            {
                errorMaps.put(dataPoint.getX().doubleValue(), dataPoint.getY());
            }
        }

        int datasetIndex = 0;

        // Slots 0 to 2 are copied back only when bandwidth data exists, matching how generateData
        // filled them.
        if (dto.getInterfaceBw() != null)
        {
            this.myDatasetArray[datasetIndex] = bwDataset;
            datasetIndex++;

            this.myDatasetArray[datasetIndex] = peakDataset;
            datasetIndex++;

            this.myDatasetArray[datasetIndex] = errorDataset;
            datasetIndex++;
        }

        List<QosDatasetDto> datasetDtos = new ArrayList<QosDatasetDto>();
        datasetDtos.addAll(dto.getDatasets());
        // The ordering must match generateData so the leaf series keep the same stacking order
        // after a selection change.
        if (reportSorting)
        {
            Collections.sort(datasetDtos, Comparators.getReverseComparator(new QosDatasetDtoComparator()));
        }
        else
        {
            Collections.reverse(datasetDtos);
        }
        for (QosDatasetDto datasetDto : datasetDtos)
        {
            if (datasetDto.isLeaf())
            {
                String name = datasetDto.getName();
                Collection<String> path = datasetDto.getPath();

                // The same policy filter as generateData is applied, combined with the selection
                // check, and only leaves are considered since non-leaf rows never have a series.
                if (((!isPolicyRelatedData(dto.getQosDataType()))
                        || (this.policyType == PolicyMapType.QUEUING && ClassMapTypeQueuings.isTypeQueuingClass(name))
                        || (this.policyType == PolicyMapType.QOS && !ClassMapTypeQueuings.isTypeQueuingClass(name)))
                        && (selectionMap.get(path) == null || selectionMap.get(path).intValue() == 1))
                {
                    Dataset dataset = new Dataset();
                    dataset.setName(name);
                    dataset.getGc().setFillColor(datasetDto.getColor());

                    for (DataPointDto<Number, Number> dataPoint : datasetDto.getDataPoints(Number.class, Number.class))
                    {
                        String errorMsg = errorMaps.get(dataPoint.getX().doubleValue());
                        dataset.addPoint(dataPoint.getX().doubleValue(), dataPoint.getY().doubleValue(), errorMsg == null ? name : errorMsg);
                    }

                    this.myDatasetArray[datasetIndex] = dataset;
                    datasetIndex++;
                }
            }
        }

        // Calls super.update() instead of update(), so the chart is redrawn while the legend rows
        // and listeners are left as they are.
        super.update();
    }
}
