package com.melritix.lanet.server.rest.responses.reporting;

/**
 * The map position of the site a report's data belongs to.
 */
public class GeoLocationMetadataResponse {

    private Double latitude;
    private Double longitude;

    public GeoLocationMetadataResponse() {
    }

    public GeoLocationMetadataResponse(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
