package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that turn configuration entities into device CLI command text and send each
 * command through the messenger in policy-class, interface or global configuration mode. Every
 * argument except cliLogger is null-checked and rejected with IllegalArgumentException. Methods
 * that send several messages have no rollback: a failure partway leaves the earlier commands
 * applied.
 */
public final class CliCommands {
    
    public static void setCompressionHeaderIp(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final CompressionHeaderIp compressionHeaderIp
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (compressionHeaderIp == null) {
            throw new IllegalArgumentException("compressionHeaderIp is null");
        }

        // The string is built first, so a bad argument throws before any message is sent.
        String compressionHeaderIpCommand = buildSetCompressionHeaderIpString(
                policyName,
                className,
                compressionHeaderIp);

        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        compressionHeaderIpCommand));
    }

    public static String buildSetCompressionHeaderIpString(
            final String policyName,
            final String className,
            final CompressionHeaderIp compressionHeaderIp) {

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (compressionHeaderIp == null) {
            throw new IllegalArgumentException("compressionHeaderIp is null");
        }

        // policyName and className are only null-checked here and do not appear in the result. The
        // command is "compression header ip " followed by the type's own CLI text.
        return "compression header ip " + compressionHeaderIp.getType().getCliCommand();
    }

    public static String buildRemoveCompressionHeaderIpString(
            final String policyName,
            final String className,
            final CompressionHeaderIp compressionHeaderIp) {

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (compressionHeaderIp == null) {
            throw new IllegalArgumentException("compressionHeaderIp is null");
        }

        // The removal form is the set form with a "no " prefix, so both always stay in step.
        return "no " + buildSetCompressionHeaderIpString(policyName, className, compressionHeaderIp);
    }

    public static void setDrop(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final Drop drop
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (drop == null) {
            throw new IllegalArgumentException("drop is null");
        }

        // Only the nullness of drop matters; its contents are never read, and the class command is
        // always the literal "drop".
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        "drop"));
    }

    public static void setLinkFragmentation(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String interfaceName,
            final PppMultilink pppMultilink
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (pppMultilink == null) {
            throw new IllegalArgumentException("pppMultilink is null");
        }

        // Exactly two messages are always sent, one for fragment delay and one for interleave. A
        // null delay sends the negated form, which keeps a trailing space. If the second send
        // throws, the delay change has already been delivered.
        if (pppMultilink.getFragmentDelay() != null) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "ppp multilink fragment delay " + pppMultilink.getFragmentDelay()));
        } else {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "no ppp multilink fragment delay "));
        }

        if (pppMultilink.isInterleave()) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "ppp multilink interleave"));
        } else {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "no ppp multilink interleave"));
        }
    }

    public static void addMarking(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final Marking marking
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (marking == null) {
            throw new IllegalArgumentException("marking is null");
        }

        String markingCommand = buildAddMarkingString(policyName, className, marking);
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        markingCommand));
    }

    public static String buildAddMarkingString(
            final String policyName,
            final String className,
            final Marking marking) {

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (marking == null) {
            throw new IllegalArgumentException("marking is null");
        }

        // Every result starts with "set ". The include-IP and tunnel flags pick one of four
        // keyword forms, so a precedence value rendering as 5 with neither flag gives "set
        // precedence 5", and with both gives "set ip precedence tunnel 5".
        String markingCommand = "set ";
        switch (marking.getType()) {
            case DSCP:
                // These casts rely on getType() matching the concrete subclass. A mismatch fails
                // with ClassCastException before anything is sent.
                DscpMarking dscpMarking = (DscpMarking) marking;
                if (dscpMarking.isIncludeIp()) {
                    if (dscpMarking.isTunnel()) {
                        markingCommand += "ip dscp tunnel ";
                    } else {
                        markingCommand += "ip dscp ";
                    }
                } else {
                    if (dscpMarking.isTunnel()) {
                        markingCommand += "dscp tunnel ";
                    } else {
                        markingCommand += "dscp ";
                    }
                }
                markingCommand += dscpMarking.getDscpValue();
                break;

            case IP_PRECEDENCE:
                IpPrecedenceMarking ipPrecedenceMarking = (IpPrecedenceMarking) marking;
                if (ipPrecedenceMarking.isIncludeIp()) {
                    if (ipPrecedenceMarking.isTunnel()) {
                        markingCommand += "ip precedence tunnel ";
                    } else {
                        markingCommand += "ip precedence ";
                    }
                } else {
                    if (ipPrecedenceMarking.isTunnel()) {
                        markingCommand += "precedence tunnel ";
                    } else {
                        markingCommand += "precedence ";
                    }
                }
                markingCommand += ipPrecedenceMarking.getIpPrecedenceValue();
                break;

            // ATM CLP and FR DE markings carry no value; only the keyword is emitted.
            case ATMCLP:
                markingCommand += "atm-clp";
                break;

            case FRDE:
                markingCommand += "fr-de";
                break;

            case COS:
                markingCommand += "cos " + ((CosMarking) marking).getCos().getValue();
                break;

            case DISCARD_CLASS:
                markingCommand += "discard-class " + ((DiscardClassMarking) marking).getDiscardClass();
                break;

            case QOS_GROUP:
                markingCommand += "qos-group " + ((QosGroupMarking) marking).getQosGroup();
                break;

            // addMarking builds the string before sending, so an unhandled type throws without
            // sending anything.
            default:
                throw new RuntimeException("unhandled marking type: " + marking.getType());
        }

        return markingCommand;
    }

    public static void setNbarProtocolMapping(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String protocolName,
            final String ipProtocol,
            final List<Integer> ports) throws ConfigureIOException,
                                              CliConfigureException,
                                              ConfigureAuthenticationException,
                                              ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (ipProtocol == null) {
            throw new IllegalArgumentException("ipProtocol is null");
        }
        if (ports == null) {
            throw new IllegalArgumentException("ports is null");
        }
        // The match is exact and case-sensitive, so "TCP" or " tcp" is rejected. The same checks
        // are repeated in the builder, so the builder can also be called on its own.
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }
        // An empty port list is rejected because the command would have no ports after the
        // protocol.
        if (ports.isEmpty()) {
            throw new IllegalArgumentException("ports must not be empty");
        }

        String command = buildSetNbarProtocolMappingString(protocolName, ipProtocol, ports);
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericConfigurationMessage(command));
    }

    public static String buildSetNbarProtocolMappingString(
            final String protocolName,
            final String ipProtocol,
            final List<Integer> ports) {
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (ipProtocol == null) {
            throw new IllegalArgumentException("ipProtocol is null");
        }
        if (ports == null) {
            throw new IllegalArgumentException("ports is null");
        }
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }
        if (ports.isEmpty()) {
            throw new IllegalArgumentException("ports must not be empty");
        }

        // Sent in global configuration mode, not class or interface mode. Ports are joined with
        // single spaces in list order, and duplicates pass through unchanged. For example, "http",
        // "tcp" and [80, 8080] give "ip nbar port-map http tcp 80 8080".
        final String command = String.format("ip nbar port-map %s %s %s",
                protocolName,
                ipProtocol,
                StringUtils.join(ports, " "));
        return command;
    }

    public static void setQosPreClassify(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String interfaceName
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        // Always enables pre-classify; nothing here sends the negated form.
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericInterfaceModeMessage(
                        interfaceName,
                        "qos pre-classify"));
    }

    public static void setRandomDetect(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final RandomDetect randomDetect
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (randomDetect == null) {
            throw new IllegalArgumentException("randomDetect is null");
        }

        // With an empty list, the COS branch sends no random-detect command at all, while the
        // other types still send their enabling command before the empty loop.
        List<RandomDetectThreshold> thresholds = randomDetect.getRandomDetectThresholds();

        // An unrecognised type throws before any command for this call has been sent, so ECN and
        // the weighting constant are never applied in that case.
        switch (randomDetect.getType()) {
            case COS:

                // Each COS threshold produces its own commands. When a threshold lists COS values,
                // "random-detect cos-based" is sent again right before that threshold's line, so
                // it repeats once per such threshold.
                for (RandomDetectThreshold threshold : thresholds) {
                    CosRandomDetectThreshold cosThreshold = (CosRandomDetectThreshold) threshold;

                    List<Integer> intValues = new ArrayList<>();
                    for (Cos cos : cosThreshold.getCosValues()) {
                        intValues.add(cos.getValue());
                    }

                    String cosValues = EntityUtils.listToString(intValues);
                    boolean isPercent = cosThreshold.isPercent();
                    int minThreshold = cosThreshold.getMinThreshold();
                    CosRandomDetectThreshold.Unit unit = cosThreshold.getUnit();
                    int maxThreshold = cosThreshold.getMaxThreshold();

                    // The policy-map type depends only on className, so it is the same on every
                    // iteration. A QUEUING class map switches the policy type to QUEUING, and
                    // anything else stays QOS. Only the COS branch passes a policy type; the other
                    // random-detect branches use the overload without one.
                    ClassMapType classType = ClassMapType.getClassMapTypeForClass(className);
                    PolicyMapType policyType = PolicyMapType.QOS;
                    if (classType == ClassMapType.QUEUING) {
                        policyType = PolicyMapType.QUEUING;
                    }

                    String command = "random-detect ";
                    // A threshold with no COS values, both thresholds 0, not percent and no unit
                    // counts as "all defaults" and sends only the bare "random-detect cos-based".
                    // Any non-default field switches to the full minimum/maximum form.
                    if (cosValues.isEmpty() && minThreshold == 0 && !isPercent && maxThreshold == 0 && unit == null) {
                        command += "cos-based";

                    } else {
                        // Empty COS values with non-default thresholds target the aggregate form,
                        // and no separate "cos-based" line is sent first.
                        if (cosValues.isEmpty()) {
                            command += "cos-based aggregate ";
                        } else {
                            command += "cos " + cosValues + " ";
                            String cmd = "random-detect cos-based";
                            sendMessage(messenger,
                                    cliLogger,
                                    MessageFactory.makeGenericClassModeMessage(
                                            policyName,
                                            className,
                                            cmd,
                                            policyType));
                        }

                        command += "minimum-threshold ";
                        // "percent" is written only when isPercent is true and unit is null, and
                        // the unit name only when isPercent is false and unit is set. With
                        // isPercent true and a unit set, neither keyword appears and only the bare
                        // numbers are sent. Example: percent, min 20, max 40, no COS values gives
                        // "random-detect cos-based aggregate minimum-threshold percent 20
                        // maximum-threshold percent 40".
                        if (isPercent && unit == null) {
                            command += "percent ";
                        }
                        command += minThreshold + " ";
                        if (!isPercent && unit != null) {
                            command += unit.getDisplayName() + " ";
                        }

                        command += "maximum-threshold ";
                        if (isPercent && unit == null) {
                            command += "percent ";
                        }
                        // The maximum value carries no trailing space, and a unit is prefixed with
                        // one, so the command never ends in a space here. The minimum part, by
                        // contrast, always leaves a space before "maximum-threshold".
                        command += maxThreshold;
                        if (!isPercent && unit != null) {
                            command += " " + unit.getDisplayName();
                        }
                    }

                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command,
                                    policyType));
                }
                break;

            case DISCARD_CLASS:

                // Discard-class-based detection is enabled once, before the per-class thresholds
                // that follow it.
                sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(
                                policyName,
                                className,
                                "random-detect discard-class-based"));

                for (RandomDetectThreshold threshold : thresholds) {
                    int classValue = ((DiscardClassRandomDetectThreshold) threshold).getDiscardClassValue();
                    int min = threshold.getMinThreshold();
                    int max = threshold.getMaxThreshold();
                    Integer mark = threshold.getMarkProbDenom();

                    // A null mark probability denominator is formatted as an empty string, leaving
                    // a trailing space. For example, class 1, min 20, max 40 and no denominator
                    // gives "random-detect discard-class 1 20 40 ", while a denominator of 10
                    // gives "random-detect discard-class 1 20 40 10".
                    String command = String.format("random-detect discard-class %s %s %s %s",
                            classValue,
                            min,
                            max,
                            mark != null ? mark : "");
                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command));
                }

                break;

            case PRECEDENCE:

                // The precedence variant is enabled with the plain "random-detect" command, unlike
                // the other types, which name their basis.
                sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(
                                policyName,
                                className,
                                "random-detect"));

                for (RandomDetectThreshold threshold : thresholds) {
                    PrecedenceRandomDetectThreshold prdt = (PrecedenceRandomDetectThreshold) threshold;
                    // A threshold that is not precedence-based is written with the keyword "rsvp"
                    // in the precedence position.
                    String precedence = prdt.isPrecedence() ?
                            String.valueOf(prdt.getPrecedence().getValue()) :
                            "rsvp";
                    int min = threshold.getMinThreshold();
                    int max = threshold.getMaxThreshold();
                    Integer mark = threshold.getMarkProbDenom();

                    String command = String.format("random-detect precedence %s %s %s %s",
                            precedence,
                            min,
                            max,
                            mark != null ? mark : "");
                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command));
                }
                break;

            case DSCP:

                // Dscp-based detection is enabled once before the per-value lines. For example, a
                // Dscp whose getValue() gives 46 with min 30, max 50 and no denominator produces
                // "random-detect dscp 46 30 50 ".
                sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(
                                policyName,
                                className,
                                "random-detect dscp-based"));

                for (RandomDetectThreshold threshold : thresholds) {
                    Dscp dscp = ((DscpRandomDetectThreshold) threshold).getDscp();
                    int min = threshold.getMinThreshold();
                    int max = threshold.getMaxThreshold();
                    Integer mark = threshold.getMarkProbDenom();

                    String command = String.format("random-detect dscp %s %s %s %s",
                            dscp.getValue(),
                            min,
                            max,
                            mark != null ? mark : "");
                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command));
                }
                break;

            default:
                throw new IllegalArgumentException("unhandled random detect type: " + randomDetect.getType());
        }

        // ECN and the weighting constant are sent only after all type-specific commands. If any
        // earlier send throws, these are not sent, and the commands already delivered stay
        // applied.
        if (randomDetect.isEcn()) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericClassModeMessage(
                            policyName,
                            className,
                            "random-detect ecn"));
        }

        // A null constant sends nothing, so it neither sets nor removes a value on the device.
        if (randomDetect.getExpWeightedConstant() != null) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericClassModeMessage(
                            policyName,
                            className,
                            "random-detect exponential-weighting-constant " + randomDetect.getExpWeightedConstant()));
        }
    }

    public static void setShaping(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final Shaping shaping
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }

        // The same QUEUING-or-QOS rule as the COS random-detect branch. It is computed here
        // because both the string builder and the message need it.
        ClassMapType classType = ClassMapType.getClassMapTypeForClass(className);
        PolicyMapType policyType = PolicyMapType.QOS;
        if (classType == ClassMapType.QUEUING) {
            policyType = PolicyMapType.QUEUING;
        }

        String command = buildSetShapingString(policyName, className, shaping, policyType);

        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        command,
                        policyType));
    }

}
