package com.melritix.lanet.commons.core.deviceconfig.model.validate;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.domain.device.IosVersion;
import java.util.Objects;
import java.util.Set;

/**
 * Validates entities, changes and configurations, enforcing only the rules present in ruleSet. A
 * rule left out of the set is never checked.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {

    private final Set<Rule> ruleSet;
    /**
     * Every enabled rule is checked with this one GenericEntityValidator. The rule set only
     * decides which checks run, never how they validate.
     */
    private final EntityValidator entityValidator = new GenericEntityValidator();

    /**
     * Validates each change kind against the current model before it is applied. Each failure is
     * returned as a false AnnotatedBoolean carrying an InvalidChangeException, not thrown.
     */
    private class RuleBasedChangeValidator extends AbstractContextChangeValidator {

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddNbarProtocolOp change,
                                                                            Context context) {
            // Checks run in a fixed order and return on the first failure, so the exception
            // reports only the first enabled rule that is broken.
            NbarProtocol protocol = change.getProtocol();
            NbarProtocol.Type type = protocol.getType();
            NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
            NbarProtocolEntry udpSettings = protocol.getUdpSettings();

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_NAME)) {
                // The name validator is chosen per protocol type, so the same name can be valid
                // for one type and invalid for another.
                if (!entityValidator.getNbarProtocolNameValidator(type).validate(protocol.getName())) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            String.format("can't add nbar protocol of type %s with invalid name: %s", protocol.getType().name(), protocol.getName())));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_ONE_ENTRY_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    // XOR of the two null checks means exactly one of TCP or UDP settings is set.
                    // Both null fails, and so do both present.
                    if (!((tcpSettings == null) ^ (udpSettings == null))) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't add user-defined nbar protocol which doesn't have exactly one tcp or udp entry"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    // Remapped ports for a protocol need a definition of the same transport. For
                    // example, TCP remaps with only UDP settings are refused.
                    if (!protocol.getRemappedTcpPorts().isEmpty() && tcpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't add user-defined nbar protocol with remapped tcp ports, but no tcp definition"));
                    }
                    if (!protocol.getRemappedUdpPorts().isEmpty() && udpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't add user-defined nbar protocol with remapped udp ports, but no udp definition"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_ENTRY)) {
                if (tcpSettings != null && !entityValidator.getNbarProtocolEntryValidator().validate(tcpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with invalid tcp settings"));
                }
                if (udpSettings != null && !entityValidator.getNbarProtocolEntryValidator().validate(udpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with invalid udp settings"));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS)) {
                // The limit applies to every protocol type, not only user-defined ones. 16
                // remapped ports pass and 17 fail, counted separately for TCP and UDP.
                if (protocol.getRemappedTcpPorts().size() > 16) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with more than 16 16 remapped tcp ports"));
                }
                if (protocol.getRemappedUdpPorts().size() > 16) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with more than 16 16 remapped udp ports"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            ReplaceNbarProtocolOp change,
                                                                            Context context) {
            NbarProtocol protocol = change.getProtocol();
            NbarProtocol.Type type = protocol.getType();
            NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
            NbarProtocolEntry udpSettings = protocol.getUdpSettings();
            // The protocol name must already exist in the model, since the old protocol's entries
            // are read from it without a null check.
            NbarProtocol oldProtocol = model.getNbarProtocol(protocol.getName());
            NbarProtocolEntry oldTcpSettings = oldProtocol.getTcpSettings();
            NbarProtocolEntry oldUdpSettings = oldProtocol.getUdpSettings();

            if (ruleSet.contains(Rule.REQUIRE_ONE_ENTRY_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    // A replace is held to the one-entry rule only when its TCP or UDP entry
                    // differs from the stored one. A stored protocol that already breaks the rule
                    // can be replaced with the same entries, so a replace never fails for an entry
                    // it leaves unchanged.
                    if ((!Objects.equals(oldTcpSettings, tcpSettings) || !Objects.equals(oldUdpSettings, udpSettings)) && !((tcpSettings == null) ^ (udpSettings == null))) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't replace user-defined nbar protocol which doesn't have exactly one tcp or udp entry"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    if (!protocol.getRemappedTcpPorts().isEmpty() && tcpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't replace user-defined nbar protocol with remapped tcp ports, but no tcp definition"));
                    }
                    if (!protocol.getRemappedUdpPorts().isEmpty() && udpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't replace user-defined nbar protocol with remapped udp ports, but no udp definition"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_ENTRY)) {
                // only entries that changed are validated again
                if (tcpSettings != null && !tcpSettings.equals(oldTcpSettings) && !entityValidator.getNbarProtocolEntryValidator().validate(tcpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with invalid tcp settings"));
                }
                if (udpSettings != null && !udpSettings.equals(oldUdpSettings) && !entityValidator.getNbarProtocolEntryValidator().validate(udpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with invalid udp settings"));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS)) {
                if (protocol.getRemappedTcpPorts().size() > 16) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with more than 16 16 remapped tcp ports"));
                }
                if (protocol.getRemappedUdpPorts().size() > 16) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with more than 16 16 remapped udp ports"));
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            RemoveNbarProtocolOp change,
                                                                            Context context) {
            // Removing an NBAR protocol is always accepted by this validator.
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddAclOp change,
                                                                            Context context) {
            Acl acl = change.getAcl();

            if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_ID)) {
                if (!entityValidator.getAclIdValidator(acl.getType()).validate(acl.getId())) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add acl with invalid id"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            ReplaceAclOp change,
                                                                            Context context) {
            Acl newAcl = change.getAcl();
            String aclId = newAcl.getId();
            // The ACL id must already exist in the model; the old ACL is read without a null
            // check.
            Acl oldAcl = model.getAcl(aclId);
            // Id and rule compatibility are checked only when the ACL type changes. A replace that
            // keeps the type always passes here.
            if (!oldAcl.getType().equals(newAcl.getType())) {
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_ID)) {
                    // Rejects only when the new type refuses an id that the old type accepted. An
                    // id invalid under both types is let through, so changing the type never
                    // blocks on a problem the ACL already had.
                    if (!entityValidator.getAclIdValidator(newAcl.getType()).validate(aclId) && entityValidator.getAclIdValidator(oldAcl.getType()).validate(aclId)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't change acl type because acl id is not compatible"));
                    }
                }
                Validator<AclRule> oldRuleValidator = entityValidator.getAclRuleValidator(model.getIosVersion(), oldAcl.getType());
                Validator<AclRule> newRuleValidator = entityValidator.getAclRuleValidator(model.getIosVersion(), newAcl.getType());
                // Every existing rule of the ACL is checked against both types, and remarks are
                // skipped. The first incompatible rule stops the loop.
                for (AclCommand aclCommand : model.getAclCommands(aclId)) {
                    if (aclCommand instanceof AclRule) {
                        AclRule rule = (AclRule) aclCommand;
                        // Same reasoning as for the id: a rule fails the type change only if the
                        // old type accepted it and the new one does not. Rules already invalid
                        // under the old type are not held against the change.
                        if (!newRuleValidator.validate(rule) && oldRuleValidator.validate(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    "can't change acl type because rule is not compatible"));
                        }
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddAclCommandOp change,
                                                                            Context context) {
            AclCommand aclCommand = change.getAclCommand();
            // Only rules and remarks are checked. Any other command kind is accepted unchecked.
            if (aclCommand instanceof AclRule) {
                AclRule rule = (AclRule) aclCommand;
                // The ACL and IOS version are fetched only when at least one of the two
                // rule-related checks is enabled.
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE) || ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                    Acl acl = change.getAcl();
                    IosVersion iosVersion = model.getIosVersion();
                    if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE)) {
                        if (!entityValidator.getAclRuleValidator(iosVersion, acl.getType()).validate(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    String.format("can't add invalid acl rule: %s / %s", acl, rule)));
                        }
                    }
                    if (ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                        // Duplicates are found by equality against the ACL's current commands. A
                        // rule equal to an existing one is refused wherever it would be placed.
                        if (model.getAclCommands(acl.getId()).contains(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    String.format("can't add duplicate acl rule: %s / %s", acl, rule)));
                        }
                    }
                }
            } else if (aclCommand instanceof AclRemark) {
                AclRemark remark = (AclRemark) aclCommand;
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_REMARK)) {
                    if (!entityValidator.getAclRemarkTextValidator().validate(remark.getText())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't add invalid acl remark"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            InsertAclCommandOp change,
                                                                            Context context) {
            AclCommand aclCommand = change.getAclCommand();
            if (aclCommand instanceof AclRule) {
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE) || ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                    String aclId = change.getAclId();
                    // Unlike the add case, which takes the ACL from the change, insert looks the
                    // ACL up by id. That ACL must already be in the model.
                    Acl acl = model.getAcl(aclId);
                    AclRule rule = (AclRule) aclCommand;
                    IosVersion iosVersion = model.getIosVersion();
                    if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE)) {
                        if (!entityValidator.getAclRuleValidator(iosVersion, acl.getType()).validate(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    "can't add invalid acl rule"));
                        }
                    }
                    if (ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                        if (model.getAclCommands(aclId).contains(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    "can't add duplicate acl rule"));
                        }
                    }
                }
            } else if (aclCommand instanceof AclRemark) {
                AclRemark remark = (AclRemark) aclCommand;
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_REMARK)) {
                    if (!entityValidator.getAclRemarkTextValidator().validate(remark.getText())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't add invalid acl remark"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddInterfaceOp change,
                                                                            Context context) {
            Interface interface_ = change.getInterface();
            if (ruleSet.contains(Rule.REQUIRE_VALID_INTERFACE_NAME)) {
                if (!entityValidator.getInterfaceNameValidator().validate(interface_.getName())) {
                    return AnnotatedBoolean
                            .getFalse(new InvalidChangeException("can't add interface with invalid name"));
                }
            }
            if (ruleSet.contains(Rule.PROHIBIT_PRECLASSIFY_ON_NON_TUNNEL_AND_VIRTUAL_TEMPLATE_INTERFACE)) {
                // Preclassify is allowed on tunnels and on interfaces whose name starts with the
                // exact, case-sensitive prefix "Virtual-Template". All others are refused.
                if (interface_.isPreclassify() && !interface_.isTunnel() && !interface_.getName().startsWith("Virtual-Template")) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add pre-classify on a non tunnel or virtual-template interface"));
                }
            }
            return AnnotatedBoolean.getTrue();
        }
    }
}
