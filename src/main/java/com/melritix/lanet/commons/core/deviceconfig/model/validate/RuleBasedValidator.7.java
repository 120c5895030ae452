package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplacePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies a configurable set of rules to entities, changes and whole configs. A rule that is
 * absent from the set disables its check entirely.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator
{
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    /**
     * Every check first tests membership here, so an empty set accepts every change.
     */
    private final Set<Rule> ruleSet;

    /**
     * Supplies the field-level validators for names, descriptions, dlci and fragment delay.
     */
    private final EntityValidator entityValidator = new GenericEntityValidator();

    /**
     * Each overload returns a false result carrying the first failing rule's exception and stops;
     * it returns true only when every enabled rule passes.
     */
    private class RuleBasedChangeValidator extends AbstractContextChangeValidator
    {
        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceInterfaceOp change, Context context)
        {
            Interface newInterface = change.getInterface();

            // The old interface is looked up by the new interface's name; if none exists, the next
            // call throws NullPointerException.
            Interface oldInterface = model.getInterface(newInterface.getName());

            String interfaceName = newInterface.getName();

            oldInterface.isSubinterface();
            newInterface.isSubinterface();

            boolean oldTunnel = oldInterface.isTunnel();
            boolean newTunnel = newInterface.isTunnel();

            boolean oldMultilink = oldInterface.isMultilink();
            boolean newMultilink = newInterface.isMultilink();

            boolean oldPreclassify = oldInterface.isPreclassify();
            boolean newPreclassify = newInterface.isPreclassify();

            // Fires only when the preclassify or tunnel flag changes and the result is preclassify
            // on a non-tunnel interface whose name does not start with "Virtual-Template". An
            // unchanged config is not rejected.
            if ((oldPreclassify != newPreclassify || oldTunnel != newTunnel) &&
                    newPreclassify &&
                    !newTunnel &&
                    !newInterface.getName().startsWith("Virtual-Template") &&
                    ruleSet.contains(Rule.PROHIBIT_PRECLASSIFY_ON_NON_TUNNEL_AND_VIRTUAL_TEMPLATE_INTERFACE))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have pre-classify on non-tunnel and virtual-template interface"));
            }

            // Catches the interface losing multilink status while a ppp multilink is still
            // configured on it.
            if (ruleSet.contains(Rule.PROHIBIT_PPP_MULTILINK_ON_NON_MULTILINK_INTERFACE) &&
                    oldMultilink &&
                    !newMultilink &&
                    model.getPppMultilink(newInterface.getName()) != null)
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have ppp-multilink on non-multilink interface"));
            }

            if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH))
            {
                // Collects the nestings under every service policy attached to this interface,
                // since any of them may shape against the interface speed.
                Set<Nesting> nestings = new HashSet<Nesting>();

                for (ServicePolicy<?> servicePolicy : model.getServicePolicies())
                {
                    if (getInterfaceNamesForServicePolicy(model, servicePolicy).contains(interfaceName))
                    {
                        nestings.addAll(model.getNestingsForParent(servicePolicy.getPolicyName()));
                    }
                }

                // Speed is scaled by 1000, e.g. 1544 becomes 1,544,000 bps. The L suffix keeps the
                // product in long arithmetic.
                long oldInterfaceBps = oldInterface.getSpeed() * 1000L;
                long newInterfaceBps = newInterface.getSpeed() * 1000L;

                for (Nesting nesting : nestings)
                {
                    // Only nestings whose parent mapping has shaping are checked.
                    Shaping shaping = model.getShaping(nesting.getMapping());

                    if (shaping != null)
                    {
                        List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());

                        long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                        long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                        long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                        long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);

                        long oldShapedBps;
                        long newShapedBps;

                        switch (shaping.getRateUnit())
                        {
                            // A bps shaping rate is absolute, so old and new shaped rates are
                            // equal and only the percent reservations below can differ.
                            case BPS:
                                oldShapedBps = shaping.getRate();
                                newShapedBps = shaping.getRate();
                                break;

                            // A percent shaping rate scales with interface speed, so only this
                            // unit can turn a speed change into oversubscription. For example,
                            // 10,000 kbps at 50% gives 5,000,000 bps; integer division truncates.
                            case PERCENT:
                                oldShapedBps = oldInterfaceBps * shaping.getRate() / 100;
                                newShapedBps = newInterfaceBps * shaping.getRate() / 100;
                                break;

                            // Any other unit aborts validation with an exception instead of
                            // returning a failed result.
                            default:
                                throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                        }

                        // Kbps reservations are converted to bps; percent reservations are taken
                        // of the shaped rate, not the interface speed. For example, 512 kbps plus
                        // 30% of 5,000,000 bps gives 512,000 + 1,500,000 = 2,012,000 bps.
                        long oldQueueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 +
                                (cbqPercentRates + pqPercentRates) * oldShapedBps / 100;

                        long newQueueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 +
                                (cbqPercentRates + pqPercentRates) * newShapedBps / 100;

                        // Rejects only a change that newly oversubscribes the shaped rate. A
                        // nesting already over its shaped rate before the change stays accepted,
                        // so existing configs are never blocked by it.
                        if ((oldQueueingBps <= oldShapedBps) && (newQueueingBps > newShapedBps))
                        {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't reduce interface speed to a value which causes the allocated bandwidth below a service policy with shaping to exceed the shaped bandwidth"));
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangePppMultilinkOp change, Context context)
        {
            PppMultilink oldPppMultilink = model.getPppMultilink(change.getInterfaceName());

            PppMultilink newPppMultilink = change.getPppMultilink();

            Interface interfac = model.getInterface(change.getInterfaceName());

            if (newPppMultilink != null)
            {
                if (ruleSet.contains(Rule.REQUIRE_VALID_PPP_MULTILINK))
                {
                    // A null fragment delay skips validation, so only a set delay can fail.
                    Integer fragmentDelay = newPppMultilink.getFragmentDelay();

                    if (fragmentDelay != null)
                    {
                        if (!entityValidator.getPppMultilinkFragmentDelayValidator().validate(fragmentDelay))
                        {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set ppp multilink with invalid fragment delay"));
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_PPP_MULTILINK_ON_NON_MULTILINK_INTERFACE))
            {
                // Only adding a ppp multilink where none existed is blocked. Replacing or removing
                // an existing one passes even on a non-multilink interface.
                if (!interfac.isMultilink() && oldPppMultilink == null && newPppMultilink != null)
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add ppp-multilink to non-multilink interface"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeFrameRelayOp change, Context context)
        {
            String interfaceName = change.getInterfaceName();

            FrameRelay frameRelay = change.getFrameRelay();

            if (frameRelay != null)
            {
                if (ruleSet.contains(Rule.REQUIRE_VALID_FRAME_RELAY))
                {
                    // The dlci is checked only when a frame relay is being set; removing it (null)
                    // passes.
                    if (!entityValidator.getFrameRelayDlciValidator().validate(frameRelay.getDlci()))
                    {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set frame relay with invalid dlci value"));
                    }
                }
            }

            if (frameRelay != null && ruleSet.contains(Rule.PROHIBIT_INTERFACE_SERVICE_POLICY_AND_FRAME_RELAY_SERVICE_POLICY_TOGETHER))
            {
                String mapClassName = frameRelay.getMapClassName();

                if (mapClassName != null)
                {
                    FrameRelay oldFrameRelay = model.getFrameRelay(interfaceName);

                    String oldMapClassName = oldFrameRelay != null ? oldFrameRelay.getMapClassName() : null;

                    // A null old map class never equals the new name, so newly attaching a map
                    // class is checked too. Keeping the same map class skips the check.
                    if (!mapClassName.equals(oldMapClassName))
                    {
                        // Rejects when the interface and the map class both carry a service policy
                        // in the same direction; opposite directions are allowed.
                        for (InterfaceDirection dir : InterfaceDirection.values())
                        {
                            if (model.hasServicePolicyForServicePort(new InterfaceServicePort(interfaceName, dir)) &&
                                    model.hasServicePolicyForServicePort(new FrameRelayServicePort(mapClassName, dir)))
                            {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add frame relay map class to interface:  the map class has a service policy in the same direction as a service policy which exists on the interface"));
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddPolicyOp change, Context context)
        {
            Policy policy = change.getPolicy();

            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && policy.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy with unknown elements"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_NAME) && !entityValidator.getPolicyNameValidator().validate(policy.getName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy with invalid name"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_DESCRIPTION) && !entityValidator.getPolicyDescriptionValidator().validate(policy.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy with invalid description"));
            }

            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING))
            {
                // A QoS policy must be followed immediately by adding its class-default mapping;
                // the expected op is built and compared with the next change in the context.
                // Policies of other types pass regardless.
                if (!opFactory.makeAddMappingOp(policy.getName(), "class-default", policy.getType()).equals(getNextSimpleChange(context)) &&
                        policy.getType() == PolicyMapType.QOS)
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy without subsequently adding default class mapping"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplacePolicyOp change, Context context)
        {
            Policy policy = change.getPolicy();

            // Unlike adding, replacing a policy checks neither its name nor a following
            // class-default mapping.
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && policy.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown elements to policy"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_DESCRIPTION) && !entityValidator.getPolicyDescriptionValidator().validate(policy.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid description on policy"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RenamePolicyOp change, Context context)
        {
            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_NAME) && !entityValidator.getPolicyNameValidator().validate(change.getNewName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename policy to invalid name"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddClassOp change, Context context)
        {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = change.getClazz();

            MatchInfo mo = clazz.getMatchOperator();

            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && clazz.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with unknown elements"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_NAME) && !entityValidator.getClassNameValidator().validate(clazz.getName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with invalid name"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_DESCRIPTION) && !entityValidator.getClassDescriptionValidator().validate(clazz.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with invalid description"));
            }

            // Only MATCH_ALL and MATCH_ANY are accepted; a null operator fails because equals is
            // called on the constants.
            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_MATCH_OPERATOR) && !MatchInfo.MATCH_ALL.equals(mo) && !MatchInfo.MATCH_ANY.equals(mo))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with invalid match operator"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceClassOp change, Context context)
        {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = change.getClazz();

            MatchInfo mo = clazz.getMatchOperator();

            // Unlike adding, replacing a class does not validate its name.
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && clazz.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown elements to class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_DESCRIPTION) && !entityValidator.getClassDescriptionValidator().validate(clazz.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid description on class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_MATCH_OPERATOR) && !MatchInfo.MATCH_ALL.equals(mo) && !MatchInfo.MATCH_ANY.equals(mo))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid match operator on class"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveClassOp change, Context context)
        {
            String className = change.getClassName();

            // The comparison is exact and case-sensitive.
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS) && className.equals("class-default"))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove default class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_CLASS_FOR_CLASS_MATCH))
            {
                // Scans the match statements of every class; the first class match that names the
                // removed class blocks the removal.
                for (String className2 : model.getClassNames())
                {
                    for (MatchStatement match : model.getMatchStatements(className2))
                    {
                        if (match instanceof ClassMatch)
                        {
                            if (((ClassMatch) match).getClassName().equals(className))
                            {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove class because a class match statement refers to it"));
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RenameClassOp change, Context context)
        {
            // Only renaming away from class-default is blocked here; renaming another class to
            // that name is left to the name validator.
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS) && change.getOldName().equals("class-default"))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename default class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_NAME) && !entityValidator.getClassNameValidator().validate(change.getNewName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename class to invalid name"));
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddFlowTopTalkersOp change, Context context)
        {
            if (ruleSet.contains(Rule.PROHIBIT_MULTIPLE_INSTANCES_FLOW_TOP_TALKERS))
            {
                // At most one ip flow-top-talkers may exist, so adding a second is rejected.
                if (model.hasIpFlowTopTalkers())
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("an ip flow-top-talkers is already configured on model"));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NUM_TOP_TALKERS))
            {
                // Accepts 0 through 200 inclusive.
                if (change.getIpFlowTopTalkers().getNumTopTalkers() < 0 || change.getIpFlowTopTalkers().getNumTopTalkers() > 200)
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add ip flow-top-talkers feature without valid number of top talkers flows"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }
    }
}
