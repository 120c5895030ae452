/*
 * Reports the outcome of a bulk add or update of sites: which site names were added, which were
 * updated, and the per-site errors from site handling and from business-hour handling. Each error
 * kind is a nested immutable class that copies a site name, an error type and a detail message out
 * of a manager's error object. Every field carries @JsonProperty and there are no getters, so
 * Jackson reads the private fields directly.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManagerImpl;

import java.util.List;
import java.util.Set;

/**
 * The response representation of site operation validation
 */
public class SiteBulkAddUpdateResponse extends MetadataWrappedResponse {

    @JsonProperty("addedSites")
    private final Set<String> addedSites;

    @JsonProperty("updatedSites")
    private final Set<String> updatedSites;

    @JsonProperty("errors")
    private final List<SiteOperationErrorResponse> errors;

    @JsonProperty("businessHourErrors")
    private final List<BusinessHourOperationErrorResponse> businessHourErrors;

    /**
     * All four collections must pass checkNull and are stored by reference; pass empty
     * collections, not null, when nothing was added, updated or rejected.
     */
    public SiteBulkAddUpdateResponse(Set<String> addedSites, Set<String> updatedSites, List<SiteOperationErrorResponse> errors, List<BusinessHourOperationErrorResponse> businessHourErrors) {
        ValidationUtils.checkNull(addedSites);
        ValidationUtils.checkNull(updatedSites);
        ValidationUtils.checkNull(errors);
        ValidationUtils.checkNull(businessHourErrors);
        this.addedSites = addedSites;
        this.updatedSites = updatedSites;
        this.errors = errors;
        this.businessHourErrors = businessHourErrors;
    }


    /**
     * The response representation of invalid site operation.
     */
    public final static class SiteOperationErrorResponse {
        @JsonProperty("siteName")
        private final String siteName;

        /**
         * Serialized as errorType even though the field is named error.
         */
        @JsonProperty("errorType")
        private final SitesManagerImpl.SiteInvalidOperationException.ErrorType error;

        @JsonProperty("detailMessage")
        private final String detailMessage;

        /**
         * Takes the error type from the object that siteOperationError.getError() returns, through
         * its own getError(), rather than storing that object itself.
         */
        public SiteOperationErrorResponse(SitesManagerImpl.SiteOperationError siteOperationError) {
            ValidationUtils.checkNull(siteOperationError);
            this.siteName = siteOperationError.getSiteName();
            this.error = siteOperationError.getError().getError();
            this.detailMessage = siteOperationError.getDetailMessage();
        }

    }

    /**
     * The response representation of invalid business hour operation.
     */
    public final static class BusinessHourOperationErrorResponse {
        @JsonProperty("siteName")
        private final String siteName;

        @JsonProperty("errorType")
        private final BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType error;

        @JsonProperty("detailMessage")
        private final String detailMessage;

        /**
         * Works like SiteOperationErrorResponse but unwraps the type with
         * getError().getErrorType().
         */
        public BusinessHourOperationErrorResponse(ServerBusinessHoursManagerImpl.BusinessHourOperationError businessHourOperationError) {
            ValidationUtils.checkNull(businessHourOperationError);
            this.siteName = businessHourOperationError.getSiteName();
            this.error = businessHourOperationError.getError().getErrorType();
            this.detailMessage = businessHourOperationError.getDetailMessage();
        }

    }
}
