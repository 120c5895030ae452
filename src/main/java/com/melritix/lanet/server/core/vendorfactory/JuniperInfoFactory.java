/*
 * Juniper variant: it picks the "Version x.y(n)..." token out of sysDescr, requires it to match
 * the base's anchored PATTERN exactly, and builds a JuniperOS holding all six parts plus the raw
 * token. Interface names come from ifName, descriptions from ifDescr.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.JuniperOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.setup.SnmpEngine;

import java.util.regex.Matcher;

public class JuniperInfoFactory extends BaseInfoFactory {

    JuniperInfoFactory(SnmpEngine snmpEngine, Vendor vendor) {
        super(snmpEngine, vendor);
    }

    @Override
    String getVersionRegExString() {
        // find() in retrieveOSVersion locates this anywhere in sysDescr; the optional trailing
        // letters and digits stop at the first other character, such as a comma.
        return "Version\\s+((\\d+)\\.(\\d+)\\((\\d+)([A-Za-z]+)?\\)([A-Za-z]+)?([0-9]+)?)";
    }

    @Override
    OS parseVersionString(final String versionString) throws ParseException {
        final Matcher m = PATTERN.matcher(versionString);
        if (m.matches()) {
            final int major = Integer.parseInt(m.group(1));
            final int minor = Integer.parseInt(m.group(2));
            final String indiv = m.group(3);
            final String indivSuffix = m.group(4);
            final String featureId = m.group(5);
            final String featureSuffixString = m.group(6);

            // Group 6 is never null after a match; an empty run gives null, while "3" gives 3.
            Integer featureSuffix = featureSuffixString.isEmpty() ? null : Integer.parseInt(featureSuffixString);
            return new JuniperOS(major, minor, indiv, indivSuffix, featureId, featureSuffix, versionString);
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
