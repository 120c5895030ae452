/*
 * JAXB binding for an XML document whose root element is NBAR2-Taxonomy, exposing its repeated
 * protocol elements as a list of Protocol objects.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "NBAR2-Taxonomy")
public final class Nbar2Taxonomy {

  private List<Protocol> protocols;
  
  public List<Protocol> getProtocols() {
      return protocols;
  }
  
  @XmlElement(name = "protocol")
  public void setProtocols(List<Protocol> protocols) {
      this.protocols = protocols;
  }
}
