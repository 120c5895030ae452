package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.HostStatsType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Mirrors Input.MonitorDescriptor field for field and adds a trailing any list, so this root form
 * keeps extra children that the nested form drops. propOrder must name each mapped field, or
 * JAXBContext creation fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "monitorInterval",
    "hostStatsType",
    "sourceIp",
    "destinationIp",
    "sourcePort",
    "destinationPort",
    "ipProtocol",
    "flowStatsType",
    "any"
})
@XmlRootElement(name = "monitor-descriptor")
public class MonitorDescriptor {

    // The only required child, held as text with no numeric parsing or range check; if absent it
    // is null unless a schema is set on the unmarshaller.
    @XmlElement(name = "monitor-interval", required = true)
    protected String monitorInterval;
    // Optional children are null when absent and are then omitted on marshal.
    @XmlElement(name = "host-stats-type")
    protected HostStatsType hostStatsType;
    @XmlElement(name = "source-ip")
    protected String sourceIp;
    @XmlElement(name = "destination-ip")
    protected String destinationIp;
    // Integer rather than int, so a missing port stays null instead of reading as 0; the 0 to
    // 65535 port range is not enforced here.
    @XmlElement(name = "source-port")
    protected Integer sourcePort;
    @XmlElement(name = "destination-port")
    protected Integer destinationPort;
    @XmlElement(name = "ip-protocol")
    protected IpProtocol ipProtocol;
    @XmlElement(name = "flow-stats-type")
    protected FlowStatsType flowStatsType;
    // Holds elements after flow-stats-type; lax keeps recognised ones as bound objects and the
    // rest as DOM elements, so they survive a round trip.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Monitoring interval
     *
     */
    public String getMonitorInterval() {
        return monitorInterval;
    }

    /**
     * Définit la valeur de la propriété monitorInterval.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setMonitorInterval(String value) {
        monitorInterval = value;
    }

    /**
     * Obtient la valeur de la propriété hostStatsType.
     *
     * @return possible object is
     * {@link HostStatsType }
     *
     */
    public HostStatsType getHostStatsType() {
        return hostStatsType;
    }

    /**
     * Définit la valeur de la propriété hostStatsType.
     *
     * @param value
     * allowed object is
     * {@link HostStatsType }
     *
     */
    public void setHostStatsType(HostStatsType value) {
        hostStatsType = value;
    }

    /**
     * Source IP address
     *
     */
    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * Définit la valeur de la propriété sourceIp.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setSourceIp(String value) {
        sourceIp = value;
    }

    /**
     * Destination IP address
     *
     */
    public String getDestinationIp() {
        return destinationIp;
    }

    /**
     * Définit la valeur de la propriété destinationIp.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setDestinationIp(String value) {
        destinationIp = value;
    }

    /**
     * Source port
     *
     */
    public Integer getSourcePort() {
        return sourcePort;
    }

    /**
     * Définit la valeur de la propriété sourcePort.
     *
     * @param value
     * allowed object is
     * {@link Integer }
     *
     */
    public void setSourcePort(Integer value) {
        sourcePort = value;
    }

    /**
     * Destination port
     *
     */
    public Integer getDestinationPort() {
        return destinationPort;
    }

    /**
     * Définit la valeur de la propriété destinationPort.
     *
     * @param value
     * allowed object is
     * {@link Integer }
     *
     */
    public void setDestinationPort(Integer value) {
        destinationPort = value;
    }

    /**
     * Obtient la valeur de la propriété ipProtocol.
     *
     * @return possible object is
     * {@link IpProtocol }
     *
     */
    public IpProtocol getIpProtocol() {
        return ipProtocol;
    }

    /**
     * Définit la valeur de la propriété ipProtocol.
     *
     * @param value
     * allowed object is
     * {@link IpProtocol }
     *
     */
    public void setIpProtocol(IpProtocol value) {
        ipProtocol = value;
    }

    /**
     * Obtient la valeur de la propriété flowStatsType.
     *
     * @return possible object is
     * {@link FlowStatsType }
     *
     */
    public FlowStatsType getFlowStatsType() {
        return flowStatsType;
    }

    /**
     * Définit la valeur de la propriété flowStatsType.
     *
     * @param value
     * allowed object is
     * {@link FlowStatsType }
     *
     */
    public void setFlowStatsType(FlowStatsType value) {
        flowStatsType = value;
    }

    /**
     * Gets the value of the any property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     *
     *
     */
    public List<Object> getAny() {
        // Created lazily; callers may add to the returned live list without a null check.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
