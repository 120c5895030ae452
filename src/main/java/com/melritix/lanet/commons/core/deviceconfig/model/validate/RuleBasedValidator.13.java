package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import java.util.Set;

/**
 * Applies the optional checks in ruleSet to changes. All entity validators come from a
 * GenericEntityValidator, unaffected by the rules.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {

  /**
   * Which optional checks are enforced; a rule that is absent disables its check.
   */
  private final Set<Rule> ruleSet;
  private final EntityValidator entityValidator = new GenericEntityValidator();

  //
  // ChangeValidator
  //

  private class RuleBasedChangeValidator extends AbstractContextChangeValidator {

    /**
     * Rejects removing an unknown feature unless its mapping is removed next. The check runs only
     * when PROHIBIT_REMOVING_UNKNOWN_ELEMENTS is in the rule set; otherwise every such removal
     * passes.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveUnknownFeatureOp change, Context nextChangeContext) {
      if (ruleSet.contains(Rule.PROHIBIT_REMOVING_UNKNOWN_ELEMENTS)) {
        Mapping mapping = change.getMapping();
        // Skips any run of RemoveUnknownFeatureOp that directly follows, so several
        // unknown-feature removals can share one later mapping removal. The skipped ops are not
        // checked against this mapping.
        do {
          nextChangeContext = getNextSimpleChangeContext(nextChangeContext);
        }
        while (nextChangeContext != null && nextChangeContext.getChange() instanceof RemoveUnknownFeatureOp);
        // The first change after that run must be a RemoveMappingOp for an equal mapping. Reaching
        // the end of the changes, or finding any other op, rejects this removal.
        if (nextChangeContext == null
            || !(nextChangeContext.getChange() instanceof RemoveMappingOp)
            || !((RemoveMappingOp) nextChangeContext.getChange()).getMapping().equals(mapping)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove unknown feature actions without subsequently removing their mapping"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapEntryOp change, Context nextChangeContext) {
      RouteMapEntry entry = change.getRouteMapEntry();
      // This check does not depend on the rule set, so invalid entries are always rejected.
      if (!isValidRouteMapEntry(entry)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add invalid route map entry"));
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapMatchOp change, Context nextChangeContext) {
      if (change.getRouteMapMatch().getType() == RouteMapMatch.Type.LENGTH) {
        // The cast relies on the LENGTH type tag being set only on RouteMapMatchLength instances.
        final RouteMapMatchLength matchLength = (RouteMapMatchLength) change.getRouteMapMatch();
        // Both minimum and maximum length must pass the validator; either one failing rejects the
        // match. Without REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH, any lengths are accepted.
        if (ruleSet.contains(Rule.REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH)
            && (!getRouteMapMatchLengthValidator().validate(matchLength.getMinLength())
            || !getRouteMapMatchLengthValidator().validate(matchLength.getMaxLength()))) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException("route map match length values are invalid"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }
  }

  //
  // EntityValidator.
  //
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleProbeValidator() {
    return entityValidator.getIpSlaGroupScheduleProbeValidator();
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyValidator() {
    return entityValidator.getIpSlaGroupScheduleFrequencyValidator();
  }

  @Override
  public Validator<IpSlaSchedule> getIpSlaScheduleLifeValidator() {
    return entityValidator.getIpSlaScheduleLifeValidator();
  }

  @Override
  public Validator<IpSlaSchedule> getIpSlaAgeOutValidator() {
    return entityValidator.getIpSlaAgeOutValidator();
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyRangeValidator() {
    return entityValidator.getIpSlaGroupScheduleFrequencyRangeValidator();
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyTimeoutValidator(ConfigModel configModel) {
    return entityValidator.getIpSlaGroupScheduleFrequencyTimeoutValidator(configModel);
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupSchedulePeriodTimeoutValidator(ConfigModel configModel) {
    return entityValidator.getIpSlaGroupSchedulePeriodTimeoutValidator(configModel);
  }

  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringValidator() {
    return entityValidator.getIpSlaScheduleRecurringValidator();
  }

  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringLifeAgeOutValidator() {
    return entityValidator.getIpSlaScheduleRecurringLifeAgeOutValidator();
  }

  @Override
  public RangeValidator<Long> getShapingValueValidator() {
    return entityValidator.getShapingValueValidator();
  }

  @Override
  public RangeValidator<Integer> getQueueLimitValueValidator() {
    return entityValidator.getQueueLimitValueValidator();
  }

  @Override
  public RangeValidator<Long> getQueueingRateValidator() {
    return entityValidator.getQueueingRateValidator();
  }
}
