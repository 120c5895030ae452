package com.melritix.lanet.commons.core.deviceconfig.cli;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import java.util.List;

/**
 * Static helpers that build Cisco CLI "no ..." commands and send them through a CliMessenger, each
 * wrapped in the configuration, interface or class mode the command needs. Each public method
 * checks its own arguments before anything is sent.
 */
public final class CliCommands
{
    /**
     * Removes a static mapping of a protocol for NBAR.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removeNbarProtocolMapping(CliMessenger messenger, CliLogger cliLogger, String protocolName, String ipProtocol, List<Integer> ports)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (protocolName == null) throw new IllegalArgumentException("protocolName is null");
        if (ipProtocol == null) throw new IllegalArgumentException("ipProtocol is null");
        if (ports == null) throw new IllegalArgumentException("ports is null");
        // The comparison is case-sensitive, so "TCP" or "Udp" is rejected.
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        if (ports.isEmpty()) throw new IllegalArgumentException("ports must not be empty");

        final String command = buildRemoveNbarProtocolMappingString(protocolName, ipProtocol, ports);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }

    /**
     * This repeats the checks of removeNbarProtocolMapping so that callers building only the
     * string get the same rules.
     */
    public static String buildRemoveNbarProtocolMappingString(String protocolName, String ipProtocol, List<Integer> ports)
    {
        if (protocolName == null) throw new IllegalArgumentException("protocolName is null");
        if (ipProtocol == null) throw new IllegalArgumentException("ipProtocol is null");
        if (ports == null) throw new IllegalArgumentException("ports is null");
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        if (ports.isEmpty()) throw new IllegalArgumentException("ports must not be empty");

        // For protocol "http", "tcp" and ports [80, 8080], this gives "no ip nbar port-map http
        // tcp 80 8080". Ports appear in list order, and duplicates are kept.
        return String.format("no ip nbar port-map %s %s %s", protocolName, ipProtocol, StringUtils.join(ports, " "));
    }

    /**
     * Removes a policing rule.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removePolicing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, Policing policing, CiscoOsType osType)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (policing == null) throw new IllegalArgumentException("policing is null");
        if (osType == null) throw new IllegalArgumentException("osType is null");

        final String policingCommand;
        // Only IOS and NX_OS have a command format. Any other OS type is rejected before anything
        // is sent to the device.
        switch (osType) {
            case IOS:
                policingCommand = buildRemovePolicingString(policyName, className, policing);
                break;
            case NX_OS:
                policingCommand = buildRemovePolicingStringV2(policyName, className, policing);
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }

        // The policing command is sent inside class mode for this policy and class, not as a
        // top-level configuration line.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, policingCommand));
    }

    public static String buildRemovePolicingString(String policyName, String className, Policing policing)
    {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (policing == null) throw new IllegalArgumentException("policing is null");

        // The removal text is always the add text with "no " in front, so any change to the add
        // format also changes what is removed.
        return "no " + buildAddPolicingString(policyName, className, policing);
    }

    public static String buildRemovePolicingStringV2(final String policyName, final String className, final Policing policing)
    {
        ValidationUtils.checkNull(policyName);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(policing);

        // The same "no " prefix rule applies here, using the V2 add format.
        return "no " + buildAddPolicingStringV2(policyName, className, policing);
    }

    /**
     * Removes a policy map.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removePolicyMap(CliMessenger messenger, CliLogger cliLogger, Policy policy, CiscoOsType osType)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(policy);

        // NX-OS needs the policy-map type between "no policy-map" and the name. Every other OS
        // type, including a null osType, takes the plain form, e.g. "no policy-map WAN".
        String command = "no policy-map ";
        if (osType == CiscoOsType.NX_OS) {
            command += "type " + policy.getType().getType() + " ";
        }
        command += policy.getName();

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }

    /**
     * Validates the arguments for removing a policy map description; no command is sent.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removePolicyMapDescription(CliMessenger messenger, String policyMapName)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        // Only the arguments are checked here; no message is sent to the device.
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyMapName == null) throw new IllegalArgumentException("policyMapName is null");
    }

    /**
     * Removes QoS pre-classify.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removeQosPreClassify(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");

        // The command runs in interface mode for the named interface.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no qos pre-classify"));
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, Queueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // Dispatch trusts getType() to match the runtime class. A mismatched tag fails with
        // ClassCastException at the cast, before anything is sent. The cast also picks the
        // overload at compile time.
        switch (queueing.getType()) {
            case CLASS_BASED:
                removeQueueing(messenger, cliLogger, policyName, className, ((ClassBasedQueueing) queueing));
                break;
            case PRIORITY:
                removeQueueing(messenger, cliLogger, policyName, className, ((PriorityQueueing) queueing));
                break;
            case FAIR:
                removeQueueing(messenger, cliLogger, policyName, className, ((FairQueueing) queueing));
                break;
            case NEXUS:
                removeQueueing(messenger, cliLogger, policyName, className, ((NexusQueueing) queueing));
                break;
            default:
                throw new RuntimeException("unhandled queueing type: " + queueing.getType());
        }
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, NexusQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // Bandwidth is removed only when both rate and unit are set. Each part (bandwidth,
        // priority, queue-limit) goes out as its own class-mode message, so an earlier part may
        // already be applied when a later send throws.
        if (queueing.getRate() != null && queueing.getRateUnit() != null) {
            String queueingCommand = "no bandwidth ";
            switch (queueing.getRateUnit()) {
                case PERCENT:
                    queueingCommand += "percent " + queueing.getRate();
                    break;
                case PERCENT_REMAINING:
                    queueingCommand += "remaining percent " + queueing.getRate();
                    break;
                case BPS:
                case KBPS:
                case MBPS:
                case GBPS:
                    String unit = queueing.getRateUnit().getCommandString();
                    // Absolute units put the rate first and then the unit's command string.
                    // Percent forms put the keyword first, e.g. PERCENT_REMAINING with rate 20
                    // gives "no bandwidth remaining percent 20".
                    queueingCommand += queueing.getRate() + " " + unit;
                    break;
                case REMAINING_RATIO:
                    queueingCommand += "remaining ratio " + queueing.getRate();
                    break;
                default:
                    throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
            }
            // Only the Nexus overload passes PolicyMapType.QUEUING. The other overloads use the
            // default class-mode message.
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        if (queueing.getPriorityLevel() != null) {
            // For priority level 2, the command is "no priority level 2".
            String queueingCommand = "no priority level " + queueing.getPriorityLevel();
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        final QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {
            String command = "no queue-limit ";
            // PACKETS writes the bare value, e.g. "no queue-limit 64". PERCENT writes its keyword
            // before the value. Every other unit writes the value first and then its keyword. The
            // %d formats need an integral value from getValue().
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;
            }
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command, PolicyMapType.QUEUING));
        }
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, ClassBasedQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // The rate unit is required here, and only KBPS writes a bare number. For example, rate 30
        // with PERCENT gives "no bandwidth percent 30".
        String queueingCommand = "no bandwidth ";
        switch (queueing.getRateUnit()) {
            case KBPS:
                queueingCommand += queueing.getRate();
                break;
            case PERCENT:
                queueingCommand += "percent " + queueing.getRate();
                break;
            case PERCENT_REMAINING:
                queueingCommand += "remaining percent " + queueing.getRate();
                break;
            case REMAINING_RATIO:
                queueingCommand += "remaining ratio " + queueing.getRate();
                break;
            default:
                throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
        }
        // The offset must follow the rate, e.g. "no bandwidth 500 account user-defined 4".
        if (queueing.getUserDefinedOffset() != null)
            queueingCommand += " account user-defined " + queueing.getUserDefinedOffset();

        // The queue-limit removal is sent before the bandwidth removal. The bandwidth command is
        // built first but sent last.
        final QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {
            String command = "no queue-limit ";
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;
            }
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
        }

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, PriorityQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // Parts are appended in the order level, rate, burst. For example, level 1, PERCENT 10 and
        // burst 2000 give "no priority level 1 percent 10 2000". With no rate unit, no rate is
        // written.
        String queueingCommand = "no priority ";
        if (queueing.getPriorityLevel() != null)
            queueingCommand += "level " + queueing.getPriorityLevel() + " ";
        // Only KBPS and PERCENT are accepted for priority. Any other non-null unit throws before
        // sending.
        if (queueing.getRateUnit() != null) {
            switch (queueing.getRateUnit()) {
                case KBPS:
                    queueingCommand += queueing.getRate();
                    break;
                case PERCENT:
                    queueingCommand += "percent " + queueing.getRate();
                    break;
                default:
                    throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
            }
        }
        // The burst size is written with a leading space after whatever came before.
        if (queueing.getBurstSize() != null)
            queueingCommand += " " + queueing.getBurstSize();
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, FairQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // With 16 queues this gives "no fair-queue 16". When the count is null, the command ends
        // after the keyword.
        String queueingCommand = "no fair-queue ";
        if (queueing.getNumQueues() != null)
            queueingCommand += queueing.getNumQueues();

        // As in the class-based case, the queue-limit removal goes out before the fair-queue
        // removal.
        final QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {
            String command = "no queue-limit ";
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;
            }
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
        }
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
    }
}
