/*
 * Abstract chart base for one IP SLA statistic: the constructors reject a null statistic, call the
 * subclass's initChart and then wrap the resulting chart in a DataTransform, while filterDatasets
 * decides which datasets are visible from the legend selection map.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.LiveActionChart;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Dataset;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base chart for IP SLA statistics.<br>
 * Filters datasets by legend selection, ignoring the "_SD"/"_DS" direction suffix.
 */
public abstract class IpslaChart extends LiveActionChart {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * IP SLA statistic shown by this chart
     */
    protected IpslaStatistics type;

    /**
     * Chart Constructor
     */
    public IpslaChart(DeviceSerial serial, IpslaStatistics type, long pollInterval, ClientServices clientServices) {
        super(serial, pollInterval, clientServices);
        // Checked before initChart, so initChart runs with type already set.
        ValidationUtils.checkNull(type);
        this.type = type;
        // initChart must assign chart, because the DataTransform on the next line is built from
        // it.
        initChart();
        dataTransform = new DataTransform(chart);
    }

    public IpslaChart(DeviceSerial serial, IpslaStatistics type, long pollInterval, int sampleCount, ClientServices clientServices) {
        super(serial, pollInterval, sampleCount, clientServices);
        ValidationUtils.checkNull(type);
        this.type = type;
        initChart();
        dataTransform = new DataTransform(chart);
    }

    @Override
    protected List<Dataset> filterDatasets() {
        List<Dataset> filteredDatasetList = new ArrayList<Dataset>();
        String name;
        // A name such as "RTT_SD" is looked up as "RTT", so the SD and DS series of one statistic
        // share a single legend entry. A name not yet in the map is added as selected, so new
        // series start visible.
        for (Dataset dataset : completeDatasetList) {
            name = dataset.getName();
            if (name.endsWith("_SD") || name.endsWith("_DS")) {
                name = name.substring(0, name.length() - 3);
            }
            if (selectionMap.get(name) == null) {
                selectionMap.put(name, true);
            }
            if (selectionMap.get(name)) {
                filteredDatasetList.add(dataset);
            }
        }
        return filteredDatasetList;
    }

    public IpslaStatistics getType() {
        return type;
    }

}
