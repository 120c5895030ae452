/*
 * Converts each aggregation key and its summary values into a serializable row of key pairs, value
 * pairs and optional metadata. convertToSummaryData walks an ordered map from key to values,
 * builds one DetailedSummaryData per entry and looks up that key's metadata in a second map.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetailedSummaryData {
    /**
     * Never null: every constructor creates it, and the setter refills it in place.
     */
    private List<DataInfoElementValueResponse> key;
    private List<DataInfoElementValueResponse> data;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<MetaDataResponse> meta;

    public DetailedSummaryData() {
        this.key = new ArrayList<>();
        this.data = new ArrayList<>();
    }

    public DetailedSummaryData(AggregationKey key, Map<String, Object> entryToValueMap) {
        this(key, entryToValueMap, null);
    }

    /**
     * Key pairs follow the AggregationKey's own order and data pairs follow the map's iteration
     * order, so passing a LinkedHashMap keeps the caller's field order.
     */
    public DetailedSummaryData(AggregationKey key, Map<String, Object> entryToValueMap, List<MetaDataResponse> meta) {
        this();

        for (ImmutablePair<String, Object> infoElementIdValuePair : key.getInfoElementValuePairs()) {
            String infoElementResourceId = infoElementIdValuePair.getFirst();
            Object jsonValue = infoElementIdValuePair.getSecond();
            this.key.add(new DataInfoElementValueResponse(infoElementResourceId, jsonValue));
        }

        for (Map.Entry<String, Object> entry : entryToValueMap.entrySet()) {
            String id = entry.getKey();
            Object value = entry.getValue();

            this.data.add(new DataInfoElementValueResponse(id, value));
        }

        // An empty metadata list is treated like null, so meta stays null and NON_NULL omits it; a
        // non-empty list is copied.
        if (meta != null && !meta.isEmpty()) {
            this.meta = new ArrayList<>(meta);
        }
    }

    public List<DataInfoElementValueResponse> getKey() {
        return key;
    }

    /**
     * Copies the given entries into the existing list instead of keeping the caller's list.
     */
    public void setKey(List<DataInfoElementValueResponse> key) {
        this.key.clear();
        this.key.addAll(key);
    }

    public List<DataInfoElementValueResponse> getData() {
        return data;
    }

    public void setData(List<DataInfoElementValueResponse> data) {
        this.data.clear();
        this.data.addAll(data);
    }

    public List<MetaDataResponse> getMeta() {
        return meta;
    }

    public void setMeta(List<MetaDataResponse> meta) {
        this.meta = meta;
    }

    /**
     * meta may lack a key; get then returns null and that row simply has no metadata. Rows come
     * out in the insertion order of the first map.
     */
    public static List<DetailedSummaryData> convertToSummaryData(LinkedHashMap<AggregationKey, LinkedHashMap<String, Object>> summarySeriesNamesToDataMap,
                                                                 Map<AggregationKey, List<MetaDataResponse>> meta) {
        List<DetailedSummaryData> result = new ArrayList<>();

        for (Map.Entry<AggregationKey, LinkedHashMap<String, Object>> entry : summarySeriesNamesToDataMap.entrySet()) {
            AggregationKey key = entry.getKey();
            LinkedHashMap<String, Object> entryToValueMap = entry.getValue();

            result.add(new DetailedSummaryData(key, entryToValueMap, meta.get(key)));
        }

        return result;
    }
}
