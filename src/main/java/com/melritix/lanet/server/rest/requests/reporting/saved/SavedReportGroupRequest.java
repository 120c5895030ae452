/*
 * Saved report group request that adds a visibility string and client time parameters to the
 * fields held by SavedGroupRequest. It can be built empty and filled through setters, or built in
 * one go through the full constructor, which hands the shared fields to the superclass.
 */
package com.melritix.lanet.server.rest.requests.reporting.saved;

import com.melritix.lanet.server.core.schedulereports.SavedGroupRequest;
import com.melritix.lanet.server.rest.requests.reporting.PassThroughLogoRequest;
import com.melritix.lanet.server.rest.requests.reporting.ScheduleConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;

import java.util.List;
import java.util.Map;

public class SavedReportGroupRequest extends SavedGroupRequest {
    /**
     * Kept as a raw string; this class does not convert it to ResultVisibility.
     */
    private String visibility;
    private TimeConfigRequest clientTimeParameters;


    /**
     * Leaves visibility and clientTimeParameters null; superclass fields are whatever its own
     * no-argument constructor sets.
     */
    public SavedReportGroupRequest(){

    }

    public SavedReportGroupRequest(String name, String resultUrl, List<SharingConfigResponse> sharingConfigs, List<SingleReportPojo> reports, ScheduleConfigRequest scheduleConfig, String visibility, TimeConfigRequest clientTimeParameters, Map<String, Object> globalReportParameters, String reportFootNote, String presentationMode, PassThroughLogoRequest logo) {
        // The superclass takes scheduleConfig before reports, the reverse of this constructor's
        // own order; keep that pairing when changing either signature.
        super(name, resultUrl, sharingConfigs, scheduleConfig, reports, globalReportParameters, reportFootNote, presentationMode, logo);
        this.visibility = visibility;
        this.clientTimeParameters = clientTimeParameters;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public TimeConfigRequest getClientTimeParameters() {
        return clientTimeParameters;
    }

    public void setClientTimeParameters(TimeConfigRequest clientTimeParameters) {
        this.clientTimeParameters = clientTimeParameters;
    }
}
