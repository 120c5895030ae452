/*
 * Extends SankeyRequest with two optional, mutable filter settings: a flag for showing an "other"
 * entry and an applications string.
 */
package com.melritix.lanet.server.rest.requests;

public class SdaSankeyRequest extends SankeyRequest {

    /**
     * Boxed, so null (not supplied) stays distinct from false.
     */
    private Boolean showOther;
    private String applications;

    public SdaSankeyRequest() {
        super();
    }

    public Boolean getShowOther() {
        return showOther;
    }

    public void setShowOther(Boolean showOther) {
        this.showOther = showOther;
    }

    public String getApplications() {
        return applications;
    }

    public void setApplications(String applications) {
        this.applications = applications;
    }
}
