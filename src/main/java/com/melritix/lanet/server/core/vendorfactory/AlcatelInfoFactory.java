/*
 * Alcatel variant of the SNMP info factory. It reads the serial from the vendor serial OID as
 * given. It finds a "Version x.y(n)..." token in the system description with its own regex, then
 * turns that token into a CiscoOS by matching it against the base class's anchored PATTERN.
 * Interface names come from ifName and descriptions from ifDescr.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.setup.SnmpEngine;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.util.regex.Matcher;

public class AlcatelInfoFactory extends BaseInfoFactory {

    AlcatelInfoFactory(SnmpEngine snmpEngine, Vendor vendor) {
        super(snmpEngine, vendor);
    }

    @Override
    SnmpTarget getSerialNumberTarget() {
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();
        // Unlike the base version, no .0 instance index is appended, so the vendor serial OID is
        // queried exactly as the Vendor supplies it.
        snmpTarget.setOid(this.vendor.getVendorSerialOid());
        return snmpTarget;
    }

    @Override
    String getVersionRegExString() {
        // Group 1 spans the whole version token and is what retrieveOSVersion hands to
        // parseVersionString; for "Version 12.2(55)SE5, RELEASE" it is "12.2(55)SE5".
        return "Version\\s+((\\d+)\\.(\\d+)\\((\\d+)([A-Za-z]+)?\\)([A-Za-z]+)?([0-9]+)?)";
    }

    @Override
    OS parseVersionString(String versionString) throws ParseException {
        final Matcher m = PATTERN.matcher(versionString);
        if (m.matches()) {
            final int major = Integer.parseInt(m.group(1));
            final int minor = Integer.parseInt(m.group(2));
            // 3: Individual
            String indiv = m.group(3);
            // 4: Individual suffix
            String indivSuffix = m.group(4);
            // 5: Feature identifier
            String featureId = m.group(5);
            // 6: Feature suffix
            final String featureSuffixString = m.group(6);

            if (indiv != null) {
                indiv = new String(indiv);
            }
            if (indivSuffix != null) {
                indivSuffix = new String(indivSuffix);
            }
            if (featureId != null) {
                featureId = new String(featureId);
            }

            // Groups 4 to 6 of PATTERN use *, so after a match they are empty rather than null.
            // "12.2(55)SE5" gives major 12, minor 2, indiv "55", indivSuffix "", featureId "SE"
            // and featureSuffix 5, while an empty digit run gives null.
            Integer featureSuffix = featureSuffixString.isEmpty() ? null : Integer.parseInt(featureSuffixString);
            return new CiscoOS(major, minor, indiv, indivSuffix, featureId, featureSuffix, versionString);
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
