/*
 * Declares the query that ranks top insights over a time window and turns each ranked row into a
 * report request. A bad flex-search string and a failed analytics query surface as separate
 * checked exceptions.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.List;

public interface AnalyticsTopInsightsService {

   List<SingleReportPojo> getTopApplicationVolumeInsightsReports(String user,
                                                                 long startTimeMillis,
                                                                 long endTimeMillis,
                                                                 String pattern,
                                                                 OrderBy orderBy,
                                                                 int limit) throws InvalidFlexSearchException, QueryFailedException;

}
