// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
// The five-tuple of a flow, as carried by the flow notifications.
package cisco.params.xml.ns.yang.medianet_flows;

import cisco.params.xml.ns.yang.medianet_base.IpProtocol;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sourceIp", "destinationIp", "sourcePort", "destinationPort", "ipProtocol"})
public class FlowDescriptor {

    @XmlElement(name = "source-ip")
    protected String sourceIp;

    @XmlElement(name = "destination-ip")
    protected String destinationIp;

    @XmlElement(name = "source-port")
    protected int sourcePort;

    @XmlElement(name = "destination-port")
    protected int destinationPort;

    @XmlElement(name = "ip-protocol")
    protected IpProtocol ipProtocol;

    public String getSourceIp() {
        return sourceIp;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public IpProtocol getIpProtocol() {
        return ipProtocol;
    }
}
