/*
 * Describes one endpoint session: IP address, audit session id, user name, MAC address, state,
 * profile, and start and end times. Jackson builds it from the matching JSON properties through
 * the annotated constructor. It has only getters and final fields, so the values are fixed once
 * built.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class EndPointDevicesResponse extends MetadataWrappedResponse {

  private final String ipAddress;
  private final String auditSessionId;
  private final String userName;
  private final String macAddress;
  private final String state;
  private final String endpointProfile;
  /**
   * The times are boxed Longs, so they can be null. Only startTime is checked.
   */
  private final Long startTime;
  private final Long endTime;


  @JsonCreator
  public EndPointDevicesResponse(
      @JsonProperty("ipAddress") String ipAddress,
      @JsonProperty("auditSessionId") String auditSessionId,
      @JsonProperty("userName") String userName,
      @JsonProperty("macAddress") String macAddress,
      @JsonProperty("state") String state,
      @JsonProperty("endpointProfile") String endpointProfile,
      @JsonProperty("startTime") Long startTime,
      @JsonProperty("endTime") Long endTime
  ) {
    // Six of the eight values go through ValidationUtils.checkNull, each with its own message.
    // auditSessionId and endTime are not checked, so an entry with no end time or no session id is
    // accepted.
    ValidationUtils.checkNull(ipAddress, "IpAddress is null");
    ValidationUtils.checkNull(userName, "userName is null");
    ValidationUtils.checkNull(macAddress, "macAddress is null");
    ValidationUtils.checkNull(state, "state is null");
    ValidationUtils.checkNull(endpointProfile, "endpoint Profile is null");
    ValidationUtils.checkNull(startTime, "start time is null");

    this.ipAddress = ipAddress;
    this.auditSessionId = auditSessionId;
    this.userName = userName;
    this.macAddress = macAddress;
    this.state = state;
    this.endpointProfile = endpointProfile;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public String getAuditSessionId() {
    return auditSessionId;
  }

  public String getUserName() {
    return userName;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public String getState() {
    return state;
  }

  public String getEndpointProfile() {
    return endpointProfile;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

}
