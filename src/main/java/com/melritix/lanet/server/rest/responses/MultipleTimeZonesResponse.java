package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * PoJo to serve as the response object for the Rest site timezones call.
 */
public class MultipleTimeZonesResponse {

    /**
     * This stays null until setTimeZones is called, because the only constructor is the default
     * one.
     */
    private List<TimeZoneResponse> timeZones;

    @SuppressWarnings("UnusedDeclaration")
    public List<TimeZoneResponse> getTimeZones() {
        return timeZones;
    }

    public void setTimeZones(List<TimeZoneResponse> timeZones) {
        this.timeZones = timeZones;
    }
}
