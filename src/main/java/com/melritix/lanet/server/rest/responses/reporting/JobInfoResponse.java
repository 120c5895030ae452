/*
 * Mutable bean describing a scheduled job, built through its default constructor and setters. It
 * covers the job's reports, sharing and visibility settings, time zone and client time parameters,
 * presentation mode, status, result, footnote, global parameters, logo and saved group id. equals
 * and hashCode both cover the same fifteen fields, so two instances match only when every field
 * matches.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;
import com.melritix.lanet.server.rest.responses.ScheduleConfigResponse;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The many getter and setter pairs exceed the PMD public-member limit, so the warning is
 * suppressed for the whole class.
 */
@SuppressWarnings("PMD.ExcessivePublicCount")
public class JobInfoResponse {

    private String name;
    private List<ReportInfoWithParametersResponse> reports;
    private List<SharingConfigResponse> sharingConfig;
    private String visibility;
    private String callback;
    private ScheduleConfigResponse.TimeZoneResponse timeZone;
    /**
     * A request type is reused here, so its equals method decides whether this field compares
     * equal in equals below.
     */
    private TimeConfigRequest clientTimeParameters;
    private String time;
    private String presentationMode;
    private String status;
    private String result;
    private String reportFootNote;
    /**
     * Values are arbitrary objects, so equality of this map depends on the equals of whatever
     * values callers store.
     */
    private Map<String, Object> globalReportParameters;
    private PassThroughLogoResponse logo;
    private String savedGroupId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The stored list is returned without copying, so changes made through it alter this object,
     * including its hash code.
     */
    public List<ReportInfoWithParametersResponse> getReports() {
        return reports;
    }

    public void setReports(List<ReportInfoWithParametersResponse> reports) {
        this.reports = reports;
    }

    public List<SharingConfigResponse> getSharingConfig() {
        return sharingConfig;
    }

    public void setSharingConfig(List<SharingConfigResponse> sharingConfig) {
        this.sharingConfig = sharingConfig;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public ScheduleConfigResponse.TimeZoneResponse getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(ScheduleConfigResponse.TimeZoneResponse timeZone) {
        this.timeZone = timeZone;
    }

    public TimeConfigRequest getClientTimeParameters() {
        return clientTimeParameters;
    }

    public void setClientTimeParameters(TimeConfigRequest clientTimeParameters) {
        this.clientTimeParameters = clientTimeParameters;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public String getSavedGroupId() {
        return savedGroupId;
    }

    public void setSavedGroupId(String savedGroupId) {
        this.savedGroupId = savedGroupId;
    }

    public Map<String, Object> getGlobalReportParameters() {
        return globalReportParameters;
    }

    public void setGlobalReportParameters(Map<String, Object> globalReportParameters) {
        this.globalReportParameters = globalReportParameters;
    }

    public PassThroughLogoResponse getLogo() {
        return logo;
    }

    public void setLogo(PassThroughLogoResponse logo) {
        this.logo = logo;
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut that skips the field-by-field comparison.
        if (this == o) return true;
        // Using getClass instead of instanceof means an instance of a subclass never equals a
        // plain JobInfoResponse, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        JobInfoResponse that = (JobInfoResponse) o;
        // Objects.equals treats two nulls as equal and a null and a non-null as different; lists
        // compare element by element in order.
        return Objects.equals(name, that.name) && Objects.equals(reports, that.reports) && Objects.equals(sharingConfig, that.sharingConfig) && Objects.equals(visibility, that.visibility) && Objects.equals(callback, that.callback) && Objects.equals(timeZone, that.timeZone) && Objects.equals(clientTimeParameters, that.clientTimeParameters) && Objects.equals(time, that.time) && Objects.equals(presentationMode, that.presentationMode) && Objects.equals(status, that.status) && Objects.equals(result, that.result) && Objects.equals(reportFootNote, that.reportFootNote) && Objects.equals(globalReportParameters, that.globalReportParameters) && Objects.equals(logo, that.logo) && Objects.equals(savedGroupId, that.savedGroupId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal objects get equal hashes; a field
        // added to one method must be added to the other. Because the hash follows mutable fields,
        // an instance changed after being put in a hash-based collection can no longer be found
        // there.
        return Objects.hash(name, reports, sharingConfig, visibility, callback, timeZone, clientTimeParameters, time, presentationMode, status, result, reportFootNote, globalReportParameters, logo, savedGroupId);
    }
}
