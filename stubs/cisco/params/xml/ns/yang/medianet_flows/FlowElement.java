// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.medianet_flows;

import cisco.params.xml.ns.yang.medianet_base.IpProtocol;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"flowId", "observedFlowId", "sourceIp", "destinationIp", "sourcePort", "destinationPort", "ipProtocol"})
@XmlRootElement(name = "flow-element")
public class FlowElement {

    @XmlElement(name = "flow-id")
    protected BigInteger flowId;

    @XmlElement(name = "observed-flow-id")
    protected BigInteger observedFlowId;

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

    public BigInteger getFlowId() {
        return flowId;
    }

    public BigInteger getObservedFlowId() {
        return observedFlowId;
    }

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
