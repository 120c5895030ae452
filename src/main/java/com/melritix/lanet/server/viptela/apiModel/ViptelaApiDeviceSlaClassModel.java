/*
 * Holds one set of named loss, jitter and latency thresholds for a device, as read from JSON.
 * Jackson binds the keys vdevice-name, name, index, loss, jitter and latency through the
 * @JsonProperty on each getter, and the paired setter reads the same key.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped instead of failing the bind, so a reply with extra fields still
 * reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiDeviceSlaClassModel
{
  /**
   * Filled from the vdevice-name key, not from a key named after the field.
   */
  private String  deviceSystemId;
  private String  className;
  private Integer index;
  /**
   * The three thresholds are boxed, so a key missing from the JSON leaves null rather than zero,
   * and callers must check before unboxing.
   */
  private Long    lossThreshold;
  private Long    jitterThreshold;
  private Long    latencyThreshold;

  @JsonProperty("vdevice-name")
  public String getDeviceSystemId()
  {
    return deviceSystemId;
  }

  public void setDeviceSystemId(String deviceSystemId)
  {
    this.deviceSystemId = deviceSystemId;
  }

  @JsonProperty("name")
  public String getClassName()
  {
    return className;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  @JsonProperty("index")
  public Integer getIndex()
  {
    return index;
  }

  public void setIndex(Integer index)
  {
    this.index = index;
  }

  @JsonProperty("loss")
  public Long getLossThreshold()
  {
    return lossThreshold;
  }

  public void setLossThreshold(Long lossThreshold)
  {
    this.lossThreshold = lossThreshold;
  }

  @JsonProperty("jitter")
  public Long getJitterThreshold()
  {
    return jitterThreshold;
  }

  public void setJitterThreshold(Long jitterThreshold)
  {
    this.jitterThreshold = jitterThreshold;
  }

  @JsonProperty("latency")
  public Long getLatencyThreshold()
  {
    return latencyThreshold;
  }

  public void setLatencyThreshold(Long latencyThreshold)
  {
    this.latencyThreshold = latencyThreshold;
  }

  @Override
  public String toString()
  {
    // Null fields print as the text null rather than failing.
    return "deviceSystemId: " + deviceSystemId + ", className: " + className + ", index: " + index + ", loss: " + lossThreshold + ", jitter: " + jitterThreshold + ", latency: " + latencyThreshold;
  }
}
