/*
 * Query parameters for fetching key-pair data: a time window with timezone, business hours, the
 * info element names that select key-pair types and data, a fast-lane flag and a flex search
 * string. Jackson fills it through the no-argument constructor and ignores unknown properties.
 * equals, hashCode and toString all cover the same ten fields.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyPairsDataRequest {

  private String ticket;
  private String startTime;
  private String endTime;
  private String timezone;
  /**
   * The field initializers are the defaults for properties missing from the JSON: NONE for
   * business hours, empty lists, fast lane on and an empty flex search.
   */
  private BusinessHoursRange businessHours = BusinessHoursRange.NONE;
  private String keyPairTypeInfoElementName;
  private List<String> keyDataTypeInfoElementNames = new ArrayList<>();
  private List<String> keyPairDataTypeInfoElementNames = new ArrayList<>();
  private boolean useFastLane = true;
  private String flexSearch = "";

  public KeyPairsDataRequest() { //Jackson deserialization

  }

  /**
   * Values are stored as given, without null checks, so passing null for businessHours or a list
   * replaces the non-null default.
   */
  public KeyPairsDataRequest(String type, String startTime, String endTime, String timezone, BusinessHoursRange businessHours,
                             String keyPairTypeInfoElementName, List<String> keyDataTypeInfoElementNames,
                             List<String> keyPairDataTypeInfoElementNames, boolean useFastLane, String flexSearch) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.timezone = timezone;
    this.businessHours = businessHours;
    this.keyPairTypeInfoElementName = keyPairTypeInfoElementName;
    this.keyDataTypeInfoElementNames = keyDataTypeInfoElementNames;
    this.keyPairDataTypeInfoElementNames = keyPairDataTypeInfoElementNames;
    this.useFastLane = useFastLane;
    this.flexSearch = flexSearch;
  }

  public String getTicket() {
    return ticket;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public String getTimezone() {
    return timezone;
  }

  public BusinessHoursRange getBusinessHours() {
    return businessHours;
  }

  public String getKeyPairTypeInfoElementName() {
    return keyPairTypeInfoElementName;
  }

  public List<String> getKeyDataTypeInfoElementNames() {
    return keyDataTypeInfoElementNames;
  }

  public List<String> getKeyPairDataTypeInfoElementNames() {
    return keyPairDataTypeInfoElementNames;
  }

  public boolean isUseFastLane() {
    return useFastLane;
  }

  public String getFlexSearch() {
    return flexSearch;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // KeyPairsDataRequest.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    KeyPairsDataRequest that = (KeyPairsDataRequest) o;
    // Lists are compared element by element in order, so [a, b] and [b, a] differ; businessHours
    // is compared with ==, which is an identity check.
    return useFastLane == that.useFastLane &&
      Objects.equals(ticket, that.ticket) &&
      Objects.equals(startTime, that.startTime) &&
      Objects.equals(endTime, that.endTime) &&
      Objects.equals(timezone, that.timezone) &&
      businessHours == that.businessHours &&
      Objects.equals(keyPairTypeInfoElementName, that.keyPairTypeInfoElementName) &&
      Objects.equals(keyDataTypeInfoElementNames, that.keyDataTypeInfoElementNames) &&
      Objects.equals(keyPairDataTypeInfoElementNames, that.keyPairDataTypeInfoElementNames) &&
      Objects.equals(flexSearch, that.flexSearch);
  }

  /**
   * Hashes exactly the fields that equals compares, so equal requests always produce the same hash
   * code.
   */
  @Override
  public int hashCode() {
    return Objects.hash(ticket, startTime, endTime, timezone, businessHours, keyPairTypeInfoElementName, keyDataTypeInfoElementNames, keyPairDataTypeInfoElementNames, useFastLane, flexSearch);
  }

  /**
   * Wraps string fields in single quotes and prints lists and businessHours through their own
   * toString; a null string appears as 'null'.
   */
  @Override
  public String toString() {
    return "KeyPairsDataRequest{" +
      "ticket='" + ticket + '\'' +
      ", startTime='" + startTime + '\'' +
      ", endTime='" + endTime + '\'' +
      ", timezone='" + timezone + '\'' +
      ", businessHours=" + businessHours +
      ", keyPairTypeInfoElementName='" + keyPairTypeInfoElementName + '\'' +
      ", keyDataTypeInfoElementNames=" + keyDataTypeInfoElementNames +
      ", keyPairDataTypeInfoElementNames=" + keyPairDataTypeInfoElementNames +
      ", useFastLane=" + useFastLane +
      ", flexSearch='" + flexSearch + '\'' +
      '}';
  }
}
