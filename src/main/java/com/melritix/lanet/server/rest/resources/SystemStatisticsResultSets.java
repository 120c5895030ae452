/*
 * Holds one statistics result set as three lists: key descriptors, id-to-name mappings and data
 * rows, read and replaced through getters and setters. The no-arg constructor starts with empty
 * ArrayLists, while the three-argument one turns each null list into an empty list and passes the
 * others through CollectionUtils.toImmutableList. Setters store the given reference as is, null
 * included.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;

import java.util.ArrayList;
import java.util.List;

public class SystemStatisticsResultSets {
    private List<InfoElementResponse> keys;
    private List<InfoElementIdNameMapping> infoElementIdNameMapping;
    private List<SystemStatisticsResultData> data;

    /**
     * Getters return these same lists, so elements a caller adds to them become part of this
     * object's state.
     */
    public SystemStatisticsResultSets() {
        this.data = new ArrayList<>();
        this.keys = new ArrayList<>();
        this.infoElementIdNameMapping = new ArrayList<>();
    }

    /**
     * Each argument is handled on its own: a null keys list with non-null data still yields an
     * empty keys list and the converted data.
     */
    public SystemStatisticsResultSets(List<InfoElementResponse> keys, List<InfoElementIdNameMapping> idNameMappings,
                                      List<SystemStatisticsResultData> data) {
        this.keys = keys == null ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(keys);
        this.infoElementIdNameMapping = idNameMappings == null ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(idNameMappings);
        this.data = data == null ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(data);
    }

    /**
     * Replaces the list that getData returns, with no null check, unlike the constructor.
     */
    public void setResultData(List<SystemStatisticsResultData> data) {
        this.data = data;
    }

    public List<InfoElementResponse> getKeys() {
        return keys;
    }

    public void setKeys(List<InfoElementResponse> keys) {
        this.keys = keys;
    }

    public List<InfoElementIdNameMapping> getIdNameMappings() {
        return this.infoElementIdNameMapping;
    }

    public void setIdNameMappings(List<InfoElementIdNameMapping> idNameMappings) {
        this.infoElementIdNameMapping = idNameMappings;
    }

    public List<SystemStatisticsResultData> getData() {
        return data;
    }
}
