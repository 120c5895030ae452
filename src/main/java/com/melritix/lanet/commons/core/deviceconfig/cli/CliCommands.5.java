package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpMatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import java.util.List;

/**
 * Static helpers that build removal and toggle commands and send them in global, class, class-map,
 * interface or map-class mode. Required arguments are checked first, and a null one raises
 * IllegalArgumentException before anything is sent. cliLogger is never checked and is passed
 * through as given.
 */
public final class CliCommands {

	public static void removeClassMap(final CliMessenger messenger,
			final CliLogger cliLogger,
			final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class classMap,
			final CiscoOsType osType) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (classMap == null) {
			throw new IllegalArgumentException("classMap is null");
		}

		// On NX-OS the class-map type goes between "class-map" and the name. Queuing maps also
		// need "match-any", giving "no class-map type <type> match-any NAME". A null osType is
		// handled like any non-NX-OS system. On NX-OS, classMap.getType() must not be null.
		String command = "no class-map ";

		// nx-os has additional args to specify class map type
		if (osType == CiscoOsType.NX_OS) {

			command += "type " + classMap.getType().getType() + " ";

			if (classMap.getType() == ClassMapType.QUEUING) {
				command += "match-any ";
			}
		}

		command += classMap.getName();

		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericConfigurationMessage(command));
	}

	/*
	 * Only validates its arguments; no command is sent.
	 */
	public static void removeClassMapDescription(CliMessenger messenger,
			String classMapName) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (classMapName == null) {
			throw new IllegalArgumentException("classMapName is null");
		}
	}

	public static void removeCompressionHeaderIp(final CliMessenger messenger,
			final CliLogger cliLogger, final String policyName,
			final String className, final CompressionHeaderIp compressionHeaderIp)
			throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}

		final String compressionHeaderIpCommand = buildRemoveCompressionHeaderIpString(
				policyName, className, compressionHeaderIp);
		sendMessage(
				messenger,
				cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName,
						className, compressionHeaderIpCommand));
	}

	public static void removeDrop(final CliMessenger messenger,
			final CliLogger cliLogger, final String policyName,
			final String className, final Drop drop)
			throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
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

		// Only "no drop" is sent, so the contents of the Drop object play no part beyond the
		// non-null check.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName,
						className, "no drop"));
	}

	public static void removeFrameRelayMapClassServicePolicy(
			final CliMessenger messenger, final CliLogger cliLogger,
			final String mapClassName, final InterfaceDirection direction,
			String policyName) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (mapClassName == null) {
			throw new IllegalArgumentException("mapClassName is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}

		// This produces, for example, "no service-policy <direction display name> POLICY" inside
		// the named map class.
		sendMessage(messenger, cliLogger, MessageFactory
				.makeGenericMapClassMessage(mapClassName, "no service-policy "
						+ direction.getDisplayName() + " " + policyName));
	}

	public static void removeLinkFragmentation(final CliMessenger messenger,
			final CliLogger cliLogger, final String interfaceName,
			final PppMultilink pppMultilink) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (pppMultilink == null) {
			throw new IllegalArgumentException("pppMultilink is null");
		}

		// The fragment-delay and interleave removals are sent as two separate messages, in this
		// order. If the first send throws, the interleave removal is never sent.
		sendMessage(
				messenger,
				cliLogger,
				MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
						"no ppp multilink fragment delay"));

		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
						"no ppp multilink interleave"));

	}

	public static void removeMarking(final CliMessenger messenger,
			final CliLogger cliLogger, final String policyName,
			final String className, final Marking marking)
			throws ConfigureIOException, ConfigureAuthenticationException,
			CliConfigureException, ConnectionUnavailableException {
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

		// buildRemoveMarkingString repeats the same null checks, so an unsupported marking type
		// fails there before any send.
		final String command = buildRemoveMarkingString(policyName, className, marking);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(
					policyName, className, command));
	}

	public static void addDbl(final CliMessenger messenger, final CliLogger cliLogger,
			      final String policyName, final String className)
			throws ConfigureIOException, ConfigureAuthenticationException,
			       CliConfigureException, ConnectionUnavailableException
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

		// Sends the bare "dbl" keyword in the class of the given policy. removeDbl sends the
		// matching "no dbl".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(
					policyName, className, "dbl"));
	}

	public static void removeDbl(final CliMessenger messenger, final CliLogger cliLogger,
			      final String policyName, final String className)
			throws ConfigureIOException, ConfigureAuthenticationException,
			       CliConfigureException, ConnectionUnavailableException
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

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(
					policyName, className, "no dbl"));
	}

	/**
	 * Builds only the "no set ..." line. Placing it inside the policy and class is done by the
	 * caller through the class-mode message, so policyName and className only go through the null
	 * checks here.
	 */
	public static String buildRemoveMarkingString(final String policyName,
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

		String command = "no set ";

		// Each case casts to the subclass that matches marking.getType(). A mismatch throws
		// ClassCastException, and an unlisted type throws RuntimeException before anything is
		// sent.
		switch (marking.getType()) {
		// ATMCLP and FRDE take no value, so the command ends after the keyword.
		case ATMCLP:
			command += "atm-clp";
			break;
		case FRDE:
			command += "fr-de";
			break;
		case COS:
			command += "cos " + ((CosMarking) marking).getCos().getValue();
			break;
		case DISCARD_CLASS:
			command += "discard-class " + ((DiscardClassMarking) marking).getDiscardClass();
			break;
		case QOS_GROUP:
			command += "qos-group " + ((QosGroupMarking) marking).getQosGroup();
			break;
		case IP_PRECEDENCE:
			final IpPrecedenceMarking ipPrecedenceMarking = (IpPrecedenceMarking) marking;
			// Two flags choose among four forms. For example, includeIp and tunnel with value 5
			// give "no set ip precedence tunnel 5", and neither flag gives "no set precedence 5".
			if (ipPrecedenceMarking.isIncludeIp()) {
				if (ipPrecedenceMarking.isTunnel()) {
					command += "ip precedence tunnel ";
				} else {
					command += "ip precedence ";
				}
			} else {
				if (ipPrecedenceMarking.isTunnel()) {
					command += "precedence tunnel ";
				} else {
					command += "precedence ";
				}
			}
			command += ipPrecedenceMarking.getIpPrecedenceValue();
			break;
		case DSCP:
			final DscpMarking dscpMarking = (DscpMarking) marking;
			// This uses the same four-way flag choice as precedence. For example, tunnel without
			// includeIp gives "no set dscp tunnel <value>".
			if (dscpMarking.isIncludeIp()) {
				if (dscpMarking.isTunnel()) {
					command += "ip dscp tunnel ";
				} else {
					command += "ip dscp ";
				}
			} else {
				if (dscpMarking.isTunnel()) {
					command += "dscp tunnel ";
				} else {
					command += "dscp ";
				}
			}
			command += dscpMarking.getDscpValue();
			break;
		default:
			throw new RuntimeException("unhandled marking type: " + marking.getType());
		}
		return command;
	}

	public static void removeMatchStatement(final CliMessenger messenger,
			final CliLogger cliLogger,
			final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
			final MatchStatement matchStatement) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (matchStatement == null) {
			throw new IllegalArgumentException("matchStatement is null");
		}

		// The command is built before sending, so an unsupported or malformed match statement
		// throws without contacting the device.
		final String command = buildRemoveMatchStatementString(matchStatement);
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassMapModeMessage(clazz, null,
						command));
	}

	public static String buildRemoveMatchStatementString(
			final MatchStatement matchStatement) {

		if (matchStatement == null) {
			throw new IllegalArgumentException("matchStatement is null");
		}

		String command = "no match ";

		// The prefixes are added in a fixed order, "not" before "ip", ahead of every type-specific
		// part. For example, a negated IPv4-only DSCP match gives "no match not ip dscp ...".
		if (!matchStatement.isMatch()) {
			command += "not ";
		}

		// The "ip " word is added for any statement type, as long as the object is an
		// IpMatchStatement flagged IPv4-only.
		if ((matchStatement instanceof IpMatchStatement)
				&& ((IpMatchStatement) matchStatement).isIpv4Only()) {
			command += "ip ";
		}

		// Each case casts to the subclass that matches getType(). A statement whose type does not
		// agree with its class throws ClassCastException, and a type with no case throws
		// RuntimeException.
		switch (matchStatement.getType()) {

		case UNKNOWN:
			// UNKNOWN replaces the whole command, so the "match", "not" and "ip" words built above
			// are discarded. The stored unknown text must already carry them if they are needed.
			command = "no "
					+ ((UnknownMatch) matchStatement).getUnknownMatchString();
			break;
		case IP_PRECEDENCE:
			command += "precedence ";
			final IpPrecedenceMatch ipPrecMatch = (IpPrecedenceMatch) matchStatement;
			final List<IpPrecedence> precedences = ipPrecMatch
					.getIpPrecedenceValues();

			final ListType listType = ipPrecMatch.getListType();

			for (final IpPrecedence precedence : precedences) {
				command += precedence.getValue() + listType.getDelimiter();
			}

			// Cutting at the last delimiter drops the one appended after the final value. With
			// values 1 and 3 and a delimiter of ",", "no match precedence 1,3," becomes "no match
			// precedence 1,3". With an empty list, the cut falls on any earlier occurrence of the
			// delimiter in the prefix, or throws StringIndexOutOfBoundsException if there is none.
			command = command.substring(0, command.lastIndexOf(listType
					.getDelimiter()));

			break;
		case DSCP:
			command += "dscp "
					+ ((DscpMatch) matchStatement).getDscpValuesAsString();
			break;
		case ACL_NAME:
			command += "access-group name "
					+ ((AccessGroupNameMatch) matchStatement).getAclName();
			break;
		case ACL_NUMBER:
			command += "access-group "
					+ ((AccessGroupNumberMatch) matchStatement).getAclNumber();
			break;
		case PROTOCOL:
			command += "protocol "
					+ ((ProtocolMatch) matchStatement).getProtocolName();
			break;
		case NBAR2_PROTOCOL:
			final Nbar2ProtocolMatch npm = (Nbar2ProtocolMatch) matchStatement;
			command += "protocol attribute " + npm.getAttributeName() + " ";
			command += npm.getGroupName() + " " + npm.getProtocolName();
			break;
		case HTTP_PROTOCOL:
			final HttpProtocolMatch.HttpTrafficType trafficType = ((HttpProtocolMatch) matchStatement)
					.getHttpTrafficType();
			switch (trafficType) {
			case URL:
				command += String
						.format("protocol http url \"%s\"",
								((HttpProtocolMatch) matchStatement)
										.getTestString().replaceAll("\\\"", ""));
				break;
			case HOST:
				command += String
						.format("protocol http host \"%s\"",
								((HttpProtocolMatch) matchStatement)
										.getTestString().replaceAll("\\\"", ""));
				break;
			case MIME:
				command += String
						.format("protocol http mime \"%s\"",
								((HttpProtocolMatch) matchStatement)
										.getTestString().replaceAll("\\\"", ""));
				break;
			default:
				throw new RuntimeException("unhandled traffic type: "
						+ trafficType);
			}
			break;
		case RTP_PROTOCOL:
			final RtpProtocolMatch.RtpPayloadType payloadType = ((RtpProtocolMatch) matchStatement)
					.getPayloadType();
			switch (payloadType) {
			case ALL:
				command += "protocol rtp";
				break;
			case AUDIO:
				command += "protocol rtp audio";
				break;
			case PAYLOAD:
				command += String
						.format("protocol rtp payload \"%s\"",
								((RtpProtocolMatch) matchStatement)
										.getPayloadString().replaceAll("\\\"",
												""));
				break;
			case VIDEO:
				command += "protocol rtp video";
				break;
			default:
				throw new RuntimeException("unhandled payload type: "
						+ payloadType);
			}
			break;
		case COS:
			command += "cos " + ((CosMatch) matchStatement).getCosValuesAsString();
			break;
		case MPLS:
			// MPLS values are joined with spaces, while IP RTP, discard-class and packet-length
			// values are joined with commas. For example, 3 and 5 give "... experimental 3 5" here
			// but "discard-class 3,5" below.
			command += "mpls experimental "
					+ StringUtils.join(((MplsExpMatch) matchStatement).getMplsValues(), " ");
			break;
		case MPLS_TOPMOST:
			command += "mpls experimental topmost "
					+ StringUtils.join(((MplsExpTopmostMatch) matchStatement)
							.getMplsValues(), " ");
			break;
		case MAC_SOURCE_ADDRESS:
			// The MAC address is always written in the dotted format.
			command += "source-address mac "
					+ ((MacAddressMatch) matchStatement).getMacAddress()
							.format(MacAddress.Format.DOT);
			break;
		case MAC_DESTINATION_ADDRESS:
			command += "destination-address mac "
					+ ((MacAddressMatch) matchStatement).getMacAddress()
							.format(MacAddress.Format.DOT);
			break;
		case INPUT_INTERFACE:
			command += "input-interface "
					+ ((InputInterfaceMatch) matchStatement).getInterfaceName();
			break;
		case FRAME_RELAY_DLCI:
			command += "fr-dlci "
					+ ((FrameRelayDlciMatch) matchStatement).getDlciNumber();
			break;
		case FRAME_RELAY_DE:
			command += "fr-de";
			break;
		case QOS_GROUP:
			command += "qos-group "
					+ ((QosGroupMatchV2) matchStatement)
							.getQosGroupValuesAsString();
			break;
		case CLASS:
			command += "class-map "
					+ ((ClassMatch) matchStatement).getClassName();
			break;
		case ANY:
			command += "any";
			break;
		case PACKET_LENGTH:
			final PacketLengthMatch plm = (PacketLengthMatch) matchStatement;
			command += "packet length ";
			// DEFAULT sends every length, comma-joined. MIN and MAX read only the first entry, and
			// MIN_AND_MAX reads the first two. A list shorter than that throws
			// IndexOutOfBoundsException. For example, min 64 and max 1500 give "no match packet
			// length min 64 max 1500".
			if (plm.getPacketLengthType() == PacketLengthMatch.PacketLengthType.DEFAULT) {
				final String packetLengths = StringUtils.join(plm.getPacketLengths(), ",");
				command += packetLengths;
			} else {
				switch (plm.getPacketLengthType()) {
				case MIN:
					command += "min " + plm.getPacketLengths().get(0);
					break;
				case MAX:
					command += "max " + plm.getPacketLengths().get(0);
					break;
				case MIN_AND_MAX:
					command += "min " + plm.getPacketLengths().get(0) + " ";
					command += "max " + plm.getPacketLengths().get(1);
					break;
				// DEFAULT is handled before this switch, so only other length types reach this
				// branch.
				default:
					final String error = "Unsupported packet length type: "
							+ plm.getPacketLengthType();
					throw new IllegalArgumentException(error);
				}
			}
			break;
		case IP_RTP:
			final String ipRtpValues = StringUtils.join(((IpRtpMatch) matchStatement)
					.getIpRtpValues(), ",");
			command += "ip rtp " + ipRtpValues;
			break;
		case DISCARD_CLASS:
			final String discardClassValues = StringUtils.join(((DiscardClassMatch) matchStatement)
					.getDisardClassValues(), ",");
			command += "discard-class " + discardClassValues;
			break;
		default:
			throw new RuntimeException("unhandled match statement type: "
					+ matchStatement.getType());
		}
		return command;

	}
}
