/*
 * Wraps a single ReportFavorite as an immutable response. The constructor checks it with
 * ValidationUtils.checkNull before storing it, and Jackson builds the response from the
 * reportFavorite property.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.favorite.ReportFavorite;

import net.jcip.annotations.Immutable;

/**
 * Declared final, so no subclass can add state to it.
 */
@Immutable
public final class ReportFavoriteResponse extends MetadataWrappedResponse {

  private final ReportFavorite reportFavorite;

  @JsonCreator
  public ReportFavoriteResponse(@JsonProperty("reportFavorite") ReportFavorite reportFavorite) {
    ValidationUtils.checkNull(reportFavorite);
    this.reportFavorite = reportFavorite;
  }

  public ReportFavorite getReportFavorite() {
    return reportFavorite;
  }

}
