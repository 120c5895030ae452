/*
 * Picks, for one data type and one interface direction, the chart type and the datasets a
 * comparison report panel draws from a historical chart DTO. The constructor stores its arguments
 * and then calls load once. load fills the dataset list and sets chartType, and for every handled
 * case except interface bandwidth it also sets chartMap. After construction the object is only
 * read through its getters. Each case reads one chart entry, either from the DTO's own chart map
 * or from its input or output policy DTO, and every case except interface bandwidth passes the
 * kept datasets through QosReportingUtils.normalizeWindow before adding them.
 */
package com.melritix.lanet.commons.core.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportingUtils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * It generalizes the data from qosHistoricalChartDto in order to extract the info necessary for the
 * Comparison Report Panels
 */
public class ComparisonReportDataPanelDataContainer {

    /**
     * Left null by the default case of load, so a data type that load does not handle gives null
     * here.
     */
    private QosChartType chartType = null;
    /**
     * Stays null for INTERFACE_BANDWIDTH and for unhandled data types; otherwise it holds whatever
     * map the DTO's or policy DTO's getChartMap returned.
     */
    private Map<QosChartType, QosChartDto> chartMap = null;
    // usually contains one element, in bandwidth and device bw
    private final List<QosDatasetDto> dataSet = new ArrayList<>();
    private InterfaceDirection direction = null;
    private ComparisonReportParams params = null;
    /**
     * Passed on to every normalizeWindow call that load makes.
     */
    private boolean isComparison = false;
    private QosDataType dataType = null;
    private QoSHistoricalChartType historicalChartType = null;
    private QosHistoricalChartDto historicalChartDto = null;

    /**
     * Arguments are passed to ValidationUtils.checkNull before any field is set;
     * historicalChartType is not among them, so it is only stored and returned. load has to run
     * after the fields are set because it writes chartType, chartMap and dataSet, which otherwise
     * stay null or empty.
     */
    public ComparisonReportDataPanelDataContainer(QosDataType dataType,
            QosHistoricalChartDto qosHistoricalChartDto,
            InterfaceDirection direction, ComparisonReportParams params,
            boolean isComparison, QoSHistoricalChartType historicalChartType) {
        ValidationUtils.checkNull(qosHistoricalChartDto);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(dataType);
        ValidationUtils.checkNull(qosHistoricalChartDto);
        ValidationUtils.checkNull(params);

        this.historicalChartDto = qosHistoricalChartDto;
        this.historicalChartType = historicalChartType;
        this.dataType = dataType;
        this.direction = direction;
        this.params = params;
        this.isComparison = isComparison;

        // Runs once per instance; calling load again would append to dataSet rather than replace
        // its contents.
        this.load(dataType, qosHistoricalChartDto, direction, params, isComparison);
    }

    public QosHistoricalChartDto getHistoricalChartDto() {
        return this.historicalChartDto;
    }

    public QoSHistoricalChartType getHistoricalChartType() {
        return this.historicalChartType;
    }

    public QosDataType getDataType() {
        return this.dataType;
    }

    public boolean isComparison() {
        return this.isComparison;
    }

    public ComparisonReportParams getParams() {
        return this.params;
    }

    public InterfaceDirection getDirection() {
        return this.direction;
    }

    /**
     * Returns the internal list itself, so a caller that adds or removes items changes this
     * container's dataset.
     */
    public List<QosDatasetDto> getDataset() {
        return this.dataSet;
    }

    public Map<QosChartType, QosChartDto> getChartMap() {
        return this.chartMap;
    }

    public QosChartType getChartType() {
        return this.chartType;
    }

    /**
     * Any direction other than INPUT takes the output branch. Wherever a map is read, the entry
     * for the chosen chart key must be present, since getInterfaceBw or getDatasets is called on
     * the result of get. For example, DEVICE_BW with OUTPUT reads the output policy map, sets
     * OUT_DEVICE_COMPARISON and keeps at most one dataset, the OUT_PRE_POLICY interface bandwidth.
     */
    private void load(QosDataType dataType, QosHistoricalChartDto qosHistoricalChartDto,
            InterfaceDirection direction, ComparisonReportParams params, boolean isComparison) {

        switch (dataType) {
        // Reads the interface bandwidth straight from the DTO's own chart map and adds it without
        // normalizing, leaving chartMap null; there is no emptiness check, so the key's entry must
        // exist.
        case INTERFACE_BANDWIDTH:
            if (InterfaceDirection.INPUT.equals(direction)) {
                this.chartType = QosChartType.IN_INTERFACE_BANDWIDTH;

                final QosDatasetDto interfaceBw = qosHistoricalChartDto.getChartMap()
                        .get(QosChartType.IN_INTERFACE_BANDWIDTH)
                        .getInterfaceBw();
                // if there is data, then add to dataset
                if (interfaceBw != null) {
                    this.dataSet.add(interfaceBw);
                }
            } else {
                this.chartType = QosChartType.OUT_INTERFACE_BANDWIDTH;

                final QosDatasetDto interfaceBw = qosHistoricalChartDto.getChartMap()
                        .get(QosChartType.OUT_INTERFACE_BANDWIDTH)
                        .getInterfaceBw();
                if (interfaceBw != null) {
                    this.dataSet.add(interfaceBw);
                }
            }
            break;
        // Keeps only the pre-policy chart's interface bandwidth, so the dataset ends with zero or
        // one element, while chartType names the device comparison chart.
        case DEVICE_BW:
            if (InterfaceDirection.INPUT.equals(direction)) {
                this.chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                this.chartType = QosChartType.IN_DEVICE_COMPARISON;

                // An empty policy map leaves the dataset empty, but chartMap and chartType are
                // still set.
                if (!this.chartMap.isEmpty()) {
                    final QosDatasetDto interfaceBw = this.chartMap.get(QosChartType.IN_PRE_POLICY)
                            .getInterfaceBw();
                    // if interface bandwidth data exists
                    if (interfaceBw != null) {
                        QosReportingUtils.normalizeWindow(interfaceBw, params, isComparison);
                        this.dataSet.add(interfaceBw);
                    }
                }
            } else {
                this.chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                this.chartType = QosChartType.OUT_DEVICE_COMPARISON;

                if (!this.chartMap.isEmpty()) {
                    final QosDatasetDto interfaceBw = this.chartMap
                            .get(QosChartType.OUT_PRE_POLICY).getInterfaceBw();
                    // if interface bandwidth data exists
                    if (interfaceBw != null) {
                        QosReportingUtils.normalizeWindow(interfaceBw, params, isComparison);
                        this.dataSet.add(interfaceBw);
                    }
                }
            }
            break;
        // Unlike the policy cases, this reads the DTO's top-level chart map rather than a policy
        // DTO's map.
        case NBAR_COMPARISON:
            if (InterfaceDirection.INPUT.equals(direction)) {
                this.chartMap = qosHistoricalChartDto.getChartMap();
                this.chartType = QosChartType.IN_COMPARISON_NBAR;

                if (!this.chartMap.isEmpty()) {
                    // if nbar exists
                    for (final QosDatasetDto dto : this.chartMap.get(QosChartType.IN_NBAR)
                            .getDatasets()) {
                        // Skips null datasets and ones without data points; each kept one is
                        // normalized and then added in the order getDatasets returns them.
                        if (dto != null && !dto.getDataPoints().isEmpty()) {
                            QosReportingUtils.normalizeWindow(dto, params, isComparison);
                            this.dataSet.add(dto);
                        }
                    }
                }
            } else {
                this.chartMap = qosHistoricalChartDto.getChartMap();
                this.chartType = QosChartType.OUT_COMPARISON_NBAR;

                if (!this.chartMap.isEmpty()) {
                    // if nbar exists
                    for (final QosDatasetDto dto : this.chartMap.get(QosChartType.OUT_NBAR)
                            .getDatasets()) {
                        if (dto != null && !dto.getDataPoints().isEmpty()) {
                            QosReportingUtils.normalizeWindow(dto, params, isComparison);
                            this.dataSet.add(dto);
                        }
                    }
                }
            }
            break;
        // Adds every non-empty dataset of the post-policy chart from the chosen policy DTO, and
        // chartType is the same key that was read.
        case POST_POLICY_CLASS_COMPARISON:
            if (InterfaceDirection.INPUT.equals(direction)) {
                this.chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                this.chartType = QosChartType.IN_POST_POLICY;

                if (!this.chartMap.isEmpty()) {
                    // if post policy exists
                    for (final QosDatasetDto dto : this.chartMap.get(QosChartType.IN_POST_POLICY)
                            .getDatasets()) {
                        if (dto != null && !dto.getDataPoints().isEmpty()) {
                            QosReportingUtils.normalizeWindow(dto, params, isComparison);
                            this.dataSet.add(dto);
                        }
                    }
                }
            } else {
                this.chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                this.chartType = QosChartType.OUT_POST_POLICY;

                if (!this.chartMap.isEmpty()) {
                    // if post policy exists
                    for (final QosDatasetDto dto : this.chartMap.get(QosChartType.OUT_POST_POLICY)
                            .getDatasets()) {
                        if (dto != null && !dto.getDataPoints().isEmpty()) {
                            QosReportingUtils.normalizeWindow(dto, params, isComparison);
                            this.dataSet.add(dto);
                        }
                    }
                }
            }
            break;
        // Reads the same pre-policy chart as DEVICE_BW, but keeps all of its non-empty datasets
        // instead of only the interface bandwidth.
        case PRE_POLICY_CLASS_COMPARISON:
            if (InterfaceDirection.INPUT.equals(direction)) {
                this.chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                this.chartType = QosChartType.IN_PRE_POLICY;

                if (!this.chartMap.isEmpty()) {
                    // if pre policy exists
                    for (final QosDatasetDto dto : this.chartMap.get(QosChartType.IN_PRE_POLICY)
                            .getDatasets()) {
                        if (dto != null && !dto.getDataPoints().isEmpty()) {
                            QosReportingUtils.normalizeWindow(dto, params, isComparison);
                            this.dataSet.add(dto);
                        }
                    }
                }
            } else {
                this.chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                this.chartType = QosChartType.OUT_PRE_POLICY;

                if (!this.chartMap.isEmpty()) {
                    // if pre policy exists
                    for (final QosDatasetDto dto : this.chartMap.get(QosChartType.OUT_PRE_POLICY)
                            .getDatasets()) {
                        if (dto != null && !dto.getDataPoints().isEmpty()) {
                            QosReportingUtils.normalizeWindow(dto, params, isComparison);
                            this.dataSet.add(dto);
                        }
                    }
                }
            }
            break;
        // Data types not listed leave chartType and chartMap null and the dataset empty, without
        // raising an error.
        default:
            break;
        }
    }
}
