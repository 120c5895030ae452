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
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonEventOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCompressionHeaderIpOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIosVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIsResponderOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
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
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRmonEventOp;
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

import java.util.List;
import java.util.Objects;

/**
 * Convenience base class for defining validators that use context about the current change.
 */
public class AbstractContextChangeValidator implements ChangeValidator {

  /** Parent validator. */
  private final ChangeValidator parent;
  /** Default validation result. */
  protected final boolean defaultValue;

  /**
   * @param parent parent
   * @param defaultValue default validation result
   */
  public AbstractContextChangeValidator(ChangeValidator parent, boolean defaultValue) {
    // Null is allowed and means no parent check is made.
    this.parent = parent;
    // This decides the result for every op type whose overload is not overridden, and for op types
    // with no branch in the dispatcher.
    this.defaultValue = defaultValue;
  }

  @Override
  public boolean isValidChange(final ConfigModel model, final ChangeOp change) {
    // Only the boolean is kept. Callers that need the reason for a failure must use
    // checkValidChange.
    return checkValidChange(model, change).getValue();
  }

  @Override
  public AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeOp change) {
    // A change validated on its own has no context. Context is non-null only for components
    // reached through a compound, so overrides that use it must handle null.
    // getNextSimpleChange(null) returns null.
    return checkValidChange(model, change, null);
  }

  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeOp change, final Context context) {
    // The parent check runs before any dispatch, on every call, including each component of a
    // compound, because the compound overload re-enters this method. The parent is called through
    // its two-argument form, so it never sees the context. With a null parent this step is
    // skipped.
    if (parent != null) {
      AnnotatedBoolean<InvalidChangeException> check = parent.checkValidChange(model, change);
      if (!check.getValue()) {
        // The parent's annotation is carried in a new exception, so callers get this validator's
        // message with the parent's reason attached.
        return AnnotatedBoolean.getFalse(
            new InvalidChangeException("parent validation failed", check.getAnnotation()));
      }
    }

    // The first matching instanceof wins. If one op type extends another, the more specific type
    // must be listed first, or it reaches the overload of the general type. Each cast is what
    // selects the typed overload at compile time; passing change uncast would call this method
    // again without end. A null change matches no branch and gets the default result, after the
    // parent check.
    if (change instanceof ChangeIosVersionOp) {
      return checkValidChange(model, (ChangeIosVersionOp) change, context);
    } else if (change instanceof ChangeIsResponderOp) {
      return checkValidChange(model, (ChangeIsResponderOp) change, context);
    } else if (change instanceof ChangeTrapSourceOp) {
      return checkValidChange(model, (ChangeTrapSourceOp) change, context);
    } else if (change instanceof AddNbarProtocolOp) {
      return checkValidChange(model, (AddNbarProtocolOp) change, context);
    } else if (change instanceof ReplaceNbarProtocolOp) {
      return checkValidChange(model, (ReplaceNbarProtocolOp) change, context);
    } else if (change instanceof RemoveNbarProtocolOp) {
      return checkValidChange(model, (RemoveNbarProtocolOp) change, context);
    } else if (change instanceof AddIpSlaScheduleOp) {
      return checkValidChange(model, (AddIpSlaScheduleOp) change, context);
    } else if (change instanceof RemoveIpSlaScheduleOp) {
      return checkValidChange(model, (RemoveIpSlaScheduleOp) change, context);
    } else if (change instanceof AddIpSlaOp) {
      return checkValidChange(model, (AddIpSlaOp) change, context);
    } else if (change instanceof RemoveIpSlaOp) {
      return checkValidChange(model, (RemoveIpSlaOp) change, context);
    } else if (change instanceof ReplaceIpSlaOp) {
      return checkValidChange(model, (ReplaceIpSlaOp) change, context);
    } else if (change instanceof AddAclOp) {
      return checkValidChange(model, (AddAclOp) change, context);
    } else if (change instanceof ReplaceAclOp) {
      return checkValidChange(model, (ReplaceAclOp) change, context);
    } else if (change instanceof RemoveAclOp) {
      return checkValidChange(model, (RemoveAclOp) change, context);
    } else if (change instanceof AddAclCommandOp) {
      return checkValidChange(model, (AddAclCommandOp) change, context);
    } else if (change instanceof InsertAclCommandOp) {
      return checkValidChange(model, (InsertAclCommandOp) change, context);
    } else if (change instanceof RemoveAclCommandOp) {
      return checkValidChange(model, (RemoveAclCommandOp) change, context);
    } else if (change instanceof AddRmonAlarmOp) {
      return checkValidChange(model, (AddRmonAlarmOp) change, context);
    } else if (change instanceof RemoveRmonAlarmOp) {
      return checkValidChange(model, (RemoveRmonAlarmOp) change, context);
    } else if (change instanceof AddRmonEventOp) {
      return checkValidChange(model, (AddRmonEventOp) change, context);
    } else if (change instanceof RemoveRmonEventOp) {
      return checkValidChange(model, (RemoveRmonEventOp) change, context);
    } else if (change instanceof AddFrameRelayMapClassOp) {
      return checkValidChange(model, (AddFrameRelayMapClassOp) change, context);
    } else if (change instanceof RemoveFrameRelayMapClassOp) {
      return checkValidChange(model, (RemoveFrameRelayMapClassOp) change, context);
    } else if (change instanceof AddInterfaceOp) {
      return checkValidChange(model, (AddInterfaceOp) change, context);
    } else if (change instanceof ReplaceInterfaceOp) {
      return checkValidChange(model, (ReplaceInterfaceOp) change, context);
    } else if (change instanceof RemoveInterfaceOp) {
      return checkValidChange(model, (RemoveInterfaceOp) change, context);
    } else if (change instanceof AddInterfaceRelationOp) {
      return checkValidChange(model, (AddInterfaceRelationOp) change, context);
    } else if (change instanceof RemoveInterfaceRelationOp) {
      return checkValidChange(model, (RemoveInterfaceRelationOp) change, context);
    } else if (change instanceof ChangePppMultilinkOp) {
      return checkValidChange(model, (ChangePppMultilinkOp) change, context);
    } else if (change instanceof ChangeFrameRelayOp) {
      return checkValidChange(model, (ChangeFrameRelayOp) change, context);
    } else if (change instanceof ChangeSwitchportConfigOp) {
      return checkValidChange(model, (ChangeSwitchportConfigOp) change, context);
    } else if (change instanceof AddPolicyOp) {
      return checkValidChange(model, (AddPolicyOp) change, context);
    } else if (change instanceof ReplacePolicyOp) {
      return checkValidChange(model, (ReplacePolicyOp) change, context);
    } else if (change instanceof RemovePolicyOp) {
      return checkValidChange(model, (RemovePolicyOp) change, context);
    } else if (change instanceof RenamePolicyOp) {
      return checkValidChange(model, (RenamePolicyOp) change, context);
    } else if (change instanceof AddClassOp) {
      return checkValidChange(model, (AddClassOp) change, context);
    } else if (change instanceof ReplaceClassOp) {
      return checkValidChange(model, (ReplaceClassOp) change, context);
    } else if (change instanceof RemoveClassOp) {
      return checkValidChange(model, (RemoveClassOp) change, context);
    } else if (change instanceof RenameClassOp) {
      return checkValidChange(model, (RenameClassOp) change, context);
    } else if (change instanceof AddMappingOp) {
      return checkValidChange(model, (AddMappingOp) change, context);
    } else if (change instanceof InsertMappingOp) {
      return checkValidChange(model, (InsertMappingOp) change, context);
    } else if (change instanceof MoveMappingOp) {
      return checkValidChange(model, (MoveMappingOp) change, context);
    } else if (change instanceof RemoveMappingOp) {
      return checkValidChange(model, (RemoveMappingOp) change, context);
    } else if (change instanceof AddServiceAclOp) {
      return checkValidChange(model, (AddServiceAclOp) change, context);
    } else if (change instanceof RemoveServiceAclOp) {
      return checkValidChange(model, (RemoveServiceAclOp) change, context);
    } else if (change instanceof AddServicePolicyOp) {
      return checkValidChange(model, (AddServicePolicyOp) change, context);
    } else if (change instanceof RemoveServicePolicyOp) {
      return checkValidChange(model, (RemoveServicePolicyOp) change, context);
    } else if (change instanceof AddNestingOp) {
      return checkValidChange(model, (AddNestingOp) change, context);
    } else if (change instanceof RemoveNestingOp) {
      return checkValidChange(model, (RemoveNestingOp) change, context);
    } else if (change instanceof AddMatchStatementOp) {
      return checkValidChange(model, (AddMatchStatementOp) change, context);
    } else if (change instanceof InsertMatchStatementOp) {
      return checkValidChange(model, (InsertMatchStatementOp) change, context);
    } else if (change instanceof RemoveMatchStatementOp) {
      return checkValidChange(model, (RemoveMatchStatementOp) change, context);
    } else if (change instanceof AddMarkingOp) {
      return checkValidChange(model, (AddMarkingOp) change, context);
    } else if (change instanceof RemoveMarkingOp) {
      return checkValidChange(model, (RemoveMarkingOp) change, context);
    } else if (change instanceof ChangeFeatureOp) {
      return checkValidChange(model, (ChangeFeatureOp) change, context);
    } else if (change instanceof AddUnknownFeatureOp) {
      return checkValidChange(model, (AddUnknownFeatureOp) change, context);
    } else if (change instanceof RemoveUnknownFeatureOp) {
      return checkValidChange(model, (RemoveUnknownFeatureOp) change, context);
    } else if (change instanceof AddFlowTopTalkersOp) {
      return checkValidChange(model, (AddFlowTopTalkersOp) change, context);
    } else if (change instanceof AddFlowTopTalkersMatchOp) {
      return checkValidChange(model, (AddFlowTopTalkersMatchOp) change, context);
    } else if (change instanceof RemoveFlowTopTalkersOp) {
      return checkValidChange(model, (RemoveFlowTopTalkersOp) change, context);
    } else if (change instanceof RemoveFlowTopTalkersMatchOp) {
      return checkValidChange(model, (RemoveFlowTopTalkersMatchOp) change, context);
    } else if (change instanceof AddRouteMapEntryOp) {
      return checkValidChange(model, (AddRouteMapEntryOp) change, context);
    } else if (change instanceof AddRouteMapEntryOp) {
      return checkValidChange(model, (AddRouteMapEntryOp) change, context);
    } else if (change instanceof AddRouteMapMatchOp) {
      return checkValidChange(model, (AddRouteMapMatchOp) change, context);
    } else if (change instanceof AddDblOp) {
      return checkValidChange(model, (AddDblOp) change, context);
    } else if (change instanceof RemoveDblOp) {
      return checkValidChange(model, (RemoveDblOp) change, context);
    } else if (change instanceof AddEditFlowExporterOp) {
      return checkValidChange(model, (AddEditFlowExporterOp) change, context);
    } else if (change instanceof AddEditFlowRecordConfigOp) {
      return checkValidChange(model, (AddEditFlowRecordConfigOp) change, context);
    } else if (change instanceof CompoundChangeOp) {
      return checkValidChange(model, (CompoundChangeOp) change, context);
    } else {
      // Any op type without a branch above gets the default result, even if this class declares an
      // overload for it. A new op type needs both a branch here and its own overload.
      return getDefaultResult();
    }
  }

  /**
   * Gets the default result for leaf changes.
   *
   * @return The default result is valid, or invalid with annotation.
   */
  protected AnnotatedBoolean<InvalidChangeException> getDefaultResult() {
    // Each invalid default result gets a new exception. With defaultValue true, a subclass that
    // overrides nothing accepts every change its parent accepts.
    return defaultValue ? AnnotatedBoolean.getTrue()
        : AnnotatedBoolean.getFalse(new InvalidChangeException("invalid by default"));
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeIosVersionOp change, final Context context) {
    // Subclasses override the leaf overloads they want to check. Every overload not overridden
    // returns defaultValue. The context argument is null when the op was not part of a compound.
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeIsResponderOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddIpSlaScheduleOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveIpSlaScheduleOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeTrapSourceOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddNbarProtocolOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ReplaceNbarProtocolOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveNbarProtocolOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddAclOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddIpSlaOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveIpSlaOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ReplaceIpSlaOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ReplaceAclOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveAclOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddAclCommandOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final InsertAclCommandOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveAclCommandOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddRmonAlarmOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveRmonAlarmOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddRmonEventOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveRmonEventOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddFrameRelayMapClassOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveFrameRelayMapClassOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddInterfaceOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ReplaceInterfaceOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveInterfaceOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddInterfaceRelationOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveInterfaceRelationOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangePppMultilinkOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeFrameRelayOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeSwitchportConfigOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddPolicyOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ReplacePolicyOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemovePolicyOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RenamePolicyOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddClassOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ReplaceClassOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveClassOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RenameClassOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddMappingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final InsertMappingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final MoveMappingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveMappingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddServiceAclOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveServiceAclOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddServicePolicyOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveServicePolicyOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddNestingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveNestingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddMatchStatementOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final InsertMatchStatementOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveMatchStatementOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The result for the specific feature change, or the default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeFeatureOp change, final Context context) {
    // The same first-match rule applies here. A ChangeFeatureOp not listed below gets the default
    // result.
    if (change instanceof AddQueueingOp) {
      return checkValidChange(model, (AddQueueingOp) change, context);
    } else if (change instanceof RemoveQueueingOp) {
      return checkValidChange(model, (RemoveQueueingOp) change, context);
    } else if (change instanceof ChangePolicingOp) {
      return checkValidChange(model, (ChangePolicingOp) change, context);
    } else if (change instanceof ChangeShapingOp) {
      return checkValidChange(model, (ChangeShapingOp) change, context);
    } else if (change instanceof ChangeDropOp) {
      return checkValidChange(model, (ChangeDropOp) change, context);
    } else if (change instanceof ChangeCompressionHeaderIpOp) {
      return checkValidChange(model, (ChangeCompressionHeaderIpOp) change, context);
    } else if (change instanceof ChangeRandomDetectOp) {
      return checkValidChange(model, (ChangeRandomDetectOp) change, context);
    } else {
      return getDefaultResult();
    }
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddMarkingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveMarkingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeFeatureOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangePolicingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeFeatureOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeShapingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeFeatureOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeDropOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeFeatureOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeCompressionHeaderIpOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeFeatureOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final ChangeRandomDetectOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddUnknownFeatureOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveUnknownFeatureOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddFlowTopTalkersMatchOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddFlowTopTalkersOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveFlowTopTalkersOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveFlowTopTalkersMatchOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddRouteMapEntryOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeFeatureOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddQueueingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeFeatureOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveQueueingOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddRouteMapMatchOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddDblOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final RemoveDblOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddEditFlowExporterOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Used to visit the specified change to the model. Called by {@link #checkValidChange(ConfigModel,
   * ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return The default result
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final AddEditFlowRecordConfigOp change, final Context context) {
    return getDefaultResult();
  }

  /**
   * Validates each component of the compound change against the model as changed by the
   * components before it. Called by {@link #checkValidChange(ConfigModel, ChangeOp, Context)}.
   *
   * @param model used to make the check
   * @param change used to make the check
   * @param context the current context
   * @return Valid if every component change is valid, otherwise invalid with annotation
   */
  protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model,
      final CompoundChangeOp change, final Context context) {
    // Any exception from getChangeOps, performChange or a nested check becomes an invalid result
    // instead of propagating. That includes exceptions thrown by the parent validator on a
    // component. Errors are not caught, since only Exception is.
    try {
      // For an empty compound the loop body never runs and the result is valid, whatever
      // defaultValue is.
      ConfigModel temp = model;
      List<ChangeOp> changes = change.getChangeOps();
      for (int i = 0; i < changes.size(); i++) {
        if (i > 0) {
          // Only the components before index i are applied, so component i is checked against the
          // model as it stands after components 0 to i-1. The last component is validated but
          // never performed here. temp always holds whatever performChange returned, starting from
          // the caller's model.
          temp = changes.get(i - 1).performChange(temp);
        }
        // This call goes back through the ChangeOp dispatcher, so the parent validator runs again
        // on every component, against the intermediate model. Nested compounds recurse into this
        // method. The new context records this compound and the component's index, chained to the
        // caller's context, so a nested component's context holds the whole path from the root
        // compound.
        AnnotatedBoolean<InvalidChangeException> check =
            checkValidChange(temp, changes.get(i), new Context(context, change, i));
        // The first invalid component ends the loop, so later components are neither validated nor
        // performed.
        if (!check.getValue()) {
          return AnnotatedBoolean
              .getFalse(new InvalidChangeException("compound change component validation failed",
                  check.getAnnotation()));
        }
      }
      return AnnotatedBoolean.getTrue();
    } catch (Exception e) {
      // The caught exception is attached, so the cause of the failure stays reachable from the
      // annotation.
      return AnnotatedBoolean.getFalse(
          new InvalidChangeException("validation failed traversing/performing compound changes", e));
    }
  }

  /**
   * Gets the next leaf change from the context.
   *
   * @param context current context
   * @return The next change. If the given context is the end of the list, this returns null.
   */
  protected static ChangeOp getNextSimpleChange(final Context context) {
    // Null when there is no later leaf change, or when the context is null.
    final Context next = getNextSimpleChangeContext(context);
    return next == null ? null : next.getChange();
  }

  /**
   * Gets the context of the next leaf change from the context.
   *
   * @param context current context
   * @return The next leaf change context. If the given context is the end of the list, this returns null.
   */
  protected static Context getNextSimpleChangeContext(final Context context) {
    // A change validated outside any compound has a null context and therefore no next change.
    if (context == null) {
      return null;
    }

    // A context that points at a nested compound, or at the end of a list, does not point at a
    // leaf. In that case the first leaf at or after it is already the next one. A context that
    // points at a leaf equals its own first leaf, so the search steps one past it. A context at
    // index -1 gets null from getFirstSimpleChangeContext. Null never equals the context, so null
    // is returned.
    Context first = getFirstSimpleChangeContext(context);
    if (!context.equals(first)) {
      return first;
    }

    // The increment stays in bounds. Context equals a leaf context here, so its index is below the
    // list size and index + 1 is at most the size, which the Context constructor accepts.
    return getFirstSimpleChangeContext(context.incrementIndex());
  }

  /**
   * Gets the context of the first leaf change at or after the given context, descending into
   * compound changes and moving on in the parent at the end of a list.
   *
   * @param context current context
   * @return The first leaf change context. Null if the index is negative or no leaf change follows.
   */
  protected static Context getFirstSimpleChangeContext(final Context context) {
    if (context == null) {
      return null;
    }

    List<ChangeOp> changes = context.getCompoundChange().getChangeOps();
    int index = context.getIndex();
    // -1 marks the position before the first change. It yields null rather than a search from
    // index 0.
    if (index < 0) {
      return null;
    } else if (index >= changes.size()) {
      Context parent = context.getParent();
      // A null parent means the root compound is exhausted. The parent's index points at this
      // compound, so incrementing it stays within bounds.
      return parent == null ? null : getFirstSimpleChangeContext(parent.incrementIndex());
    }

    final ChangeOp change = changes.get(index);
    if (change instanceof CompoundChangeOp) {
      // The current context becomes the parent, so a leaf context always carries the path from the
      // root. Recursion depth grows with the nesting depth of the compounds.
      return getFirstSimpleChangeContext(new Context(context, (CompoundChangeOp) change, 0));
    } else {
      return context;
    }
  }

  /**
   * Used to keep context state for compound changes.
   */
  protected static final class Context {

    /** Parent. */
    private final Context parent;
    /** Change. */
    private final CompoundChangeOp change;
    /** Index into the change list. */
    private final int index; // -1 before the first change, change.getChangeOps().size() after the last

    /**
     * @param parent The parent context. Null if there is no parent (i.e. root compound changes).
     * @param compoundChange The compound change.
     * @param index The index into the compound change's sub-changes.
     */
    public Context(final Context parent, final CompoundChangeOp compoundChange, int index) {
      // Valid indexes run from -1 to the list size inclusive: -1 means before the first change and
      // the size means after the last. Anything outside that range throws
      // IllegalArgumentException, including incrementIndex on a context already at the size.
      if (compoundChange == null) {
        throw new IllegalArgumentException("change is null");
      } else if (index < -1 || index > compoundChange.getChangeOps().size()) {
        throw new IllegalArgumentException("index out of bounds");
      }
      this.parent = parent;
      this.change = compoundChange;
      this.index = index;
    }

    /**
     * @return Parent. Null if there is no parent (i.e. root compound changes).
     */
    public Context getParent() {
      return parent;
    }

    /**
     * @return Change. Never null.
     */
    public CompoundChangeOp getCompoundChange() {
      return change;
    }

    /**
     * @return Change. If index is -1 or at the end of the list, null is returned. Otherwise, the
     *     change at index is returned.
     */
    public ChangeOp getChange() {
      // Both sentinel indexes map to null. Any index in between returns that component, which may
      // itself be a compound.
      return index == -1 || index == change.getChangeOps().size() ? null : change.getChangeOps().get(index);
    }

    /**
     * @return The index into the compound change's sub-changes.
     */
    public int getIndex() {
      return index;
    }

    /**
     * @return A new context with an incremented index.
     */
    public Context incrementIndex() {
      // Keeps the same parent and compound. Throws IllegalArgumentException when the index already
      // equals the list size.
      return new Context(parent, change, index + 1);
    }

    @Override
    public String toString() {
      // Prints the whole parent chain recursively, together with each compound's own string form,
      // so the output grows with nesting depth.
      return "Context[parent=" + parent + ",change=" + change + ",index=" + index + "]";
    }

    @Override
    public boolean equals(Object that) {
      if (this == that) {
        return true;
      } else if (!(that instanceof Context)) {
        return false;
      }
      Context c = (Context) that;
      // Equality compares the whole parent chain recursively, with the compound compared through
      // its own equals. Two contexts are equal only if they describe the same path.
      // getNextSimpleChangeContext relies on this to tell whether a context already points at a
      // leaf.
      return (Objects.equals(parent, c.parent)) && (Objects.equals(change, c.change))
          && (index == c.index);
    }

    @Override
    public int hashCode() {
      // Uses the same three fields as equals, so equal contexts hash alike. Like equals, it
      // recurses through the parent chain.
      return Objects.hashCode(parent) ^ Objects.hashCode(change) ^ index;
    }
  }

}
