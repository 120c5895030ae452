/*
 * Holds per-node statistics results for a REST response: a list of key descriptors, plus one
 * ResultKeyData entry per key combination, each with its key values and a list of labelled time
 * series. Callers fill a ResultKeyData through its setResultData, which wraps series data and
 * field info into a DetailedTimeSeriesGroup. They then append it with the outer setResultData.
 * Both lists start empty rather than null, so the getters can be iterated without null checks.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;
import com.melritix.lanet.server.rest.responses.reporting.DataInfoElementValueResponse;
import com.melritix.lanet.server.rest.responses.reporting.DetailedTimeSeriesData;
import com.melritix.lanet.server.rest.responses.reporting.DetailedTimeSeriesGroup;

import java.util.ArrayList;
import java.util.List;

public class NodeStatisticsResultSets {
    private List<InfoElementResponse> keys;
    private List<ResultKeyData> keyData;

    public NodeStatisticsResultSets() {
        keys = new ArrayList<>();
        keyData = new ArrayList<>();
    }

    /**
     * A null keys becomes an empty immutable list, and any other keys list is turned into an
     * immutable one, so adding through getKeys is not expected to work. keyData is copied into a
     * fresh ArrayList, so later setResultData calls leave the caller's list untouched.
     */
    public NodeStatisticsResultSets(List<InfoElementResponse> keys, List<ResultKeyData> keyData) {
        this.keys = keys == null ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(keys);
        this.keyData = keyData == null ? new ArrayList<>() : new ArrayList<>(keyData);
    }


    public List<InfoElementResponse> getKeys() {
        return keys;
    }

    public void setKeys(List<InfoElementResponse> keys) {
        this.keys = keys;
    }

    public List<ResultKeyData> getKeyData() {
        return keyData;
    }

    /**
     * Appends to keyData rather than replacing it, so two calls give two entries.
     */
    public void setResultData(ResultKeyData keyData) {
        this.keyData.add(keyData);
    }

    /**
     * One key combination and every time series recorded for it.
     */
    public static class ResultKeyData {

        private List<DataInfoElementValueResponse> key = new ArrayList<>();
        private List<SystemStatisticsTimeSeriesData> resultKeyData = new ArrayList<>();

        public List<DataInfoElementValueResponse> getKey() {
            return key;
        }

        public List<SystemStatisticsTimeSeriesData> getResultKeyData() {
            return resultKeyData;
        }
        public void setKeys(List<DataInfoElementValueResponse> key){
            this.key=key;
        }

        public void setResultKeyData(List<SystemStatisticsTimeSeriesData> resultKeyData) {
            this.resultKeyData = resultKeyData;
        }
        /**
         * Each call wraps seriesData and field into a new DetailedTimeSeriesGroup, labels it and
         * appends it to resultKeyData. key is overwritten on every call, so only the last one
         * survives. Example: three calls leave three series and the third call's key.
         */
        public void setResultData(
                List<DetailedTimeSeriesData> seriesData,
                InfoElementResponse field,
                String yAxisLabel,
                List<DataInfoElementValueResponse> key) {
            SystemStatisticsTimeSeriesData systemStatisticsTimeSeriesData=new SystemStatisticsTimeSeriesData();
            DetailedTimeSeriesGroup detailedTimeSeriesGroup=new DetailedTimeSeriesGroup();
            systemStatisticsTimeSeriesData.setYAxisLabel(yAxisLabel);
            detailedTimeSeriesGroup.setSeriesData(seriesData);
            detailedTimeSeriesGroup.setSeriesInfo(field);
            systemStatisticsTimeSeriesData.setTimeSeries(detailedTimeSeriesGroup);
            resultKeyData.add(systemStatisticsTimeSeriesData);
            this.key=key;
        }
    }

    /**
     * Pairs one time-series group with the y-axis label shown for it.
     */
    public static class SystemStatisticsTimeSeriesData {
        private String yAxisLabel;
        private DetailedTimeSeriesGroup timeSeries;

        public String getyAxisLabel() {
            return yAxisLabel;
        }

        public void setYAxisLabel(String yAxisLabel) {
            this.yAxisLabel = yAxisLabel;
        }

        public DetailedTimeSeriesGroup getTimeSeries() {
            return timeSeries;
        }

        public void setTimeSeries(DetailedTimeSeriesGroup timeSeries) {
            this.timeSeries = timeSeries;
        }
    }
}
