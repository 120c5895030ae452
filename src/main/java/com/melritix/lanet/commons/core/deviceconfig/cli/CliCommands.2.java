package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleCliConversionException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds CLI command strings for policing, queueing and policy-map settings and sends them through a messenger.
 */
public final class CliCommands {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Generate the part of a QoS policy map class command specific to the addition of policing.
     *
     * @param policyName the name of the policy to which the class belongs
     * @param className  the name of the class to which the policing will be added
     * @param policing   the policing specifications
     * @return the CLI command
     */
    public static String buildAddPolicingStringV2(String policyName, String className, Policing policing) {

        ValidationUtils.checkNull(policyName);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(policing);

        // Base string
        String command = "police ";

        Policing.RateUnit rateUnit = policing.getCirRateUnit();

        // Absolute CIR units keep the value as given and add the unit's own keyword, so no number
        // is scaled, unlike buildAddPolicingString.
        switch (rateUnit) {

            case BPS:
            case KBPS:
            case MBPS:
            case GBPS:

                command += "cir " + policing.getCirRate() + " " + policing.getCirRateUnit().getCommandString() + " ";
                break;

            case PERCENT:

                command += "percent " + policing.getCirRate() + " ";
                break;

            default:
                throw new IllegalArgumentException("Unsupported rate unit: " + rateUnit);
        }

        // Burst
        if (policing.getBurstSize() != null) {

            command += "bc " + policing.getBurstSize() + " ";

            if (policing.getBurstSizeUnit() != null) {

                command += policing.getBurstSizeUnit().getCommandString() + " ";
            }

        } else if (policing.getBurstTime() != null) {

            command += "bc " + policing.getBurstTime() + " ";

            if (policing.getBurstSizeUnit() != null) {

                command += policing.getBurstSizeUnit().getCommandString() + " ";
            }
        }

        // PIR
        if (policing.getPirRate() != null) {

            Policing.RateUnit pirRateUnit = policing.getPirRateUnit();

            // Special case to accommodate CLI syntax
            if (pirRateUnit == Policing.RateUnit.PERCENT) {

                command += "pir " + policing.getPirRateUnit().getCommandString() + " " + policing.getPirRate() + " ";

            } else {

                command += "pir " + policing.getPirRate() + " ";
                if (pirRateUnit != null) {

                    command += policing.getPirRateUnit().getCommandString() + " ";
                }
            }
        }

        // Excess burst
        if (policing.getExcessBurstSize() != null) {

            command += "be " + policing.getExcessBurstSize() + " ";

            if (policing.getExcessBurstSizeUnit() != null) {

                command += policing.getExcessBurstSizeUnit().getCommandString() + " ";
            }

        } else if (policing.getExcessBurstTime() != null) {

            command += "be " + policing.getExcessBurstTime() + " ";

            if (policing.getExcessBurstSizeUnit() != null) {

                command += policing.getExcessBurstSizeUnit().getCommandString() + " ";
            }
        }

        // Actions

        if (policing.getConformAction() != null) {

            command += getConformActionString(policing.getConformAction()) + " ";
        }
        if (policing.getExceedAction() != null) {

            command += getExceedActionString(policing.getExceedAction()) + " ";
        }
        if (policing.getViolateAction() != null) {

            command += getViolateActionString(policing.getViolateAction()) + " ";
        }

        return command.trim();
    }

    /**
     * Get the command string for the conform action of a policy map; e.g. "conform set-cos-transmit 7".
     *
     * @param action the conform {@link PolicingAction}
     * @return the string representing the conform action; never null
     */


    private static String getConformActionString(PolicingAction action) {

        ValidationUtils.checkNull(action);

        switch (action.getType()) {

            case SET_COS_TRANSMIT:

                return "conform set-cos-transmit " + action.getCos().getValue();

            case SET_DISCARD_CLASS_TRANSMIT:

                return "conform set-discard-class-transmit " + action.getDiscardClass().getValue();

            case SET_DSCP:

                // A DSCP with a standard name is written as that name in lower case; otherwise its
                // numeric value is used.
                if (action.getDscp().getStandardDscp() != null) {

                    return "conform set-dscp-transmit " + action.getDscp().getStandardDscp().getDisplayName().toLowerCase();

                } else {

                    return "conform set-dscp-transmit " + action.getDscp().getValue();
                }

            case SET_IP_PRECEDENCE:

                return "conform set-prec-transmit " + action.getIpPrecedence().getValue();

            case SET_QOS_TRANSMIT:

                return "conform set-qos-transmit " + action.getQos().getValue();

            case TRANSMIT:

                return "conform transmit";

            default:
                throw new IllegalArgumentException("Unsupported conform action: " + action.getType());
        }
    }

    /**
     * Get the command string for the exceed action of a policy map; e.g. "exceed drop".
     *
     * @param action the exceed {@link PolicingAction}
     * @return the string representing the exceed action; never null
     */


    private static String getExceedActionString(PolicingAction action) {

        ValidationUtils.checkNull(action);

        // Drop is the only exceed action this form supports; any other type throws.
        if (action.getType() == PolicingAction.Type.DROP) {

            return "exceed drop";

        } else {

            throw new IllegalArgumentException("Unsupported exceed action: " + action.getType());
        }
    }

    /**
     * Get the command string for the violate action of a policy map; e.g. "violate drop".
     *
     * @param action the violate {@link PolicingAction}
     * @return the string representing the violate action; never null
     */


    private static String getViolateActionString(PolicingAction action) {

        ValidationUtils.checkNull(action);

        // Drop is the only violate action this form supports; any other type throws.
        if (action.getType() == PolicingAction.Type.DROP) {

            return "violate drop";

        } else {

            throw new IllegalArgumentException("Unsupported violate action: " + action.getType());
        }
    }

    /**
     * Generate the part of a QoS policy map class command specific to the addition of policing.
     *
     * @param policyName the name of the policy to which the class belongs
     * @param className  the name of the class to which the policing will be added
     * @param policing   the policing specifications
     * @return the CLI command
     */
    public static String buildAddPolicingString(String policyName, String className, Policing policing) {

        if (policyName == null) {

            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {

            throw new IllegalArgumentException("className is null");
        }
        if (policing == null) {

            throw new IllegalArgumentException("policing is null");
        }

        String command = "police ";

        // A null CIR rate unit throws NullPointerException, since a switch on an enum cannot take
        // null.
        switch (policing.getCirRateUnit()) {

            case BPS:
            case KBPS:
            case MBPS:
            case GBPS:

                // CIR absolute
                // Convert the rate to bps
                int cirConversionFactor = getRateUnitToBpsConversionFactor(policing.getCirRateUnit(), "the policing CIR rate");
                // Absolute CIR is written in plain bps with no unit keyword, e.g. 5 MBPS becomes 5
                // * 1000000 = 5000000.
                command += policing.getCirRate() * cirConversionFactor;

                // Burst size or time
                if (policing.getBurstSize() != null) {

                    // Convert the burst size to bytes
                    int burstConversionFactor = getUnitToBytesConversionFactor(policing.getBurstSizeUnit(), "the committed burst size");
                    // The unit goes through getUnitToBytesConversionFactor, so a byte-count unit
                    // is needed here; a time unit such as MS ends in
                    // IncompatibleCliConversionException.
                    command += " " + policing.getBurstSize() * burstConversionFactor;

                } else if (policing.getBurstTime() != null) {

                    // Convert the burst time to bytes
                    int burstConversionFactor = getUnitToBytesConversionFactor(policing.getBurstSizeUnit(), "the committed burst time");
                    // intValue() drops any fractional part of the burst time before it is scaled,
                    // so the byte count is always whole; the burst size unit also scales the time
                    // here.
                    command += " " + policing.getBurstTime().intValue() * burstConversionFactor;
                }

                // Excess burst size or time, only when no PIR is given
                if (policing.getPirRate() == null) {

                    if (policing.getExcessBurstSize() != null) {

                        // Convert the excess burst size to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        command += " " + policing.getExcessBurstSize() * excessBurstConversionFactor;

                    } else if (policing.getExcessBurstTime() != null) {

                        // Convert the excess burst time to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        command += " " + policing.getExcessBurstTime().intValue() * excessBurstConversionFactor;
                    }
                }

                break;

            case PERCENT:

                // CIR percentage

                // (CIR percent % ) [(BC in ms)] [(BE in ms)] [pir] pir percent % [be]

                command += "cir percent " + policing.getCirRate();

                // Burst size or time
                if (policing.getBurstTime() != null) {

                    // A null unit counts as milliseconds; microseconds are scaled down, e.g. 1500
                    // US gives 1500 * 1e-3 = 1.5, rounded to "2 ms".
                    double burstTimeConversionFactor = getUnitToMsConversionFactor(policing.getBurstSizeUnit(), "the committed burst time");
                    command += " " + Math.round(policing.getBurstTime().intValue() * burstTimeConversionFactor) + " ms";

                } else if (policing.getBurstSize() != null) {

                    double burstConversionFactor = getUnitToMsConversionFactor(policing.getBurstSizeUnit(), "the committed burst size");
                    command += " " + Math.round(policing.getBurstSize().longValue() * burstConversionFactor) + " ms";
                }

                // Excess burst size or time, only when no PIR is given
                if (policing.getPirRate() == null) {

                    if (policing.getExcessBurstTime() != null) {

                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        command += " " + policing.getExcessBurstTime().intValue() * excessBurstTimeConversionFactor + " ms";

                    } else if (policing.getExcessBurstSize() != null) {

                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        command += " " + policing.getExcessBurstSize().longValue() * excessBurstTimeConversionFactor + " ms";
                    }
                }

                break;

            default:

                throw new RuntimeException("unhandled rate unit: " + policing.getCirRateUnit());
        }

        // Add the PIR rate, if present
        if (policing.getPirRate() != null) {

            // The PIR always comes after the CIR and its bursts, and the PIR unit may differ from
            // the CIR unit.
            command += " pir ";

            switch (policing.getPirRateUnit()) {

                case BPS:
                case KBPS:
                case MBPS:
                case GBPS:

                    // Convert the unit to bps
                    int pirConversionFactor = getRateUnitToBpsConversionFactor(policing.getPirRateUnit(), "the policing PIR rate");
                    command += policing.getPirRate() * pirConversionFactor;

                    // Add the excess burst size or time, if present
                    if (policing.getExcessBurstSize() != null) {

                        // Convert the excess burst size to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        command += " be " + Math.round(policing.getExcessBurstSize().longValue() * excessBurstConversionFactor);

                    } else if (policing.getExcessBurstTime() != null) {

                        // Convert the excess burst time to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        command += " be " + Math.round(policing.getExcessBurstTime().intValue() * excessBurstConversionFactor);
                    }

                    break;

                case PERCENT:

                    // NOTE: do not add "%" here
                    command += "percent " + policing.getPirRate();

                    // Add the excess burst size or time, if present
                    if (policing.getExcessBurstTime() != null) {

                        // Convert the excess burst time to ms
                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        // The excess burst of a percent PIR is a time in ms, while for an absolute
                        // PIR it is a byte count.
                        command += " be " + Math.round(policing.getExcessBurstTime().intValue() * excessBurstTimeConversionFactor) + " ms";

                    } else if (policing.getExcessBurstSize() != null) {

                        // Convert the excess burst size to ms
                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        command += " be " + Math.round(policing.getExcessBurstSize().longValue() * excessBurstTimeConversionFactor) + " ms";
                    }

                    break;

                default:

                    throw new RuntimeException("unhandled rate unit: " + policing.getCirRateUnit());
            }
        }

        // Add the conform action, if present
        PolicingAction conformAction = policing.getConformAction();
        if (conformAction != null) {

            command += " conform-action";

            switch (conformAction.getType()) {

                case SET_DSCP:

                    command += " set-dscp-transmit " + conformAction.getDscp().getValue();
                    break;

                case SET_IP_PRECEDENCE:

                    command += " set-prec-transmit " + conformAction.getIpPrecedence().getValue();
                    break;

                case TRANSMIT:

                    command += " transmit";
                    break;

                case DROP:

                    command += " drop";
                    break;

                default:
                    throw new RuntimeException("unhandled policing action type: " + conformAction.getType());
            }

            // Add the exceed action, if present
            PolicingAction exceedAction = policing.getExceedAction();
            // The exceed action is read only inside the conform branch, so without a conform
            // action no exceed or violate action is written even if set.
            if (exceedAction != null) {

                command += " exceed-action";

                switch (exceedAction.getType()) {

                    case SET_DSCP:

                        command += " set-dscp-transmit " + exceedAction.getDscp().getValue();
                        break;

                    case SET_IP_PRECEDENCE:

                        command += " set-prec-transmit " + exceedAction.getIpPrecedence().getValue();
                        break;

                    case TRANSMIT:

                        command += " transmit";
                        break;

                    case DROP:

                        command += " drop";
                        break;

                    default:
                        throw new RuntimeException("unhandled policing action type: " + exceedAction.getType());

                }

                // Add the violate action, if present
                PolicingAction violateAction = policing.getViolateAction();
                // Likewise the violate action is written only when an exceed action is also
                // present.
                if (violateAction != null) {

                    command += " violate-action";

                    switch (violateAction.getType()) {

                        case SET_DSCP:

                            command += " set-dscp-transmit " + violateAction.getDscp().getValue();
                            break;

                        case SET_IP_PRECEDENCE:

                            command += " set-prec-transmit " + violateAction.getIpPrecedence().getValue();
                            break;

                        case TRANSMIT:

                            command += " transmit";
                            break;

                        case DROP:

                            command += " drop";
                            break;

                        default:
                            throw new RuntimeException("unhandled policing action type: " + violateAction.getType());

                    }
                }
            }
        }

        // Unlike buildAddPolicingStringV2, the result is not trimmed; it has no trailing space
        // because each part adds its separator in front.
        return command;
    }

    /**
     * Get the value with which to multiply a given rate unit to convert it to bps (bits per second).
     *
     * @param rateUnit        the rate unit
     * @param rateDescription the description of the rate
     * @return the conversion factor
     * @throws IncompatibleCliConversionException if the conversion fails
     */

    private static int getRateUnitToBpsConversionFactor(Policing.RateUnit rateUnit, String rateDescription) {

        ValidationUtils.checkNull(rateUnit);

        switch (rateUnit) {

            case BPS:

                return 1;

            case KBPS:

                // Powers of 1000, not 1024, so KBPS means 1000 bps; 1000^3 = 1000000000 still fits
                // in an int, whose upper limit is about 2.1e9.
                return (int) Math.pow(1000, 1);

            case MBPS:

                return (int) Math.pow(1000, 2);

            case GBPS:

                return (int) Math.pow(1000, 3);

            default: {
                // Element 0 is usually getStackTrace and element 1 this method, so element 2 names
                // the caller; the length check covers a VM that leaves frames out.
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String classMethodName = (stackTraceElements.length > 2) ? stackTraceElements[2].toString()
                                                                        : "[unknown method call]";
                LOGGER.warn("{} Cannot convert {} to bps for {}.", classMethodName, rateUnit, rateDescription);
                throw new IncompatibleCliConversionException(String.format("Cannot convert %s to bps for %s.", rateUnit.getDisplayName(), rateDescription));
            }
        }
    }

    /**
     * Get the value with which to multiply a given unit to convert it to bytes.
     *
     * @param unit            the unit
     * @param sizeDescription the description of the size
     * @return the conversion factor
     * @throws IncompatibleCliConversionException if the conversion fails
     */

    private static int getUnitToBytesConversionFactor(Policing.Unit unit, String sizeDescription) {

        ValidationUtils.checkNull(unit);

        switch (unit) {

            case BYTES:

                return 1;

            case KB:

                // Decimal multiples as for rates, so 64 KB becomes 64000 bytes.
                return (int) Math.pow(1000, 1);

            case MB:

                return (int) Math.pow(1000, 2);

            case GB:

                return (int) Math.pow(1000, 3);

            default:

                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String classMethodName = (stackTraceElements.length > 2) ? stackTraceElements[2].toString()
                                                                        : "[unknown method call]";
                LOGGER.warn("{} Cannot convert {} to bytes for {}.", classMethodName, unit, sizeDescription);
                throw new IncompatibleCliConversionException(String.format("Cannot convert %s to bytes for %s.", unit.getDisplayName(), sizeDescription));
        }
    }

    /**
     * Get the value with which to multiply a given unit to convert it to milliseconds.
     *
     * @param unit            the unit
     * @param sizeDescription the description of the size
     * @return the conversion factor
     * @throws IncompatibleCliConversionException if the conversion fails
     */

    private static double getUnitToMsConversionFactor(Policing.Unit unit, String sizeDescription) {
        // null => ms
        if (unit == null) {

            return 1;
        }

        switch (unit) {

            case US:

                // Only time units are accepted; a byte-count unit such as KB ends in
                // IncompatibleCliConversionException.
                return 1e-3;

            case MS:

                return 1;

            default:

                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String classMethodName = (stackTraceElements.length > 2) ? stackTraceElements[2].toString()
                                                                        : "[unknown method call]";
                LOGGER.warn("{} Cannot convert {} to ms for {}.", classMethodName, unit, sizeDescription);
                throw new IncompatibleCliConversionException(String.format("Cannot convert %s to ms for %s.", unit.getDisplayName(), sizeDescription));
        }
    }

    /**
     * Checks the arguments for adding a description to an existing policy map; no command is sent.
     *
     * @param messenger     the messenger; cannot be null
     * @param policyMapName the existing policy map name; cannot be null
     * @param description   the description to add; cannot be null
     * @throws ConfigureIOException             if there is an IO related problem
     * @throws CliConfigureException            if a CLI related problem is encountered (e.g. CLI command rejected)
     * @throws ConfigureAuthenticationException if authentication fails on the device
     */
    public static void addPolicyMapDescription(CliMessenger messenger, String policyMapName, String description)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
                   ConnectionUnavailableException {

        if (messenger == null) {

            throw new IllegalArgumentException("messenger is null");
        }
        if (policyMapName == null) {

            throw new IllegalArgumentException("policyMapName is null");
        }
        if (description == null) {

            throw new IllegalArgumentException("description is null");
        }
    }


    /**
     * Add QoS Policy queueing in CLI mode "policy-map".
     *
     * @param messenger   a CliMessenger to talk on CLI
     * @param cliLogger   a CliLogger used to log success/failure in CLI
     * @param policyName  the name of the policy
     * @param className   the management compliant name of the class to which the queueing will be added
     * @param queueing    the queueing specifications
     * @throws CliConfigureException            if a CLI related problem is encountered (e.g. CLI command rejected)
     * @throws ConfigureAuthenticationException if authentication fails on the device
     */
    public static void addQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, NexusQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
                   ConnectionUnavailableException {

        if (messenger == null) {

            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {

            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {

            throw new IllegalArgumentException("className is null");
        }
        if (queueing == null) {

            throw new IllegalArgumentException("queueing is null");
        }

        // Add rate limit (bandwidth), if present
        if (queueing.getRate() != null && queueing.getRateUnit() != null) {

            String queueingCommand;

            queueingCommand = "bandwidth ";

            switch (queueing.getRateUnit()) {

                // Percent forms put the unit keyword before the value; absolute rates below put it
                // after.
                case PERCENT:
                case PERCENT_REMAINING:

                    queueingCommand += queueing.getRateUnit().getCommandString() + " " + queueing.getRate();
                    break;

                case BPS:
                case KBPS:
                case MBPS:
                case GBPS: {

                    String unit = queueing.getRateUnit().getCommandString();
                    queueingCommand += queueing.getRate() + " " + unit;
                    break;
                }

                // Remaining ratio has a fixed keyword rather than the unit's own command string.
                case REMAINING_RATIO:

                    queueingCommand += "remaining ratio " + queueing.getRate();
                    break;

                default:
                    throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
            }

            // Bandwidth, priority level and queue-limit each go out as a separate class-mode
            // message, in this order.
            sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        // Add priority level, if present
        if (queueing.getPriorityLevel() != null) {

            String queueingCommand = "priority level " + queueing.getPriorityLevel();
            sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        // Add queue depth (queue-limit), if present
        QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {

            // PACKETS writes the bare number; PERCENT puts its keyword first; other units put it
            // after the value.
            String command = "queue-limit ";
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    // The %d format needs an integral value; String.format throws if getValue
                    // returns a non-integral type.
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;

            }

            sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(policyName, className, command, PolicyMapType.QUEUING));
        }
    }

}
