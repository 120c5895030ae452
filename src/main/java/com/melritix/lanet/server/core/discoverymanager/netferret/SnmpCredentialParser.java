package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionParams;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionParams;
import com.melritix.lanet.commons.core.snmp.Snmp3Credentials;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.logikos.discovery.factory.AtiEntityOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gets corresponding Connection Info Object from the SNMP Credential
 */

public class SnmpCredentialParser
{
	private static final Logger LOGGER = LogManager.getLogger();

	public SnmpCredentialParser() {
	}

	/**
	 * Parse Connection Info from SNMPCredential Object of the Entity Order Shipment
	 *
	 * @param shipmentIpAddress Ip Address of the shipment
	 * @param snmpCredentialEntity SNMPCredential Entity Order Object from where the credential properties are obtained
	 * @return ConnectionInfo The Connecton Info Object obtained from the entity orders
	 */

	public static ConnectionInfo parse(Ipv4Address shipmentIpAddress, AtiEntityOrder snmpCredentialEntity)
	{

		ValidationUtils.checkNull(shipmentIpAddress);
		ValidationUtils.checkNull(snmpCredentialEntity);

		// A missing version reads as 0 and goes to the unsupported-version branch.
		int snmpVersion = NetFerretParsingUtils.extractIntOrZero(snmpCredentialEntity, "version");
        // -1 marks a missing port. Without a port no connection info is built.
        int snmpPort = NetFerretParsingUtils.extractIntOrDefault(snmpCredentialEntity, "port", -1);
        if (snmpPort != -1) {
	        // Only versions 2 and 3 are handled. Every failure path logs a warning and returns
	        // null instead of throwing.
	        if (snmpVersion == 2)
	        	return getSnmp2ConnectionInfo(shipmentIpAddress, snmpPort, snmpCredentialEntity);
	        else if (snmpVersion == 3)
	        	return getSnmp3ConnectionInfo(shipmentIpAddress, snmpPort, snmpCredentialEntity);
	        else {
				LOGGER.warn("SNMPCredential object in the shipment of the discovered SNMP device using NetFerret has SNMP version other than 2,3. "
						+ "SNMP Version :" + snmpVersion);
				return null;
	        }
		} else {
			LOGGER.warn("SNMP port not found in the SNMPCredential object in the shipment of the discovered SNMP device using NetFerret.");
			return null;
		}
	}

	/**
	 * Creates SNMP Version-2 Connection Info Object from the SNMPCredential Entity Order Shipment
	 *
	 * @param ipAddress IP Address of the shipment
	 * @param snmpPort SNMP port of the shipment
	 * @param snmpCredentialEntity SNMPCredential Entity Order Object from where the credential properties are obtained
	 * @return ConnectionInfo Connection Info Object
	 */

	public static ConnectionInfo getSnmp2ConnectionInfo(Ipv4Address ipAddress, int snmpPort, AtiEntityOrder snmpCredentialEntity) {

		ValidationUtils.checkNull(ipAddress);
		ValidationUtils.checkNull(snmpCredentialEntity);

		// v2c needs a community string. Without one the result is null.
		String communityString = NetFerretParsingUtils.extractStringOrNull(snmpCredentialEntity, "community");
        if (communityString != null) {
	        	return new ConnectionInfo(new Snmp2ConnectionInfo(ipAddress, new Snmp2ConnectionParams(snmpPort, communityString)));
        } else {
	        	LOGGER.warn("SNMPCredential object in the shipment of the discovered SNMP v2c device using NetFerret has Community String as null.");
	        	return null;
        }
    }

	/**
	 * Creates SNMP Version-3 Connection Info Object from the SNMPCredential Entity Order Object of the Shipment
	 *
	 * @param ipAddress IP Address of the shipment
	 * @param snmpPort SNMP port of the shipment
	 * @param snmpCredentialEntity SNMPCredential Entity Order Object from where the credential properties are obtained
	 * @return ConnectionInfo Connection Info Object
	 */

	public static ConnectionInfo getSnmp3ConnectionInfo(Ipv4Address ipAddress, int snmpPort, AtiEntityOrder snmpCredentialEntity) {

		ValidationUtils.checkNull(ipAddress);
		ValidationUtils.checkNull(snmpCredentialEntity);

        String snmpV3UserName = NetFerretParsingUtils.extractStringOrNull(snmpCredentialEntity, "userName");
		// The auth and priv strings are mapped to protocols. An absent string can give null, which
		// some branches below accept in the same place as NONE.
		SnmpAuthProtocol authProtocol = NetFerretParsingUtils.getSnmpAuthProtocolFromString(NetFerretParsingUtils.extractStringOrNull(snmpCredentialEntity, "authProtocol"));
		SnmpEncProtocol privProtocol = NetFerretParsingUtils.getSnmpPrivProtocolFromString(NetFerretParsingUtils.extractStringOrNull(snmpCredentialEntity, "privProtocol"));

		if (snmpV3UserName != null) {
			// noAuthNoPriv applies when both protocols are absent or both are NONE. The
			// credentials carry no passwords.
			if (((authProtocol == null) && (privProtocol == null)) || ((authProtocol == SnmpAuthProtocol.NONE) && (privProtocol == SnmpEncProtocol.NONE))) {
				return new ConnectionInfo(new Snmp3ConnectionInfo(ipAddress, new Snmp3ConnectionParams(snmpPort, snmpV3UserName, SnmpAuthProtocol.NONE, SnmpEncProtocol.NONE), new Snmp3Credentials(null, null)));
			} else if ((authProtocol != null) && (privProtocol == null) || ((authProtocol != SnmpAuthProtocol.NONE) && (privProtocol == SnmpEncProtocol.NONE))) {
					String authPwd = NetFerretParsingUtils.extractStringOrNull(snmpCredentialEntity, "authPwd");
					// authNoPriv needs an auth password and an auth protocol other than NONE.
					// Privacy is forced to NONE.
					if ((authPwd != null) && (authProtocol != null) && (authProtocol != SnmpAuthProtocol.NONE)) {
						return new ConnectionInfo(new Snmp3ConnectionInfo(ipAddress, new Snmp3ConnectionParams(snmpPort, snmpV3UserName, authProtocol, SnmpEncProtocol.NONE), new Snmp3Credentials(authPwd, null)));
					} else {
						// passwords are masked, only their presence is logged
						LOGGER.warn("SNMPCredential object in the shipment has unacceptable values (\"None\" and/or \"null\"). "
								+ "AuthProtocol : " + (authProtocol == null ? null : authProtocol.getDisplayName()) + "AuthPassword : " + (authPwd == null ? null : "****"));
						return null;
					}
			} else {
				// Every remaining combination is treated as authPriv. Both passwords are required,
				// and neither protocol may be NONE.
				String authPwd = NetFerretParsingUtils.extractStringOrNull(snmpCredentialEntity, "authPwd");
				String privPwd = NetFerretParsingUtils.extractStringOrNull(snmpCredentialEntity, "privPwd");
				if ((authPwd != null) && (privPwd != null) && (authProtocol != null) && (authProtocol != SnmpAuthProtocol.NONE) && (privProtocol != SnmpEncProtocol.NONE)) {
					return new ConnectionInfo( new Snmp3ConnectionInfo(ipAddress, new Snmp3ConnectionParams(snmpPort, snmpV3UserName, authProtocol, privProtocol), new Snmp3Credentials(authPwd, privPwd)));
				} else {
					// passwords are masked, only their presence is logged
					LOGGER.warn("SNMPCredential object in the shipment has unacceptable values (\"None\" and/or \"null\"). "
						+ "AuthProtocol : " + (authProtocol == null ? null : authProtocol.getDisplayName()) + " AuthPassword : " + (authPwd == null ? null : "****")
						+ " PrivProtocol : " + (privProtocol == null ? null : privProtocol.getDisplayName()) + " PrivPassword : " + (privPwd == null ? null : "****"));
					return null;
				}
			}
		} else {
			// A username is required at every v3 security level.
			LOGGER.warn("SNMPv3 username not found in the SNMPCredential object in the shipment of the discovered SNMP device using NetFerret");
			return null;
		}
    }
}
