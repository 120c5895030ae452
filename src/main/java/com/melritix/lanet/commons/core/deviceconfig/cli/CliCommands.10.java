package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.cli.managed.context.FlowExporterMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainMode;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ByteRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationPortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DirectionMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFttClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainBREntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCBranchEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubClassSequence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubCustomPolicyThresholds;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubMatchDscpStatements;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NextHopAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedInputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedOutputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolIpFttMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SamplerMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourcePortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that build device CLI configuration commands and send them one message at a time
 * through a CliMessenger.
 */
public final class CliCommands {

    /**
     * Builds the command that removes one top-talkers match, usually "no match " plus the match
     * keywords. Throws IllegalArgumentException on null input and RuntimeException on an unhandled
     * type.
     */
    public static String buildRemoveFlowTopTalkersMatchString( FlowTopTalkersMatch matchStatement ) {
        if ( matchStatement == null ) {
            throw new IllegalArgumentException( "FlowTopTalkersMatch object is null" );
        }
        String addMatch = "no match ";
        switch ( matchStatement.getType() ) {
            case UNKNOWN:
                // An unknown match keeps its raw text, so this replaces the "no match " prefix
                // instead of appending to it.
                addMatch = "no " + ( ( UnknownFlowTopTalkersMatch ) matchStatement ).getUnknownMatchString();
                break;
            case SRC_ADDRESS:
            case DST_ADDRESS:
            case NEXT_HOP_ADDRESS:
                String delimiter;
                if ( ( ( AddressMatch ) matchStatement ).getMask().startsWith( "/" ) ) {
                    delimiter = "";
                } else {
                    delimiter = " ";
                }
                // The address branches are told apart by runtime class, not by the type tag, so
                // the class and the tag must agree.
                if ( matchStatement instanceof NextHopAddressMatch ) {
                    addMatch += "nexthop-address "
                                + ( ( NextHopAddressMatch ) matchStatement ).getAddress()
                                + delimiter
                                + ( ( NextHopAddressMatch ) matchStatement ).getMask();
                } else if ( matchStatement instanceof SourceAddressMatch ) {
                    addMatch += "source address "
                                + ( ( AddressMatch ) matchStatement ).getAddress()
                                + delimiter
                                + ( ( AddressMatch ) matchStatement ).getMask();
                } else if ( matchStatement instanceof DestinationAddressMatch ) {
                    addMatch += "destination address "
                                + ( ( DestinationAddressMatch ) matchStatement ).getAddress()
                                + delimiter
                                + ( ( DestinationAddressMatch ) matchStatement ).getMask();
                } else {
                    // Any other AddressMatch subclass under these tags is rejected.
                    throw new IllegalArgumentException( "Unsupported address match type" );
                }
                break;
            case BYTE_RANGE:
                addMatch += "byte-range min "
                            + ( ( ByteRangeMatch ) matchStatement ).getMinByteNum()
                            + " max "
                            + ( ( ByteRangeMatch ) matchStatement ).getMaxByteNum();
                break;
            case SRC_AS_NUMBER:
            case DST_AS_NUMBER:
                // Only these two subclasses add text. Any other object under these tags leaves the
                // prefix as it is.
                if ( matchStatement instanceof DestinationAsMatch ) {
                    addMatch += "destination as " + ( ( DestinationAsMatch ) matchStatement ).getAsNum();
                } else if ( matchStatement instanceof SourceAsMatch ) {
                    addMatch += "source as " + ( ( SourceAsMatch ) matchStatement ).getAsNum();
                }
                break;
            case DIRECTION:
                addMatch += "direction " + ( ( DirectionMatch ) matchStatement ).getDirection();
                break;
            case CLASS:
                addMatch += "class-map " + ( ( IpFttClassMatch ) matchStatement ).getClassMap();
                break;
            case NUM_INPUT_INTERFACE:
                addMatch += "input-interface " + ( ( NumberedInputInterfaceMatch ) matchStatement ).getInterfaceName();
                break;
            case NUM_OUTPUT_INTERFACE:
                addMatch += "output-interface " + ( ( NumberedOutputInterfaceMatch ) matchStatement ).getInterfaceName();
                break;
            case PACKET_RANGE:
                addMatch += "packet-range min "
                            + ( ( PacketRangeMatch ) matchStatement ).getMinPacketNum()
                            + " max "
                            + ( ( PacketRangeMatch ) matchStatement ).getMaxPacketNum();
                break;
            case SRC_PORT_RANGE:
                SourcePortRangeMatch sprm = ( SourcePortRangeMatch ) matchStatement;
                Integer minSrcPort = sprm.getMinPortNum();
                Integer maxSrcPort = sprm.getMaxPortNum();
                addMatch += "source port";
                // A null bound is left out. For example, min 80 with no max gives "no match source
                // port min 80", and with both null it gives "no match source port".
                if ( minSrcPort != null ) {
                    addMatch += " min " + minSrcPort.toString();
                }
                if ( maxSrcPort != null ) {
                    addMatch += " max " + maxSrcPort.toString();
                }
                break;
            case DST_PORT_RANGE:
                DestinationPortRangeMatch dprm = ( DestinationPortRangeMatch ) matchStatement;
                Integer minDstPort = dprm.getMinPortNum();
                Integer maxDstPort = dprm.getMaxPortNum();
                addMatch += "destination port";
                if ( minDstPort != null ) {
                    addMatch += " min " + minDstPort.toString();
                }
                if ( maxDstPort != null ) {
                    addMatch += " max " + maxDstPort.toString();
                }
                break;
            case IP_FTT_PROTOCOL:
                // Protocol numbers 6 and 17 are written as the tcp and udp keywords, with a
                // trailing space. Any other number is written as is, for example "protocol 47".
                if ( ( ( ProtocolIpFttMatch ) matchStatement ).getProtocol() == 6 ) {
                    addMatch += "protocol tcp ";
                } else if ( ( ( ProtocolIpFttMatch ) matchStatement ).getProtocol() == 17 ) {
                    addMatch += "protocol udp ";
                } else {
                    addMatch += "protocol " + ( ( ProtocolIpFttMatch ) matchStatement ).getProtocol();
                }
                break;
            case SAMPLER:
                addMatch += "flow-sampler " + ( ( SamplerMatch ) matchStatement ).getSamplerName();
                break;
            case TOS:
                addMatch += "tos";
                // The plain TOS service writes no service keyword, giving "no match tos 5". Other
                // services put their display name in lower case before the value.
                if ( ( ( TosMatch ) matchStatement ).getService() != TosMatch.Service.TOS ) {
                    addMatch += " " + ( ( TosMatch ) matchStatement ).getService().getDisplayName().toLowerCase();
                }
                addMatch += " " + ( ( TosMatch ) matchStatement ).getValue();
                break;
            default:
                throw new RuntimeException( "unhandled flow top talkers match type" + matchStatement.getType() );
        }
        return addMatch;
    }

    /**
     * Removes a whole IWAN domain with one "no" form of the domain-mode entry command. The
     * messenger and name must be non-null, and the name must not be empty.
     */
    public static void removeIwanDomain( CliMessenger messenger, CliLogger cliLogger, String domainName ) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull( messenger, "messenger is null" );
        ValidationUtils.checkNull( domainName, "domainName can't be null!" );
        ValidationUtils.checkEmptyString( domainName );
        String removeDomainCmd = "no " + IwanDomainMode.buildEnterIwanDomainModeCommand( domainName );
        sendMessage( messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage( removeDomainCmd ) );
    }

    /**
     * Configures an IWAN domain one command per message, in this order: border router, branch
     * master controller, hub master controller, then interface path bindings. A role the entity
     * lacks sends nothing, and each null field is skipped, so an entity with no roles sends no
     * messages.
     */
    public static void addIwanDomain( CliMessenger messenger, CliLogger cliLogger, IwanDomainEntity ide ) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull( messenger, "messenger is null" );
        ValidationUtils.checkNull( ide, "iwanDomainEntity is null" );
        String domainName = ide.getName();
        String vrf = ide.getVrf();
        if ( ide.hasBorderRouter() ) {
            IwanDomainBREntity borderRouter = ide.getBorderRouter();
            String cmd = null;
            // The cmd variable is reused. Each send uses only the string built just before it.
            if ( borderRouter.getSourceInterface() != null ) {
                cmd = String.format( "source-interface %s", borderRouter.getSourceInterface() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }
            if ( borderRouter.getCollectorIp() != null ) {
                cmd = String.format( "collector %s", borderRouter.getCollectorIp().format() );
                if ( borderRouter.getCollectorPort() != null ) {
                    cmd += " port " + borderRouter.getCollectorPort();
                }
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }

            if ( borderRouter.getPassword() != null ) {
                cmd = String.format( "password %s", borderRouter.getPassword() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }
            if ( borderRouter.getMasterLocation() != null ) {
                cmd = String.format( "master %s", borderRouter.getMasterLocation() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }
        }

        if ( ide.hasMasterControllerBranch() ) {

            IwanDomainMCBranchEntity masterControllerBranch = ide.getMasterControllerBranch();
            String cmd = null;
            if ( masterControllerBranch.getSourceInterface() != null ) {
                cmd = String.format( "source-interface %s", masterControllerBranch.getSourceInterface() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerBranch.getCollectorIp() != null ) {
                cmd = String.format( "collector %s", masterControllerBranch.getCollectorIp().format() );
                if ( masterControllerBranch.getCollectorPort() != null ) {
                    cmd += " port " + masterControllerBranch.getCollectorPort();
                }
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerBranch.getPassword() != null ) {
                cmd = String.format( "password %s", masterControllerBranch.getPassword() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }
            // The hub location is formatted through its own format() method, the same as the
            // collector IP.
            if ( masterControllerBranch.getHubLocation() != null ) {
                cmd = String.format( "hub %s", masterControllerBranch.getHubLocation().format() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }

        }

        if ( ide.hasMasterControllerHub() ) {

            IwanDomainMCHubEntity masterControllerHub = ide.getMasterControllerHub();
            String cmd = null;
            if ( masterControllerHub.getSourceInterface() != null ) {
                cmd = String.format( "source-interface %s", masterControllerHub.getSourceInterface() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerHub.getCollectorIp() != null ) {
                cmd = String.format( "collector %s", masterControllerHub.getCollectorIp().format() );
                if ( masterControllerHub.getCollectorPort() != null ) {
                    cmd += " port " + masterControllerHub.getCollectorPort();
                }
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            // Load balancing is only ever turned on here. A false value sends nothing, so this
            // never sends a removal command.
            if ( masterControllerHub.isLoadBalance() ) {
                cmd = String.format( "load-balance" );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerHub.getPassword() != null ) {
                cmd = String.format( "password %s", masterControllerHub.getPassword() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            // Class commands go out in the set's iteration order. Each class is addressed by name
            // and sequence number, so both must be set for the message to reach the right class.
            Set<IwanDomainMCHubClassSequence> classesSet = masterControllerHub.getClassesSet();
            for ( IwanDomainMCHubClassSequence aClassSequence : classesSet ) {
                String className = aClassSequence.getName();
                Integer sequenceNumber = aClassSequence.getSequence();
                String pathPreference = aClassSequence.getPathPreference();
                List<String> fallbacks = aClassSequence.getPathPreferenceFallbacks();
                Set<IwanDomainMCHubMatchDscpStatements> matchesSet = aClassSequence.getMatchesSet();

                // Without a path preference, no path-preference line is sent for the class, but
                // its DSCP matches are still processed.
                if ( pathPreference != null ) {
                    cmd = String.format( "path-preference %s", pathPreference );
                    // The fallback list must be non-null whenever a path preference is set.
                    // Fallbacks are joined by single spaces with no trailing space, for example
                    // "path-preference MPLS fallback INET1 INET2".
                    if ( !fallbacks.isEmpty() ) {
                        cmd += " fallback ";
                        Iterator<String> iter = fallbacks.iterator();
                        while ( iter.hasNext() ) {
                            String fallback = iter.next();
                            cmd += fallback;
                            if ( iter.hasNext() ) {
                                cmd += " ";
                            }
                        }
                    }
                    sendMessage( messenger,
                                 cliLogger,
                                 MessageFactory.makeGenericIwanDomainMasterControllerHubClassMessage( domainName,
                                                                                                      vrf,
                                                                                                      className,
                                                                                                      sequenceNumber,
                                                                                                      cmd ) );
                }
                for ( IwanDomainMCHubMatchDscpStatements matchStatement : matchesSet ) {
                    DSCPType dscpValue = matchStatement.getDscpValue();
                    IwanDomainMCHubMatchDscpStatements.Type policyType = matchStatement.getPolicyType();
                    Set<IwanDomainMCHubCustomPolicyThresholds> customThresholdsSet =
                                                                                   matchStatement.getCustomThresholdsSet();
                    // A predefined policy needs one "match dscp ... policy ..." line. A custom
                    // policy sends no match line here. Instead it sends one priority line per
                    // threshold, and those lines carry the DSCP value and policy type so the
                    // message reaches that match context.
                    if ( !policyType.isCustomType() ) {
                        cmd = String.format( "match dscp %s policy %s", dscpValue.description(), policyType.getCli() );
                        sendMessage( messenger,
                                     cliLogger,
                                     MessageFactory.makeGenericIwanDomainMasterControllerHubClassMessage( domainName,
                                                                                                          vrf,
                                                                                                          className,
                                                                                                          sequenceNumber,
                                                                                                          cmd ) );
                    } else {
                        // A custom policy with an empty threshold set sends nothing for that DSCP
                        // match.
                        for ( IwanDomainMCHubCustomPolicyThresholds customThresh : customThresholdsSet ) {
                            Integer priorityNumber = customThresh.getPriorityNumber();
                            IwanDomainMCHubCustomPolicyThresholds.Type thresholdType = customThresh.getThresholdType();
                            Integer thresholdValue = customThresh.getThresholdValue();
                            // This gives a line such as "priority 1 loss threshold 5". With %d, a
                            // null priority or value is written as "null".
                            cmd = String.format( "priority %d %s threshold %d",
                                                 priorityNumber,
                                                 thresholdType.getCli(),
                                                 thresholdValue );
                            sendMessage( messenger,
                                         cliLogger,
                                         MessageFactory.makeGenericIwanDomainMasterControllerHubClassesCustomThresholdMessage( domainName,
                                                                                                                               vrf,
                                                                                                                               className,
                                                                                                                               sequenceNumber,
                                                                                                                               dscpValue,
                                                                                                                               policyType,
                                                                                                                               cmd ) );
                        }
                    }
                }
            }
        }

        // Interface path bindings are sent last, after every domain-level message. Each binding is
        // sent in interface mode, named by the pair's first element.
        if ( ide.hasBorderRouter() ) {
            IwanDomainBREntity br = ide.getBorderRouter();
            // The pair list must be non-null. The empty check only skips the loop.
            if ( !br.getInterfacePathPairs().isEmpty() ) {
                for ( ImmutablePair<String, String> ip : br.getInterfacePathPairs() ) {
                    String interfaceName = ip.getFirst();
                    String path = ip.getSecond();
                    // The command names this domain and the pair's second element as the path, for
                    // example "domain D1 path MPLS".
                    String cmd = String.format( "domain %s path %s", domainName, path );
                    sendMessage( messenger,
                                 cliLogger,
                                 MessageFactory.makeGenericInterfaceModeMessage( interfaceName, cmd ) );
                }
            }
        }
    }

    /**
     * Removes a flow exporter by sending the "no" form of its mode entry command. The exporter
     * must have a non-empty name, and the cliLogger is passed through without checks.
     */
    public static void removeFlowExporter( CliMessenger messenger, CliLogger cliLogger, FlowExporter flowExporter ) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull( messenger, "messenger is null" );
        ValidationUtils.checkNull( flowExporter, "flow exporter can't be null!" );
        ValidationUtils.checkNull( flowExporter.getName(), "flow exporter must have a name!" );
        ValidationUtils.checkEmptyString( flowExporter.getName() );
        String removeFlowExporterCmd = "no "
                                       + FlowExporterMode.buildEnterFlowExporterModeCommand( flowExporter.getName() );

        sendMessage( messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage( removeFlowExporterCmd ) );
    }

}
