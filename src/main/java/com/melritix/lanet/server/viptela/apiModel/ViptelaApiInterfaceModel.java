/*
 * Holds one interface row for a device read from JSON: device and interface names, admin and
 * operational status, address family, index, MTU, IPv4 address and mask, speed, port and
 * encapsulation type, hardware address and VPN id. Jackson binds each key through the
 * @JsonProperty on the getter, and the paired setter takes the same key. Only ifindex is numeric;
 * the rest, including mtu, speed-mbps and vpn-id, stay as text, so any numeric use needs parsing
 * by the caller.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extra keys in the JSON are dropped rather than raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiInterfaceModel
{
  private String  vdeviceName;
  private String  ifAdminStatus;
  private String  ifname;
  private String  afType;
  private String  ifOperStatus;
  /**
   * Boxed, so a missing ifindex is null, not zero.
   */
  private Integer ifindex;
  private String  mtu;
  /**
   * Bound from ip-address, not from an IPv4-specific key, so the field holds whatever that key
   * carries. The mask comes separately, from ipv4-subnet-mask into subnetString.
   */
  private String  ipv4Address;
  private String  speed;
  private String  portType;
  private String  encapType;
  private String  hwaddr;
  /**
   * Kept as a String here, unlike the Integer vpn-id in the event model; no numeric parsing is
   * done in this class.
   */
  private String  vpnId;
  private String  subnetString;

  @JsonProperty("vdevice-name")
  public String getVdeviceName()
  {
    return vdeviceName;
  }

  public void setVdeviceName(String vdeviceName)
  {
    this.vdeviceName = vdeviceName;
  }

  @JsonProperty("if-admin-status")
  public String getIfAdminStatus()
  {
    return ifAdminStatus;
  }

  public void setIfAdminStatus(String ifAdminStatus)
  {
    this.ifAdminStatus = ifAdminStatus;
  }

  @JsonProperty("ifname")
  public String getIfname()
  {
    return ifname;
  }

  public void setIfname(String ifname)
  {
    this.ifname = ifname;
  }

  @JsonProperty("af-type")
  public String getAfType()
  {
    return afType;
  }

  public void setAfType(String afType)
  {
    this.afType = afType;
  }

  @JsonProperty("if-oper-status")
  public String getIfOperStatus()
  {
    return ifOperStatus;
  }

  public void setIfOperStatus(String ifOperStatus)
  {
    this.ifOperStatus = ifOperStatus;
  }

  @JsonProperty("ifindex")
  public Integer getIfindex()
  {
    return ifindex;
  }

  public void setIfindex(Integer ifindex)
  {
    this.ifindex = ifindex;
  }

  @JsonProperty("mtu")
  public String getMtu()
  {
    return mtu;
  }

  public void setMtu(String mtu)
  {
    this.mtu = mtu;
  }

  @JsonProperty("ip-address")
  public String getIpv4Address()
  {
    return ipv4Address;
  }

  public void setIpv4Address(String ipv4Address)
  {
    this.ipv4Address = ipv4Address;
  }

  @JsonProperty("speed-mbps")
  public String getSpeed()
  {
    return speed;
  }

  public void setSpeed(String speed)
  {
    this.speed = speed;
  }

  @JsonProperty("port-type")
  public String getPortType()
  {
    return portType;
  }

  public void setPortType(String portType)
  {
    this.portType = portType;
  }

  @JsonProperty("encap-type")
  public String getEncapType()
  {
    return encapType;
  }

  public void setEncapType(String encapType)
  {
    this.encapType = encapType;
  }

  @JsonProperty("hwaddr")
  public String getHwaddr()
  {
    return hwaddr;
  }

  public void setHwaddr(String hwaddr)
  {
    this.hwaddr = hwaddr;
  }

  @JsonProperty("vpn-id")
  public String getVpnId()
  {
    return vpnId;
  }

  public void setVpnId(String vpnId)
  {
    this.vpnId = vpnId;
  }

  @JsonProperty("ipv4-subnet-mask")
  public String getSubnetString()
  {
    return subnetString;
  }

  public void setSubnetString(String subnetString)
  {
    this.subnetString = subnetString;
  }

  @Override
  public String toString()
  {
    // Prints the fields in a fixed order, with subnet placed right after the address rather than
    // in field order; null fields show as null.
    return "vDeviceName: " + vdeviceName + ", ifAdminStatus: " + ifAdminStatus + ", ifname: " + ifname + ", afType: " + afType + ", ifOperStatus: " + ifOperStatus + ", ifindex: " + ifindex + ", mtu: " + mtu
            + ", ipv4Address: " + ipv4Address
            + ", subnet: " + subnetString
            + ", speed: " + speed + ", portType: " + portType
            + ", encapType: " + encapType + ", hwaddr: " + hwaddr + ", vpnId: " + vpnId;
  }
}
