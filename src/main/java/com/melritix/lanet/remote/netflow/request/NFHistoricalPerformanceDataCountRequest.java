/*
 * Asks for a count of historical performance data between a start and an end time. A flag chooses
 * a full count, and the template filter is kept as given.
 */
package com.melritix.lanet.remote.netflow.request;

import static com.melritix.commons.util.ValidationUtils.checkNegative;

import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;

public class NFHistoricalPerformanceDataCountRequest extends NFRequest {

  private final long startTime;
  private final long endTime;
  private final boolean isFullCount;
  private final TemplateFilter filter;

  public NFHistoricalPerformanceDataCountRequest(Object source, NFCommands type, long startTime, long endTime, boolean isFullCount, TemplateFilter filter) {
    super(source, type);

    // Each time goes to the validation helper on its own, and nothing compares them, so an end
    // time before the start time passes.
    checkNegative(startTime);
    checkNegative(endTime);

    this.startTime = startTime;
    this.endTime = endTime;
    this.isFullCount = isFullCount;
    // The filter is not checked, so getFilter may return null.
    this.filter = filter;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public boolean isFullCount() {
    return isFullCount;
  }

  public TemplateFilter getFilter() {
    return this.filter;
  }

}
