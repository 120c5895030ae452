package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

/**
 * Keys for a job's JobDataMap. Entries are stored and read under getName(), not under the constant
 * name; for example, SERVICES is stored as "ServerServices".
 */
public enum IpslaJobParams {

    /**
     * The ReportRequest object of the job
     */
    REQUEST("Request"),
    /**
     * The IpslaServices object
     */
    SERVICES("ServerServices"),
    /**
     * The SessionId object of the current user
     */
    SESSION_ID("SessionId"),
    /**
     * The dashboard cache we have to refresh
     */
    DASHBOARD_CACHE("DashboardCache"),
    /**
     * The EventListener that is actually updating this job
     */
    ACTUAL_LISTENER("ActualListener"),
    /**
     * The SSPIpslaDashboard implementation in question...
     */
    SSP_DASHBOARD("SSPIpslaDashboard"),
    /**
     * Flag whether to omit query aggregates
     */
    OMIT_AGGREGATES("DontQueryAggregates"),

    /**
     * Latch to put count down
     */
    DONE_LATCH("DoneLatch");

    private final String name;

    IpslaJobParams(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
