/*
 * Builds the detailed report payload from an AggregationResultsResource. The resource constructor
 * copies the name and y-axis label and turns key, series and summary field descriptions into
 * InfoElementResponse objects, with hrefs when a UriInfo is given. It converts time series and
 * summary datasets through DetailedTimeSeriesData.convertToSeriesData and
 * DetailedSummaryData.convertToSummaryData, and writes each time point as a two-element list of
 * formatted time and value. Metadata, drill-downs and displayed time ranges are filled only when
 * the resource supplies them, and Jackson omits those fields while they stay null. The no-arg
 * constructor plus the setters is the other way to assemble the same object.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.resources.TimeFilterRangeResource;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

public class DetailedAggregationDataResponse extends AggregationDataResponse {
    /**
     * Never filled by the resource constructor; it is only set through setReportInfo.
     */
    private ReportInfoResponse reportInfo;
    /**
     * Holds one entry per aggregation key field of the resource, in the resource's order; the
     * resource constructor always creates this list, even when it stays empty.
     */
    private List<InfoElementResponse> reportKeys;
    /**
     * NON_NULL drops the field from the JSON while it is null, which after the resource
     * constructor means the resource had no time series data.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private DetailedTimeSeriesGroup timeSeries;
    /**
     * Unlike timeSeries this field carries no NON_NULL rule, so it is not dropped on that basis
     * when the resource constructor leaves it null.
     */
    private DetailedSummaryGroup summary;

    /**
     * Null unless the resource carries metadata; the constructor then stores its own copy of the
     * resource's list.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<MetaDataResponse> metadata;
    /**
     * Created only when the resource has a drill-down resource.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ReportDrillDownResponse drillDowns;

    /**
     * Set only when the resource's time filter has at least one range.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<DisplayedRangesResponse> displayedRanges;

    /**
     * Starts with empty time series and summary groups so the delegating setters
     * (setTimeSeriesData, setSummaryInfo, setSummaryData) have a target; the optional fields stay
     * null and are omitted.
     */
    public DetailedAggregationDataResponse() {
        timeSeries = new DetailedTimeSeriesGroup();
        summary = new DetailedSummaryGroup();
    }

    /**
     * Builds the sections from resource in a fixed order: keys, time series, summary, metadata,
     * drill-downs, displayed ranges. A null uriInfo is allowed and only means no href is set on
     * any InfoElementResponse. A section whose source data is null leaves its field null instead
     * of holding an empty group.
     */
    public DetailedAggregationDataResponse(AggregationResultsResource resource, UriInfo uriInfo) {
        // resource goes through ValidationUtils.checkNull before any getter is called on it.
        ValidationUtils.checkNull(resource);

        setName(resource.getName());

        setyAxisLabel(resource.getyAxisLabel());

        reportKeys = new ArrayList<>();
        List<InfoElementResource> aggregationKeyInfo = resource.getAggregationKeyInfo();
        for (InfoElementResource infoElementResource : aggregationKeyInfo) {

            InfoElementResponse infoElementResponse = new InfoElementResponse(infoElementResource);

            // Hrefs are resolved against the request's UriInfo; without it the element is kept but
            // carries no link.
            if (uriInfo != null) {
                infoElementResponse.setHref(InfoElementsController.getHrefForResourceId(infoElementResource.getId(), uriInfo));
            }

            reportKeys.add(infoElementResponse);
        }

        AggregationResultsResource.ResultData<Long, Number> timeSeriesData = resource.getTimeSeriesData();
        if (timeSeriesData != null) {
            timeSeries = new DetailedTimeSeriesGroup();
            List<AggregationResultsResource.Dataset<Long, Number>> results = timeSeriesData.getResults();

            // Keyed by AggregationKey in dataset order; if two datasets have equal keys, the later
            // one's points replace the earlier ones while the entry keeps its first position.
            LinkedHashMap<AggregationKey, LinkedHashMap<Long, Number>> seriesKeysToTimeValueMap = new LinkedHashMap<>();

            List<InfoElementResource> fieldInformation = resource.getTimeSeriesData().getFieldInformation();
            // Only the first field description becomes the series info; further entries are
            // ignored, and a null first entry leaves the series info unset.
            if (fieldInformation != null && !fieldInformation.isEmpty()) {
                InfoElementResource infoElementResource = fieldInformation.get(0);
                if (infoElementResource != null) {
                    InfoElementResponse infoElementResponse = new InfoElementResponse(infoElementResource);

                    if (uriInfo != null) {
                        infoElementResponse.setHref(InfoElementsController.getHrefForResourceId(infoElementResource.getId(), uriInfo));
                    }

                    timeSeries.setSeriesInfo(infoElementResponse);
                }
            }

            for (AggregationResultsResource.Dataset<Long, Number> dataset : results) {
                seriesKeysToTimeValueMap.put(dataset.getKey(), dataset.getDataPointsAsMap());
            }

            // Each map entry becomes one DetailedTimeSeriesData, so the output order matches the
            // dataset order.
            List<DetailedTimeSeriesData> seriesData = DetailedTimeSeriesData.convertToSeriesData(seriesKeysToTimeValueMap);
            timeSeries.setSeriesData(seriesData);

            List<AggregationResultsResource.DataPoint<Long, Number>> totalSeriesData = resource.getTotalSeriesData();
            // Total data is set only when there is at least one point; otherwise totalData stays
            // null and is left out of the JSON.
            if (totalSeriesData != null && !totalSeriesData.isEmpty()) {
                SimpleDateFormat simpleDateFormat = ResponseUtils.getStandardTimeFormat();

                List<List<Object>> totalData = new ArrayList<>();
                // Each point becomes a two-element list of formatted time and value; the key is
                // read as epoch milliseconds, so a key of 1000 is formatted as the instant one
                // second after the epoch.
                for (AggregationResultsResource.DataPoint<Long, Number> keyAndData : totalSeriesData) {
                    List<Object> timeValueList = new ArrayList<>();

                    final String time = simpleDateFormat.format(new Date(keyAndData.getKey()));
                    Number value = keyAndData.getValue();

                    timeValueList.add(time);
                    timeValueList.add(value);

                    totalData.add(timeValueList);
                }

                timeSeries.setTotalData(totalData);
            }

            List<AggregationResultsResource.SupplementalSeries> additionalSeries = resource.getAdditionalSeries();
            // Each supplemental series becomes one SingleSupplementalSeriesResponse carrying its
            // label, the API string of its type and its points in the same time-and-value form as
            // the totals.
            if (additionalSeries != null && !additionalSeries.isEmpty()) {
                SimpleDateFormat simpleDateFormat = ResponseUtils.getStandardTimeFormat();

                List<SingleSupplementalSeriesResponse> additionalData = new ArrayList<>();

                for (AggregationResultsResource.SupplementalSeries supplementalSeries : additionalSeries) {
                    List<List<Object>> singleAdditionalSeriesData = new ArrayList<>();
                    for (AggregationResultsResource.DataPoint<Long, Number> keyAndData : supplementalSeries.getData()) {
                        List<Object> timeValueList = new ArrayList<>();

                        final String time = simpleDateFormat.format(new Date(keyAndData.getKey()));
                        Number value = keyAndData.getValue();

                        timeValueList.add(time);
                        timeValueList.add(value);

                        singleAdditionalSeriesData.add(timeValueList);
                    }

                    additionalData.add(new SingleSupplementalSeriesResponse(supplementalSeries.getLabel(), supplementalSeries.getType().getApiStringValue(), singleAdditionalSeriesData));
                }

                timeSeries.setAdditionalData(additionalData);
            }
        }

        AggregationResultsResource.ResultData<String, Object> summaryData = resource.getSummaryData();
        if (summaryData != null) {
            summary = new DetailedSummaryGroup();
            InfoElementResource chartableField = summaryData.getChartableField();
            // The chart field is optional; without it chartField stays null and is omitted through
            // its NON_NULL rule.
            if (chartableField != null) {
                InfoElementResponse chartFieldResponse = new InfoElementResponse(chartableField);
                if (uriInfo != null) {
                    chartFieldResponse.setHref(InfoElementsController.getHrefForResourceId(chartableField.getId(), uriInfo));
                }
                summary.setChartField(chartFieldResponse);
            }

            List<InfoElementResource> fieldInformation = summaryData.getFieldInformation();
            List<InfoElementResponse> summaryInfo = new ArrayList<>();
            // Every summary field description is converted in order, and the result replaces the
            // group's field list through setSummaryInfo.
            for (InfoElementResource infoElementResource : fieldInformation) {
                InfoElementResponse infoElementResponse = new InfoElementResponse(infoElementResource);
                if (uriInfo != null) {
                    infoElementResponse.setHref(InfoElementsController.getHrefForResourceId(infoElementResource.getId(), uriInfo));
                }
                summaryInfo.add(infoElementResponse);
            }

            summary.setSummaryInfo(summaryInfo);

            List<AggregationResultsResource.Dataset<String, Object>> results = summaryData.getResults();
            LinkedHashMap<AggregationKey, LinkedHashMap<String, Object>> summarySeriesNamesToDataMap = new LinkedHashMap<>();
            // Filled with the same keys as the data map, so convertToSummaryData can look up each
            // key's metadata; a dataset with null or empty metadata ends up with no meta in its
            // DetailedSummaryData.
            LinkedHashMap<AggregationKey, List<MetaDataResponse>> metaMap = new LinkedHashMap<>();

            for (AggregationResultsResource.Dataset<String, Object> dataset : results) {
                summarySeriesNamesToDataMap.put(dataset.getKey(), dataset.getDataPointsAsMap());
                metaMap.put(dataset.getKey(), dataset.getMetaData());
            }

            List<DetailedSummaryData> responseSummaryData = DetailedSummaryData.convertToSummaryData(summarySeriesNamesToDataMap, metaMap);
            summary.setSummaryData(responseSummaryData);
        }

        // Copying into a new ArrayList keeps later changes to the resource's list from altering
        // this response's list.
        if (resource.getMetadata() != null) {
            List<MetaDataResponse> metadata = resource.getMetadata();
            this.metadata = new ArrayList<>(metadata);
        }

        DrillDownsResource drillDownResource = resource.getDrillDownResource();
        if (drillDownResource != null) {
            // The drill-down container is created whenever a drill-down resource exists, even if
            // it ends up holding no report list.
            drillDowns = new ReportDrillDownResponse();

            List<ReportId> drillDownReports = resource.getDrillDownReports();
            // Report references are set only when there is at least one; each keeps its category's
            // string value and its id.
            if (drillDownReports != null && !drillDownReports.isEmpty()) {
                List<ReportDrillDownResponse.ReportResponse> reports = new ArrayList<>();
                for (ReportId reportId : drillDownReports) {
                    ReportDrillDownResponse.ReportResponse reportResponse = new ReportDrillDownResponse.ReportResponse();
                    reportResponse.setReportCategory(reportId.getReportCategory().getStringValue());
                    reportResponse.setReportId(reportId.getId());

                    reports.add(reportResponse);
                }

                drillDowns.setReports(reports);
            }

            Map<AggregationKey, DrillDownsResource.KeyedDrillDowns> drillDownsPerKey = drillDownResource.getDrillDownsPerKey();
            List<ReportDrillDownResponse.SummaryKeyDrillDownContainerResponse> summaryKeyDrillDowns = new ArrayList<>();
            // Only the map's values are used, in the map's own iteration order; the keys
            // themselves are not copied into the response.
            for (DrillDownsResource.KeyedDrillDowns keyedDrillDownsResource : drillDownsPerKey.values()) {
                summaryKeyDrillDowns.add(new ReportDrillDownResponse.SummaryKeyDrillDownContainerResponse(keyedDrillDownsResource));
            }

            drillDowns.setDrillDownsPerKey(summaryKeyDrillDowns);
        }

        TimeFilterRangeResource timeFilterRangeResource = resource.getTimeFilterRangeResource();
        // All ranges share the filter's single zone, which each DisplayedRangesResponse receives
        // alongside its range.
        if (timeFilterRangeResource != null && !timeFilterRangeResource.getFilterRanges().isEmpty()) {
            ZoneId zoneId = timeFilterRangeResource.getZoneId();
            displayedRanges = timeFilterRangeResource.getFilterRanges().stream()
                    .map(filterRange -> new DisplayedRangesResponse(filterRange, zoneId))
                    .collect(Collectors.toList());
        }
    }

    public ReportInfoResponse getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(ReportInfoResponse reportInfo) {
        this.reportInfo = reportInfo;
    }

    public List<InfoElementResponse> getReportKeys() {
        return reportKeys;
    }

    public void setReportKeys(List<InfoElementResponse> aggregationKeys) {
        this.reportKeys = aggregationKeys;
    }

    public DetailedTimeSeriesGroup getTimeSeries() {
        return timeSeries;
    }

    public DetailedSummaryGroup getSummary() {
        return summary;
    }

    public List<MetaDataResponse> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<MetaDataResponse> metadata) {
        this.metadata = metadata;
    }

    /**
     * Does nothing when timeSeries is null, which is the case after the resource constructor for a
     * resource without time series data.
     */
    public void setTimeSeriesInfo(InfoElementResponse seriesInfoElement) {
        if (timeSeries == null) {
            return;
        }

        timeSeries.setSeriesInfo(seriesInfoElement);
    }

    /**
     * A null list is ignored; a non-null list is copied into the group's series list by
     * DetailedTimeSeriesGroup.setSeriesData.
     */
    public void setTimeSeriesData(List<DetailedTimeSeriesData> seriesData) {
        if (seriesData == null) {
            return;
        }

        timeSeries.setSeriesData(seriesData);
    }

    /**
     * Delegates to the summary group, so it needs summary to be non-null, as it is after the
     * no-arg constructor or when the resource had summary data.
     */
    public void setSummaryInfo(List<InfoElementResponse> summaryInfoElements) {
        summary.setSummaryInfo(summaryInfoElements);
    }

    public void setSummaryData(List<DetailedSummaryData> summaryData) {
        summary.setSummaryData(summaryData);
    }

    public ReportDrillDownResponse getDrillDowns() {
        return drillDowns;
    }

    public void setDrillDowns(ReportDrillDownResponse drillDowns) {
        this.drillDowns = drillDowns;
    }

    public List<DisplayedRangesResponse> getDisplayedRanges() {
        return displayedRanges;
    }

    public void setDisplayedRanges(List<DisplayedRangesResponse> displayedRanges) {
        this.displayedRanges = displayedRanges;
    }
}
