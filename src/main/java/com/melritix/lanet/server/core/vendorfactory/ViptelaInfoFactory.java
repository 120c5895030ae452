/*
 * Supplies the Viptela-specific parts of device lookup: interface names come from the Viptela
 * interface MIB, while descriptions use the standard ifDescr. The OS version is read from the
 * Viptela system status version object and parsed with a major.minor pattern. retrieveOSVersion
 * builds its target through getVendorOSTarget and hands the text to parseVersionString, returning
 * a zero version when the read or the parse fails.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.os.ViptelaOS;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.mib.ViptelaMib;
import com.melritix.lanet.server.core.setup.SnmpEngine;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViptelaInfoFactory extends BaseInfoFactory {

	/**
	 * Holds the raw version text; it is set to empty before the query, so the device is queried at
	 * most once per instance.
	 */
	private String versionString;
	/**
	 * Must match the whole string: "18.4.1" gives major 18, minor 4 and the rest ".1", "18.4"
	 * leaves the rest empty, and "v18.4" does not match.
	 */
	private static final String REG_EX_OS_PATTERN = "(\\d+)\\.(\\d+)(.*)?";
	private static final Pattern VIPTELA_OS_PATTERN = Pattern.compile(REG_EX_OS_PATTERN);
	/**
	 * Version 0.0, returned instead of null when the version cannot be read or parsed.
	 */
	private static final OS NON_VERSION = new BaseOS(0, 0);
	private static final Logger LOGGER = LogManager.getLogger();

	ViptelaInfoFactory(SnmpEngine snmpEngine, Vendor vendor) {
		super(snmpEngine, vendor);
	}

	@Override
	Oid getInterfaceNameOid() {
		return ViptelaMib.vInterfaceIfname.getOid();
	}

	@Override
	Oid getInterfaceDescriptionOid() {
		// The standard ifDescr MIB is used to retrieve the interface description
		return SnmpValues.ifDescr.getOid();
	}

	/**
	 * This method should return oid of minimum target to get OS Version
	 *
	 * @return SnmpTarget
	 */
	@Override
	SnmpTarget getVendorOSTarget() {
		SnmpTarget snmpTarget = snmpEngine.setupSNMP();
		// The .0 suffix addresses the scalar instance of the version object.
		snmpTarget.setOid(ViptelaMib.vSystemStatusVersion.getOid().append(0));
		return snmpTarget;
	}

	@Override
	OS retrieveOSVersion() {

		if (versionString == null && snmpEngine.getEngineStatus() == EngineStatus.OK && versionString == null) {
			versionString = "";
			SnmpTarget snmpTarget = getVendorOSTarget();
			try {
				versionString = snmpTarget.getVarString();
				LOGGER.debug("OS String = {}", versionString);
				if (versionString != null) {
					return parseVersionString(versionString);
				}
			} catch (SnmpException ex) {
				LOGGER.warn("Retrieve Viptela OS error " + snmpTarget.getDestinationAddress(), ex);
			} catch (ParseException pe) {
				LOGGER.warn(" Viptela OS parse error " + snmpTarget.getDestinationAddress(), pe);
			}
		}

		return NON_VERSION;
	}

	@Override
	String getVersionRegExString() {
		return REG_EX_OS_PATTERN;
	}

	@Override
	OS parseVersionString(String versionString) throws ParseException {
		Matcher matcher = VIPTELA_OS_PATTERN.matcher(versionString);

		// matches() requires the whole string to fit the pattern, so text before the major number
		// makes it fail.
		if (!matcher.matches()) {
			throw new ParseException("not a valid ios version string: " + versionString);
		}

		int major = Integer.parseInt(matcher.group(1));
		int minor = Integer.parseInt(matcher.group(2));
		String indiv = matcher.group(3);
		return new ViptelaOS(major, minor, indiv, versionString);
	}
}
