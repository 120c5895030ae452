/*
 * Validates proposed changes to a device configuration model. Each ChangeOp first goes through an
 * optional parent validator, then a chain of instanceof tests sends it to a protected hook for its
 * type. Every hook here returns one default verdict fixed at construction, so a subclass changes
 * behaviour by overriding only the hooks for the change types it decides. Results are
 * AnnotatedBoolean values; a false result carries an InvalidChangeException that wraps the cause
 * from a parent or component check, giving a nested reason. Compound changes are checked one
 * component at a time, each against a model that already has the earlier components applied, and
 * each component re-enters the public dispatcher.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowExporterOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowRecordConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceRelationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowEgressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowExportDestinationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowIngressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonEventOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteCacheFlowInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapInstanceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIosVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIsResponderOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeNetFlowExportVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSwitchportConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeTrapSourceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceRelationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNetFlowEgressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNetFlowExportDestinationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNetFlowIngressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRmonEventOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteCacheFlowInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapInstanceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplacePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceRouteMapEntryOp;

import java.util.Iterator;
import java.util.List;

/**
 * The public methods do the routing, and the protected checkValidChange overloads, one per change
 * type, are the extension points. Java binds each dispatch call to an overload through the cast at
 * that branch. An overload that a subclass adds for a type with no branch here is therefore never
 * reached by this dispatch.
 */
public class AbstractChangeValidator implements ChangeValidator {

    /**
     * Verdict for every change type whose hook is not overridden; protected so subclasses can read
     * it. With false the validator acts as a whitelist: only types whose hooks are overridden to
     * return true can pass.
     */
    protected final boolean defaultValue;
    /**
     * Optional validator asked before this one's own rules; null skips the chained check. Its
     * public checkValidChange is called, so the parent runs its own parent chain and dispatch too.
     * A chain of validators therefore rejects a change if any one link does.
     */
    private final ChangeValidator parent;

    /**
     * Neither argument is checked, and a null parent is how a chain starts. For example, a
     * subclass built with some parent and false rejects everything that parent rejects and, of the
     * rest, every type whose hook it does not override to return true.
     */
    public AbstractChangeValidator(ChangeValidator parent, boolean defaultValue) {
        this.parent = parent;
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isValidChange(ConfigModel model, ChangeOp change) {
        // Unwraps the full check and drops the annotation, so a caller that needs the reason for a
        // rejection must call checkValidChange instead.
        return checkValidChange(model, change).getValue();
    }

    /**
     * Single entry point for every ChangeOp. The first matching instanceof branch wins, so a
     * change that is an instance of two listed types is handled by the earlier one. A type matched
     * by no branch, or a null change (for which every instanceof test is false), falls through to
     * the default verdict once the parent check has passed.
     */
    @Override
    public AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change) {
        // The parent short-circuits: when it rejects, none of this validator's hooks run for the
        // change.
        if (parent != null) {
            AnnotatedBoolean<InvalidChangeException> check = parent.checkValidChange(model, change);
            if (!check.getValue()) {
                // The parent's exception is kept as the cause. For example, a parent of this class
                // built with defaultValue false and given a type it does not override yields
                // "parent validation failed" caused by "invalid by default".
                return AnnotatedBoolean.getFalse(new InvalidChangeException("parent validation failed", check
                        .getAnnotation()));
            }
        }

        // Each branch casts so that the compiler picks the overload for that exact type. Deleting
        // a branch would silently send that type to getDefaultResult, even if a subclass overrides
        // its hook.
        if (change instanceof ChangeIosVersionOp) {
            return checkValidChange(model, (ChangeIosVersionOp) change);
        } else if (change instanceof ChangeIsResponderOp) {
            return checkValidChange(model, (ChangeIsResponderOp) change);
        } else if (change instanceof ChangeTrapSourceOp) {
            return checkValidChange(model, (ChangeTrapSourceOp) change);
        } else if (change instanceof AddNbarProtocolOp) {
            return checkValidChange(model, (AddNbarProtocolOp) change);
        } else if (change instanceof ReplaceNbarProtocolOp) {
            return checkValidChange(model, (ReplaceNbarProtocolOp) change);
        } else if (change instanceof RemoveNbarProtocolOp) {
            return checkValidChange(model, (RemoveNbarProtocolOp) change);
        } else if (change instanceof AddIpSlaScheduleOp) {
            return checkValidChange(model, (AddIpSlaScheduleOp) change);
        } else if (change instanceof RemoveIpSlaScheduleOp) {
            return checkValidChange(model, (RemoveIpSlaScheduleOp) change);
        } else if (change instanceof AddIpSlaOp) {
            return checkValidChange(model, (AddIpSlaOp) change);
        } else if (change instanceof RemoveIpSlaOp) {
            return checkValidChange(model, (RemoveIpSlaOp) change);
        } else if (change instanceof ReplaceIpSlaOp) {
            return checkValidChange(model, (ReplaceIpSlaOp) change);
        } else if (change instanceof AddAclOp) {
            return checkValidChange(model, (AddAclOp) change);
        } else if (change instanceof ReplaceAclOp) {
            return checkValidChange(model, (ReplaceAclOp) change);
        } else if (change instanceof RemoveAclOp) {
            return checkValidChange(model, (RemoveAclOp) change);
        } else if (change instanceof AddAclCommandOp) {
            return checkValidChange(model, (AddAclCommandOp) change);
        } else if (change instanceof InsertAclCommandOp) {
            return checkValidChange(model, (InsertAclCommandOp) change);
        } else if (change instanceof RemoveAclCommandOp) {
            return checkValidChange(model, (RemoveAclCommandOp) change);
        } else if (change instanceof AddRmonAlarmOp) {
            return checkValidChange(model, (AddRmonAlarmOp) change);
        } else if (change instanceof RemoveRmonAlarmOp) {
            return checkValidChange(model, (RemoveRmonAlarmOp) change);
        } else if (change instanceof AddRmonEventOp) {
            return checkValidChange(model, (AddRmonEventOp) change);
        } else if (change instanceof RemoveRmonEventOp) {
            return checkValidChange(model, (RemoveRmonEventOp) change);
        } else if (change instanceof AddFrameRelayMapClassOp) {
            return checkValidChange(model, (AddFrameRelayMapClassOp) change);
        } else if (change instanceof RemoveFrameRelayMapClassOp) {
            return checkValidChange(model, (RemoveFrameRelayMapClassOp) change);
        } else if (change instanceof AddInterfaceOp) {
            return checkValidChange(model, (AddInterfaceOp) change);
        } else if (change instanceof ReplaceInterfaceOp) {
            return checkValidChange(model, (ReplaceInterfaceOp) change);
        } else if (change instanceof RemoveInterfaceOp) {
            return checkValidChange(model, (RemoveInterfaceOp) change);
        } else if (change instanceof AddInterfaceRelationOp) {
            return checkValidChange(model, (AddInterfaceRelationOp) change);
        } else if (change instanceof RemoveInterfaceRelationOp) {
            return checkValidChange(model, (RemoveInterfaceRelationOp) change);
        } else if (change instanceof AddNbarInterfaceOp) {
            return checkValidChange(model, (AddNbarInterfaceOp) change);
        } else if (change instanceof RemoveNbarInterfaceOp) {
            return checkValidChange(model, (RemoveNbarInterfaceOp) change);
        } else if (change instanceof ChangePppMultilinkOp) {
            return checkValidChange(model, (ChangePppMultilinkOp) change);
        } else if (change instanceof ChangeFrameRelayOp) {
            return checkValidChange(model, (ChangeFrameRelayOp) change);
        } else if (change instanceof ChangeSwitchportConfigOp) {
            return checkValidChange(model, (ChangeSwitchportConfigOp) change);
        } else if (change instanceof AddPolicyOp) {
            return checkValidChange(model, (AddPolicyOp) change);
        } else if (change instanceof ReplacePolicyOp) {
            return checkValidChange(model, (ReplacePolicyOp) change);
        } else if (change instanceof RemovePolicyOp) {
            return checkValidChange(model, (RemovePolicyOp) change);
        } else if (change instanceof RenamePolicyOp) {
            return checkValidChange(model, (RenamePolicyOp) change);
        } else if (change instanceof AddClassOp) {
            return checkValidChange(model, (AddClassOp) change);
        } else if (change instanceof ReplaceClassOp) {
            return checkValidChange(model, (ReplaceClassOp) change);
        } else if (change instanceof RemoveClassOp) {
            return checkValidChange(model, (RemoveClassOp) change);
        } else if (change instanceof RenameClassOp) {
            return checkValidChange(model, (RenameClassOp) change);
        } else if (change instanceof AddMappingOp) {
            return checkValidChange(model, (AddMappingOp) change);
        } else if (change instanceof InsertMappingOp) {
            return checkValidChange(model, (InsertMappingOp) change);
        } else if (change instanceof MoveMappingOp) {
            return checkValidChange(model, (MoveMappingOp) change);
        } else if (change instanceof RemoveMappingOp) {
            return checkValidChange(model, (RemoveMappingOp) change);
        } else if (change instanceof AddServiceAclOp) {
            return checkValidChange(model, (AddServiceAclOp) change);
        } else if (change instanceof RemoveServiceAclOp) {
            return checkValidChange(model, (RemoveServiceAclOp) change);
        } else if (change instanceof AddServicePolicyOp) {
            return checkValidChange(model, (AddServicePolicyOp) change);
        } else if (change instanceof RemoveServicePolicyOp) {
            return checkValidChange(model, (RemoveServicePolicyOp) change);
        } else if (change instanceof AddNestingOp) {
            return checkValidChange(model, (AddNestingOp) change);
        } else if (change instanceof RemoveNestingOp) {
            return checkValidChange(model, (RemoveNestingOp) change);
        } else if (change instanceof AddMatchStatementOp) {
            return checkValidChange(model, (AddMatchStatementOp) change);
        } else if (change instanceof InsertMatchStatementOp) {
            return checkValidChange(model, (InsertMatchStatementOp) change);
        } else if (change instanceof RemoveMatchStatementOp) {
            return checkValidChange(model, (RemoveMatchStatementOp) change);
        } else if (change instanceof AddMarkingOp) {
            return checkValidChange(model, (AddMarkingOp) change);
        } else if (change instanceof RemoveMarkingOp) {
            return checkValidChange(model, (RemoveMarkingOp) change);
        } else if (change instanceof ChangeFeatureOp) {
            return checkValidChange(model, (ChangeFeatureOp) change);
        } else if (change instanceof AddUnknownFeatureOp) {
            return checkValidChange(model, (AddUnknownFeatureOp) change);
        } else if (change instanceof RemoveUnknownFeatureOp) {
            return checkValidChange(model, (RemoveUnknownFeatureOp) change);
        } else if (change instanceof CompoundChangeOp) {
            return checkValidChange(model, (CompoundChangeOp) change);
        } else if (change instanceof AddNetFlowEgressInterfaceOp) {
            return checkValidChange(model, (AddNetFlowEgressInterfaceOp) change);
        } else if (change instanceof RemoveNetFlowEgressInterfaceOp) {
            return checkValidChange(model, (RemoveNetFlowEgressInterfaceOp) change);
        } else if (change instanceof AddNetFlowIngressInterfaceOp) {
            return checkValidChange(model, (AddNetFlowIngressInterfaceOp) change);
        } else if (change instanceof RemoveNetFlowIngressInterfaceOp) {
            return checkValidChange(model, (RemoveNetFlowIngressInterfaceOp) change);
        } else if (change instanceof AddRouteCacheFlowInterfaceOp) {
            return checkValidChange(model, (AddRouteCacheFlowInterfaceOp) change);
        } else if (change instanceof RemoveRouteCacheFlowInterfaceOp) {
            return checkValidChange(model, (RemoveRouteCacheFlowInterfaceOp) change);
        } else if (change instanceof AddNetFlowExportDestinationOp) {
            return checkValidChange(model, (AddNetFlowExportDestinationOp) change);
        } else if (change instanceof RemoveNetFlowExportDestinationOp) {
            return checkValidChange(model, (RemoveNetFlowExportDestinationOp) change);
        } else if (change instanceof ChangeNetFlowExportVersionOp) {
            return checkValidChange(model, (ChangeNetFlowExportVersionOp) change);
        } else if (change instanceof AddFlowTopTalkersOp) {
            return checkValidChange(model, (AddFlowTopTalkersOp) change);
        } else if (change instanceof AddFlowTopTalkersMatchOp) {
            return checkValidChange(model, (AddFlowTopTalkersMatchOp) change);
        } else if (change instanceof RemoveFlowTopTalkersMatchOp) {
            return checkValidChange(model, (RemoveFlowTopTalkersMatchOp) change);
        } else if (change instanceof RemoveFlowTopTalkersOp) {
            return checkValidChange(model, (RemoveFlowTopTalkersOp) change);
        } else if (change instanceof AddRouteMapEntryOp) {
            return checkValidChange(model, (AddRouteMapEntryOp) change);
        } else if (change instanceof RemoveRouteMapEntryOp) {
            return checkValidChange(model, (RemoveRouteMapEntryOp) change);
        } else if (change instanceof AddRouteMapMatchOp) {
            return checkValidChange(model, (AddRouteMapMatchOp) change);
        } else if (change instanceof RemoveRouteMapMatchOp) {
            return checkValidChange(model, (RemoveRouteMapMatchOp) change);
        } else if (change instanceof AddRouteMapSetOp) {
            return checkValidChange(model, (AddRouteMapSetOp) change);
        } else if (change instanceof RemoveRouteMapSetOp) {
            return checkValidChange(model, (RemoveRouteMapSetOp) change);
        } else if (change instanceof AddRouteMapInstanceOp) {
            return checkValidChange(model, (AddRouteMapInstanceOp) change);
        } else if (change instanceof RemoveRouteMapInstanceOp) {
            return checkValidChange(model, (RemoveRouteMapInstanceOp) change);
        } else if (change instanceof ReplaceRouteMapEntryOp) {
            return checkValidChange(model, (ReplaceRouteMapEntryOp) change);
        } else if (change instanceof RemoveRouteMapOp) {
            return checkValidChange(model, (RemoveRouteMapOp) change);
        } else if (change instanceof AddQueueingOp) {
            return checkValidChange(model, (AddQueueingOp) change);
        } else if (change instanceof RemoveQueueingOp) {
            return checkValidChange(model, (RemoveQueueingOp) change);
        } else if (change instanceof AddDblOp) {
            return checkValidChange(model, (AddDblOp) change);
        } else if (change instanceof RemoveDblOp) {
            return checkValidChange(model, (RemoveDblOp) change);
        } else if (change instanceof AddEditFlowExporterOp) {
            return checkValidChange(model, (AddEditFlowExporterOp) change);
        } else if (change instanceof AddEditFlowRecordConfigOp) {
            return checkValidChange(model, (AddEditFlowRecordConfigOp) change);
        }

        // Reached for any ChangeOp type without a branch, so a new op class added without one here
        // follows defaultValue alone.
        return getDefaultResult();
    }

    /**
     * Subclass hooks can return this to defer to the configured default for cases they do not
     * decide.
     */
    protected AnnotatedBoolean<InvalidChangeException> getDefaultResult() {
        // A new InvalidChangeException is made on each false call, so each rejection carries its
        // own exception instance.
        return defaultValue
                ? AnnotatedBoolean.getTrue()
                : AnnotatedBoolean
                        .getFalse(new InvalidChangeException("invalid by default"));
    }

    /**
     * Every hook from here on returns the default unless overridden. Each is called with the model
     * as it stands before this change: the caller's model, or in a compound, the model with the
     * earlier components applied. An override decides validity by inspecting that model and the
     * op.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeIosVersionOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeIsResponderOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeTrapSourceOp change) {
        return getDefaultResult();
    }

    /**
     * Add, replace and remove variants of the same item have separate branches and hooks, so
     * allowing or restricting one of them leaves the others at the default.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddNbarProtocolOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ReplaceNbarProtocolOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveNbarProtocolOp change) {
        return getDefaultResult();
    }

    /**
     * The schedule hooks are separate from the plain IP SLA hooks, so a subclass that governs IP
     * SLA operations must override both kinds to control scheduling as well.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddIpSlaScheduleOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveIpSlaScheduleOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddIpSlaOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveIpSlaOp change) {
        return getDefaultResult();
    }

    /**
     * Replacement has its own hook rather than being judged as a removal followed by an addition,
     * so overriding AddIpSlaOp and RemoveIpSlaOp does not cover ReplaceIpSlaOp.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ReplaceIpSlaOp change) {
        return getDefaultResult();
    }

    /**
     * Overriding the AddAclOp hook alone leaves ReplaceAclOp and RemoveAclOp at the default. A
     * whitelist subclass with defaultValue false must override each ACL hook it wants to allow.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddAclOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ReplaceAclOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveAclOp change) {
        return getDefaultResult();
    }

    /**
     * AddAclCommandOp and InsertAclCommandOp have their own branches and reach different hooks, so
     * a rule for one does not apply to the other.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddAclCommandOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            InsertAclCommandOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveAclCommandOp change) {
        return getDefaultResult();
    }

    /**
     * The RMON alarm and event hooks are independent of each other, so a rule about alarms that
     * refer to events has to be written in the alarm hook against the model's current events.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddRmonAlarmOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRmonAlarmOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddRmonEventOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRmonEventOp change) {
        return getDefaultResult();
    }

    /**
     * The frame-relay map class hooks are separate from the ChangeFrameRelayOp hook below, so each
     * must be overridden on its own.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddFrameRelayMapClassOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveFrameRelayMapClassOp change) {
        return getDefaultResult();
    }

    /**
     * Interface add, replace and remove each have a hook. Relation, NBAR-interface and
     * per-interface setting changes that follow have their own hooks and do not pass through
     * these.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ReplaceInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveInterfaceOp change) {
        return getDefaultResult();
    }

    /**
     * Interface relations are judged apart from the interfaces themselves. An override that needs
     * both ends to exist must look them up in the model passed in.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddInterfaceRelationOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveInterfaceRelationOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddNbarInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveNbarInterfaceOp change) {
        return getDefaultResult();
    }

    /**
     * The PPP multilink, frame relay and switchport changes below each have a dedicated branch, so
     * none of them falls through to the final default.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangePppMultilinkOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeFrameRelayOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeSwitchportConfigOp change) {
        return getDefaultResult();
    }

    /**
     * Policy hooks: add, replace, remove and rename each have their own branch and hook.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddPolicyOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ReplacePolicyOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemovePolicyOp change) {
        return getDefaultResult();
    }

    /**
     * A subclass that allows ReplacePolicyOp but not RenamePolicyOp still rejects renames when
     * defaultValue is false, because renames have a separate hook.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RenamePolicyOp change) {
        return getDefaultResult();
    }

    /**
     * The class hooks mirror the policy hooks one for one, each with its own branch.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddClassOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ReplaceClassOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveClassOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RenameClassOp change) {
        return getDefaultResult();
    }

    /**
     * AddMappingOp, InsertMappingOp, MoveMappingOp and RemoveMappingOp have separate hooks. An
     * override limiting mappings has to consider all four, since a move or insert never reaches
     * the add hook.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddMappingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            InsertMappingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            MoveMappingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveMappingOp change) {
        return getDefaultResult();
    }

    /**
     * The service ACL hooks are distinct from the ACL definition hooks above, so allowing ACL
     * edits does not by itself allow attaching or detaching them.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddServiceAclOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveServiceAclOp change) {
        return getDefaultResult();
    }

    /**
     * The service policy hooks are likewise separate from the policy definition hooks.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddServicePolicyOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveServicePolicyOp change) {
        return getDefaultResult();
    }

    /**
     * Nesting add and remove have their own branches and are independent of the class and policy
     * hooks.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddNestingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveNestingOp change) {
        return getDefaultResult();
    }

    /**
     * As with ACL commands, adding and inserting match statements reach different hooks.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddMatchStatementOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            InsertMatchStatementOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveMatchStatementOp change) {
        return getDefaultResult();
    }

    /**
     * Second-level dispatch for feature changes. Within this class, shaping, policing and drop ops
     * reach their hooks only through here, because the top-level chain has no branch for them. A
     * subclass that overrides this overload without calling super cuts those five sub-hooks off
     * for ChangeFeatureOp instances.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeFeatureOp change) {
        if (change instanceof ChangeShapingOp) {
            return checkValidChange(model, (ChangeShapingOp) change);
        } else if (change instanceof ChangePolicingOp) {
            return checkValidChange(model, (ChangePolicingOp) change);
        } else if (change instanceof ChangeDropOp) {
            return checkValidChange(model, (ChangeDropOp) change);
        } else if (change instanceof AddQueueingOp) {
            return checkValidChange(model, (AddQueueingOp) change);
        } else if (change instanceof RemoveQueueingOp) {
            return checkValidChange(model, (RemoveQueueingOp) change);
        }
        // Any other ChangeFeatureOp subtype gets the default verdict.
        return getDefaultResult();
    }

    /**
     * Shared target of the direct top-level branch and the feature branch above, so this one
     * override governs queueing additions on both routes.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddQueueingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveQueueingOp change) {
        return getDefaultResult();
    }

    /**
     * The marking hooks are tested before the feature branch in the top-level chain, so they take
     * marking ops even if those also count as feature changes.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddMarkingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveMarkingOp change) {
        return getDefaultResult();
    }

    /**
     * Within this class's dispatch, reached only through the ChangeFeatureOp overload, so the
     * change here is always also a ChangeFeatureOp; the same holds for the policing and drop hooks
     * below.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeShapingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangePolicingOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeDropOp change) {
        return getDefaultResult();
    }

    /**
     * Unknown-feature ops have their own branches, so they can be overridden even though by
     * default they get the same result as an unmatched type.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddUnknownFeatureOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveUnknownFeatureOp change) {
        return getDefaultResult();
    }

    /**
     * Checks components in list order against a model that evolves as they are applied. With ops
     * A, B, C: A is checked against model, then model1 = A.performChange(model). B is checked
     * against model1, then model2 = B.performChange(model1). C is checked against model2 and never
     * performed. The first failing component ends the check. An empty list yields true whatever
     * defaultValue is.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            CompoundChangeOp change) {
        // Any exception from reading, checking or applying a component becomes a false result
        // rather than reaching the caller. That includes a NullPointerException if getChangeOps
        // returns null.
        try {
            // temp starts as the caller's model and is reassigned to each performChange result, so
            // later components are judged against the returned model.
            ConfigModel temp = model;
            List<ChangeOp> changes = change.getChangeOps();
            Iterator<ChangeOp> iter = changes.iterator();
            while (iter.hasNext()) {
                ChangeOp op = iter.next();
                // op has static type ChangeOp, so this call goes through the public dispatcher:
                // the parent is asked again for each component, and nested compounds recurse here.
                AnnotatedBoolean<InvalidChangeException> check = checkValidChange(temp, op);
                if (!check.getValue()) {
                    // The component's exception becomes the cause. A failure inside nested
                    // compounds therefore reads as one "compound change component validation
                    // failed" wrapper per level, ending in the underlying reason.
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("compound change component validation failed", check
                            .getAnnotation()));
                }
                // Only an op with a successor is applied. The last component's performChange is
                // never called, so an op that would throw when applied is still accepted if it
                // comes last.
                if (iter.hasNext()) {
                    temp = op.performChange(temp);
                }
            }
            // Reached only when every component passed, including when there are none.
            return AnnotatedBoolean.getTrue();
        } catch (Exception e) {
            // Because Exception is caught and not Throwable, an Error such as StackOverflowError
            // from very deep nesting still propagates.
            return AnnotatedBoolean
                    .getFalse(new InvalidChangeException(
                            "validation failed traversing/performing compound changes", e));
        }
    }

    /**
     * NetFlow egress and ingress interface changes have distinct hooks, so a validator that
     * restricts flow collection must override both directions.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddNetFlowEgressInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveNetFlowEgressInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddNetFlowIngressInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveNetFlowIngressInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddRouteCacheFlowInterfaceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRouteCacheFlowInterfaceOp change) {
        return getDefaultResult();
    }

    /**
     * The export destination and export version hooks are separate from the interface hooks above
     * and from each other.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddNetFlowExportDestinationOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveNetFlowExportDestinationOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ChangeNetFlowExportVersionOp change) {
        return getDefaultResult();
    }

    /**
     * Top-talkers add and remove, and top-talkers match add and remove, are four separate hooks,
     * so removing the whole top-talkers setup does not pass through the match hooks.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddFlowTopTalkersOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddFlowTopTalkersMatchOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveFlowTopTalkersMatchOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveFlowTopTalkersOp change) {
        return getDefaultResult();
    }

    /**
     * Route-map changes are split across entry, match, set, instance, entry replacement and
     * whole-map removal hooks, each with its own branch.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddRouteMapEntryOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRouteMapEntryOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddRouteMapMatchOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRouteMapMatchOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddRouteMapSetOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRouteMapSetOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddRouteMapInstanceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRouteMapInstanceOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            ReplaceRouteMapEntryOp change) {
        return getDefaultResult();
    }

    /**
     * The whole-map removal has a single hook, so no entry, match or set removal hooks run for the
     * entries that the map held.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveRouteMapOp change) {
        return getDefaultResult();
    }

    /**
     * The DBL hooks come after the queueing branches in the top-level chain and have no other
     * route.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddDblOp change) {
        return getDefaultResult();
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            RemoveDblOp change) {
        return getDefaultResult();
    }

    /**
     * Flow exporter and flow record changes are the last two types the top-level chain tests
     * before the final default.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddEditFlowExporterOp change) {
        return getDefaultResult();
    }

    /**
     * Last hook; like the others it is reached only through its own branch and returns the default
     * unless a subclass overrides it.
     */
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
            AddEditFlowRecordConfigOp change) {
        return getDefaultResult();
    }
}
