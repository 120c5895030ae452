package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * An SNMP v2c target that authenticates with a community string taken from the connection info.
 */
public class SnmpV2Target extends SnmpTarget {

    /**
     * Standard Constructor.
     *
     * @param snmp The Snmp object (SNMP Manager)
     * @param connectionInfo The SNMP connection information
     */
    public SnmpV2Target(LiveActionSnmp snmp, Snmp2ConnectionInfo connectionInfo) {
        // Uses a wrapper that adds no behaviour around get bulk requests.
        this(snmp, connectionInfo, new NoOpSnmpGetBulkWrapper());
    }

    /**
     * Standard Constructor.
     *
     * @param snmp The Snmp object (SNMP Manager)
     * @param connectionInfo The SNMP connection information
     * @param snmpWrapper The wrapper used for get bulk requests
     */
    public SnmpV2Target(LiveActionSnmp snmp, Snmp2ConnectionInfo connectionInfo, SnmpGetBulkWrapper snmpWrapper) {
        super(snmp, new CommunityTarget(), new PDU(), connectionInfo, snmpWrapper);
        // The super constructor must store the target first. This call then configures that same
        // CommunityTarget through the inherited field.
        initSnmp2Target((CommunityTarget) target, connectionInfo);
    }

    private void initSnmp2Target(CommunityTarget target, Snmp2ConnectionInfo connectionInfo) {
        target.setVersion(SnmpConstants.version2c);
        // Builds a UDP address from the text form "<address>/<port>".
        target.setAddress(new UdpAddress(connectionInfo.getAddress().format() + "/" + connectionInfo.getPort()));
        target.setCommunity(new OctetString(connectionInfo.getCommunityString()));
    }

    /**
     * Replaces the community with the context name. An empty name restores the configured
     * community string.
     */
    @Override
    public void setContext(String contextName) {
        ValidationUtils.checkNull(contextName);
        if (contextName.isEmpty()) {
            // An empty context falls back to the configured community string
            ((CommunityTarget) target).setCommunity(new OctetString(((Snmp2ConnectionInfo) connectionInfo).
                    getCommunityString()));
        } else {
            ((CommunityTarget) target).setCommunity(new OctetString(contextName));
        }
    }

    /**
     * Always builds from the configured community, so repeated calls do not accumulate contexts.
     * For example, community "c" with context "v" gives "c@v".
     */
    @Override
    public void appendContext(String contextName) {
        ValidationUtils.checkNull(contextName);
        if (contextName.isEmpty()) {
            // An empty context falls back to the configured community string
            ((CommunityTarget) target).setCommunity(new OctetString(((Snmp2ConnectionInfo) connectionInfo).
                    getCommunityString()));
        } else {
            ((CommunityTarget) target).setCommunity(new OctetString(((Snmp2ConnectionInfo) connectionInfo).
                    getCommunityString() + "@" + contextName));
        }
    }

}
