/*
 * Carries one event record read from JSON, with fields for the reporting system, timing, severity,
 * event name and component, a flow's addresses, ports and protocol, local and remote system IPs
 * and colors, a new state, and peer and router details. Jackson fills each field through its
 * setter and takes the JSON key from the @JsonProperty on the matching getter. Every field is a
 * boxed type, so any key absent from a given event stays null. The class holds no logic; any
 * reading of the fields is left to the code that receives the object.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys with no matching property are ignored, so JSON that carries more keys than are modelled
 * here still binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiEventModel
{

  /**
   * No field has a default, so after a bind a null means the key was absent or null in the JSON.
   */
  private String  systemIp;
  /**
   * entryTime and receiveTime are Long values bound from entry_time and receive_time; no unit or
   * epoch is assumed in this class.
   */
  private Long    entryTime;
  private String  eventname;
  private Boolean linkupdate;
  private String  component;
  private String  severityLevel;
  private String  hostName;
  private String  srcIp;
  private String  dstIp;
  private String  protocol;
  private Integer srcPort;
  private Integer dstPort;
  private String  localSystemIp;
  private String  remoteSystemIp;
  private String  localColor;
  private String  remoteColor;
  private String  newState;
  private Boolean deleted;
  private Long    receiveTime;
  private String  vmanageSystemIp;
  private Integer vpnId;
  private String  localRouterId;
  private String  peerType;
  private String  peerSystemIp;
  private String  peerVmanageSystemIp;
  private String  peerRouterId;

  /**
   * The rename applies to the whole property, so vmanage-system-ip is the key for reading and for
   * writing.
   */
  @JsonProperty("vmanage-system-ip")
  public String getVmanageSystemIp()
  {
    return vmanageSystemIp;
  }

  @JsonProperty("peer-type")
  public String getPeerType()
  {
    return peerType;
  }

  @JsonProperty("peer-system-ip")
  public String getPeerSystemIp()
  {
    return peerSystemIp;
  }

  @JsonProperty("peer-vmanage-system-ip")
  public String getPeerVmanageSystemIp()
  {
    return peerVmanageSystemIp;
  }

  @JsonProperty("vpn-id")
  public Integer getVpnId()
  {
    return vpnId;
  }

  @JsonProperty("local-router-id")
  public String getLocalRouterId()
  {
    return localRouterId;
  }

  @JsonProperty("peer-router-id")
  public String getPeerRouterId()
  {
    return peerRouterId;
  }

  @JsonProperty("system-ip")
  public String getSystemIp()
  {
    return systemIp;
  }

  /**
   * The key uses an underscore, not a hyphen like most others; changing it to entry-time would
   * leave this field null for JSON that uses entry_time.
   */
  @JsonProperty("entry_time")
  public Long getEntryTime()
  {
    return entryTime;
  }

  public String getEventname()
  {
    return eventname;
  }

  public Boolean getLinkupdate()
  {
    return linkupdate;
  }

  public String getComponent()
  {
    return component;
  }

  @JsonProperty("severity-level")
  public String getSeverityLevel()
  {
    return severityLevel;
  }

  @JsonProperty("host-name")
  public String getHostName()
  {
    return hostName;
  }

  @JsonProperty("src-ip")
  public String getSrcIp()
  {
    return srcIp;
  }

  @JsonProperty("dst-ip")
  public String getDstIp()
  {
    return dstIp;
  }

  /**
   * The JSON key proto maps to the protocol property, so the field name and the key differ.
   */
  @JsonProperty("proto")
  public String getProtocol()
  {
    return protocol;
  }

  /**
   * Ports are Integer, and vpn-id in this class is Integer too, whereas the interface model keeps
   * its vpn-id as a String.
   */
  @JsonProperty("src-port")
  public Integer getSrcPort()
  {
    return srcPort;
  }

  @JsonProperty("dst-port")
  public Integer getDstPort()
  {
    return dstPort;
  }

  @JsonProperty("local-system-ip")
  public String getLocalSystemIp()
  {
    return localSystemIp;
  }

  @JsonProperty("remote-system-ip")
  public String getRemoteSystemIp()
  {
    return remoteSystemIp;
  }

  @JsonProperty("local-color")
  public String getLocalColor()
  {
    return localColor;
  }

  @JsonProperty("remote-color")
  public String getRemoteColor()
  {
    return remoteColor;
  }

  @JsonProperty("new-state")
  public String getNewState()
  {
    return newState;
  }

  public Boolean getDeleted()
  {
    return deleted;
  }

  /**
   * The key uses an underscore, the same as entry_time.
   */
  @JsonProperty("receive_time")
  public Long getReceiveTime()
  {
    return receiveTime;
  }

  /**
   * Setters carry no annotations. Jackson pairs each one with its annotated getter by bean
   * property name, so the getter's JSON key governs reading as well as writing.
   */
  public void setVpnId(Integer vpnId)
  {
    this.vpnId = vpnId;
  }

  public void setLocalRouterId(String localRouterId)
  {
    this.localRouterId = localRouterId;
  }

  public void setPeerRouterId(String peerRouterId)
  {
    this.peerRouterId = peerRouterId;
  }

  public void setVmanageSystemIp(String vmanageSystemIp)
  {
    this.vmanageSystemIp = vmanageSystemIp;
  }

  public void setPeerType(String peerType)
  {
    this.peerType = peerType;
  }

  public void setPeerSystemIp(String peerSystemIp)
  {
    this.peerSystemIp = peerSystemIp;
  }

  public void setPeerVmanageSystemIp(String peerVmanageSystemIp)
  {
    this.peerVmanageSystemIp = peerVmanageSystemIp;
  }

  public void setSystemIp(String systemIp)
  {
    this.systemIp = systemIp;
  }

  public void setEntryTime(Long entryTime)
  {
    this.entryTime = entryTime;
  }

  public void setEventname(String eventname)
  {
    this.eventname = eventname;
  }

  public void setLinkupdate(Boolean linkupdate)
  {
    this.linkupdate = linkupdate;
  }

  public void setComponent(String component)
  {
    this.component = component;
  }

  public void setSeverityLevel(String severityLevel)
  {
    this.severityLevel = severityLevel;
  }

  public void setHostName(String hostName)
  {
    this.hostName = hostName;
  }

  public void setSrcIp(String srcIp)
  {
    this.srcIp = srcIp;
  }

  public void setDstIp(String dstIp)
  {
    this.dstIp = dstIp;
  }

  public void setProtocol(String protocol)
  {
    this.protocol = protocol;
  }

  public void setSrcPort(Integer srcPort)
  {
    this.srcPort = srcPort;
  }

  public void setDstPort(Integer dstPort)
  {
    this.dstPort = dstPort;
  }

  public void setLocalSystemIp(String localSystemIp)
  {
    this.localSystemIp = localSystemIp;
  }

  public void setRemoteSystemIp(String remoteSystemIp)
  {
    this.remoteSystemIp = remoteSystemIp;
  }

  public void setLocalColor(String localColor)
  {
    this.localColor = localColor;
  }

  public void setRemoteColor(String remoteColor)
  {
    this.remoteColor = remoteColor;
  }

  public void setNewState(String newState)
  {
    this.newState = newState;
  }

  /**
   * Like linkupdate, this is a Boolean that stays null, not false, when the key is absent.
   */
  public void setDeleted(Boolean deleted)
  {
    this.deleted = deleted;
  }

  public void setReceiveTime(Long receiveTime)
  {
    this.receiveTime = receiveTime;
  }

}
