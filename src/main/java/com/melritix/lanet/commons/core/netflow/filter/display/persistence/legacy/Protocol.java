/*
 * Mutable record pairing an application name with an IP protocol and a port list that starts
 * empty.
 */
package com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy;

import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

/**
 * A legacy protocol.
 */
public class Protocol {

  public String application;
  public IpProtocol protocol;
  public PortList ports;

  public Protocol(String application, IpProtocol protocol) {
    ports = new PortList();
    this.application = application;
    this.protocol = protocol;
  }

  /**
   * Overload, not an override of Object.equals; it compares protocol and application and ignores
   * ports.
   */
  boolean equals(Protocol match) {
    return match.protocol.equals(protocol) && match.application.equals(application);
  }

  public String getPortListString() {
    return ports.toString();
  }

  @Override
  public synchronized String toString() {
    return application + "," + protocol.getDisplayName();
  }

  /**
   * Resolves a display name through StandardIpProtocol. A name that makes the lookup throw
   * IllegalArgumentException yields protocol number 0 instead of an error.
   */
  public static IpProtocol getProtocolByName(String name) {
    try {
      StandardIpProtocol p = StandardIpProtocol.getEnumForDisplayName(name, true);
      return new IpProtocol(p.getValue());
    } catch (IllegalArgumentException e) {
      return new IpProtocol(0);
    }
  }
}
