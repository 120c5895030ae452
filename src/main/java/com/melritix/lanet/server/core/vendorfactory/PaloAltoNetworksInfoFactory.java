/*
 * Reads a firewall's software version over SNMP from the panSysSwVersion scalar and parses it into
 * a PanOS. retrieveOSVersion gets its target from getVendorOSTarget, fetches the string and
 * delegates to parseVersionString. The versionString field records that a read was attempted, so
 * the device is queried at most once per instance while the engine is OK. Interface names and
 * descriptions use the standard ifName and ifDescr columns.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.os.PanOS;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.setup.SnmpEngine;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaloAltoNetworksInfoFactory extends BaseInfoFactory {

    /**
     * Null until the first attempt; the empty string is stored before the read so that an SNMP or
     * parse failure stops further attempts.
     */
    private String versionString;

    private static final String REG_EX_OS_PATTERN = "(\\d+)\\.(\\d+)(.*)?";

    private static final Pattern PAN_OS_PATTERN = Pattern.compile(REG_EX_OS_PATTERN);

    /**
     * Version 0.0 fallback for every path that does not return a parsed PanOS.
     */
    private static final OS NON_VERSION = new BaseOS(0, 0);

    private static final Logger LOGGER = LogManager.getLogger();

    PaloAltoNetworksInfoFactory(SnmpEngine snmpEngine, Vendor vendor) {
        super(snmpEngine, vendor);
    }

    @Override
    Oid getInterfaceNameOid() {
        return SnmpValues.ifName.getOid();
    }

    @Override
    Oid getInterfaceDescriptionOid() {
        return SnmpValues.ifDescr.getOid();
    }

    @Override
    SnmpTarget getVendorOSTarget() {
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();
        // The trailing 0 selects the scalar instance of panSysSwVersion.
        snmpTarget.setOid(SnmpValues.panSysSwVersion.getOid().append(0));
        return snmpTarget;
    }
    @Override
    OS retrieveOSVersion() {
        // Once versionString is non-null, calls skip the query and return NON_VERSION, including
        // after an earlier successful parse.
        if (versionString == null && snmpEngine.getEngineStatus() == EngineStatus.OK) {
            if (versionString == null) {
                versionString = "";
                SnmpTarget snmpTarget = getVendorOSTarget();
                try {
                    versionString = snmpTarget.getVarString();
                    LOGGER.debug("OS String = {}", versionString);
                    // If the read yields null, versionString returns to null and a later call can
                    // retry.
                    if (versionString != null) {
                        return parseVersionString(versionString);
                    }
                } catch (SnmpException ex) {
                    LOGGER.warn("Retrieve Pan OS error " + snmpTarget.getDestinationAddress(), ex);
                } catch (ParseException pe) {
                    // Both failure paths log the target address with the exception and then fall
                    // through to NON_VERSION.
                    LOGGER.warn(" Pan OS parse error " + snmpTarget.getDestinationAddress(), pe);
                }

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
        Matcher matcher = PAN_OS_PATTERN.matcher(versionString);
        // The whole string must match: "10.1.9-h3" gives major 10, minor 1 and indiv ".9-h3";
        // anything not starting with digits, a dot and digits throws.
        if (!matcher.matches()) {
            throw new ParseException("not a valid ios version string: " + versionString);
        }
        // Digits too large for an int cause NumberFormatException here rather than ParseException.
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        String indiv = matcher.group(3);
        return new PanOS(major, minor, indiv, versionString);
    }
}
