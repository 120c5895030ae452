/*
 * Result callback for ad hoc jobs, built around a JobInfoResponse that supplies both the job
 * metadata and the report names the base callback asks for. Everything else about delivery comes
 * from the constructor arguments passed up to the parent.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.Subject;
import com.melritix.lanet.server.core.resultstore.AdHocMetadata;
import com.melritix.lanet.server.core.resultstore.JobMetadata;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.rest.responses.reporting.JobInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoWithParametersResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.UriInfo;

public class AdHocRestReportExecutionResultCallback extends RestReportExecutionResultCallback {
    private final JobInfoResponse jobInfo;

// CONSTRUCTORS

    public AdHocRestReportExecutionResultCallback(NotificationService notificationService,
                                                  JobResultsService jobResultsService,
                                                  JobInfoResponse jobInfo,
                                                  boolean isShared,
                                                  Subject subject,
                                                  LiveActionUser userInfo,
                                                  UriInfo uriInfo,
                                                  ReportResultFileGeneratorService reportResultFileGeneratorService) {
        // The fourth argument to the parent is fixed at false for ad hoc jobs rather than being
        // taken from a caller.
        super(notificationService, jobResultsService, isShared, false, subject, userInfo, uriInfo, reportResultFileGeneratorService);
        ValidationUtils.checkNull(jobInfo);
        this.jobInfo = jobInfo;
    }

// INTERNAL METHODS

    @Override
    protected JobMetadata getJobMetadata() {
        // Builds a new AdHocMetadata wrapper around the same jobInfo on each call.
        return new AdHocMetadata(jobInfo);
    }

    @Override
    protected List<String> extractUserDefinedReportNames() {
        List<String> userDefinedReportNames = new ArrayList<>();
        // A null report list is treated as empty and yields an empty name list. Names are gathered
        // in list order, with duplicates and null names added as they are.
        List<ReportInfoWithParametersResponse> fullReportInfoResponses = (jobInfo.getReports() != null) ? jobInfo.getReports() : Collections.emptyList();
        for (ReportInfoWithParametersResponse resource : fullReportInfoResponses) {
            userDefinedReportNames.add(resource.getReportName());
        }
        return userDefinedReportNames;
    }

}
