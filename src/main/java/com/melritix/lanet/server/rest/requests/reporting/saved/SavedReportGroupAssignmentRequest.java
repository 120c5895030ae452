package com.melritix.lanet.server.rest.requests.reporting.saved;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved report groups (templates) to act on in bulk: each element names a group by id and, for
 * reassignment, the user who becomes its owner. A missing list reads as empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedReportGroupAssignmentRequest {

    private List<SavedReportGroupAssignmentElement> templateList = new ArrayList<>();

    public SavedReportGroupAssignmentRequest() {
    }

    public SavedReportGroupAssignmentRequest(List<SavedReportGroupAssignmentElement> templateList) {
        setTemplateList(templateList);
    }

    public List<SavedReportGroupAssignmentElement> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<SavedReportGroupAssignmentElement> templateList) {
        this.templateList = templateList != null ? templateList : new ArrayList<>();
    }

    /**
     * One saved report group and its new owner.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SavedReportGroupAssignmentElement {
        private String templateId;
        private String owner;

        public SavedReportGroupAssignmentElement() {
        }

        public SavedReportGroupAssignmentElement(String templateId, String owner) {
            this.templateId = templateId;
            this.owner = owner;
        }

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }
    }
}
