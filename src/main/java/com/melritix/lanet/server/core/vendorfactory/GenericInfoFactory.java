/*
 * Fallback variant: it offers no serial target, reads a version token from sysDescr with a looser
 * regex and keeps only its major and minor numbers as a BaseOS. Interface names and descriptions
 * come from ifName and ifDescr.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.setup.SnmpEngine;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.util.regex.Matcher;

public class GenericInfoFactory extends BaseInfoFactory {


    GenericInfoFactory(SnmpEngine snmpEngine, Vendor vendor) {
        super(snmpEngine, vendor);
    }

	@Override
	SnmpTarget getSerialNumberTarget() {
		// With no target, retrieveSerialNumber substitutes the IP-and-time placeholder and logs a
		// warning whenever the engine is OK.
		return null;
	}

	@Override
    String getVersionRegExString() {
        // Groups 6 and 7 use * here, so the trailing letters and digits may be empty inside the
        // optional groups.
        return "Version\\s+((\\d+)\\.(\\d+)\\((\\d+)([A-Za-z]+)?\\)([A-Za-z]*)?([0-9]*)?)";
    }

    @Override
    OS parseVersionString(final String versionString) throws ParseException {
        final Matcher m = PATTERN.matcher(versionString);
        if(m.matches()){
            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));
            // Only groups 1 and 2 are used, so "12.2(55)SE5" becomes BaseOS(12, 2) and everything
            // after the minor number is dropped.
            return new BaseOS(major, minor);
        } else {
            throw new ParseException("not a valid ios version string: " + versionString);
        }
    }

    @Override
    Oid getInterfaceNameOid() {
        return SnmpValues.ifName.getOid();
    }


    @Override
    Oid getInterfaceDescriptionOid() {
        return SnmpValues.ifDescr.getOid();
    }
}
