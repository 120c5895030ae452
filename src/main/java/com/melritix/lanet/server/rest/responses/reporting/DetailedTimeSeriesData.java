/*
 * Turns one aggregation key and its time-to-value map into a row of key pairs plus lists of
 * formatted time and value. convertToSeriesData builds one row per entry of an ordered key map and
 * keeps that order.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetailedTimeSeriesData {
    /**
     * Both lists are final; the setters replace their contents in place, so references returned by
     * the getters stay the same objects.
     */
    private final List<DataInfoElementValueResponse> key;
    private final List<List<Object>> data;

    public DetailedTimeSeriesData() {
        this.key = new ArrayList<>();
        this.data = new ArrayList<>();
    }

    /**
     * Times are epoch milliseconds formatted with ResponseUtils' standard format; for a map from
     * 1000 to 5, data holds one list whose first element is the formatted instant one second after
     * the epoch and whose second element is 5. Entries keep the map's order.
     */
    public DetailedTimeSeriesData(AggregationKey keys, LinkedHashMap<Long, Number> timeToValueMap) {
        SimpleDateFormat simpleDateFormat = ResponseUtils.getStandardTimeFormat();
        key = new ArrayList<>();
        for (ImmutablePair<String, Object> pair : keys.getInfoElementValuePairs()) {
            String infoElementResourceId = pair.getFirst();
            Object jsonValue = pair.getSecond();
            key.add(new DataInfoElementValueResponse(infoElementResourceId, jsonValue));
        }
        this.data = new ArrayList<>();
        for (Map.Entry<Long, Number> entry : timeToValueMap.entrySet()) {
            List<Object> timeValueList = new ArrayList<>();

            final String time = simpleDateFormat.format(new Date(entry.getKey()));
            Number value = entry.getValue();

            timeValueList.add(time);
            timeValueList.add(value);

            this.data.add(timeValueList);
        }
    }

    public List<DataInfoElementValueResponse> getKey() {
        return key;
    }

    public void setKey(List<DataInfoElementValueResponse> key) {
        this.key.clear();
        this.key.addAll(key);
    }

    public List<List<Object>> getData() {
        return data;
    }

    /**
     * Each inner list is copied into a new ArrayList, so later changes to the caller's inner lists
     * do not alter this row; the elements themselves are shared.
     */
    public void setData(List<List<Object>> data) {
        this.data.clear();

        for (List<Object> innerData : data) {
            List<Object> copiedData = new ArrayList<>();
            copiedData.addAll(innerData);
            this.data.add(copiedData);
        }
    }

    public static List<DetailedTimeSeriesData> convertToSeriesData(LinkedHashMap<AggregationKey, LinkedHashMap<Long, Number>> seriesKeysToTimeValueMap) {
        List<DetailedTimeSeriesData> convertionResult = new ArrayList<>();

        for (Map.Entry<AggregationKey, LinkedHashMap<Long, Number>> entry : seriesKeysToTimeValueMap.entrySet()) {
            AggregationKey keys = entry.getKey();
            LinkedHashMap<Long, Number> timeToValueMap = entry.getValue();

            DetailedTimeSeriesData seriesData = new DetailedTimeSeriesData(keys, timeToValueMap);
            convertionResult.add(seriesData);
        }

        return convertionResult;
    }
}
