/*
 * Names the kinds of metadata response, each tied to the string getFieldName returns. DASHBOARD
 * alone has a capitalized value, DashboardKey; the others are lower camel case.
 */
package com.melritix.lanet.server.rest.reports;

public enum MetadataResponseType {
    TIME_ZONE("timeZone"),
    SECURITY_ANALYSIS("securityAnalysis"),
    INTERFACE_CAPACITY("interfaceCapacity"),
    GENERIC("generic"),
    DASHBOARD("DashboardKey"),
    NUMERIC("numeric"),
    MOMENT("moment"),
    SITE("site"),
    GEOLOCATION("geolocation"),
    DEVICE("device"),
    INSIGHTS_KEY("insightsKey");

    private final String fieldName;

    MetadataResponseType(final String field) {
        this.fieldName = field;
    }

    public String getFieldName() {
        return fieldName;
    }
}
