/*
 * Reports whether a single report request is valid and how costly it would be to run. The
 * constructor keeps the request and creates one ValidationResult and one Assessment, both inner
 * classes tied to this instance, and the outer setters forward into them. Jackson writes the three
 * parts in the order given by JsonPropertyOrder. A ValidationResult starts valid and turns invalid
 * once errors are recorded, while Assessment derives a speed label from the record count and the
 * data source.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.LongTermStatus;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidationResult;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@JsonPropertyOrder({"reportValidationRequest", "validationResult", "assessment"})
public class ReportAssessmentResponse extends MetadataWrappedResponse {
  private SingleReportPojo reportValidationRequest;
  private ValidationResult validationResult;
  private Assessment assessment;

  public ReportAssessmentResponse(SingleReportPojo request) {
    // The request is required because the validation results built later are tied to it.
    ValidationUtils.checkNull(request);
    this.assessment = new Assessment();
    this.validationResult = new ValidationResult();
    this.reportValidationRequest = request;
  }

  public SingleReportPojo getReportValidationRequest() {
    return reportValidationRequest;
  }

  public void setInvalidParameterValidations(Set<ParameterValidationResult> invalidParameterValidations, ReportCategory reportCategory) {
    ValidationUtils.checkAllNull(invalidParameterValidations, reportCategory);
    // The stored request is passed along so each ParameterValidationResponse can be built against
    // it.
    this.validationResult.setInvalidParameterValidations(invalidParameterValidations, reportCategory, reportValidationRequest);
  }

  public void setOverallErrorMessage(String overallErrorMessage) {
    ValidationUtils.checkAllNull(overallErrorMessage);
    this.validationResult.setOverallErrorMessageErrorMessage(overallErrorMessage);
  }

  public ValidationResult getValidationResult() {
    return validationResult;
  }

  public Assessment getAssessment() {
    return assessment;
  }

  public class ValidationResult {
    private List<ParameterValidationResponse> invalidParameterValidations;
    private String overallErrorMessage;
    private boolean isValid;

    {
      // Each result starts valid, and only the two setters below change this flag, always to
      // false, so once an error is recorded the result never becomes valid again.
      isValid = true;
    }

    public void setInvalidParameterValidations(Set<ParameterValidationResult> invalidParameterValidations, ReportCategory reportCategory, SingleReportPojo reportValidationRequest) {
      ValidationUtils.checkAllNull(invalidParameterValidations, reportCategory, reportValidationRequest);

      // Each ParameterValidationResult becomes one ParameterValidationResponse built with the same
      // report category and request, and the new list replaces any earlier one.
      this.invalidParameterValidations = invalidParameterValidations.stream()
        .map(p -> new ParameterValidationResponse(p, reportCategory, reportValidationRequest))
        .collect(Collectors.toList());
      isValid = false;
    }

    public void setOverallErrorMessageErrorMessage(String overallErrorMessage) {
      ValidationUtils.checkNull(overallErrorMessage);
      this.overallErrorMessage = overallErrorMessage;
      isValid = false;
    }

    public List<ParameterValidationResponse> getInvalidParameterValidations() {
      return invalidParameterValidations;
    }

    public String getOverallErrorMessage() {
      return overallErrorMessage;
    }

    public boolean getIsValid() {
      return isValid;
    }
  }

  public void setRecordCount(Long recordCount) {
    assessment.setRecordCount(recordCount);
  }

  // The pair's first value is the data source name and its second value is the bin interval.
  public void setDataSourceNameAndBinInterval(Pair<String, String> dataSourceNameAndBinInterval) {
    assessment.setDataSourceName(dataSourceNameAndBinInterval.getFirst());
    assessment.setBinInterval(dataSourceNameAndBinInterval.getSecond());
  }

  public void setLongTermStatus(LongTermStatus longTermStatus) {
    assessment.setLongTermStatus(longTermStatus);
  }

  public class Assessment {
    private Long recordCount;
    /**
     * Labels returned by getSpeedText.
     */
    private static final String FAST = "Fast";
    private static final String NORMAL = "Normal";
    private static final String SLOW = "Slow";
    private String dataSourceName;
    private String binInterval;
    private LongTermStatus longTermStatus;

    public void setLongTermStatus(LongTermStatus longTermStatus) {
      this.longTermStatus = longTermStatus;
    }

    public LongTermStatus getLongTermStatus() {
      return longTermStatus;
    }

    public void setDataSourceName(String dataSourceName) {
      this.dataSourceName = dataSourceName;
    }

    public String getDataSourceName() {
      return dataSourceName;
    }

    public void setBinInterval(String binInterval) {
      this.binInterval = binInterval;
    }

    public String getBinInterval() {
      return binInterval;
    }

    private String calculateSpeedText(long recordCount) {
      // 1E8 is 100,000,000 and 1E9 is 1,000,000,000, so a count of 50,000,000 gives Fast,
      // 500,000,000 gives Normal and 2,000,000,000 gives Slow.
      if (recordCount < 1E8) {
        return FAST;
      } else if (recordCount < 1E9) {
        return NORMAL;
      } else {
        return SLOW;
      }
    }

    public void setRecordCount(Long recordCount) {
      this.recordCount = recordCount;
    }

    public Long getRecordCount() {
      return recordCount;
    }

    public String getSpeedText() {
      // No label is produced only when neither the record count nor the data source name has been
      // set.
      if (recordCount == null && dataSourceName == null) {
        return null;
      } else if (FlowStoreName.RAW_FLOW_STORE.name().equals(dataSourceName)) {
        return calculateSpeedText(recordCount);
      } else {
        return NORMAL;
      }
    }
  }
}
