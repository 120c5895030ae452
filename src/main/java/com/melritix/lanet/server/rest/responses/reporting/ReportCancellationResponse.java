/*
 * Response carrying a cancelled report's info and an ordered map of string parameters. The
 * parameters map is final and created once, so setParameters copies entries into it instead of
 * replacing it.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.LinkedHashMap;

public class ReportCancellationResponse extends MetadataWrappedResponse {
    private ReportInfoResponse reportInfo;
    /**
     * LinkedHashMap keeps insertion order, so the parameters iterate, and serialize, in the order
     * they were added.
     */
    private final LinkedHashMap<String, String> parameters;

    public ReportCancellationResponse() {
        this.parameters = new LinkedHashMap<>();
    }

    /**
     *
     * @return the info of the cancelled reports
     */
    public ReportInfoResponse getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(ReportInfoResponse reportInfo) {
        this.reportInfo = reportInfo;
    }

    /**
     * @return the parameters for reports cancellation
     */
    public LinkedHashMap<String, String> getParameters() {
        return parameters;
    }

    /**
     * Rejects null, then clears and copies the entries, so a map obtained earlier from
     * getParameters stays the live one.
     */
    public void setParameters(LinkedHashMap<String, String> parameters) {
        ValidationUtils.checkNull(parameters);
        this.parameters.clear();
        this.parameters.putAll(parameters);
    }
}
