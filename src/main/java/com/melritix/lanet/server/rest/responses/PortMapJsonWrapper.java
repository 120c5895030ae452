/*
 * Mutable holder pairing a set of protocol names with a list of port range strings, filled either
 * through the two-argument constructor or through the no-argument constructor plus setters.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.List;
import java.util.Set;

public class PortMapJsonWrapper {

  private Set<String> protocols;
  private List<String> portRanges;

  public PortMapJsonWrapper() {
  }

  public PortMapJsonWrapper(Set<String> protocols, List<String> portRanges) {
    // Stores the caller's collections directly, with no copy.
    this.protocols = protocols;
    this.portRanges = portRanges;
  }

  public Set<String> getProtocols() {
    return protocols;
  }

  public void setProtocol(Set<String> protocols) {
    this.protocols = protocols;
  }

  public List<String> getPortRanges() {
    return portRanges;
  }

  public void setPortRanges(List<String> portRanges) {
    this.portRanges = portRanges;
  }

}
