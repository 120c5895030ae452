package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import java.util.Set;

/**
 * Checks queueing and policing entities against per-rule ranges, all taken from a
 * GenericEntityValidator. The check methods take an optional error set, and the isValid wrappers
 * pass none and treat InvalidConfigException as invalid.
 */
public class RuleBasedValidator implements EntityValidator,
ChangeValidator,
ConfigValidator {
    private final EntityValidator entityValidator = new GenericEntityValidator();

    /**
     * This passes no entity reference and no error set, so the entityRef guard does not apply.
     * Only InvalidConfigException becomes false. The IllegalArgumentException and RuntimeException
     * throws below, and a ClassCastException from a type/subclass mismatch, still propagate.
     */
    private boolean isValidQueueing(Queueing queueing) {
        try {
            checkValidQueueing(queueing, null, null);
            return true;
        } catch (InvalidConfigException ice) {
            return false;
        }
    }

    /**
     * entityRef is required only when errors are collected. Each case's cast relies on getType()
     * matching the concrete subclass.
     */
    private void checkValidQueueing(Queueing queueing, EntityRef entityRef,
                                    Set<ValidationError> errors) throws InvalidConfigException {
        if (queueing == null) {
            throw new IllegalArgumentException("queueing is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        switch (queueing.getType()) {
            case NEXUS: {
                NexusQueueing nxQueueing = (NexusQueueing) queueing;
                if (nxQueueing.getRate() != null &&
                        (nxQueueing.getRateUnit() == ClassBasedQueueing.RateUnit.PERCENT ||
                                nxQueueing.getRateUnit() == ClassBasedQueueing.RateUnit.PERCENT_REMAINING)) {
                    // NEXUS percents must be between 1 and 100 inclusive.
                    boolean isValid = 1 <= nxQueueing.getRate() && nxQueueing.getRate() <= 100;
                    assertValid(isValid, entityRef, Rule.PERCENT_VALUE_MUST_BE_BETWEEN_1_AND_100,
                            "(Percent value: " + nxQueueing.getRate() + ")",
                            errors);
                }

                // Any rate with a unit alongside a priority level is reported, independently of
                // the percent range check above, so one entity can yield both rules.
                if (nxQueueing.getRate() != null && nxQueueing.getRateUnit() != null && nxQueueing.getPriorityLevel() != null) {
                    assertValid(false, entityRef, Rule.CANNOT_CONFIGURE_BANDWIDTH_OR_SHAPING_IF_PRIORITY_IS_CONFIGURED,
                            "Bandwidth and priority are configured.", errors);
                }

                break;
            }
            case FAIR: {
                FairQueueing fq = (FairQueueing) queueing;
                Integer numQueues = fq.getNumQueues();
                QueueLimit queueDepth = fq.getQueueDepth();

                if (numQueues != null) {
                    RangeValidator<Integer> numQueuesValidator = entityValidator.getFairQueueingNumQueuesValidator();
                    assertValid(numQueuesValidator.validate(numQueues), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                            makeErrorMessage("Number of queues", numQueuesValidator), errors);
                }

                if (queueDepth != null) {
                    int value = queueDepth.getValue();

                    switch (queueDepth.getUnit()) {
                        case BYTES: {
                            RangeValidator<Integer> bytesValidator =
                                entityValidator.getFairQueueingQueueDepthBytesValidator();
                            assertValid(bytesValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", bytesValidator), errors);
                            break;
                        }
                        case MS: {
                            RangeValidator<Integer> msValidator =
                                entityValidator.getFairQueueingQueueDepthMsValidator();
                            assertValid(msValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", msValidator), errors);
                            break;
                        }
                        case PACKETS: {
                            RangeValidator<Integer> packetsValidator =
                                entityValidator.getFairQueueingQueueDepthPacketsValidator();
                            assertValid(packetsValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", packetsValidator), errors);
                            break;
                        }
                        default:
                            // Unknown units throw RuntimeException rather than
                            // InvalidConfigException, so isValidQueueing does not turn them into
                            // false.
                            throw new RuntimeException("unhandled unit type: " + queueDepth.getUnit());
                    }
                }

                break;
            }

            case CLASS_BASED: {
                ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
                // Unlike priority queueing, a rate unit is required here, because switching on a
                // null enum throws NullPointerException.
                switch (cbq.getRateUnit()) {
                    case KBPS: {
                        RangeValidator<Long> kbpsRateValidator =
                            entityValidator.getClassBasedQueueingKbpsRateValidator();
                        assertValid(kbpsRateValidator.validate(Long.valueOf(cbq.getRate())), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Kbps rate", kbpsRateValidator), errors);
                        break;
                    }
                    case PERCENT: {
                        RangeValidator<Long> percentRateValidator =
                            entityValidator.getPercentRateValidator();
                        assertValid(percentRateValidator.validate(Long.valueOf(cbq.getRate())), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Percent rate", percentRateValidator), errors);
                        break;
                    }
                    // Percent of remaining shares the plain percent range.
                    case PERCENT_REMAINING: {
                        RangeValidator<Long> percentRemainingRateValidator =
                            entityValidator.getPercentRateValidator();
                        assertValid(percentRemainingRateValidator.validate(Long.valueOf(cbq.getRate())), entityRef,
                                Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Percent of remaining rate", percentRemainingRateValidator), errors);
                        break;
                    }
                    case BPS: {
                        RangeValidator<Long> kbpsRateValidator =
                            entityValidator.getClassBasedQueueingKbpsRateValidator();
                        assertValid(kbpsRateValidator.validate(Long.valueOf(cbq.getRate() * 1000L)), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Kbps rate", kbpsRateValidator), errors);
                        break;
                    }
                    case REMAINING_RATIO: {
                        RangeValidator<Long> remainingRatioValidator =
                            entityValidator.getRemainingRatioValidator();
                        assertValid(remainingRatioValidator.validate(Long.valueOf(cbq.getRate())), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Remaining ratio", remainingRatioValidator), errors);
                        break;
                    }
                    default:
                        throw new RuntimeException("unhandled class-based queueing rate unit: " + cbq.getRateUnit());
                }

                QueueLimit queueDepth = cbq.getQueueDepth();
                if (queueDepth != null) {
                    int value = queueDepth.getValue();

                    switch (queueDepth.getUnit()) {
                        case BYTES: {
                            RangeValidator<Integer> bytesValidator =
                                entityValidator.getClassBasedQueueingQueueDepthBytesValidator();
                            assertValid(bytesValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", bytesValidator), errors);
                            break;
                        }
                        case MS: {
                            RangeValidator<Integer> msValidator =
                                entityValidator.getClassBasedQueueingQueueDepthMsValidator();
                            assertValid(msValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", msValidator), errors);
                            break;
                        }
                        case PACKETS: {
                            RangeValidator<Integer> packetsValidator =
                                entityValidator.getClassBasedQueueingQueueDepthPacketsValidator();
                            assertValid(packetsValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", packetsValidator), errors);
                            break;
                        }
                        // Class-based queue depth also accepts PERCENT, which the fair-queueing
                        // switch rejects with a RuntimeException.
                        case PERCENT: {
                            RangeValidator<Integer> percentValidator =
                                entityValidator.getClassBasedQueueingQueueDepthPercentValidator();
                            assertValid(percentValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", percentValidator), errors);
                            break;
                        }
                        default:
                            throw new RuntimeException("unhandled unit type: " + queueDepth.getUnit());
                    }
                }

                Integer userDefinedOffset = cbq.getUserDefinedOffset();
                if (userDefinedOffset != null) {
                    RangeValidator<Integer> userDefinedOffsetValidator =
                        entityValidator.getUserDefinedOffsetValidator();

                    assertValid(userDefinedOffsetValidator.validate(userDefinedOffset), entityRef,
                            Rule.REQUIRE_VALID_QUEUEING,
                            makeErrorMessage("User-defined overhead accounting offset", userDefinedOffsetValidator),
                            errors);
                }
                break;
            }

            case PRIORITY: {
                PriorityQueueing pq = (PriorityQueueing) queueing;
                Long burstSize = pq.getBurstSize();
                if (burstSize != null) {
                    RangeValidator<Long> burstSizeValidator =
                        entityValidator.getPriorityQueueingBurstSizeValidator();
                    assertValid(burstSizeValidator.validate(burstSize), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                            makeErrorMessage("Burst size", burstSizeValidator), errors);
                }

                // The rate unit is optional here, and with none the rate is not checked. Only KBPS
                // and PERCENT are accepted.
                if (pq.getRateUnit() != null) {
                    switch (pq.getRateUnit()) {
                        case KBPS: {
                            RangeValidator<Long> kbpsRateValidator =
                                entityValidator.getPriorityQueueingKbpsRateValidator();
                            assertValid(kbpsRateValidator.validate(pq.getRate()), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Kbps rate", kbpsRateValidator), errors);
                            break;
                        }
                        case PERCENT: {
                            RangeValidator<Long> percentRateValidator =
                                entityValidator.getPercentRateValidator();
                            assertValid(percentRateValidator.validate(pq.getRate()), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Percent rate", percentRateValidator), errors);
                            break;
                        }
                        default:
                            throw new RuntimeException("unhandled priority queueing rate unit: " + pq.getRateUnit());
                    }
                }

                break;
            }
            default:
                throw new RuntimeException("unhandled queueing type: " + queueing.getType());
        }
    }

    /**
     * This follows the same pattern as isValidQueueing, but passes the entity reference and OS
     * type through.
     */
    private boolean isValidPolicing(Policing policing, EntityRef entityRef, final CiscoOsType osType) {
        try {
            checkValidPolicing(policing, entityRef, null, osType);
            return true;
        } catch (InvalidConfigException ice) {
            return false;
        }
    }

    private void checkValidPolicing(Policing policing, EntityRef entityRef,
                                    Set<ValidationError> errors, final CiscoOsType osType) throws InvalidConfigException {
        if (policing == null) {
            throw new IllegalArgumentException("policing is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        RangeValidator<Long> rateValidator = entityValidator.getPolicingBpsRateValidator();
        // The factor is kilobits per one unit of the CIR rate (BPS 0.001, KBPS 1, MBPS 1000, GBPS
        // 1000000). It goes only to the error message, and the range check runs on the raw rate.
        // BPS keeps the original validator, while KBPS and larger units switch to the V2
        // validator.
        double factor = 0.001;
        // Unknown units throw here, before any rule is checked. PERCENT keeps the defaults, but
        // its validator is replaced in the next switch, so its factor is never used.
        switch (policing.getCirRateUnit()) {
            case BPS:
            case PERCENT:
                break;
            case KBPS:
                factor = 1;
                rateValidator = entityValidator.getPolicingBpsRateValidatorV2();
                break;
            case MBPS:
                factor = 1000;
                rateValidator = entityValidator.getPolicingBpsRateValidatorV2();
                break;
            case GBPS:
                factor = 1000000;
                rateValidator = entityValidator.getPolicingBpsRateValidatorV2();
                break;
            default:
                throw new IllegalArgumentException("Unsupported rate unit: " + policing.getCirRateUnit());
        }
        switch (policing.getCirRateUnit()) {
            case BPS:
            case GBPS:
            case MBPS:
            case KBPS: {
                assertValid(rateValidator.validate(Long.valueOf(policing.getCirRate())), entityRef, Rule.REQUIRE_VALID_POLICING,
                        makeErrorMessage("Kbps rate", rateValidator, factor), errors);

                // Rate-based policing takes burst sizes only. Burst times belong to percent
                // policing, and the PERCENT branch enforces the reverse.
                assertValid(policing.getBurstTime() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Burst time can't be set for Kbps policing.", errors);
                assertValid(policing.getExcessBurstTime() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Excess burst time can't be set for Kbps policing.", errors);

                Long burstSize = policing.getBurstSize();
                if (burstSize != null) {
                    RangeValidator<Long> burstSizeValidator = entityValidator.getPolicingBurstSizeValidator();
                    assertValid(burstSizeValidator.validate(burstSize), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Burst size", burstSizeValidator), errors);
                }

                Long excessBurstSize = policing.getExcessBurstSize();
                if (excessBurstSize != null) {
                    RangeValidator<Long> excessBurstSizeValidator =
                        entityValidator.getPolicingExcessBurstSizeValidator();
                    assertValid(excessBurstSizeValidator.validate(excessBurstSize), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Excess Burst size", excessBurstSizeValidator), errors);

                    // An excess burst size without a committed burst size is still range-checked,
                    // and is then also reported for the missing burst size.
                    assertValid(burstSize != null, entityRef, Rule.REQUIRE_VALID_POLICING,
                            "Excess burst size can't be set without burst size.", errors);
                }

                checkPolicingRates(entityRef, errors, policing, osType);

                break;
            }

            // The percent validator replaces whatever the first switch chose.
            case PERCENT: {
                rateValidator = entityValidator.getPercentRateValidator();
                assertValid(rateValidator.validate(Long.valueOf(policing.getCirRate())), entityRef, Rule.REQUIRE_VALID_POLICING,
                        makeErrorMessage("Percent rate", rateValidator), errors);

                assertValid(policing.getBurstSize() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Burst size can't be set for percent policing.", errors);
                assertValid(policing.getExcessBurstSize() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Excess burst size can't be set for percent policing.", errors);

                Integer burstTime = policing.getBurstTime();
                if (burstTime != null) {
                    RangeValidator<Integer> burstTimeValidator = entityValidator.getPolicingBurstTimeValidator();
                    assertValid(burstTimeValidator.validate(burstTime), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Burst time", burstTimeValidator), errors);
                }

                Integer excessBurstTime = policing.getExcessBurstTime();
                if (excessBurstTime != null) {
                    RangeValidator<Integer> excessBurstTimeValidator =
                        entityValidator.getPolicingExcessBurstTimeValidator();
                    assertValid(excessBurstTimeValidator.validate(excessBurstTime), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Excess Burst time", excessBurstTimeValidator), errors);

                    // The same dependency applies for times: an excess burst time is
                    // range-checked, then reported if no burst time is set.
                    assertValid(burstTime != null, entityRef, Rule.REQUIRE_VALID_POLICING,
                            "Excess burst time can't be set without burst time.", errors);
                }

                checkPolicingRates(entityRef, errors, policing, osType);

                break;
            }

            default:
                throw new RuntimeException("Unhandled policing rate unit: " + policing.getCirRateUnit());
        }

        PolicingAction conformAction = policing.getConformAction();
        PolicingAction exceedAction = policing.getExceedAction();
        PolicingAction violateAction = policing.getViolateAction();
        // && binds tighter than ||, so this accepts three cases: no exceed action, a non-drop
        // conform action, or conform and exceed both being drop actions. An exceed action with no
        // conform action always fails, and a drop conform action allows only a drop exceed action.
        assertValid(exceedAction == null || conformAction != null && !conformAction.isDropAction() ||
                conformAction != null && conformAction.isDropAction() && exceedAction.isDropAction(),
                entityRef, Rule.REQUIRE_VALID_POLICING,
                "Exceed action cannot be specified unless a non-drop conform action is specified.",
                errors);
        // NX-OS configurations skip the violate-action rule entirely, so only the conform/exceed
        // pairing is enforced for them.
        if (osType == CiscoOsType.NX_OS) {
            return;
        }
        // This is the same rule one step down: a violate action needs an exceed action, and a drop
        // exceed action allows only a drop violate action.
        assertValid(violateAction == null || exceedAction != null && !exceedAction.isDropAction() ||
                exceedAction != null && exceedAction.isDropAction() && violateAction.isDropAction(),
                entityRef, Rule.REQUIRE_VALID_POLICING,
                "Violate action cannot be specified unless a non-drop exceed action is specified.",
                errors);
    }

    /**
     * Burst and excess burst units must be in the same family: time (MS, US) or size (BYTES, KB,
     * MB, GB). A missing burst unit or a missing excess unit passes.
     */
    private void checkPolicingUnits(EntityRef entityRef, Set<ValidationError> errors,
                                    Policing policing) throws InvalidConfigException {
        ValidationUtils.checkNull(entityRef);
        ValidationUtils.checkNull(policing);

        if (policing.getBurstSizeUnit() == null) {
            return;
        }

        // make sure burst size and excess burst size units match
        switch (policing.getBurstSizeUnit()) {
            case MS:
            case US:
                if (policing.getExcessBurstSizeUnit() == null) {
                    return;
                }
                switch (policing.getExcessBurstSizeUnit()) {
                    case MS:
                    case US:
                        return;

                    default:
                        assertValid(false, entityRef, Rule.COMMITTED_BURST_AND_EXCESS_BURST_MUST_BE_OF_SAME_TYPE, errors);
                        return;
                }

            case BYTES:
            case KB:
            case MB:
            case GB:
                if (policing.getExcessBurstSizeUnit() == null) {
                    return;
                }
                // Any non-time excess unit is accepted here, so BYTES with GB passes.
                switch (policing.getExcessBurstSizeUnit()) {
                    case MS:
                    case US:
                        assertValid(false, entityRef, Rule.COMMITTED_BURST_AND_EXCESS_BURST_MUST_BE_OF_SAME_TYPE, errors);
                        return;

                    default:
                        return;
                }


            default:
                throw new IllegalArgumentException("Unsupported burst size unit: " + policing.getBurstSizeUnit());
        }
    }

    private void checkNexusQueueing(EntityRef entityRef, NexusQueueing queueing,
                                    Set<ValidationError> errors) throws InvalidConfigException {
        ValidationUtils.checkNull(entityRef);
        ValidationUtils.checkNull(queueing);

        // The queue depth value goes through one validator whatever its unit.
        if (queueing.getQueueDepth() != null) {
            int value = queueing.getQueueDepth().getValue();
            String msg = "(Value is " + value + ".)";

            assertValid(entityValidator.getQueueLimitValueValidator().validate(value),
                    entityRef, Rule.QUEUE_LIMIT_VALUE_MUST_BE_VALID, msg, errors);
        }

        if (queueing.getPriorityLevel() != null) {
            // A level other than 1 or 2 reports the rule. A null level is not checked.
            if (queueing.getPriorityLevel().intValue() != 1 && queueing.getPriorityLevel().intValue() != 2) {
                String msg = "(Value is " + queueing.getPriorityLevel() + ".)";
                assertValid(false, entityRef, Rule.PRIORITY_LEVEL_MUST_BE_1_OR_2, msg, errors);
            }
        }

        if (queueing.getRateUnit() == null) {
            return;
        }

        // Unboxing here requires a rate whenever a rate unit is set. Rates are normalised to bps
        // in a long, so 10 GBPS becomes 10,000,000,000. That value needs a long, although the
        // multiplier 1000000000 itself still fits in an int.
        long rate = queueing.getRate();
        switch (queueing.getRateUnit()) {
            case BPS:
                break;
            case KBPS:
                rate *= 1000;
                break;
            case MBPS:
                rate *= 1000000;
                break;
            case GBPS:
                rate *= 1000000000;
                break;
            // Percent rates have no bps equivalent, so they return before the bandwidth check.
            // Their 1 to 100 range is checked in checkValidQueueing.
            case PERCENT:
            case PERCENT_REMAINING:
                return;
            default:
                throw new IllegalArgumentException("Unsupported rate unit: " + queueing.getRateUnit());
        }

        // The message shows the rate as entered with its unit, not the normalised bps value.
        String msg = "(Data rate is " + queueing.getRate() + " ";
        msg += queueing.getRateUnit().getDisplayName() + ".)";

        assertValid(entityValidator.getQueueingRateValidator().validate(rate),
                entityRef, Rule.BANDWIDTH_MUST_BE_BETWEEN_1BPS_AND_10GBPS, msg, errors);
    }
}
