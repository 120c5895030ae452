/*
 * Pairs an information element id with a map of string-to-string name mappings. Both can be set at
 * construction or later through the setters or setData.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class InfoElementIdNameMapping {
    private Map<String, String> mappings;
    private String infoElementId;

    public InfoElementIdNameMapping(String infoElementId, HashMap<String, String> mappings) {
        this.infoElementId = infoElementId;
        // A null map becomes an empty immutable map. Otherwise the entries are put into an
        // immutable map through CollectionUtils.
        this.mappings = (mappings == null) ? CollectionUtils.emptyImmutableMap() : CollectionUtils.toImmutableMap(mappings);
    }

    public InfoElementIdNameMapping() {
        // infoElementId stays null after this constructor.
        mappings = CollectionUtils.emptyImmutableMap();
    }

    public String getInfoElementId() {
        return infoElementId;
    }

    public void setInfoElementId(String infoElementId) {
        this.infoElementId = infoElementId;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    /**
     * Stores the given HashMap as it is, with no null check or conversion, so after this call
     * getMappings can return null or a mutable map.
     */
    public void setMappings(HashMap<String, String> mappings) {
        this.mappings = mappings;
    }

    /**
     * Sets the id first and then the mappings, both through the setters above.
     */
    public void setData(String infoElementId, HashMap<String, String> mappings) {
        setInfoElementId(infoElementId);
        setMappings(mappings);
    }
}
