/*
 * Cisco variant: the version token is whatever follows "Version" up to a comma or whitespace, and
 * its parsing is left to CiscoOS.parse. Interface names come from ifDescr and descriptions from
 * ifAlias.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.setup.SnmpEngine;

public class CiscoInfoFactory extends BaseInfoFactory {

    /**
     * Case-insensitive; for "... Version 15.0(2)SE4, RELEASE ..." group 1 is "15.0(2)SE4", which
     * is handed to CiscoOS.parse.
     */
    public static final String CISCO_VERSION_REGEX = "(?i)Version\\s+([^,\\s]*)";

    public CiscoInfoFactory(final SnmpEngine snmpEngine, final Vendor vendor) {
        super(snmpEngine, vendor);
    }

    @Override
    String getVersionRegExString() {
        return CISCO_VERSION_REGEX;
    }

    @Override
    OS parseVersionString(String versionString) throws ParseException {
        return CiscoOS.parse(versionString);
    }

    @Override
    Oid getInterfaceNameOid() {
        return SnmpValues.ifDescr.getOid();
    }

    @Override
    Oid getInterfaceDescriptionOid() {
        return SnmpValues.ifAlias.getOid();
    }
}
