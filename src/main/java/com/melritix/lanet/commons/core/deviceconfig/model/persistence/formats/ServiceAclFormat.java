/*
 * Serializes a ServiceAcl as an element with an acl-id attribute and a required
 * interface-service-port child that holds an InterfaceServicePort. The attribute is handled before
 * the child in both directions: newInstance reads acl-id and then the port, and write sets acl-id
 * and then adds the port element.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServiceAclFormat extends XmlFormat<ServiceAcl> {
  private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("acl-id");

  public ServiceAclFormat() {
    super(ServiceAcl.class);
  }

  @Override
  public ServiceAcl newInstance(InputElement in) throws XMLStreamException {
    in.restrictAttributes(SUPPORTED_ATTRIBUTES);
    final String aclId = in.getAttribute(String.class, "acl-id");
    // No fallback is passed, so the port child is read as required. acl-id is read before this
    // call because StAX exposes attributes only while on the start element.
    final InterfaceServicePort servicePort = in.getNextElement(InterfaceServicePort.class,
            "interface-service-port");

    return new ServiceAcl(servicePort, aclId);
  }

  @Override
  public void write(OutputElement out, ServiceAcl serviceAcl) throws XMLStreamException {
    out.setAttribute(String.class, "acl-id", serviceAcl.getAclId());
    final InterfaceServicePort port = serviceAcl.getServicePort();
    // The child is added after the attribute, because a StAX writer accepts attributes only before
    // the element's content begins.
    out.addElement(InterfaceServicePort.class, "interface-service-port", port);
  }

}
