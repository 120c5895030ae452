/*
 * Gathers optional metadata entries for a report response and builds them on demand. Each add
 * method registers a supplier only for a non-null argument, and generate runs the suppliers in the
 * order they were added, giving one generic MetaDataResponse per supplier.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class FlowMetadataGenerator {

  private static final TimeIntervalFormat BIN_INTERVAL_FORMATTER = new TimeIntervalFormat();

  /**
   * Suppliers run on every generate call, so the warning content and the formatted interval are
   * read at that time and each call produces new response objects.
   */
  private final List<Supplier<MetaDataResponse>> responseSuppliers = new ArrayList<>();

  public void addWarningMessage(UserWarningMessage userWarningMessage) {
    if (userWarningMessage != null) {
      responseSuppliers.add(() ->
          new MetaDataResponse(
            MetadataResponseType.GENERIC.getFieldName(),
            new ReportGenericMetadataResponse(
                "Warning",
                userWarningMessage.getContent())
          )
      );
    }
  }

  /**
   * Only null is skipped, so an interval of 0 is still added.
   */
  public void addBinInterval(Long binIntervalMillis) {
    if (binIntervalMillis != null) {
      responseSuppliers.add(() ->
          new MetaDataResponse(
            MetadataResponseType.GENERIC.getFieldName(),
            new ReportGenericMetadataResponse(
                "Bin Interval",
                BIN_INTERVAL_FORMATTER.format(binIntervalMillis))
          )
      );
    }
  }

  public List<MetaDataResponse> generate() {
    return responseSuppliers.stream()
        .map(Supplier::get)
        .collect(Collectors.toList());
  }

}
