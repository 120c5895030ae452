/*
 * Reports one device's status: its serial wrapped in a nested EntityId, a SiteStatus, a state
 * string and a list of status indicators. The constructor passes all four arguments to
 * ValidationUtils.checkNull and copies the indicators into its own list, so later changes to the
 * caller's list do not show here. getStatusIndicators hands out a read-only view of that copy, and
 * toString joins the values into multi-line text.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.alerts.task.NxStatusIndicator;
import com.melritix.lanet.commons.domain.SiteStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceStatusResponse extends MetadataWrappedResponse {

  private final EntityId entityId;
  private final SiteStatus status;
  private final String state;
  private final List<NxStatusIndicator> statusIndicators;

  public DeviceStatusResponse(String deviceSerial, SiteStatus status, String state, List<NxStatusIndicator> statusIndicators) {
    // The own list is created before the checks, and the argument's elements are copied into it
    // only after all four checks have run.
    this.statusIndicators = new ArrayList<>();
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(status);
    ValidationUtils.checkNull(state);
    ValidationUtils.checkNull(statusIndicators);

    this.entityId = new EntityId(deviceSerial);
    this.status = status;
    this.state = state;
    this.statusIndicators.addAll(statusIndicators);
  }

  public EntityId getEntityId() {
    return entityId;
  }

  public SiteStatus getStatus() {
    return status;
  }

  public String getState() {
    return state;
  }

  public List<NxStatusIndicator> getStatusIndicators() {
    return Collections.unmodifiableList(statusIndicators);
  }

  /**
   * This nests the serial one level down, so output built from the getters carries it under
   * entityId rather than at the top level.
   */
  public static class EntityId {
    private final String deviceSerial;

    public EntityId(String deviceSerial) {
      this.deviceSerial = deviceSerial;
    }

    public String getDeviceSerial() {
      return deviceSerial;
    }
  }


  /**
   * The parts are separated by carriage returns and tabs, giving the serial on the first line and
   * status, state and indicators on following indented lines.
   */
  @Override
  public String toString() {
    String toString = entityId.getDeviceSerial() + "\r" +
            "\ttrueStatus: " + status +
            "\r\tstate:" + state +
            "\r\tstatusIndicators:" + statusIndicators;

    return toString;
  }

}
