/*
 * Extreme variant: it finds a "Version x.y(n)..." token in sysDescr, matches it against the base's
 * anchored PATTERN and builds a JuniperOS from its parts. ifName gives interface names and ifDescr
 * their descriptions.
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

public class ExtremeInfoFactory extends BaseInfoFactory {


    ExtremeInfoFactory(SnmpEngine snmpEngine, Vendor vendor) {
        super(snmpEngine, vendor);
    }

    @Override
    String getVersionRegExString() {
        // Only group 1, the full token, is used later; the inner groups just constrain what counts
        // as a version.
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
            // Example "15.0(2a)EX": major 15, minor 0, indiv "2", indivSuffix "a", featureId "EX",
            // and the empty digit run leaves featureSuffix null.
            final Integer featureSuffix = featureSuffixString.isEmpty() ? null : Integer.parseInt(featureSuffixString);

            return new JuniperOS(major, minor, indiv, indivSuffix, featureId, featureSuffix, versionString);
        } else {
            // A token that is not exactly in PATTERN's form becomes a ParseException, which
            // retrieveOSVersion turns into the 0.0 fallback.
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
