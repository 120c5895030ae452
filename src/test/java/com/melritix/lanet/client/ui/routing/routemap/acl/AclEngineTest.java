/*
 * Evaluates a named extended ACL against a packet that has addresses and a protocol but no ports.
 * The packet is checked against a TCP permit rule that also requires a port equal to 80. The
 * expected result is "not permitted", so an absent port must fail the port condition rather than
 * be skipped as if it matched.
 */
package com.melritix.lanet.client.ui.routing.routemap.acl;

import com.melritix.lanet.client.ui.routing.routemap.TestPacket;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class AclEngineTest {

    @Test
    void packetWithoutPortsDoesNotMatchRuleWithPort() throws Exception {
        Ipv4WildcardAddress any = new Ipv4WildcardAddress("0.0.0.0", "255.255.255.255");
        // Both the rule and the packet use the standard TCP protocol number, so the protocol
        // condition matches and only the port condition can reject the packet.
        IpProtocol tcp = new IpProtocol(StandardIpProtocol.TCP.getValue());
        ConfigModel model = new ConfigModel()
                .addAcl(new Acl("web", Acl.Type.NAMED_EXTENDED))
                .addAclCommand("web", new AclRule(true, any, any, tcp, null,
                        new AclRule.PortSpec(AclRule.PortSpec.MatchType.EQUAL, 80),
                        null, null, null, null, null, null, null));
        // Only the two addresses and the protocol are set; every other argument is null, so there
        // is no port for the rule's port condition to compare against.
        TestPacket packet = new TestPacket(null, new Ipv4Address("10.0.0.1"), null, new Ipv4Address("10.0.0.2"), null, tcp);

        // The permit rule is the ACL's only entry, so false here means its port-80 condition did
        // not match the port-less packet.
        assertFalse(AclEngine.isPermitted(model, packet, "web"));
    }
}
