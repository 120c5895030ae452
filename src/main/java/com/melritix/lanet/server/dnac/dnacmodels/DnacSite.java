package com.melritix.lanet.server.dnac.dnacmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One site of the DNA Center site topology (/dna/intent/api/v1/topology/site-topology). Sites form
 * a tree through parentId; locationType is "area", "building" or "floor". Coordinates are kept as
 * the text sent. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacSite {
    private String id;
    private String name;
    private String parentId;
    private String locationType;
    private String latitude;
    private String longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
