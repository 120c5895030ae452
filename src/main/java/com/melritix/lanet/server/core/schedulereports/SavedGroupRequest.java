/*
 * Holds the fields shared by saved-report-group request payloads: name, result URL, sharing
 * configs, schedule config, report list, global parameters, footnote, presentation mode and logo.
 * Subclasses are built either empty or through the full constructor. SavedReportApiConverter then
 * reads these getters to build a stored group. The sharing list is final, so only its contents are
 * ever replaced, while setReports can swap the reports list reference itself.
 */
package com.melritix.lanet.server.core.schedulereports;

import com.melritix.lanet.server.rest.requests.reporting.PassThroughLogoRequest;
import com.melritix.lanet.server.rest.requests.reporting.ScheduleConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SavedGroupRequest {

    private String name;
    private String resultUrl;
    /**
     * The constructor and setSharingConfig copy elements into this list, so later changes to the
     * caller's list do not show here. The getter, however, returns this live list, so edits made
     * through it change this object. A null argument makes addAll throw NullPointerException.
     */
    private final List<SharingConfigResponse> sharingConfig = new ArrayList<>();
    private ScheduleConfigRequest scheduleConfig;
    /**
     * Not final: the constructor copies the given elements in, but setReports stores whatever
     * reference it is handed, including null.
     */
    private List<SingleReportPojo> reports = new ArrayList<>();
    private Map<String, Object> globalReportParameters;
    private String reportFootNote;
    private String presentationMode;
    private PassThroughLogoRequest logo;

    protected SavedGroupRequest() {
    }

    protected SavedGroupRequest(String name, String resultUrl, List<SharingConfigResponse> sharingConfigs,
                             ScheduleConfigRequest scheduleConfig, List<SingleReportPojo> reports,
                             Map<String, Object> globalReportParameters, String reportFootNote, String presentationMode,
                             PassThroughLogoRequest logo) {
        this.name = name;
        this.resultUrl = resultUrl;
        this.sharingConfig.addAll(sharingConfigs);
        this.scheduleConfig = scheduleConfig;
        this.reports.clear();
        // Copies the caller's elements, so a null reports argument throws NullPointerException
        // here.
        this.reports.addAll(reports);
        this.globalReportParameters = globalReportParameters;
        this.reportFootNote = reportFootNote;
        this.presentationMode = presentationMode;
        this.logo = logo;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getReportFootNote() {
        return reportFootNote;
 }

    public void setReportFootNote(String reportFootNote) {
        this.reportFootNote = reportFootNote;
    }

    public List<SharingConfigResponse> getSharingConfig() {
        return sharingConfig;
    }

    public void setSharingConfig(List<SharingConfigResponse> sharingConfigs) {
        this.sharingConfig.clear();
        this.sharingConfig.addAll(sharingConfigs);
    }

    public ScheduleConfigRequest getScheduleConfig() {
        return scheduleConfig;
    }

    public void setScheduleConfig(ScheduleConfigRequest scheduleConfig) {
        this.scheduleConfig = scheduleConfig;
    }

    public List<SingleReportPojo> getReports() {
        return reports;
    }

    /**
     * Stores the caller's list as-is, so later changes to that list are visible through
     * getReports.
     */
    public void setReports(List<SingleReportPojo> reports) {
        this.reports = reports;
    }

    public Map<String, Object> getGlobalReportParameters() {
        return globalReportParameters;
    }

    public void setGlobalReportParameters(Map<String, Object> globalReportParameters) {
        this.globalReportParameters = globalReportParameters;
    }

    public String getPresentationMode() {
        return presentationMode;
    }

    public void setPresentationMode(String presentationMode) {
        this.presentationMode = presentationMode;
    }

    public PassThroughLogoRequest getLogo() {
        return logo;
    }

    public void setLogo(PassThroughLogoRequest logo) {
        this.logo = logo;
    }
}
