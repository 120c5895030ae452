/*
 * SNMPv3 recipient element that adds a security name, authentication and encryption protocols and
 * two passwords to the inherited address and port. Building it from a Snmp3ConnectionInfo encrypts
 * both passwords with ConfigPropNodeEncryptionUtils, so the XML holds the encrypted strings.
 * convertToConnectionInfo decrypts them again, so a write followed by a read gives back the
 * original passwords. getVersion reports V3.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@XmlAccessorType(value = XmlAccessType.FIELD)
public class SnmpV3ConnectionInfoXmlElement extends SnmpConnectionInfoXmlElement {

	private static final Logger LOGGER = LogManager.getLogger();

	@XmlElement(name = "securityName")
	private String securityName;

	@XmlElement(name = "authProtocol")
	private SnmpAuthProtocol authProtocol;

	@XmlElement(name = "encProtocol")
	private SnmpEncProtocol encProtocol;

	@XmlElement(name = "authPassword")
	private String authPassword;

	@XmlElement(name = "encPassword")
	private String encPassword;

	/**
	 * JAXB constructor: the password fields receive the encrypted text straight from the XML.
	 */
	public SnmpV3ConnectionInfoXmlElement() {
	}

	public SnmpV3ConnectionInfoXmlElement(Snmp3ConnectionInfo snmp3ConnectionInfo) {
		super(snmp3ConnectionInfo);
		this.securityName = snmp3ConnectionInfo.getSecurityName();
		this.authProtocol = snmp3ConnectionInfo.getAuthProtocol();
		this.encProtocol = snmp3ConnectionInfo.getEncProtocol();
		// Each password is encrypted on its own, before it is stored, so neither field ever holds
		// the plain value passed in.
		this.authPassword = ConfigPropNodeEncryptionUtils.encryptString(snmp3ConnectionInfo.getAuthPassword());
		this.encPassword = ConfigPropNodeEncryptionUtils.encryptString(snmp3ConnectionInfo.getEncPassword());
	}

	@Override
	public SnmpConnectionInfo convertToConnectionInfo() throws Exception {
		// Decrypts the auth password and the encryption password in the same argument positions
		// the Snmp3ConnectionInfo constructor used to supply them. A decryption failure propagates
		// as the declared Exception.
		return new Snmp3ConnectionInfo(address, port, securityName, authProtocol,
			encProtocol, ConfigPropNodeEncryptionUtils.decryptString(authPassword),
			ConfigPropNodeEncryptionUtils.decryptString(encPassword));
	}

	@Override
	public SnmpVersion getVersion() {
		return SnmpVersion.V3;
	}

	public String getSecurityName() {
		return securityName;
	}

	public SnmpAuthProtocol getAuthProtocol() {
		return authProtocol;
	}

	public SnmpEncProtocol getEncProtocol() {
		return encProtocol;
	}

	/**
	 * Returns the stored encrypted text, not the plain password. Use convertToConnectionInfo to
	 * get the decrypted value.
	 */
	public String getAuthPassword() {
		return authPassword;
	}

	public String getEncPassword() {
		return encPassword;
	}
}
