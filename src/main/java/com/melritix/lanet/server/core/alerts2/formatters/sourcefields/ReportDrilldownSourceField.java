/*
 * Represents one or more reports as an alert source field of type REPORT, with the list wrapped in
 * JsonRawValue for JSON output.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.List;

public class ReportDrilldownSourceField extends AbstractAlertDisplaySourceField
{
    private final JsonRawValue rawValue;

    /**
     * Uses the enum label "Event" with the fixed display value "Report".
     */
    public ReportDrilldownSourceField(List<SingleReportPojo> reports)
    {
        super(AlertDisplaySourceFieldType.REPORT, "Report");
        this.rawValue = new JsonRawValue(reports);
    }

    /**
     * Lets the caller replace both the label and the display value; both still pass through the
     * base constructor's checks.
     */
    public ReportDrilldownSourceField(List<SingleReportPojo> reports, String label, String displayValue)
    {
        super(AlertDisplaySourceFieldType.REPORT, label, displayValue);
        this.rawValue = new JsonRawValue(reports);
    }

    @Override
    public JsonRawValue getRawValue()
    {
        return rawValue;
    }

    public static class JsonRawValue
    {
        @JsonProperty
        private List<SingleReportPojo> reports;

        JsonRawValue(List<SingleReportPojo> reports)
        {
            ValidationUtils.checkNull(reports);
            // Keeps the caller's list reference as is, so later changes to that list show up in
            // the serialized output.
            this.reports = reports;
        }

        public List<SingleReportPojo> getReports()
        {
            return reports;
        }
    }

}
