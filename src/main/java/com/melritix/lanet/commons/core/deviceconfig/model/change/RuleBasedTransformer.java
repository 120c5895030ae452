/*
 * Rewrites each simple configuration change according to an enabled set of rules, so that QoS,
 * PerfMon and MACE policies get a "class-default" class and mapping and that mapping stays last.
 * StackedContextChangeTransformer splits compound changes and calls transformSimpleChange for each
 * simple one, passing a Context that lets a rule look at the next simple change. Rules are tried
 * in enum order and the first one that fires returns. Rules that wrap the change in a compound
 * call transformChange again, so the original change is revisited later against a model where the
 * prepended step has already been applied.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.SanityChangeValidator;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.util.EnumSet;
import java.util.Set;

public class RuleBasedTransformer extends StackedContextChangeTransformer {
    public enum Rule {
        /**
         * Adds a "class-default" class before any change, unless that class already exists
         * or the change itself adds it.
         */
        ADD_DEFAULT_CLASS,

        /**
         * Adds a default mapping when a QoS, PerfMon or MACE policy is added and a default class exists.
         */
        ADD_POLICY_ADDS_DEFAULT_MAPPING,

        /**
         * Insert mappings for non-default classes before any default mapping that may exist
         * if another mapping is added.
         */
        ADD_MAPPING_KEEPS_DEFAULT_MAPPING_LAST,

        /**
         * Moves a non-default mapping inserted at the end to just before the last default mapping,
         * and moves a default mapping inserted elsewhere to the end.
         */
        INSERT_MAPPING_KEEPS_DEFAULT_MAPPING_LAST,

        /**
         * Removes any queueing of the same runtime class from the mapping before a new queueing is
         * added to it.
         */
        REPLACE_EXISTING_QUEUEING_WITH_NEW_QUEUEING;
    }

    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    private final ChangeValidator validator;
    /**
     * Private copy of the enabled rules, so later changes to the caller's set have no effect here.
     */
    private final Set<Rule> ruleSet;

    public RuleBasedTransformer() {
        this(EnumSet.allOf(Rule.class), null);
    }

    public RuleBasedTransformer(Set<Rule> ruleSet) {
        this(ruleSet, null);
    }

    public RuleBasedTransformer(ChangeTransformer nextTransformer) {
        this(EnumSet.allOf(Rule.class), nextTransformer);
    }

    public RuleBasedTransformer(Set<Rule> ruleSet, ChangeTransformer nextTransformer) {
        super(nextTransformer);
        validator = new SanityChangeValidator();
        if (ruleSet == null)
            throw new IllegalArgumentException("ruleSet is null");
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // is built with noneOf instead.
        this.ruleSet = ruleSet.isEmpty() ? EnumSet.noneOf(Rule.class) : EnumSet.copyOf(ruleSet);
    }

    @Override
    protected boolean isValidSimpleChange(ConfigModel model, ChangeOp change, Context context) {
        // The Context is ignored here: validity depends only on the model and the change.
        return validator.isValidChange(model, change);
    }

    @Override
    protected ChangeOp transformSimpleChange(ConfigModel model, ChangeOp change, Context context) throws InvalidChangeException {
        // This check runs before any rule, and rules that recurse through transformChange reach
        // this method again, so each rewritten simple piece is checked as well.
        if (!isValidSimpleChange(model, change, context))
            throw new InvalidChangeException("invalid change: " + change);

        if (ruleSet.contains(Rule.ADD_DEFAULT_CLASS)) {
            // The test is false for the class-default add itself, which ends the recursion. In the
            // compound built below, the prepended AddClassOp passes this test and is applied to a
            // temporary model, and the original change is then transformed against a model that
            // has the class.
            if (!model.hasClass("class-default") &&
                    (!(change instanceof AddClassOp) ||
                     !(((AddClassOp) change).getClazz().getName().equals("class-default")))) {
                ChangeOp compoundChange = opFactory.makeCompoundOp(
                        opFactory.makeAddClassOp("class-default", "", MatchInfo.MATCH_ANY),
                        change);
                return transformChange(model, compoundChange, context);
            }
        }

        if (ruleSet.contains(Rule.ADD_POLICY_ADDS_DEFAULT_MAPPING)) {
            if (change instanceof AddPolicyOp) {
                AddPolicyOp op = (AddPolicyOp) change;
                if (op.getPolicy().getType() == PolicyMapType.QOS ||
                    op.getPolicy().getType() == PolicyMapType.PERFMON ||
                    op.getPolicy().getType() == PolicyMapType.MACE) {
                        // Built up front so it can be compared with the next simple change: if the
                        // surrounding compound already adds this same mapping next, no duplicate
                        // is appended. With a null context getNextSimpleChange returns null, so
                        // the mapping is appended whenever class-default exists.
                        AddMappingOp addMappingOp = opFactory.makeAddMappingOp(op.getPolicy().getName(), "class-default", op.getPolicy().getType());
                        if (model.hasClass("class-default") && !addMappingOp.equals(getNextSimpleChange(context))) {
                            // Returned without another transformChange pass, so the appended
                            // AddMappingOp is not run through these rules here; the base class
                            // still hands the whole compound to the next transformer.
                            return opFactory.makeCompoundOp(change, addMappingOp);
                        }
                }
            }
        }

        if (ruleSet.contains(Rule.ADD_MAPPING_KEEPS_DEFAULT_MAPPING_LAST)) {
            if (change instanceof AddMappingOp) {
                AddMappingOp op = (AddMappingOp) change;
                if (model.getPolicy(op.getMapping().getPolicyName()).getType() == PolicyMapType.QOS ||
                    model.getPolicy(op.getMapping().getPolicyName()).getType() == PolicyMapType.PERFMON ||
                    model.getPolicy(op.getMapping().getPolicyName()).getType() == PolicyMapType.MACE) {
                    Mapping mapping = op.getMapping();
                    Mapping defaultMapping = new Mapping(mapping.getPolicyName(), "class-default");
                    int mappingCount = model.getMappingCountForPolicy(mapping.getPolicyName());
                    // Example: a QoS policy with mappings [voice, video, class-default] has a
                    // count of 3 and class-default at index 2, so adding "data" becomes an insert
                    // at index 2 and class-default moves to index 3. Nothing changes if
                    // class-default is not last or the added mapping is class-default itself.
                    if (!mapping.getClassName().equals("class-default") && model.hasMapping(defaultMapping) &&
                            model.indexOfMapping((defaultMapping)) == mappingCount - 1) {
                        return opFactory.makeInsertMappingOp(mappingCount - 1, mapping);
                    }
                }
            }
        }

        if (ruleSet.contains(Rule.INSERT_MAPPING_KEEPS_DEFAULT_MAPPING_LAST)) {
            if (change instanceof InsertMappingOp) {
                InsertMappingOp op = (InsertMappingOp) change;
                Mapping mapping = op.getMapping();
                if (model.getPolicy(mapping.getPolicyName()).getType() == PolicyMapType.QOS ||
                    model.getPolicy(op.getMapping().getPolicyName()).getType() == PolicyMapType.PERFMON ||
                    model.getPolicy(op.getMapping().getPolicyName()).getType() == PolicyMapType.MACE) {
                    int index = op.getIndex();
                    Mapping defaultMapping = new Mapping(mapping.getPolicyName(), "class-default");
                    int mappingCount = model.getMappingCountForPolicy(mapping.getPolicyName());
                    // An insert at the end is treated like an add: with 3 mappings and
                    // class-default at index 2, inserting "data" at index 3 becomes an insert at
                    // index 2. A class-default insert at the end is left alone.
                    if (index == mappingCount) {
                        if (!mapping.getClassName().equals("class-default") && model.hasMapping(defaultMapping) &&
                                model.indexOfMapping(defaultMapping) == mappingCount - 1) {
                            return opFactory.makeInsertMappingOp(mappingCount - 1, mapping);
                        }
                    } else if (mapping.getClassName().equals("class-default")) {
                        return opFactory.makeInsertMappingOp(mappingCount, mapping);
                    }
                }
            }
        }

        if (ruleSet.contains(Rule.REPLACE_EXISTING_QUEUEING_WITH_NEW_QUEUEING)) {
            if (change instanceof AddQueueingOp) {
                AddQueueingOp op = (AddQueueingOp) change;
                Mapping mapping = op.getMapping();
                // Matching is by runtime class only. After the RemoveQueueingOp is applied to a
                // temporary model, the add is transformed again, so if another queueing of that
                // class remains it is removed in a further pass.
                for (Queueing queueing : model.getQueueings(mapping)) {
                    if (queueing.getClass() == op.getQueueing().getClass()) {
                        ChangeOp compoundChange = opFactory.makeCompoundOp(
                                opFactory.makeRemoveQueueingOp(mapping, queueing),
                                change);
                        return transformChange(model, compoundChange, context);
                    }
                }
            }
        }

        // No rule fired, so the change is returned as is; the base class then passes it to the
        // next transformer.
        return change;
    }

}
