/*
 * Tests RuleBasedValidator through a changer that newChanger prepares with device capabilities
 * before anything else. Each test applies change ops and then checks the model in one or both of
 * two ways: with a fresh RuleBasedValidator's getValidationErrors, which names the source entity
 * and details, and with the changer's checkValidConfig. Some ops are refused as they are applied,
 * while others are accepted and only show up when the finished model is validated.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.net.InetAddress;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A device configuration model is built the way a device's configuration is loaded, by feeding
 * the parsed change ops to a config changer whose kit validates with an all-rules
 * RuleBasedValidator, and the resulting model is then checked by that validator.
 */
class RuleBasedValidatorTest {

    /**
     * A literal loopback address, so the DNS IP SLA needs no name lookup to be built.
     */
    private static final String NAME_SERVER = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * One validator fills three places in the kit. The capabilities op is applied first, so every
     * later op is checked against the IP SLA support chosen here.
     */
    private static ConfigChanger newChanger(DeviceCapabilities.IpSlaConfigType ipSlaConfigType) throws Exception {
        RuleBasedValidator validator = new RuleBasedValidator();
        ConfigChanger changer = new SimpleConfigChanger(
                new ConfigChangeKit(new RuleBasedTransformer(), validator, validator, validator, null, null),
                new ConfigModel());
        changer.performChange(ChangeOpFactory.getInstance().makeChangeDeviceCapabilitiesOp(
                new DeviceCapabilities(false, ipSlaConfigType, false, false, CiscoOsType.IOS)));
        return changer;
    }

    @Test
    void modelBuiltFromChangeOpsPassesEveryRule() throws Exception {
        ConfigChanger changer = newChanger(DeviceCapabilities.IpSlaConfigType.NORMAL);
        changer.performChange(new AddAclOp(new Acl("10", Acl.Type.NUMBERED_STANDARD)));
        changer.performChange(new AddIpSlaOp(new DnsIpSla("5", "localhost", NAME_SERVER)));
        changer.performChange(new AddIpSlaOp(new FtpIpSla("6", "ftp://localhost/file")));

        // checkValidConfig reports validity as an AnnotatedBoolean, and true means no rule failed.
        assertTrue(changer.checkValidConfig().getValue());
        ConfigModel model = changer.getConfigModel();
        // The ACL does not count here, only the DNS and FTP IP SLAs.
        assertEquals(2, model.getIpSlas().size());
        // A separate validator rechecks the finished model, apart from the checks the changer ran.
        assertTrue(new RuleBasedValidator().getValidationErrors(model).isEmpty());
    }

    @Test
    void dnsIpSlaWithTosBreaksTheDnsRule() throws Exception {
        ConfigChanger changer = newChanger(DeviceCapabilities.IpSlaConfigType.NORMAL);
        // The changer accepts this op even though the DNS rule fails, which the validation below
        // then reports.
        changer.performChange(new AddIpSlaOp(new DnsIpSla("5", "localhost", NAME_SERVER).setTos(8)));
        ConfigModel model = changer.getConfigModel();

        Set<ValidationError> errors = new RuleBasedValidator().getValidationErrors(model);
        // Exactly one error: the DNS rule on IP SLA "5".
        assertEquals(1, errors.size());
        ValidationError error = errors.iterator().next();
        assertEquals(EntityRef.forIpSla("5"), error.getSource());
        // The detailed message is the rule's message, then two spaces, then the TOS detail.
        assertEquals(RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DNS.getErrorMessage()
                + "  TOS is not supported for this protocol.", error.getErrorMessage());

        AnnotatedBoolean<InvalidConfigException> check = changer.checkValidConfig();
        assertFalse(check.getValue());
        // The annotation from checkValidConfig carries only the rule's message, without the TOS
        // detail.
        assertEquals(RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DNS.getErrorMessage(), check.getAnnotation().getMessage());
    }

    @Test
    void ipSlaRulesAreSkippedOnDevicesWithoutIpSla() throws Exception {
        // The same TOS-carrying DNS SLA as above yields no errors once the capabilities say IP SLA
        // is unsupported.
        ConfigChanger changer = newChanger(DeviceCapabilities.IpSlaConfigType.UNSUPPORTED);
        changer.performChange(new AddIpSlaOp(new DnsIpSla("5", "localhost", NAME_SERVER).setTos(8)));

        assertTrue(new RuleBasedValidator().getValidationErrors(changer.getConfigModel()).isEmpty());
    }

    @Test
    void numberedStandardAclIdOutsideItsRangesIsRejected() throws Exception {
        ConfigChanger changer = newChanger(DeviceCapabilities.IpSlaConfigType.NORMAL);
        ConfigModel before = changer.getConfigModel();
        // ACL "150" is refused with InvalidChangeException as the change is applied.
        assertThrows(InvalidChangeException.class,
                () -> changer.performChange(new AddAclOp(new Acl("150", Acl.Type.NUMBERED_STANDARD))));
        // A refused change leaves the changer's model equal to the model before it.
        assertEquals(before, changer.getConfigModel());

        // A model that already holds such an ACL, as a stored snapshot may, fails the config rule.
        ConfigModel model = before.addAcl(new Acl("150", Acl.Type.NUMBERED_STANDARD));
        // Here the message is the rule's message alone, with nothing appended.
        Set<ValidationError> errors = new RuleBasedValidator().getValidationErrors(model);
        assertEquals(1, errors.size());
        ValidationError error = errors.iterator().next();
        assertEquals(EntityRef.forAcl("150"), error.getSource());
        assertEquals(RuleBasedValidator.Rule.REQUIRE_VALID_ACL_ID.getErrorMessage(), error.getErrorMessage());
    }

    @Test
    void classBasedQueueingInBpsIsCheckedAsKbps() throws Exception {
        ConfigChanger changer = newChanger(DeviceCapabilities.IpSlaConfigType.NORMAL);
        ChangeOpFactory ops = ChangeOpFactory.getInstance();
        // Policy, class, mapping and queueing are added in that order, and each later op names
        // what the earlier ones added.
        changer.performChange(ops.makeAddPolicyOp("qos", ""));
        changer.performChange(ops.makeAddClassOp("voice", "", MatchInfo.MATCH_ALL));
        changer.performChange(ops.makeAddMappingOp("qos", "voice", PolicyMapType.QOS));
        // An equal Mapping built separately serves as the key for reading the queueings back.
        Mapping mapping = new Mapping("qos", "voice");
        // The rate is 64000 in bits per second, that is 64 kbps, the unit the test name says the
        // rule checks in.
        changer.performChange(ops.makeAddQueueingOp(mapping, new ClassBasedQueueing(64000L, ClassBasedQueueing.RateUnit.BPS, null, null)));

        assertEquals(1, changer.getConfigModel().getQueueings(mapping).size());
        // The queueing is stored, and the model passes every rule.
        assertTrue(new RuleBasedValidator().getValidationErrors(changer.getConfigModel()).isEmpty());
    }
}
