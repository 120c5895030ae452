/*
 * Checks that the rule validator for numbered extended ACLs accepts a TCP rule with one equal
 * destination port and rejects the same rule with two.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenericEntityValidatorTest {

    @Test
    void numberedExtendedTcpRuleTakesOneEqualPort() {
        GenericEntityValidator validator = new GenericEntityValidator();
        // Turns the standard TCP protocol into the IpProtocol the rule takes, through its protocol
        // value.
        IpProtocol tcp = IpProtocol.forValue(StandardIpProtocol.TCP.getValue());
        AclRule onePort = new AclRule(true, new Ipv4WildcardAddress(), new Ipv4WildcardAddress(), tcp,
                null, new AclRule.PortSpec(AclRule.PortSpec.MatchType.EQUAL, 80), null, null, null, null, null, null, null);
        // setDestPortSpec leaves onePort unchanged, or the first assertion would see two ports.
        // The only difference between the rules is 80 versus 80 and 443.
        AclRule twoPorts = onePort.setDestPortSpec(new AclRule.PortSpec(AclRule.PortSpec.MatchType.EQUAL, 80, 443));

        // A fresh validator is taken for each assertion, with the same null first argument and ACL
        // type.
        assertTrue(validator.getAclRuleValidator(null, Acl.Type.NUMBERED_EXTENDED).validate(onePort));
        assertFalse(validator.getAclRuleValidator(null, Acl.Type.NUMBERED_EXTENDED).validate(twoPorts));
    }
}
