/*
 * Handles results of a scheduled report group run over REST by specialising
 * RestReportExecutionResultCallback. It always tells the base class the run is scheduled, passes
 * the sharing flag through, and supplies job metadata and report names taken from the
 * ScheduleGroupResponse it is built with. The two overrides read nothing but that stored response.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.Subject;
import com.melritix.lanet.server.core.resultstore.JobMetadata;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.resultstore.ScheduleMetadata;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.ScheduleGroupResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.UriInfo;

public class ScheduledRestReportExecutionResultCallback extends RestReportExecutionResultCallback {
    private final ScheduleGroupResponse scheduledGroupInfo;

    public ScheduledRestReportExecutionResultCallback(
                                                       NotificationService notificationService,
                                                       JobResultsService jobResultsService,
                                                       ScheduleGroupResponse scheduledGroupInfo,
                                                       boolean isShared,
                                                       Subject subject,
                                                       LiveActionUser liveActionUser,
                                                       UriInfo uriInfo,
                                                       ReportResultFileGeneratorService reportResultFileGeneratorService) {
        // The literal true fixes the scheduled flag for every instance, so callers choose only
        // whether the results are shared.
        super(notificationService,
                jobResultsService,
                isShared, // isShared
                true, // isScheduled
                subject,
                liveActionUser,
                uriInfo,
                reportResultFileGeneratorService);

        // A null group response fails construction here, so both overrides can read the field
        // without checking it.
        ValidationUtils.checkNull(scheduledGroupInfo);
        this.scheduledGroupInfo = scheduledGroupInfo;
    }

    @Override
    protected JobMetadata getJobMetadata() {
        // A new ScheduleMetadata is built on each call, so repeated calls give distinct objects
        // reflecting the response as it is at that time.
        return new ScheduleMetadata(scheduledGroupInfo);
    }

    @Override
    protected List<String> extractUserDefinedReportNames() {
        List<String> userDefinedReportNames = new ArrayList<>();
        // A null reports list is treated as empty, giving an empty name list instead of a
        // NullPointerException; names keep the order of the reports, and a null name is added as
        // it is.
        List<SingleReportPojo> singleReportPojos = scheduledGroupInfo.getReports() != null ? scheduledGroupInfo.getReports() : Collections.emptyList();
        for (SingleReportPojo reportResource : singleReportPojos) {
            userDefinedReportNames.add(reportResource.getReportName());
        }
        return userDefinedReportNames;
    }
}
