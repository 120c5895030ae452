/*
 * HP variant: a "Version x.y(n)..." token in sysDescr is checked against the base's anchored
 * PATTERN and split into a JuniperOS. ifName serves as both interface name and interface
 * description.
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

public class HpInfoFactory extends BaseInfoFactory {


    HpInfoFactory(SnmpEngine snmpEngine, Vendor vendor) {
        super(snmpEngine, vendor);
    }

    @Override
    String getVersionRegExString() {
        // Group 1 is the token passed on; "Version 7.1(3)" yields "7.1(3)", since the trailing
        // letter and digit groups are optional.
        return "Version\\s+((\\d+)\\.(\\d+)\\((\\d+)([A-Za-z]+)?\\)([A-Za-z]+)?([0-9]+)?)";
    }

    @Override
    OS parseVersionString(String versionString) throws ParseException {
        final Matcher m = PATTERN.matcher(versionString);
        if(m.matches()){
            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));
            String indiv = m.group(3);          // 3: Individual
            String indivSuffix = m.group(4);    // 4: Individual suffix
            String featureId = m.group(5);      // 5: Feature identifier
            String featureSuffixString = m.group(6); // 6: Feature suffix

            // An empty trailing digit run maps to null, so "7.1(3)" gives indiv "3", empty
            // indivSuffix and featureId, and featureSuffix null.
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
        // Returns ifName, the same OID as getInterfaceNameOid, unlike the other factories here,
        // which use ifDescr or ifAlias for descriptions.
        return SnmpValues.ifName.getOid();
    }
}
