/*
 * JobMetadata for scheduled reports: fixes the result type to SCHEDULED_REPORT and wraps a
 * non-null ScheduleGroupResponse, whose id is reported as the saved group id.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.ScheduleGroupResponse;

import java.util.Objects;

public class ScheduleMetadata extends JobMetadata {

  private final ScheduleGroupResponse scheduledGroupInfo;

  /**
   * Builds an empty ScheduleGroupResponse, so getSavedGroupId returns whatever id that default
   * object carries.
   */
  public ScheduleMetadata() {
    this(new ScheduleGroupResponse());
  }

  public ScheduleMetadata(ScheduleGroupResponse scheduledGroupInfo) {
    super(ResultType.SCHEDULED_REPORT);
    ValidationUtils.checkNull(scheduledGroupInfo);
    this.scheduledGroupInfo = scheduledGroupInfo;
  }

  @Override
  public String getSavedGroupId() {
    return this.scheduledGroupInfo.getId();
  }

  public ScheduleGroupResponse getScheduledGroupInfo() {
    return this.scheduledGroupInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ScheduleMetadata that = (ScheduleMetadata) o;
    // Only the group info is compared, and hashCode hashes the same single field; any state held
    // by JobMetadata is ignored by both.
    return Objects.equals(scheduledGroupInfo, that.scheduledGroupInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scheduledGroupInfo);
  }

}
