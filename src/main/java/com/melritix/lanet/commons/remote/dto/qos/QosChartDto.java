/*
 * Collects the QoS datasets for one device interface and chart type. It also holds optional
 * interface bandwidth and error datasets, a peak value and four float totals. Producers fill an
 * instance through the add and set methods. merge then folds in another instance for the same
 * serial, interface and chart type: datasets with equal keys are merged, new ones are appended,
 * the peak is raised and the totals are combined. The private key class decides which datasets
 * count as the same.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A {@link QosChartDto} contains all of the {@link QosDatasetDto} information for an interface filtered by a specific {@link QosDataType}
 */
public class QosChartDto implements Serializable {
    /**
     * When this chart's device name equals this text, merge takes the incoming chart's name
     * instead.
     */
    public static final String UNKNOWN_DEVICE_NAME = "Device name unknown";
    private final DeviceSerial deviceSerial;
    /**
     * Not final, because merge may replace it.
     */
    private String deviceName;
    private final String interfaceName;
    private final QosChartType chartType;
    /**
     * addDataSet appends without looking for duplicates; only merge matches datasets by key.
     */
    private final List<QosDatasetDto> datasets = new ArrayList<>();
    /**
     * interfaceBw, error and peak stay null until they are set or merged in, and their setters
     * reject null.
     */
    private QosDatasetDto interfaceBw;
    private QosDatasetDto error;
    private Number peak;
    /**
     * Totals start at zero. merge keeps the larger peak total but adds the other three: merging
     * current totals 10 and 4 gives 14, while peak totals 10 and 4 give 10.
     */
    private float peakTotal = 0;
    private float currentTotal = 0;
    private float fiveMinuteTotal = 0;
    private float oneHourTotal = 0;


    public QosChartDto(DeviceSerial deviceSerial, String deviceName, String interfaceName, QosChartType chartType) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceName);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(chartType);
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.interfaceName = interfaceName;
        this.chartType = chartType;
    }

    public void addDataSet(QosDatasetDto dataset) {
        ValidationUtils.checkNull(dataset);

        datasets.add(dataset);
    }

    /**
     * Each element goes through addDataSet, so a null element is rejected only after the elements
     * before it have already been added.
     */
    public void addDataSets(Collection<QosDatasetDto> datasets){
        ValidationUtils.checkNull(datasets);

        for (QosDatasetDto dataset : datasets) {
            addDataSet(dataset);
        }
    }

    public void setInterfaceBw(QosDatasetDto interfaceBw) {
        ValidationUtils.checkNull(interfaceBw);

        this.interfaceBw = interfaceBw;
    }

    public void setError(QosDatasetDto error) {
        ValidationUtils.checkNull(error);

        this.error = error;
    }

    public void setPeak(Number peak) {
        ValidationUtils.checkNull(peak);

        this.peak = peak;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Direction and data type both come from the chart type rather than being stored separately.
     */
    public InterfaceDirection getDir() {
        return chartType.getDirection();
    }

    public QosDataType getQosDataType() {
        return chartType.getDataType();
    }

    public QosChartType getChartType() {
        return chartType;
    }

    /**
     * The live list is returned, so a caller's changes affect this chart and later merges.
     */
    public List<QosDatasetDto> getDatasets() {
        return datasets;
    }

    public QosDatasetDto getInterfaceBw() {
        return interfaceBw;
    }

    public QosDatasetDto getError() {
        return error;
    }

    public Number getPeak() {
        return peak;
    }

    public void setPeakTotal(float peakTotal) {
        this.peakTotal = peakTotal;
    }

    public float getPeakTotal() {
        return peakTotal;
    }

    public void setCurrentTotal(float currentTotal) {
        this.currentTotal = currentTotal;
    }

    public float getCurrentTotal() {
        return currentTotal;
    }

    public void setFiveMinuteTotal(float fiveMinuteTotal) {
        this.fiveMinuteTotal = fiveMinuteTotal;
    }

    public float getFiveMinuteTotal() {
        return fiveMinuteTotal;
    }

    public void setOneHourTotal(float oneHourTotal) {
        this.oneHourTotal = oneHourTotal;
    }

    public float getOneHourTotal() {
        return oneHourTotal;
    }


    /**
     * Identity of a dataset during merging, made of name, path, leaf flag and object pair.
     * objectPair may be null, and Objects.equals handles that case.
     */
    private static class QosDatasetDtoKey {
        private final String name;
        private final Collection<String> path;
        private final boolean isLeaf;
        private final QosObjectPair objectPair;

        private QosDatasetDtoKey(String name, Collection<String> path, boolean isLeaf, QosObjectPair objectPair) {
            ValidationUtils.checkNull(name);
            ValidationUtils.checkNull(path);
            this.name = name;
            this.path = path;
            this.isLeaf = isLeaf;
            this.objectPair = objectPair;
        }

        /**
         * Reads the four key fields from the dataset, and name and path must be non-null.
         */
        private QosDatasetDtoKey(QosDatasetDto dto) {
            this(dto.getName(), dto.getPath(), dto.isLeaf(), dto.getObjectPair());
        }

        /**
         * When two datasets in the list have equal keys, the later one overwrites the earlier in
         * the map, so only the last of them can receive merged data.
         */
        public static Map<QosDatasetDtoKey, QosDatasetDto> createMap(List<QosDatasetDto> dtos) {
            Map<QosDatasetDtoKey, QosDatasetDto> map = new HashMap<>();
            for (QosDatasetDto dto : dtos) {
                QosDatasetDtoKey key = new QosDatasetDtoKey(dto);
                map.put(key, dto);
            }
            return map;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (!(o instanceof QosDatasetDtoKey)) {
                return false;
            }
            QosDatasetDtoKey k = (QosDatasetDtoKey) o;
            return Objects.equals(this.name, k.name)
                    && Objects.equals(this.path, k.path)
                    && Objects.equals(this.objectPair, k.objectPair)
                    && this.isLeaf == k.isLeaf;
        }

        @Override
        public int hashCode() {
            // The XOR combines the hashes of the same four fields that equals compares, and the
            // leaf flag adds 1 or 0. Equal keys therefore hash alike, as HashMap requires.
            return Objects.hashCode(name)
                    ^ Objects.hashCode(path)
                    ^ Objects.hashCode(objectPair)
                    ^ (isLeaf ? 1 : 0);
        }

        @Override
        public String toString() {
            return "QosDatasetDtoKey[name=" + name + ", objectPair=" + objectPair + ", isLeaf=" + isLeaf + ", path=" + path + "]";
        }
    }

    /**
     * Merges provided dto data into this QosChartDto.
     *
     * @param dto the chart data to merge.
     */
    public void merge(QosChartDto dto) {
        // check to see if they are even compatible
        if (dto == null || !Objects.equals(this.deviceSerial, dto.deviceSerial)
                || !Objects.equals(this.interfaceName, dto.interfaceName)
                || !Objects.equals(chartType, dto.chartType)) {
            // A null or incompatible chart is ignored without any error, leaving this chart
            // unchanged.
            return;
        }
        // Only the placeholder name is replaced; a real name already here is kept even if the
        // other chart's name differs.
        if(this.deviceName.equals(UNKNOWN_DEVICE_NAME)){
            this.deviceName = dto.deviceName;
        }

        // Indexing both lists by key lets each incoming dataset be found by lookup instead of by
        // scanning the list.
        Map<QosDatasetDtoKey, QosDatasetDto> thisMap = QosDatasetDtoKey.createMap(datasets);
        Map<QosDatasetDtoKey, QosDatasetDto> dtoMap = QosDatasetDtoKey.createMap(dto.datasets);

        for (Map.Entry<QosDatasetDtoKey, QosDatasetDto> e : dtoMap.entrySet()) {
            QosDatasetDtoKey dtoKey = e.getKey();
            QosDatasetDto dtoValue = e.getValue();
            QosDatasetDto thisValue = thisMap.get(dtoKey);
            if (thisValue == null) {
                datasets.add(dtoValue); // add the object since this map doesn't have it
                // Adding the new dataset to thisMap keeps the index in step with the list. The
                // incoming object itself is added by reference, so the two charts then share it.
                thisMap.put(dtoKey, dtoValue);
            } else {
                // otherwise merge them
                thisValue.merge(dtoValue);
            }
        }
        // set it for interface BW:
        if (interfaceBw != null) {
            // just attempt to merge here, there is a single interface bandwidth dataset
            interfaceBw.merge(dto.interfaceBw);
        } else {
            // Without a bandwidth dataset of its own, this chart takes the other chart's one by
            // reference, possibly null. If it has one, dto.interfaceBw is passed to merge even
            // when null.
            interfaceBw = dto.interfaceBw; // replace
        }
        // try the same thing for the error dataset
        if (error != null) {
            // just attempt to merge here, there is a single error dataset
            error.merge(dto.error);
        } else {
            // Same rule as for bandwidth: take the other chart's error dataset, or merge it into
            // the existing one.
            error = dto.error; // replace
        }
        // set the peak to be the largest number:
        peakTotal = Math.max(peakTotal, dto.peakTotal);
        // now the local peak:
        if (peak != null && dto.peak != null && peak.doubleValue() < dto.peak.doubleValue()) {
            // Peaks are compared as doubles, so Numbers of different classes compare by value; for
            // example, Integer 5 against Float 7.5 keeps 7.5.
            peak = dto.peak; // replace
        } else if (peak == null && dto.peak != null) {
            // A missing peak takes the incoming one, and if both are null the peak stays null.
            peak = dto.peak; // replace
        }
        // current total
        currentTotal += dto.currentTotal;
        // five minute
        fiveMinuteTotal += dto.fiveMinuteTotal;
        // one hour
        oneHourTotal += dto.oneHourTotal;
    }
}
