/*
 * Holds one saved report group as a mutable bean for JSON output: its identity, sharing entries,
 * the reports it contains, scheduling, time and global parameters, and presentation details such
 * as footnote, mode and logo. Values come in either through the all-argument constructor or
 * through the setters. equals and hashCode both cover every one of the fifteen fields, so two
 * responses are equal only when all fifteen values match.
 */
package com.melritix.lanet.server.rest.responses.reporting.saved;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;
import com.melritix.lanet.server.rest.responses.ScheduleConfigResponse;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;
import com.melritix.lanet.server.rest.responses.reporting.PassThroughLogoResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SavedReportGroupResponse {
    private String id;
    private String name;
    private String resultUrl;
    /**
     * Final and owned by this object; the constructor and setSharingConfig copy into it rather
     * than replacing it, so a reference obtained from getSharingConfig stays valid across updates.
     */
    private final List<SharingConfigResponse> sharingConfig = new ArrayList<>();
    /**
     * Not final: setReports swaps in the caller's list, so after that call the response and the
     * caller share one list.
     */
    private List<SingleReportPojo> reports = new ArrayList<>();
    private ScheduleConfigResponse scheduleConfig;
    private String visibility;
    /**
     * Exposed through getIsOwner and setIsOwner, which under Jackson bean naming yields a JSON
     * property named isOwner.
     */
    private boolean isOwner;
    private TimeConfigRequest clientTimeParameters;
    private Map<String, Object> globalReportParameters;
    /**
     * Left out of the JSON when null or an empty string; the all-argument constructor does not set
     * it, so it stays null unless setInstanceType is called.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String instanceType;
    private String reportFootNote;
    private String presentationMode;
    private PassThroughLogoResponse logo;
    private String owner;

    public SavedReportGroupResponse() {
    }

    /**
     * Copies the sharing and report entries into this object's own lists, so later changes to
     * those argument lists do not show here; a null for either list makes addAll throw
     * NullPointerException. The parameter map, schedule, time settings and logo are stored by
     * reference.
     */
    public SavedReportGroupResponse(String id, String name, String resultUrl, List<SharingConfigResponse> sharingConfigs, List<SingleReportPojo> reports, ScheduleConfigResponse scheduleConfig, String visibility, boolean isOwner, TimeConfigRequest clientTimeParameters, Map<String, Object> globalReportParameters, String reportFootNote, String presentationMode, PassThroughLogoResponse logo, String owner) {
        this.id = id;
        this.name = name;
        this.resultUrl = resultUrl;
        this.sharingConfig.addAll(sharingConfigs);
        this.reports.clear();
        this.reports.addAll(reports);
        this.scheduleConfig = scheduleConfig;
        this.visibility = visibility;
        this.isOwner = isOwner;
        this.clientTimeParameters = clientTimeParameters;
        this.globalReportParameters = globalReportParameters;
        this.reportFootNote = reportFootNote;
        this.presentationMode = presentationMode;
        this.logo = logo;
        this.owner = owner;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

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

    /**
     * Returns the internal list itself; edits through it change this response.
     */
    public List<SharingConfigResponse> getSharingConfig() {
        return sharingConfig;
    }

    /**
     * Clears and then refills the same list, so a null argument leaves it empty before addAll
     * throws.
     */
    public void setSharingConfig(List<SharingConfigResponse> sharingConfigs) {
        this.sharingConfig.clear();
        this.sharingConfig.addAll(sharingConfigs);
    }

    public List<SingleReportPojo> getReports() {
        return reports;
    }

    public void setReports(List<SingleReportPojo> reports) {
        this.reports = reports;
    }

    public ScheduleConfigResponse getScheduleConfig() {
        return scheduleConfig;
    }

    public void setScheduleConfig(ScheduleConfigResponse scheduleConfig) {
        this.scheduleConfig = scheduleConfig;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public TimeConfigRequest getClientTimeParameters() {
        return clientTimeParameters;
    }

    public void setClientTimeParameters(TimeConfigRequest clientTimeParameters) {
        this.clientTimeParameters = clientTimeParameters;
    }

    public Map<String, Object> getGlobalReportParameters() {
        return globalReportParameters;
    }

    public void setGlobalReportParameters(Map<String, Object> globalReportParameters) {
        this.globalReportParameters = globalReportParameters;
    }

    public String getReportFootNote() {
        return reportFootNote;
    }

    public void setReportFootNote(String reportFootNote) {
        this.reportFootNote = reportFootNote;
    }

    public String getPresentationMode() {
        return presentationMode;
    }

    public void setPresentationMode(String presentationMode) {
        this.presentationMode = presentationMode;
    }

    public PassThroughLogoResponse getLogo() {
        return logo;
    }

    public void setLogo(PassThroughLogoResponse logo) {
        this.logo = logo;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SavedReportGroupResponse that = (SavedReportGroupResponse) o;
        // Compares the lists and the map by content through their own equals, so two responses
        // holding the same reports in a different order are not equal.
        return isOwner == that.isOwner && Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(resultUrl, that.resultUrl) && Objects.equals(sharingConfig, that.sharingConfig) && Objects.equals(reports, that.reports) && Objects.equals(scheduleConfig, that.scheduleConfig) && Objects.equals(visibility, that.visibility) && Objects.equals(clientTimeParameters, that.clientTimeParameters) && Objects.equals(globalReportParameters, that.globalReportParameters) && Objects.equals(instanceType, that.instanceType) && Objects.equals(reportFootNote, that.reportFootNote) && Objects.equals(presentationMode, that.presentationMode) && Objects.equals(logo, that.logo) && Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hash codes;
        // because the lists are mutable, changing them after the object is put in a hash set or
        // used as a map key alters its hash.
        return Objects.hash(id, name, resultUrl, sharingConfig, reports, scheduleConfig, visibility, isOwner, clientTimeParameters, globalReportParameters, instanceType, reportFootNote, presentationMode, logo, owner);
    }
}
