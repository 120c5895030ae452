/*
 * Exposes SavedGroupRequest under a request type for scheduling report groups, adding no state or
 * behaviour of its own; both constructors only delegate to the superclass.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.lanet.server.core.schedulereports.SavedGroupRequest;
import com.melritix.lanet.server.rest.requests.reporting.PassThroughLogoRequest;
import com.melritix.lanet.server.rest.requests.reporting.ScheduleConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;

import java.util.List;
import java.util.Map;

public class ScheduleGroupRequest extends SavedGroupRequest {

    /**
     * Leaves every inherited field to SavedGroupRequest's no-argument constructor, for callers
     * that fill the object afterwards.
     */
    public ScheduleGroupRequest(){};

    /**
     * Passes all nine arguments through unchanged and in the same order, so any validation or
     * copying is whatever SavedGroupRequest does.
     */
    public ScheduleGroupRequest(String name, String resultUrl, List<SharingConfigResponse> sharingConfigs, ScheduleConfigRequest scheduleConfig, List<SingleReportPojo> reports, Map<String, Object> globalReportParameters, String reportFootName, String presentationMode, PassThroughLogoRequest logo) {
        super(name, resultUrl, sharingConfigs, scheduleConfig, reports, globalReportParameters, reportFootName, presentationMode, logo);
    }
}
