/*
 * SNMPv2c recipient element that adds a community string to the inherited address and port.
 * convertToConnectionInfo rebuilds an Snmp2ConnectionInfo from those three fields, and getVersion
 * reports V2C.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(value = XmlAccessType.FIELD)
public class SnmpV2ConnectionInfoXmlElement extends SnmpConnectionInfoXmlElement {

    @XmlElement(name = "communityString")
    private String communityString;

    /**
     * JAXB constructor: all three fields stay null until unmarshalling fills them.
     */
    public SnmpV2ConnectionInfoXmlElement() {
    }

    public SnmpV2ConnectionInfoXmlElement(Snmp2ConnectionInfo snmpConnectionInfo) {
        super(snmpConnectionInfo);
        this.address = snmpConnectionInfo.getAddress();
        this.port = snmpConnectionInfo.getPort();
        // The community string is stored as given, so it appears in the XML exactly as the
        // connection info returned it.
        this.communityString = snmpConnectionInfo.getCommunityString();
    }

    public String getCommunityString() {
        return communityString;
    }

    @Override
    public SnmpConnectionInfo convertToConnectionInfo() throws Exception {
        // Whatever JAXB left in the fields is passed on unchanged, including null for elements
        // missing from the XML.
        return new Snmp2ConnectionInfo(address, port, communityString);
    }

	@Override
	public SnmpVersion getVersion() {
		return SnmpVersion.V2C;
	}
}
