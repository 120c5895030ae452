/*
 * Base JAXB element for an SNMP recipient, holding the IPv4 address as ipAddress (through
 * Ipv4XmlTypeAdapter) and the port. Subclasses add the fields for their SNMP version, report that
 * version, and rebuild an SnmpConnectionInfo through convertToConnectionInfo.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public abstract class SnmpConnectionInfoXmlElement {

    @XmlJavaTypeAdapter(value = Ipv4XmlTypeAdapter.class)
    @XmlElement(name = "ipAddress")
    Ipv4Address address;

    @XmlElement(name = "port")
    protected Integer port;

    /**
     * Used by JAXB, which leaves address and port null until it fills them from XML.
     */
    public SnmpConnectionInfoXmlElement() {
    }

    /**
     * Copies address and port from the connection info; subclasses call this and then add their
     * own fields.
     */
    public SnmpConnectionInfoXmlElement(SnmpConnectionInfo snmpConnectionInfo) {
        ValidationUtils.checkNull(snmpConnectionInfo);
        this.address = snmpConnectionInfo.getAddress();
        this.port = snmpConnectionInfo.getPort();
    }

    public Integer getPort() {
        return port;
    }

    public Ipv4Address getAddress() {
        return address;
    }

    /**
     * Declared to throw Exception so subclasses can fail while rebuilding, as the V3 element can
     * when it decrypts its passwords.
     */
    public abstract SnmpConnectionInfo convertToConnectionInfo() throws Exception;
    public abstract SnmpVersion getVersion();
}
