package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Set;

// Validates device configuration rules: policing rates, shaping, random-detect thresholds,
// route-map entries and bandwidth allocation across policies. Failures are recorded against
// the rule that was broken.
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {

    /**
     * Only rules in this set are enforced. A failed check for a rule outside it is neither thrown
     * nor recorded.
     */
    private final Set<Rule> ruleSet;

    private final EntityValidator entityValidator = new GenericEntityValidator();

    /**
     * Validates the specified policing model.
     *
     * @param entityRef for error reporting purposes
     * @param errors    existing error set
     * @param policing  the policing model
     * @param osType    the OS type for which rate validations should be performed
     * @throws InvalidConfigException if a rule fails and no error set is given
     */
    private void checkPolicingRates(EntityRef entityRef, Set<ValidationError> errors, Policing policing, CiscoOsType osType) throws InvalidConfigException {
        // can't be null!
        ValidationUtils.checkNull(entityRef);
        ValidationUtils.checkNull(policing);
        ValidationUtils.checkNull(osType);

        if (policing.getPirRate() != null) {
            String msg = "CIR is " + policing.getCirRate() + ", and PIR is " + policing.getPirRate() + ".";
            assertValid(policing.getPirRate() >= policing.getCirRate(), entityRef, Rule.PIR_MUST_BE_GREATER_THAN_OR_EQUAL_TO_CIR, msg, errors);
        }

        // The PIR/CIR check above applies to every OS type, but the CIR range check below applies
        // only to NX-OS.
        if (osType != CiscoOsType.NX_OS) {
            return;
        }

        // The CIR is normalised to bps before the range test, e.g. 500 KBPS becomes 500,000 bps
        // and 2 GBPS becomes 2,000,000,000 bps.
        Long rateBps = policing.getCirRate();
        Policing.RateUnit unit = policing.getCirRateUnit();
        switch (unit) {
            case BPS:
                break;

            case KBPS:
                rateBps *= 1000;
                break;

            case MBPS:
                rateBps *= 1000000;
                break;

            case GBPS:
                rateBps *= 1000000000;
                break;

            default:
                // can't check
                return;
        }
        
        // The accepted CIR range is 8,000 bps to 80,000,000,000 bps, with both ends inclusive.
        final long MAX_GBPS = 80;
        final long MIN_BPS = 8 * 1000;// 8000 bps or 8 kbps
        final long MAX_BPS = MAX_GBPS * 1000 * 1000 * 1000;// 80 gbps

        boolean isBurstSizeWithinRange = MIN_BPS <= rateBps && rateBps <= MAX_BPS;

        // This holds the 80 Gbps maximum expressed in the CIR's own unit, and it is used only for
        // the message. For example, KBPS gives 80,000,000 and MBPS gives 80,000.
        long maxBurstSize = MAX_GBPS;
        switch (unit) {
            case BPS:
                maxBurstSize *= 1000000000;
                break;

            case KBPS:
                maxBurstSize *= 1000000;
                break;

            case MBPS:
                maxBurstSize *= 1000;
                break;

            case GBPS:
                break;

            default:
                // can't check
                return;
        }
        // The default DecimalFormat groups digits for the default locale, so 80000000 prints as
        // 80,000,000 under an English locale.
        DecimalFormat df = new DecimalFormat();
        String msg = "CIR is " + df.format(policing.getCirRate()) + " ";
        msg += unit.getDisplayName() + ". Maximum is " + MAX_GBPS + " gbps";

        // With GBPS the maximum already reads "80 gbps", so no converted figure is appended.
        if (unit != Policing.RateUnit.GBPS) {
            msg += " (" + df.format(maxBurstSize) + " " + unit.getDisplayName() + ")";
        }
        msg += ".";

        assertValid(isBurstSizeWithinRange, entityRef, Rule.CIR_MUST_BE_WITHIN_RANGE, msg, errors);
    }

    // convenience
    private boolean isValidShaping(Shaping shaping) {
        try {
            // With a null error set, the first failed enforced rule throws, and that throw becomes
            // false here. Argument and unit errors are runtime exceptions and still propagate.
            checkValidShaping(shaping, null, null);
        } catch (InvalidConfigException ice) {
            return false;
        }
        return true;
    }

    private void checkValidShaping(Shaping shaping, EntityRef entityRef, Set<ValidationError> errors) throws InvalidConfigException {
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }
        // A source reference is needed only when failures are recorded into a set, not when they
        // are thrown.
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        // Absolute units are normalised to bps, e.g. 2 MBPS becomes 2,000,000. BPS and PERCENT
        // fall to the default and keep the value as given.
        Long rate = shaping.getRate();
        switch (shaping.getRateUnit()) {
            case KBPS:
                rate *= 1000;
                break;

            case MBPS:
                rate *= 1000000;
                break;

            case GBPS:
                rate *= 1000000000;
                break;

            default:
                rate *= 1;
        }

        // Any new rate unit must be added to both switches. The default here throws even when
        // errors are being collected.
        switch (shaping.getRateUnit()) {
            case BPS:
            case KBPS:
            case MBPS:
            case GBPS:
                // All absolute units share one bps range and may carry burst and excess burst
                // sizes but not burst times. Percent shaping is the reverse.
                RangeValidator<Long> rateValidator = entityValidator.getShapingBpsRateValidator();
                assertValid(rateValidator.validate(rate), entityRef, Rule.REQUIRE_VALID_SHAPING,
                        makeErrorMessage("Kbps rate", rateValidator, .001), errors);
                assertValid(shaping.getBurstTime() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Burst time can't be set for Kbps shaping.", errors);
                assertValid(shaping.getExcessBurstTime() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst time can't be set for Kbps shaping.", errors);

                Long burstSize = shaping.getBurstSize();
                if (burstSize != null) {
                    RangeValidator<Long> burstSizeValidator = entityValidator.getShapingBurstSizeValidator();
                    assertValid(burstSizeValidator.validate(burstSize), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Burst size", burstSizeValidator), errors);
                }
                Long excessBurstSize = shaping.getExcessBurstSize();
                if (excessBurstSize != null) {
                    RangeValidator<Long> excessBurstSizeValidator = entityValidator.getShapingExcessBurstSizeValidator();
                    assertValid(excessBurstSizeValidator.validate(excessBurstSize), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Excess Burst size", excessBurstSizeValidator), errors);
                    // Excess burst size depends on burst size. Its own range error is recorded
                    // before this dependency error.
                    assertValid(burstSize != null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst size can't be set without burst size.", errors);
                }
                break;


            case PERCENT:
                rateValidator = entityValidator.getPercentRateValidator();
                assertValid(rateValidator.validate(rate), entityRef, Rule.REQUIRE_VALID_SHAPING,
                        makeErrorMessage("Percent rate", rateValidator), errors);
                assertValid(shaping.getBurstSize() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Burst size can't be set for percent shaping.", errors);
                assertValid(shaping.getExcessBurstSize() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst size can't be set for percent shaping.", errors);

                Integer burstTime = shaping.getBurstTime();
                if (burstTime != null) {
                    RangeValidator<Integer> burstTimeValidator = entityValidator.getShapingBurstTimeValidator();
                    assertValid(burstTimeValidator.validate(burstTime), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Burst time", burstTimeValidator), errors);
                }
                Integer excessBurstTime = shaping.getExcessBurstTime();
                if (excessBurstTime != null) {
                    RangeValidator<Integer> excessBurstTimeValidator = entityValidator.getShapingExcessBurstTimeValidator();
                    assertValid(excessBurstTimeValidator.validate(excessBurstTime), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Excess Burst time", excessBurstTimeValidator), errors);
                    assertValid(burstTime != null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst time can't be set without burst time.", errors);
                }

                break;

            default:
                throw new RuntimeException("unhandled shaping rate unit: " + shaping.getRateUnit());
        }

        // The offset is checked for every rate unit once the unit-specific checks have passed.
        Integer userDefinedOffset = shaping.getUserDefinedOffset();
        if (userDefinedOffset != null) {
            RangeValidator<Integer> userDefinedOffsetValidator = entityValidator.getUserDefinedOffsetValidator();
            assertValid(userDefinedOffsetValidator.validate(userDefinedOffset), entityRef, Rule.REQUIRE_VALID_SHAPING,
                    makeErrorMessage("User-defined overhead accounting offset",
                            userDefinedOffsetValidator), errors);
        }
    }

    // convenience
    private boolean isValidRandomDetect(RandomDetect randomDetect) {
        try {
            checkValidRandomDetect(randomDetect, null, null);
        } catch (InvalidConfigException ice) {
            return false;
        }
        return true;
    }

    private void checkValidRandomDetect(RandomDetect randomDetect, EntityRef entityRef, Set<ValidationError> errors) throws InvalidConfigException {
        if (randomDetect == null) {
            throw new IllegalArgumentException("randomDetect is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        Integer expWeightedConstant = randomDetect.getExpWeightedConstant();
        if (expWeightedConstant != null) {
            RangeValidator<Integer> expWeightedConstantValidator = entityValidator.getRandomDetectExpWeightedConstantValidator();
            assertValid(expWeightedConstantValidator.validate(expWeightedConstant), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                    makeErrorMessage("Exp weighted constant",
                            expWeightedConstantValidator), errors);
        }

        RandomDetect.Type randomDetectType = randomDetect.getType();

        List<RandomDetectThreshold> randomDetectThresholds = randomDetect.getRandomDetectThresholds();
        // When the threshold list is empty, only the exp weighted constant is checked.
        for (RandomDetectThreshold randomDetectThreshold : randomDetectThresholds) {
            RandomDetect.Type thresholdType = randomDetectThreshold.getType();
            // A mismatch is only recorded when errors are collected, so the loop still runs the
            // remaining checks on that threshold.
            assertValid(randomDetectType.equals(thresholdType), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT, "WRED thresholds must match the WRED type.", errors);

            int minThreshold = randomDetectThreshold.getMinThreshold();
            int maxThreshold = randomDetectThreshold.getMaxThreshold();

            // an empty CoS threshold is not range-checked
            boolean checkThreshold = true;
            if (randomDetectThreshold instanceof CosRandomDetectThreshold) {
                CosRandomDetectThreshold threshold = (CosRandomDetectThreshold) randomDetectThreshold;
                // This matches a CoS threshold left entirely at defaults: no CoS values, no unit,
                // not percent, not aggregate, and both thresholds 0.
                if (threshold.getCosValues().isEmpty() && threshold.getUnit() == null && !threshold.isPercent() && !threshold.isAggregate()
                        && minThreshold == 0 && maxThreshold == 0) {
                    checkThreshold = false;
                }
            }

            if (checkThreshold) {
                RangeValidator<Integer> thresholdValidator = entityValidator.getRandomDetectThresholdValidator();

                assertValid(thresholdValidator.validate(minThreshold), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Min threshold", thresholdValidator), errors);
                assertValid(thresholdValidator.validate(maxThreshold), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Max threshold", thresholdValidator), errors);
                // Min must be strictly less than max, so equal values fail, e.g. 20 and 20.
                assertValid(minThreshold < maxThreshold, entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        "Min threshold must not be greater than or equal to max threshold.", errors);
            }

            Integer markProbDenom = randomDetectThreshold.getMarkProbDenom();
            if (markProbDenom != null) {
                RangeValidator<Integer> markProbDenomValidator = entityValidator.getRandomDetectMarkProbDenomValidator();

                assertValid(markProbDenomValidator.validate(markProbDenom), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Mark prob denom", markProbDenomValidator), errors);
            }

            if (RandomDetect.Type.DISCARD_CLASS.equals(thresholdType)) {
                // The cast assumes every DISCARD_CLASS threshold is a
                // DiscardClassRandomDetectThreshold. The type is taken from the threshold itself,
                // not from the WRED type.
                DiscardClassRandomDetectThreshold discardThreshold = (DiscardClassRandomDetectThreshold) randomDetectThreshold;

                RangeValidator<Integer> classValueValidator = entityValidator.getRandomDetectClassValueValidator();
                assertValid(classValueValidator.validate(discardThreshold.getDiscardClassValue()), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Discard class value", classValueValidator), errors);
            }
        }
    }

    // convenience
    private boolean isValidRouteMapEntry(RouteMapEntry routeMapEntry) {
        try {
            checkValidRouteMapEntry(routeMapEntry, null, null);
        } catch (InvalidConfigException ice) {
            return false;
        }
        return true;
    }

    private void checkValidRouteMapEntry(RouteMapEntry routeMapEntry, EntityRef entityRef, Set<ValidationError> errors) throws InvalidConfigException {
        if (routeMapEntry == null) {
            throw new IllegalArgumentException("routeMapEntry is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        // This context is appended only to the sequence message. The name check records no
        // message.
        String msg = " [Route map name: " + routeMapEntry.getRouteMapName() + ". ";
        msg += "Sequence number: " + routeMapEntry.getSequence() + "]";

        assertValid(entityValidator.getRouteMapNameValidator().validate(routeMapEntry.getRouteMapName()), entityRef, Rule.REQUIRE_VALID_ROUTE_MAP_ENTRY_NAME, errors);
        assertValid(entityValidator.getRouteMapSequenceValidator().validate(routeMapEntry.getSequence()), entityRef, Rule.REQUIRE_VALID_ROUTE_MAP_ENTRY_SEQUENCE,
                makeErrorMessage("Sequence number", entityValidator.getRouteMapSequenceValidator()) + msg, errors);
    }

    /**
     * This records the failure with a null message.
     */
    private void assertValid(boolean test, EntityRef source, Rule rule, Set<ValidationError> errors) throws InvalidConfigException {
        assertValid(test, source, rule, null, errors);
    }

    // throws when no error set is given, otherwise records the failure
    private void assertValid(boolean test, EntityRef source, Rule rule, String errorMessage, Set<ValidationError> errors) throws InvalidConfigException {
        if (errors != null && source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (rule == null) {
            throw new IllegalArgumentException("rule is null");
        }

        // When throwing, the exception carries the rule's own message and the detailed message is
        // dropped. When collecting, the detailed message is kept with the rule.
        if (!test && ruleSet.contains(rule)) {
            if (errors == null) {
                throw new InvalidConfigException(rule.getErrorMessage());
            } else {
                errors.add(new RuleError(source, rule, errorMessage));
            }
        }
    }

    /**
     * Checks that each class in each mapping of this policy is granted sufficient bandwidth allocation.
     *
     * @param model      config model
     * @param availableBw amount of available bandwidth for this policy
     * @param policyName the name of this policy
     * @return true if there is sufficient bandwidth allocation
     */
    private boolean checkSufficientBandwidthAllocation(ConfigModel model, long availableBw, String policyName) {

        // calculate bandwidth allocated for policy and verify that this doesn't exceed the available bandwidth
        long queueingPercentRate = QueueingUtils.getPercentRatesForPolicy(model, policyName);
        // The allocation is the sum of absolute rates plus percent rates scaled by the available
        // bandwidth. For example, 200 + 30 * 1000 / 100 = 500 against 1000 available. Integer
        // division truncates, so 33% of 10 counts as 3.
        long queueingKbpsRate = QueueingUtils.getKbpsRatesForPolicy(model, policyName);
        long allocatedRate = queueingKbpsRate + queueingPercentRate * availableBw / 100L;
        // An allocation exactly equal to the available bandwidth is accepted.
        if ((allocatedRate > 0L) && (allocatedRate > availableBw)) {
            return false;
        }

        // Verify that if some mappings are shaped, their allocated rate doesn't exceeds their shaping rate
        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
            for (Queueing q : model.getQueueings(mapping)) {
                long mappingQueueingPercentRate = QueueingUtils.getPercentRate(q);
                long mappingQueueingKbpsRate = QueueingUtils.getKbpsRate(q);
                // This stays null when the queueing has neither a percent nor an absolute rate.
                Long mappingQueueingRate = null;
                // bandwidth calculated as a percentage of the total available bandwidth
                if ((mappingQueueingPercentRate > 0) || (mappingQueueingKbpsRate > 0)) {
                    mappingQueueingRate = mappingQueueingKbpsRate + mappingQueueingPercentRate * availableBw / 100;
                }

                long allocatedBw = 0;
                Shaping shaping = model.getMappingModel(mapping).getShaping();
                if (shaping != null) {
                    // The shaping rate is divided by 1000, e.g. 2,000,000 becomes 2,000, to match
                    // the scale of the queueing rates.
                    allocatedBw = shaping.getRate() / 1000;
                }
                // The budget passed to child policies is the smaller of the shaping and queueing
                // rates, or whichever one exists. When neither exists the budget is 0, so any
                // positive child allocation fails.
                if ((mappingQueueingRate != null) && (allocatedBw == 0 || mappingQueueingRate < allocatedBw)) {
                    allocatedBw = mappingQueueingRate;
                }

                // Each child policy is checked recursively against this mapping's budget, and the
                // first failure short-circuits the whole check.
                for (Nesting nesting : model.getNestingsForMapping(mapping)) {
                    if (!checkSufficientBandwidthAllocation(model, allocatedBw, nesting.getChildPolicyName())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks that each class in each mapping of this policy is granted sufficient bandwidth allocation,
     * starting from the ancestor policies attached to interfaces.
     *
     * @param model      config model
     * @param policyName the name of this policy
     * @return true if there is sufficient bandwidth allocation
     */
    private boolean checkSufficientBandwidthAllocationForNestedPolicy(ConfigModel model, String policyName) {

        // The walk goes up the ancestors until a policy that is its own ancestor is found. That
        // policy is checked against the speed of every interface its service policies are attached
        // to.
        for (String ancestorPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {

            if (ancestorPolicyName.equals(policyName)) {
                for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancestorPolicyName)) {
                    for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                        long interfaceBw = model.getInterface(interfaceName).getSpeed();

                        if (!checkSufficientBandwidthAllocation(model, interfaceBw, ancestorPolicyName)) {
                            return false;
                        }
                    }
                }
            } else {
                // Recursively keep looking if we still don't have a parent policy attached to an interface
                if (!checkSufficientBandwidthAllocationForNestedPolicy(model, ancestorPolicyName)) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean checkValidKbpsForPercent(ConfigModel model, long availableBw, String policyName) {
        // Verify that percent rates translate into valid kbps rates for the available bandwidth
        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {

            // A mapping with no queueings ends the whole check as valid, and later mappings are
            // not examined.
            if (model.getQueueings(mapping).isEmpty()) {
                return true;
            }
            for (Queueing queueing : model.getQueueings(mapping)) {
                if (queueing instanceof ClassBasedQueueing) {
                    ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
                    ClassBasedQueueing.RateUnit unit = cbq.getRateUnit();

                    if (unit == ClassBasedQueueing.RateUnit.PERCENT) {
                        // A percent rate must still produce a valid absolute rate, e.g. 10% of
                        // 100,000 gives 10,000, which must lie within the class-based queueing
                        // range.
                        if (!entityValidator.getClassBasedQueueingKbpsRateValidator().validate((long) (cbq.getRate() * availableBw / 100))) {
                            return false;
                        }
                    }
                } else if (queueing instanceof PriorityQueueing) {
                    PriorityQueueing pq = (PriorityQueueing) queueing;
                    PriorityQueueing.RateUnit unit = pq.getRateUnit();

                    if (unit == PriorityQueueing.RateUnit.PERCENT) {
                        if (!entityValidator.getPriorityQueueingKbpsRateValidator().validate((long) (pq.getRate() * availableBw / 100))) {
                            return false;
                        }
                    }
                }

                long mappingPercentRate = QueueingUtils.getPercentRate(queueing);
                long mappingKbpsRate = QueueingUtils.getKbpsRate(queueing);
                // Unlike the allocation check, the child budget here is this queueing's own rate
                // and is not capped by shaping.
                long allocatedBw = mappingKbpsRate + mappingPercentRate * availableBw / 100;

                for (Nesting nesting : model.getNestingsForMapping(mapping)) {
                    if (!checkValidKbpsForPercent(model, allocatedBw, nesting.getChildPolicyName())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private boolean checkValidKbpsForPercentForNestedPolicy(ConfigModel model, String policyName) {

        // This walks the ancestors the same way as the nested allocation check, so each policy is
        // validated against the speed of every interface its service policies are attached to.
        for (String ancestorPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {

            if (ancestorPolicyName.equals(policyName)) {
                for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancestorPolicyName)) {
                    for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                        long interfaceBw = model.getInterface(interfaceName).getSpeed();

                        if (!checkValidKbpsForPercent(model, interfaceBw, ancestorPolicyName)) {
                            return false;
                        }
                    }
                }
            } else {
                // Recursively keep looking if we still don't have a parent policy attached to an interface
                if (!checkValidKbpsForPercentForNestedPolicy(model, ancestorPolicyName)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static String makeErrorMessage(String fieldName, RangeValidator<?> range) {
        // This produces messages such as "Burst size must be between 1 and 10." using the
        // validator's raw bound values.
        return String.format("%s must be between %s and %s.", fieldName, range.getLowerBound().getValue(), range
                .getUpperBound().getValue());
    }
}
