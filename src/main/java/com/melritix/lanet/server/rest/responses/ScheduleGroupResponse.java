/*
 * Holds the data for one schedule group: identity, result URL, sharing targets, schedule settings,
 * its reports, time and presentation settings, global report parameters, a logo and a foot note.
 * It is built either empty and then filled by setters, or in one go by the eleven-argument
 * constructor, which leaves instanceType unset. The two list fields differ in ownership:
 * sharingConfig is always the object's own list, refilled in place, while setReports can swap
 * reports for the caller's list. equals and hashCode both cover all twelve fields, so they stay
 * consistent with each other.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;
import com.melritix.lanet.server.rest.responses.reporting.PassThroughLogoResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScheduleGroupResponse {
    private String id;
    private String name;
    private String resultUrl;
    /**
     * Created once and never reassigned; the constructor and setSharingConfig copy elements into
     * it, so a caller's list is never stored here.
     */
    private List<SharingConfigResponse> sharingConfig = new ArrayList<>();
    private ScheduleConfigResponse scheduleConfig;
    /**
     * Starts as an empty list of the object's own, but setReports replaces it with the caller's
     * list reference, which may be null.
     */
    private List<SingleReportPojo> reports = new ArrayList<>();
    private TimeConfigRequest clientTimeParameters;
    private String presentationMode;
    private Map<String, Object> globalReportParameters;
    private PassThroughLogoResponse logo;

    /**
     * Jackson leaves this property out of serialized output when it is null or an empty string;
     * the full constructor never sets it, so it appears only after setInstanceType.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String instanceType;

    private String reportFootNote; // The report foot note

    /**
     * Leaves both lists empty and every other field null.
     */
    public ScheduleGroupResponse() {
    }

    /**
     * Copies the elements of sharingConfigs and reports into the object's own lists, while the
     * other references, the map included, are stored as passed. reportFootNote comes before
     * presentationMode here, unlike the field order, so swapping these two String arguments still
     * compiles. A null list argument makes addAll throw NullPointerException.
     */
    public ScheduleGroupResponse(String id,
                                 String name,
                                 String resultUrl,
                                 List<SharingConfigResponse> sharingConfigs,
                                 ScheduleConfigResponse scheduleConfig,
                                 List<SingleReportPojo> reports,
                                 TimeConfigRequest clientTimeParameters,
                                 String reportFootNote,
                                 String presentationMode,
                                 Map<String, Object> globalReportParameters,
                                 final PassThroughLogoResponse logo) {
        this.id = id;
        this.name = name;
        this.resultUrl = resultUrl;
        // On a new object the list is already empty, so after these two steps it holds exactly the
        // elements of sharingConfigs, in their order.
        this.sharingConfig.clear();
        this.sharingConfig.addAll(sharingConfigs);
        this.scheduleConfig = scheduleConfig;
        this.reports.clear();
        this.reports.addAll(reports);
        this.clientTimeParameters = clientTimeParameters;
        this.reportFootNote = reportFootNote;
        this.presentationMode = presentationMode;
        this.globalReportParameters = globalReportParameters;
        this.logo = logo;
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
     * Returns the live internal list, not a copy; changes made through it change this object and
     * its hash code.
     */
    public List<SharingConfigResponse> getSharingConfig() {
        return sharingConfig;
    }

    /**
     * Refills the existing list instead of storing the argument, so a list obtained earlier from
     * getSharingConfig sees the new contents. Because clear runs first, passing that same internal
     * list back in leaves it empty.
     */
    public void setSharingConfig(List<SharingConfigResponse> sharingConfigs) {
        this.sharingConfig.clear();
        this.sharingConfig.addAll(sharingConfigs);
    }

    public ScheduleConfigResponse getScheduleConfig() {
        return scheduleConfig;
    }

    public void setScheduleConfig(ScheduleConfigResponse scheduleConfig) {
        this.scheduleConfig = scheduleConfig;
    }

    public List<SingleReportPojo> getReports() {
        return reports;
    }

    /**
     * Stores the reference itself, null included, unlike setSharingConfig; later changes to the
     * caller's list show up here.
     */
    public void setReports(List<SingleReportPojo> reports) {
        this.reports = reports;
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

    /**
     * Folds each of the twelve fields into the result with the multiply-by-31 step, a null field
     * adding 0, and the int arithmetic may wrap; with a null id the first step gives 31 * 1 + 0 =
     * 31. Field order changes the value, and the set of fields must stay the same as in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((instanceType == null) ? 0 : instanceType.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((reports == null) ? 0 : reports.hashCode());
        result = prime * result + ((resultUrl == null) ? 0 : resultUrl.hashCode());
        result = prime * result + ((scheduleConfig == null) ? 0 : scheduleConfig.hashCode());
        result = prime * result + ((sharingConfig == null) ? 0 : sharingConfig.hashCode());
        result = prime * result + ((clientTimeParameters == null) ? 0 : clientTimeParameters.hashCode());
        result = prime * result + ((reportFootNote == null) ? 0 : reportFootNote.hashCode());
        result = prime * result + ((presentationMode == null) ? 0 : presentationMode.hashCode());
        result = prime * result + ((globalReportParameters == null) ? 0 : globalReportParameters.hashCode());
        result = prime * result + ((logo == null) ? 0 : logo.hashCode());
        return result;
    }

    /**
     * Equal only to an object of exactly this class, not a subclass, whose twelve fields all
     * match, with two nulls counting as equal. Lists compare element by element in order, so the
     * same reports in another order make the objects unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScheduleGroupResponse other = (ScheduleGroupResponse) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (instanceType == null) {
            if (other.instanceType != null) {
                return false;
            }
        } else if (!instanceType.equals(other.instanceType)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        // reports can be null here after setReports(null), which is why this branch checks for it.
        if (reports == null) {
            if (other.reports != null) {
                return false;
            }
        } else if (!reports.equals(other.reports)) {
            return false;
        }
        if (resultUrl == null) {
            if (other.resultUrl != null) {
                return false;
            }
        } else if (!resultUrl.equals(other.resultUrl)) {
            return false;
        }
        if (scheduleConfig == null) {
            if (other.scheduleConfig != null) {
                return false;
            }
        } else if (!scheduleConfig.equals(other.scheduleConfig)) {
            return false;
        }
        if (sharingConfig == null) {
            if (other.sharingConfig != null) {
                return false;
            }
        } else if (!sharingConfig.equals(other.sharingConfig)) {
            return false;
        }
        if (clientTimeParameters == null) {
            if (other.clientTimeParameters != null) {
                return false;
            }
        } else if (!clientTimeParameters.equals(other.clientTimeParameters)) {
            return false;
        }
        if (reportFootNote == null) {
            if (other.reportFootNote != null) {
                return false;
            }
        } else if (!reportFootNote.equals(other.reportFootNote)) {
            return false;
        }
        if (presentationMode == null) {
            if (other.presentationMode != null) {
                return false;
            }
        } else if (!presentationMode.equals(other.presentationMode)) {
            return false;
        }
        if (globalReportParameters == null) {
            if (other.globalReportParameters != null) {
                return false;
            }
        } else if (!globalReportParameters.equals(other.globalReportParameters)) {
            return false;
        }
        if (logo == null) {
            if (other.logo != null) {
                return false;
            }
        } else if (!logo.equals(other.logo)) {
            return false;
        }
        return true;
    }
}
