/*
 * Holds one saved report group as an immutable value: the reports to run, who they are shared
 * with, their schedule, visibility, time and display settings, and the owning user. The
 * constructor checks the required fields and freezes the two lists. withOwner is the one method
 * that yields a variant: a new instance with a different owner, built through the same
 * constructor. validateOrThrowIllegalArgumentException checks each report against a ReportFactory
 * and each sharing entry with SharingConfigUtils. equals, hashCode and toString all cover the same
 * thirteen fields.
 */
package com.melritix.lanet.server.core.schedulereports;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.rest.ReportGroupConfig;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.ScheduleConfig;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.reports.SharingConfigUtils;
import com.melritix.lanet.server.rest.requests.reporting.PassThroughLogoRequest;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Specify a report in the format required by {@link com.melritix.lanet.server.core.reporting.saved.ReportGroupsConfigManager}
 */
@Immutable
public final class SavedReportGroup implements ReportGroupConfig {

    private final String id;
    private final String name;
    private final String resultUrl;
    /**
     * Frozen in the constructor and walked in list order by the validation method.
     */
    private final List<SharingConfig> sharingConfig;
    private final ScheduleConfig scheduleConfig;
    private final List<ReportConfig> reports;
    private final ResultVisibility visibility;
    private final TimeConfigRequest clientTimeParameters;
    /**
     * Stored as the map reference passed in, unlike the two lists, so changes made to that map
     * through other references show through this field and its getter.
     */
    private final Map<String, Object> globalReportParameters;
    private final String reportFootNote;
    private final String presentationMode;
    private final PassThroughLogoRequest logo;
    /**
     * Required: checked in the constructor and replaced only by building a new group through
     * withOwner.
     */
    private final String owner;


    public SavedReportGroup(String id, String name, String resultUrl, List<SharingConfig> sharingConfig,
                            ScheduleConfig scheduleConfig, List<ReportConfig> reports, ResultVisibility visibility,
                            TimeConfigRequest clientTimeParameters, Map<String, Object> globalReportParameters,
                            String reportFootNote, String presentationMode, PassThroughLogoRequest logo, String owner) {

        // Only these six are checked. resultUrl, scheduleConfig, clientTimeParameters,
        // globalReportParameters, reportFootNote, presentationMode and logo pass through
        // unchecked, and SystemScheduledReportsManager passes null for the last three.
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(sharingConfig);
        ValidationUtils.checkNull(reports);
        ValidationUtils.checkNull(visibility);
        ValidationUtils.checkNull(owner);

        this.id = id;
        this.name = name;
        this.resultUrl = resultUrl;
        // Both lists go through ImmutableListBuilder.freeze before being stored, in keeping with
        // the class's @Immutable marking; globalReportParameters below does not.
        this.sharingConfig = new ImmutableListBuilder<>(sharingConfig).freeze();
        this.scheduleConfig = scheduleConfig;
        this.reports = new ImmutableListBuilder<>(reports).freeze();
        this.visibility = visibility;
        this.clientTimeParameters = clientTimeParameters;
        this.globalReportParameters = globalReportParameters;
        this.reportFootNote = reportFootNote;
        this.presentationMode = presentationMode;
        this.logo = logo;
        this.owner = owner;
    }

    /**
     * Feeds every current field through the getters back into the constructor with only the owner
     * replaced, so the new owner is checked and the lists are frozen again; this instance is left
     * as it was.
     */
    public SavedReportGroup withOwner(String owner) {
        return new SavedReportGroup(this.getId(), this.getName(), this.getResultUrl(), this.getSharingConfig(), this.getScheduleConfig(), this.getReports(),
                this.getVisibility(), this.getClientTimeParameters(), this.getGlobalReportParameters(), this.getReportFootNote(),
                this.getPresentationMode(), this.getLogo(), owner);
    }

    /**
     * The name of the group
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Determine who this report is shared with
     *
     * @return a list, which is possibly empty
     */
    public List<SharingConfig> getSharingConfig() {
        return sharingConfig;
    }

    @Override
    public List<ReportConfig> getReports() {
        return reports;
    }

    public ScheduleConfig getScheduleConfig() {
        return scheduleConfig;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Base URL for the results this report will create.
     */
    public String getResultUrl() {
        return resultUrl;
    }

    /**
     * @return the visibility of the report's results
     */
    public ResultVisibility getVisibility() {
        return visibility;
    }

    public TimeConfigRequest getClientTimeParameters() {
        return clientTimeParameters;
    }

    public String getReportFootNote() {
        return reportFootNote;
    }

    public Map<String, Object> getGlobalReportParameters() {
        return globalReportParameters;
    }

    public String getPresentationMode() {
        return presentationMode;
    }

    public PassThroughLogoRequest getLogo() {
        return logo;
    }


    /**
     * Reports are checked first, in list order, and then sharing entries, so a bad report surfaces
     * before any bad sharing entry; empty lists pass. Each report's category and id come from its
     * ReportId and go to the factory with the report's parameters and a true flag. The first
     * sharing entry that SharingConfigUtils rejects ends the loop with an IllegalArgumentException
     * carrying that entry's toString. Only reportFactory is null-checked here; userIdManager goes
     * straight to SharingConfigUtils.
     */
    public void validateOrThrowIllegalArgumentException(ReportFactory reportFactory, UserIdManager userIdManager) throws IllegalArgumentException, InvalidParametersException {

        ValidationUtils.checkNull(reportFactory);

        for (ReportConfig reportConfig : reports) {
            reportFactory.validateReportConfigurationOrThrowIllegalArgumentException(reportConfig.getReportId().getReportCategory(),
                    reportConfig.getReportId().getId(), reportConfig.getReportParams(), true);
        }

        for (final SharingConfig shareConfig : sharingConfig) {
            if (!SharingConfigUtils.isValidConfig(shareConfig, userIdManager)) {
                throw new IllegalArgumentException("Invalid sharing config: " + shareConfig.toString());
            }
        }
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Compares all thirteen fields: visibility by reference with ==, the rest with Objects.equals,
     * so two nulls in the same field count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SavedReportGroup that = (SavedReportGroup) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(resultUrl, that.resultUrl) && Objects.equals(sharingConfig, that.sharingConfig) && Objects.equals(scheduleConfig, that.scheduleConfig) && Objects.equals(reports, that.reports) && visibility == that.visibility && Objects.equals(clientTimeParameters, that.clientTimeParameters) && Objects.equals(globalReportParameters, that.globalReportParameters) && Objects.equals(reportFootNote, that.reportFootNote) && Objects.equals(presentationMode, that.presentationMode) && Objects.equals(logo, that.logo) && Objects.equals(owner, that.getOwner());
    }

    /**
     * Hashes the same thirteen fields that equals compares, which keeps equal groups hashing
     * alike; a new field must be added to both.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, resultUrl, sharingConfig, scheduleConfig, reports, visibility, clientTimeParameters, globalReportParameters, reportFootNote, presentationMode, logo, owner);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as 'null'; list, map
        // and object fields use their own toString.
        return "SavedReportGroup{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", resultUrl='" + resultUrl + '\'' +
                ", sharingConfig=" + sharingConfig +
                ", scheduleConfig=" + scheduleConfig +
                ", reports=" + reports +
                ", visibility=" + visibility +
                ", clientTimeParameters=" + clientTimeParameters +
                ", globalReportParameters=" + globalReportParameters +
                ", reportFootNote='" + reportFootNote + '\'' +
                ", presentationMode='" + presentationMode + '\'' +
                ", logo=" + logo +
                ", owner='" + owner + '\'' +
                '}';
    }
}
