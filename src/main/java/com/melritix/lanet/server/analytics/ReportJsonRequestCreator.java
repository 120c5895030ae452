/*
 * Builds a SingleReportPojo for a report request from a category, a report id and query
 * parameters. The int overload turns the id into its decimal string and delegates to the String
 * overload, so 42 becomes "42". The String overload pairs a ReportIdentifierPojo with an ordered
 * raw parameter map.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.requests.reporting.ReportIdentifierPojo;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.LinkedHashMap;

public class ReportJsonRequestCreator {

    public static SingleReportPojo createInstructions(ReportCategory category, int id, QueryParametersContainer queryParameters) {
        ValidationUtils.checkNull(category);
        ValidationUtils.checkNull(queryParameters);

        return createInstructions(category, String.valueOf(id), queryParameters);
    }


    public static SingleReportPojo createInstructions(ReportCategory category, String id, QueryParametersContainer queryParameters) {
        ValidationUtils.checkNull(category);
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(queryParameters);

        ReportIdentifierPojo reportId = new ReportIdentifierPojo(category, id);

        // The category's parameter map from ReportFactory and the supplied container both go to
        // ParameterUtils. The LinkedHashMap keeps its entries in insertion order for the resulting
        // request.
        LinkedHashMap<String, Object> jsonParameters = ParameterUtils.getReportParametersRaw(
                ReportFactory.getParameterMap(category), queryParameters);

        return new SingleReportPojo(reportId, jsonParameters);
    }
}
