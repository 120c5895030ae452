package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchAddress;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchUnknown;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHopVerify;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetPrecedence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetTos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetUnknown;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

/**
 * A collection of static methods that send configuration commands based on the supplied parameters.
 * These methods should provide a backend to all kinds of configuration classes. 
 * 
 */
public final class CliCommands {

	/**
	 * Every sending method checks its own arguments before anything is sent; cliLogger is never
	 * checked and is passed through as given.
	 */
	public static void removeNetFlowIngressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip flow ingress"));
	}

	public static void addRouteCacheFlowInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip route-cache flow"));
	}

	public static void removeRouteCacheFlowInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip route-cache flow"));
	}

	public static void changeNetFlowExportVersion(CliMessenger messenger, CliLogger cliLogger, int netFlowExportVersion) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// The version is not range-checked here. Example: 9 gives "ip flow-export version 9".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-export version " + netFlowExportVersion));
	}

	/**
	 * Returns the text of an interface-level ACL binding; nothing is sent, and aclId is not
	 * checked.
	 */
	public static String generateCreateServiceAclCommands(String aclId, InterfaceDirection direction) {
		String command = "ip access-group " + aclId + " ";
		// A direction other than INPUT or OUTPUT, including null, leaves the command ending in a
		// space with no direction keyword. Example: aclId 101 and INPUT give "ip access-group 101
		// in".
		if (InterfaceDirection.INPUT == direction) {
			command = command + "in";
		} else if (InterfaceDirection.OUTPUT == direction) {
			command = command + "out";
		}
		return command;
	}

	/**
	 * Same rules as generateCreateServiceAclCommands, with a "no " prefix.
	 */
	public static String generateRemoveServiceAclCommands(String aclId, InterfaceDirection direction) {
		String command = "no ip access-group " + aclId + " ";
		
		if (InterfaceDirection.INPUT == direction) {
			command = command + "in";
		} else if (InterfaceDirection.OUTPUT == direction) {
			command = command + "out";
		}
		
		return command;
	}

	/**
	 * Creates or enters the entry named by getRouteMapName() and getSequence(), using permit or
	 * deny from isPermit().
	 */
	public static void addNewRouteMapEntry(CliMessenger messenger, CliLogger cliLogger, RouteMapEntry entry) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}
		
		String operator;
		if (entry.isPermit()) {
			operator = "permit";
		} else {
			operator = "deny";
		}
		
		// A null command sends only the entry line carrying permit or deny and the sequence.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(entry.getRouteMapName(), operator, entry.getSequence(), null));
	}

	public static void removeRouteMapEntry(CliMessenger messenger, CliLogger cliLogger, RouteMapEntry entry) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}
		
		// Removal is sent as a plain configuration line rather than an entry message. Example: map
		// PBR, sequence 10 gives "no route-map PBR 10".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no route-map " + entry.getRouteMapName() + " " + entry.getSequence()));
	}

	/**
	 * A negative sequence is rejected before any command is built or sent.
	 */
	public static void addNewRouteMapMatch(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapMatch match) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		String command = buildAddNewRouteMapMatchString(name, sequence, match);
		
		// The operator is null here; only addNewRouteMapEntry and setRouteMapEntryPermit pass one.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	/**
	 * Builds the text of a match line without sending it, so callers can compose commands
	 * themselves. Throws IllegalArgumentException on a null name or match, a negative sequence or
	 * an unsupported type.
	 */
	public static String buildAddNewRouteMapMatchString(String name, int sequence, RouteMapMatch match) {
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		String command = "match ";
		
		// The cast in each case assumes getType() matches the concrete subclass; a mismatched pair
		// fails with ClassCastException instead of the IllegalArgumentException below.
		switch (match.getType()) {
		case ADDRESS :
			RouteMapMatchAddress address = (RouteMapMatchAddress) match;
			command += "ip address ";
			// Every ACL name is followed by a space, so the command keeps a trailing space.
			// Example: ACLs A and B give "match ip address A B ". An empty list leaves "match ip
			// address ".
			for (String acl : address.getAclNames()) {
				command += acl + " ";
			}
			break;
		case LENGTH :
			RouteMapMatchLength length = (RouteMapMatchLength) match;
			command += "length " + length.getMinLength() + " " + length.getMaxLength();
			break;
		case UNKNOWN:
			RouteMapMatchUnknown unknown = (RouteMapMatchUnknown) match;
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + match.getType());
		}
		
		return command;
	}
	
	public static void removeRouteMapMatch(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapMatch match) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		String command = buildRemoveRouteMapMatchString(name, sequence, match);
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	/**
	 * Builds the "no match" text with the same checks as buildAddNewRouteMapMatchString.
	 */
	public static String buildRemoveRouteMapMatchString(String name, int sequence, RouteMapMatch match) {
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		String command = "no match ";
		
		// The cases must stay in step with buildAddNewRouteMapMatchString so that a match can be
		// removed with the same text it was added with, prefixed by "no ".
		switch (match.getType()) {
		case ADDRESS :
			RouteMapMatchAddress address = (RouteMapMatchAddress) match;
			command += "ip address ";
			for (String acl : address.getAclNames()) {
				command += acl + " ";
			}
			break;
		case LENGTH :
			RouteMapMatchLength length = (RouteMapMatchLength) match;
			command += "length " + length.getMinLength() + " " + length.getMaxLength();
			break;
		case UNKNOWN:
			RouteMapMatchUnknown unknown = (RouteMapMatchUnknown) match;
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + match.getType());
		}
		
		return command;
	}

	/**
	 * A negative sequence is rejected before any command is built or sent.
	 */
	public static void addNewRouteMapSet(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapSet set) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		String command = buildAddNewRouteMapSetString(name, sequence, set);
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	/**
	 * Builds the text of a set line without sending it. Throws IllegalArgumentException on a null
	 * name or set, a negative sequence or an unsupported type.
	 */
	public static String buildAddNewRouteMapSetString(String name, int sequence, RouteMapSet set) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		String command = "set ";
		
		switch (set.getType()) {
		case DEFAULT_INTERFACE_TYPE :
			RouteMapSetDefaultInterface inter2 = (RouteMapSetDefaultInterface) set;
			command += "default interface " + inter2.getDefaultInterfaceName();
			break;
		case INTERFACE_TYPE :
			RouteMapSetInterface inter = (RouteMapSetInterface) set;
			command += "interface " + inter.getInterfaceName();
			break;
		case IP_DEFAULT_NEXT_HOP :
			RouteMapSetDefaultNextHop defaultNextHop = (RouteMapSetDefaultNextHop) set;
			command += "ip default next-hop ";
			for (Ipv4Address address : defaultNextHop.getDefaultNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_DEFAULT_NEXT_HOP_VERIFY :
			// This form takes no operands and, unlike the list cases, has no trailing space.
			command += "ip default next-hop verify-availability";
			break;
		case IP_NEXT_HOP :
			RouteMapSetNextHop nextHop = (RouteMapSetNextHop) set;
			command += "ip next-hop ";
			for (Ipv4Address address : nextHop.getNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_NEXT_HOP_VERIFY :
			RouteMapSetNextHopVerify nextHopVerify = (RouteMapSetNextHopVerify) set;
			command += "ip next-hop verify-availability ";
			
			if (nextHopVerify.getNextHopAddress() != null) 
			{
				command += nextHopVerify.getNextHopAddress().format() + " ";
				if (nextHopVerify.getSequence() != null) 
				{
					command += nextHopVerify.getSequence().toString() + " ";
					// isTrack() is a Boolean; null is treated the same as false, and "track" is
					// written only for an explicit true.
					if (nextHopVerify.isTrack() != null && nextHopVerify.isTrack() == true) {
						command += "track ";
						if (nextHopVerify.getObject() != null) {
							command += nextHopVerify.getObject().toString();
						}
					}
				}
			}
						
			break;
		case IP_PRECEDENCE:
			RouteMapSetPrecedence precedence = (RouteMapSetPrecedence) set;
			// getIpPrecedence() is dereferenced directly, so a null precedence throws
			// NullPointerException here.
			command += "ip precedence " + precedence.getIpPrecedence().getValue();
			break;
		case IP_TOS:
			RouteMapSetTos tos = (RouteMapSetTos) set;
			// getTosValue() is dereferenced directly, so a null value throws NullPointerException
			// here.
			command += "ip tos " + tos.getTosValue().getValue();
			break;
		case UNKNOWN_SET_TYPE:
			RouteMapSetUnknown unknown = (RouteMapSetUnknown) set;
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + set.getType());
		}
		
		return command;
	}
	public static void removeRouteMapSet(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapSet set) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		String command = buildRemoveRouteMapSetString(name, sequence, set);
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	/**
	 * Builds the "no set" text with the same checks as buildAddNewRouteMapSetString.
	 */
	public static String buildRemoveRouteMapSetString(String name, int sequence, RouteMapSet set) {
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		String command = "no set ";
		
		// The cases must stay in step with buildAddNewRouteMapSetString so that the removal text
		// is the added text prefixed by "no ".
		switch (set.getType()) {
		case DEFAULT_INTERFACE_TYPE :
			RouteMapSetDefaultInterface inter2 = (RouteMapSetDefaultInterface) set;
			command += "default interface " + inter2.getDefaultInterfaceName();
			break;
		case INTERFACE_TYPE :
			RouteMapSetInterface inter = (RouteMapSetInterface) set;
			command += "interface " + inter.getInterfaceName();
			break;
		case IP_DEFAULT_NEXT_HOP :
			RouteMapSetDefaultNextHop defaultNextHop = (RouteMapSetDefaultNextHop) set;
			command += "ip default next-hop ";
			for (Ipv4Address address : defaultNextHop.getDefaultNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_DEFAULT_NEXT_HOP_VERIFY :
			command += "ip default next-hop verify-availability";
			break;
		case IP_NEXT_HOP :
			RouteMapSetNextHop nextHop = (RouteMapSetNextHop) set;
			command += "ip next-hop ";
			for (Ipv4Address address : nextHop.getNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_NEXT_HOP_VERIFY :
			RouteMapSetNextHopVerify nextHopVerify = (RouteMapSetNextHopVerify) set;
			command += "ip next-hop verify-availability ";
			
			// Same nesting as the add form: each optional part needs the one before it, and null
			// isTrack() counts as false.
			if (nextHopVerify.getNextHopAddress() != null) 
			{
				command += nextHopVerify.getNextHopAddress().format() + " ";
				if (nextHopVerify.getSequence() != null) 
				{
					command += nextHopVerify.getSequence().toString() + " ";
					if (nextHopVerify.isTrack() != null && nextHopVerify.isTrack() == true) {
						command += "track ";
						if (nextHopVerify.getObject() != null) {
							command += nextHopVerify.getObject().toString();
						}
					}
				}
			}
			
			break;
		case IP_PRECEDENCE:
			RouteMapSetPrecedence precedence = (RouteMapSetPrecedence) set;
			command += "ip precedence " + precedence.getIpPrecedence().getValue();
			break;
		case IP_TOS:
			RouteMapSetTos tos = (RouteMapSetTos) set;
			command += "ip tos " + tos.getTosValue().getValue();
			break;
		case UNKNOWN_SET_TYPE:
			RouteMapSetUnknown unknown = (RouteMapSetUnknown) set;
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + set.getType());
		}
		
		return command;
	}
	
	/**
	 * Attaches the named route-map as a policy, either on one interface or globally for "local".
	 */
	public static void addNewRouteMapInstance(CliMessenger messenger, CliLogger cliLogger, String interfaceName, String routeMapName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		if (routeMapName == null) {
			throw new IllegalArgumentException("routeMapName is null");
		}
		
		// The interface name "local", in any letter case, selects global configuration mode rather
		// than interface mode, since the policy then applies to traffic the device generates
		// itself.
		if ("local".equalsIgnoreCase(interfaceName)) {
			// global command for locally generated traffic: ip local policy route-map <route map name>
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip local policy route-map " + routeMapName));
		}
		else {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip policy route-map " + routeMapName));
		}
	}
	
	public static void removeRouteMapInstance(CliMessenger messenger, CliLogger cliLogger, String interfaceName, String routeMapName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		if (routeMapName == null) {
			throw new IllegalArgumentException("routeMapName is null");
		}
		
		// Must match the "local" test in addNewRouteMapInstance so that a policy is removed from
		// the same place it was applied.
		if ("local".equalsIgnoreCase(interfaceName)) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip local policy route-map " + routeMapName));
		} else {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip policy route-map " + routeMapName));
		}
	}

	public static void setRouteMapEntryPermit(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, boolean isPermit) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		String operator;
		if (isPermit) {
			operator = "permit";
		} else {
			operator = "deny";
		}
		
		// Re-sends the entry line with the new operator and no sub-command, the same form
		// addNewRouteMapEntry uses.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, operator, sequence, null));
	}

}
