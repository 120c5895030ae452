/*
 * Collects the results of one aggregation report, built step by step by the REST layer. A
 * time-series block maps time keys to numbers, and a summary block maps string keys to objects.
 * Each block is a ResultData holding a chartable field, field information and a list of Datasets
 * of DataPoints. Beside the blocks sit a total series, supplemental series, metadata, drill-downs
 * and a time filter range. Both blocks start null and are created by whichever setter or add
 * method first touches them, so their getters return null until then. Dataset and ResultData are
 * inner classes bound to an enclosing instance, while DataPoint and SupplementalSeries are static.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AggregationResultsResource {
    /**
     * As a non-static inner class, a Dataset needs an enclosing AggregationResultsResource; the
     * add methods below create Datasets on the current instance.
     */
    public class Dataset<T, U> {
        private AggregationKey key;
        private List<DataPoint<T, U>> dataPoints;
        private List<MetaDataResponse> metaData;

        /**
         * Points follow the map's iteration order, which for a LinkedHashMap is insertion order;
         * {100:5, 200:7} gives the points (100,5) then (200,7).
         */
        public Dataset(AggregationKey key, LinkedHashMap<T, U> orderedData, List<MetaDataResponse> metaData) {
            this.key = key;
            this.dataPoints = new ArrayList<>();
            for (Map.Entry<T, U> dataPoint : orderedData.entrySet()) {
                addDataPoint(dataPoint.getKey(), dataPoint.getValue());
            }

            // A null or empty list leaves metaData null, so getMetaData returns null rather than
            // an empty list. A non-empty list is copied.
            if (metaData != null && !metaData.isEmpty())
                this.metaData = new ArrayList<>(metaData);
        }

        public AggregationKey getKey() {
            return key;
        }

        public void setKey(AggregationKey key) {
            this.key = key;
        }

        /**
         * Points are appended without a check for repeated keys.
         */
        public void addDataPoint(T key, U value) {
            this.dataPoints.add(new DataPoint<>(key, value));
        }

        /**
         * A new map is built on each call. With repeated keys the later value wins but keeps the
         * first position: points (1,a), (2,b), (1,c) give {1:c, 2:b}.
         */
        public LinkedHashMap<T, U> getDataPointsAsMap() {
            LinkedHashMap<T, U> dataPointMap = new LinkedHashMap<>();
            for (DataPoint<T, U> dataPoint : dataPoints) {
                dataPointMap.put(dataPoint.getKey(), dataPoint.getValue());
            }
            return dataPointMap;
        }

        public List<MetaDataResponse> getMetaData() {
            return this.metaData;
        }

        /**
         * Unlike the constructor, this stores the given list itself, including an empty one or
         * null.
         */
        public void setMetaData(List<MetaDataResponse> metaData) {
            this.metaData = metaData;
        }
    }

    /**
     * Each constant's API string is currently identical to its name.
     */
    public enum SupplementalSeriesType {
        THRESHOLD("THRESHOLD"),
        ANOMALIES("ANOMALIES"),
        CURRENT_TREND("CURRENT_TREND"),
        PROJECTED_TREND("PROJECTED_TREND"),
        EIGHTY_PERCENT_THRESHOLD("EIGHTY_PERCENT_THRESHOLD"),
        PREDICTION("PREDICTION");

        /**
         * Enum static fields are initialized after the constants are created, so values() is
         * complete when createTypesMap runs.
         */
        private static final ImmutableMap<String, SupplementalSeriesType> TYPES_MAP = createTypesMap();

        private final String apiStringValue;

        SupplementalSeriesType(String apiStringValue) {
            ValidationUtils.checkNull(apiStringValue);
            this.apiStringValue = apiStringValue;
        }

        public String getApiStringValue() {
            return apiStringValue;
        }

        /**
         * The lookup goes through TYPES_MAP, so only the strings returned by getApiStringValue
         * match.
         */
        public static SupplementalSeriesType fromApiStringValue(String apiStringValue) {
            ValidationUtils.checkNull(apiStringValue);
            return TYPES_MAP.get(apiStringValue);
        }

        private static ImmutableMap<String, SupplementalSeriesType> createTypesMap() {
            ImmutableMapBuilder<String, SupplementalSeriesType> tmpMap = new ImmutableMapBuilder<>();
            for (SupplementalSeriesType supplementalSeriesType : SupplementalSeriesType.values()) {
                // A non-null previous value means two constants share an API string. Throwing here
                // makes initialization of the enum fail.
                SupplementalSeriesType oldValue = tmpMap.put(supplementalSeriesType.getApiStringValue(), supplementalSeriesType);
                if (oldValue != null) {
                    throw new IllegalArgumentException("Duplicate api string detected for " + supplementalSeriesType.getApiStringValue());
                }
            }
            return tmpMap.freeze();
        }
    }

    /**
     * A named extra series of time-keyed numbers, typed by SupplementalSeriesType.
     */
    public static class SupplementalSeries {
        private final String label;
        private final SupplementalSeriesType type;
        private final List<DataPoint<Long, Number>> data;

        public SupplementalSeries(String label, SupplementalSeriesType type, List<Pair<Long, Number>> data) {
            ValidationUtils.checkNull(label);
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(data);

            // Each pair becomes a DataPoint in the same order as the input list.
            this.data = new ArrayList<>();
            this.label = label;
            this.type = type;
            for (Pair<Long, Number> dataPoint : data) {
                this.data.add(new DataPoint<>(dataPoint.getFirst(), dataPoint.getSecond()));
            }
        }

        public String getLabel() {
            return label;
        }

        public SupplementalSeriesType getType() {
            return type;
        }

        public List<DataPoint<Long, Number>> getData() {
            return data;
        }
    }

    /**
     * Key and value are set only in the constructor, since no setters exist.
     */
    public static class DataPoint<T, U> {
        private T key;
        private U value;

        public DataPoint(T key, U value) {
            this.key = key;
            this.value = value;
        }

        public T getKey() {
            return key;
        }

        public U getValue() {
            return value;
        }
    }

    /**
     * One block of results. The enclosing class creates it lazily and appends Datasets through
     * addResults.
     */
    public class ResultData<T, U> {

        private InfoElementResource chartableField;
        private List<InfoElementResource> fieldInformation;
        private List<Dataset<T, U>> results;

        public ResultData() {
            this.fieldInformation = new ArrayList<>();
            this.results = new ArrayList<>();
        }

        public InfoElementResource getChartableField() {
            return this.chartableField;
        }

        public void setChartableField(InfoElementResource chartableInfoElementResource) {
            this.chartableField = chartableInfoElementResource;
        }

        public List<InfoElementResource> getFieldInformation() {
            return this.fieldInformation;
        }

        /**
         * The list is cleared and refilled, not replaced, so references obtained earlier see the
         * new contents. Passing the list returned by getFieldInformation itself leaves it empty,
         * because clear runs before addAll.
         */
        public void setFieldInformation(List<InfoElementResource> fieldInformation) {
            ValidationUtils.checkNull(fieldInformation);
            this.fieldInformation.clear();
            this.fieldInformation.addAll(fieldInformation);
        }

        public List<Dataset<T, U>> getResults() {
            return this.results;
        }

        public void addResults(Dataset<T, U> results) {
            this.results.add(results);
        }
    }

    private String name;
    private String yAxisLabel;
    private List<InfoElementResource> aggregationKeyInfo;
    private ResultData<Long, Number> timeSeriesData;
    private List<DataPoint<Long, Number>> totalSeriesData;
    private List<SupplementalSeries> additionalSeries;
    private ResultData<String, Object> summaryData;
    private List<MetaDataResponse> metadata;
    private DrillDownsResource drillDownResource;
    private List<ReportId> drillDownReports;
    private TimeFilterRangeResource timeFilterRangeResource;

    /**
     * Only the four lists are created here; the two result blocks, metadata, drill-down resource
     * and time filter range start null.
     */
    public AggregationResultsResource() {
        this.aggregationKeyInfo = new ArrayList<>();
        this.totalSeriesData = new ArrayList<>();
        this.additionalSeries = new ArrayList<>();
        this.drillDownReports = new ArrayList<>();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    public void setyAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    public List<InfoElementResource> getAggregationKeyInfo() {
        return aggregationKeyInfo;
    }

    public void setAggregationKeyInfo(List<InfoElementResource> infoElementResources) {
        ValidationUtils.checkNull(infoElementResources);
        this.aggregationKeyInfo.clear();
        this.aggregationKeyInfo.addAll(infoElementResources);
    }

    /**
     * This and the five methods after it share one lazy step: the block is created only if it is
     * still null. A block made by one of them is reused by the others.
     */
    public void setTimeSeriesChartableField(InfoElementResource chartableInfoElementResource) {
        if (this.timeSeriesData == null) {
            this.timeSeriesData = new ResultData<>();
        }
        this.timeSeriesData.setChartableField(chartableInfoElementResource);
    }

    public void setSummaryChartableField(InfoElementResource chartableInfoElementResource) {
        if (this.summaryData == null) {
            this.summaryData = new ResultData<>();
        }
        this.summaryData.setChartableField(chartableInfoElementResource);
    }

    public void setTimeSeriesFieldData(List<InfoElementResource> fieldInformation) {
        if (this.timeSeriesData == null) {
            this.timeSeriesData = new ResultData<>();
        }
        this.timeSeriesData.setFieldInformation(fieldInformation);
    }

    public void setSummaryFieldData(List<InfoElementResource> fieldInformation) {
        if (this.summaryData == null) {
            this.summaryData = new ResultData<>();
        }
        this.summaryData.setFieldInformation(fieldInformation);
    }

    /**
     * Time-series datasets are always built with null metadata.
     */
    public void addTimeSeriesData(AggregationKey seriesKey, LinkedHashMap<Long, Number> seriesData) {
        if (this.timeSeriesData == null) {
            this.timeSeriesData = new ResultData<>();
        }
        Dataset<Long, Number> results = new Dataset<>(seriesKey, seriesData, null);
        this.timeSeriesData.addResults(results);
    }

    public ResultData<Long, Number> getTimeSeriesData() {
        return timeSeriesData;
    }

    /**
     * The total series is rebuilt from scratch in the map's iteration order.
     */
    public void setTotalSeriesData(LinkedHashMap<Long, Number> orderedTimeValuesMap) {
        ValidationUtils.checkNull(orderedTimeValuesMap);
        this.totalSeriesData.clear();
        for (Map.Entry<Long, Number> entry : orderedTimeValuesMap.entrySet()) {
            this.totalSeriesData.add(new DataPoint<>(entry.getKey(), entry.getValue()));
        }
    }

    public List<SupplementalSeries> getAdditionalSeries() {
        return additionalSeries;
    }

    /**
     * Clear-then-refill, as in setFieldInformation, so the list instance returned by
     * getAdditionalSeries stays the same.
     */
    public void setAdditionalSeries(List<SupplementalSeries> additionalSeries) {
        ValidationUtils.checkNull(additionalSeries);
        this.additionalSeries.clear();
        this.additionalSeries.addAll(additionalSeries);
    }

    public List<DataPoint<Long, Number>> getTotalSeriesData() {
        return totalSeriesData;
    }

    /**
     * The metadata goes to Dataset, which drops a null or empty list and copies any other.
     */
    public void addSummaryData(AggregationKey summaryKey, LinkedHashMap<String, Object> summaryData, List<MetaDataResponse> metaData) {
        if (this.summaryData == null) {
            this.summaryData = new ResultData<>();
        }
        Dataset<String, Object> results = new Dataset<>(summaryKey, summaryData, metaData);
        this.summaryData.addResults(results);
    }

    public ResultData<String, Object> getSummaryData() {
        return summaryData;
    }

    public List<MetaDataResponse> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<MetaDataResponse> metadata) {
        // A null argument clears the metadata; any other list is copied.
        this.metadata = (metadata == null) ? null : new ArrayList<>(metadata);
    }

    /**
     * The drill-down resource is created on first use. If setDrillDownResource later sets it to
     * null, the next call here creates a fresh one.
     */
    public void addDrillDowns(DrillDownsResource.KeyedDrillDowns drillDown) {
        ValidationUtils.checkNull(drillDown);
        if (this.drillDownResource == null) {
            this.drillDownResource = new DrillDownsResource();
        }
        this.drillDownResource.addDrillDown(drillDown);
    }

    public void setDrillDownResource(DrillDownsResource drillDownResource) {
        this.drillDownResource = drillDownResource;
    }

    public DrillDownsResource getDrillDownResource() {
        return this.drillDownResource;
    }

    /**
     * There is no null check here, so a null list makes addAll throw NullPointerException after
     * the old entries are already cleared.
     */
    public void setDrillDownReports(List<ReportId> reportIds) {
        this.drillDownReports.clear();
        this.drillDownReports.addAll(reportIds);
    }

    public List<ReportId> getDrillDownReports() {
        return this.drillDownReports;
    }

    public TimeFilterRangeResource getTimeFilterRangeResource() {
        return timeFilterRangeResource;
    }

    public void setTimeFilterRangeResource(TimeFilterRangeResource timeFilterRangeResource) {
        this.timeFilterRangeResource = timeFilterRangeResource;
    }
}
