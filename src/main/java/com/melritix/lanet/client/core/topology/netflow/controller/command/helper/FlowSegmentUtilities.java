/*
 * Static helpers for drawing NetFlow flows as topology segments. They build the string keys that
 * merge or separate segments, store display-filter match results on flow entries, and pick a
 * segment's colour through a colour mapping manager. They also parse IP text and build labels and
 * HTML tooltips, and they find the interfaces and segments attached to a subnet endpoint in the
 * topology controller's segment list. The only shared state is the placeholder address and the
 * matcher factory, both set once in the static block. With DISPLAY_FILTER colouring,
 * updateNFEntryFilterMatchValues must run on the entries before getSegmentColor reads them, or
 * getSegmentColor throws.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.MappingAddressSourceWrapper;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentGroupEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowEndPointBuilder;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.IpGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.MergedCloudGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.PortFlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.ProtocolApplicationNameFlowEndPoint;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.NFColorMappingMatchValues;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.NetFlowEntryAttributeMapper;
import com.melritix.lanet.netflow.filters.display.NetFlowEntryWrapper;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has only static members, and the private constructor stops anyone from creating an instance, so
 * every caller goes straight through the class.
 */
public final class FlowSegmentUtilities {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * A neutral address. getSegmentColor puts it in the match-value fields that the chosen mapping
     * type ignores, and parseIpString returns it on request when parsing fails. It is set once in
     * the static block and stays null if that parse throws. It is public and not final, so any
     * caller can reassign it, and every later colour lookup sees the change.
     */
    public static IpAddress PLACEHOLDER_IP;
    /**
     * One factory shared by both updateNFEntryFilterMatchValues overloads. Each call asks it for a
     * new matcher built from the filter it is given.
     */
    private static final NFDisplayFilterReturnObjectMatcherFactory matcherFactory;

    static {
        try {
            PLACEHOLDER_IP = IpAddress.parse("11.11.11.11");
        } catch (ParseException pe) {
            LOGGER.error("Error while creating DUMMY_IP");
        }

        // Built after the placeholder parse, so a failure there never stops the factory from being
        // created.
        matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
    }

    private FlowSegmentUtilities() {
    }

    /**
     * Builds the identity part of a segment key from the endpoint's runtime type. An interface
     * endpoint gives its device serial, a pipe and its label, so serial "ABC" and label "eth0"
     * give "ABC|eth0". The IP, subnet, group, port and application kinds give their label alone.
     * The generic-network-object kinds give the UUID of their topology vertex. Any other type
     * throws IllegalArgumentException, and both segment-id generators pass that exception on to
     * their caller.
     */
    private static String getSegmentEndPointIdString(FlowSegmentEndPoint<?> endPoint) {
        String segmentEndpointIdString;
        if (endPoint instanceof FlowSegmentInterfaceEndPoint) {
            FlowSegmentInterfaceEndPoint flowEndPoint = (FlowSegmentInterfaceEndPoint) endPoint;
            segmentEndpointIdString = flowEndPoint.getDeviceSerial().getSerialString() + "|" + flowEndPoint.getLabel();
        } else if ((endPoint instanceof IpFlowSegmentFlowEndPoint) || (endPoint instanceof FlowSegmentSubnetEndPoint) || (endPoint instanceof FlowSegmentGroupEndPoint) || (endPoint instanceof IpFlowEndPointBuilder) || (endPoint instanceof ProtocolApplicationNameFlowEndPoint.ProtocolApplicationFlowEndPointBuilder) || (endPoint instanceof PortFlowEndPoint.PortFlowEndPointBuilder)) {
            segmentEndpointIdString = endPoint.getLabel();
        } else if ((endPoint instanceof IpGnoFlowSegmentEndPoint) || (endPoint instanceof MergedCloudGnoFlowSegmentEndPoint) || (endPoint instanceof IpGnoFlowSegmentEndPoint.IpGnoFlowSegmentEndPointBuilder)) {
            // The cast assumes these endpoint kinds always carry a GenericNetworkObjectId as their
            // vertex. Any other vertex type fails here with ClassCastException.
            GenericNetworkObjectId gnoId = (GenericNetworkObjectId) endPoint.getTopologyVertex();
            segmentEndpointIdString = gnoId.getUuid().toString();
        } else {
            throw new IllegalArgumentException("Unsupported end point type: " + endPoint.getClass().getName());
        }

        return segmentEndpointIdString;
    }

    /**
     * Makes the key under which segments are merged: the from id, a hyphen, the to id, a space,
     * and for colour-dependent mapping types the colour's components joined by commas. Segments
     * between the same endpoints with different colours therefore stay separate under DSCP, PORT,
     * IP_ADDRESS, PERFORMANCE and DISPLAY_FILTER mapping. Under any other type they collapse into
     * one. For ids "A" and "B" with colour (255,0,0), DSCP gives "A-B 255,0,0", while RATE gives
     * "A-B " with a trailing space. The directional-type argument plays no part in the key.
     */
    public static String generateMergedSegmentId(EditableFlowSegment segment, ColorMappingType colorMappingType, NFResources.FlowDirectionalType flowDirectionalType) {
        ValidationUtils.checkNull(segment);
        ValidationUtils.checkNull(colorMappingType);
        FlowSegmentEndPoint<?> endPoint1 = segment.getFromEndPoint();
        FlowSegmentEndPoint<?> endPoint2 = segment.getToEndPoint();
        String firstEndPointIdString = getSegmentEndPointIdString(endPoint1);
        String secondEndPointIdString = getSegmentEndPointIdString(endPoint2);
        boolean includeColor = false;
        // Lists only the types whose colour comes from per-flow attributes. The default branch
        // leaves includeColor false, so a newly added type merges regardless of colour until it is
        // listed here.
        switch (colorMappingType) {
            case DSCP:
            case PORT:
            case IP_ADDRESS:
            case PERFORMANCE:
            case DISPLAY_FILTER:
                includeColor = true;
                break;
            default:
                break;
        }

        // The colour's components are read only when includeColor is true, so a null colour is
        // tolerated for mapping types that leave it out.
        Color segmentColor = segment.getColor();
        String mergedSegmentId = firstEndPointIdString + "-" + secondEndPointIdString + " " + (includeColor ? String.valueOf(segmentColor.getRed()) + "," + String.valueOf(segmentColor.getBlue()) + "," + String.valueOf(segmentColor.getGreen()) : "");
        return mergedSegmentId;
    }

    /**
     * Makes a key that keeps every segment distinct: the duplicate id, the first flow id, then the
     * endpoint pair. A duplicate id of 2, a first flow id of 17 and endpoints "A" and "B" give "2
     * 17 A-B". The segment must hold at least one flow id, because iterator().next() throws
     * NoSuchElementException on an empty collection.
     */
    public static String generateUnmergedSegmentId(EditableFlowSegment segment) {
        ValidationUtils.checkNull(segment);
        FlowSegmentEndPoint<?> endPoint1 = segment.getFromEndPoint();
        FlowSegmentEndPoint<?> endPoint2 = segment.getToEndPoint();
        String firstEndPointIdString = getSegmentEndPointIdString(endPoint1);
        String secondEndPointIdString = getSegmentEndPointIdString(endPoint2);
        return segment.getDuplicateId() + " " + segment.getFlowIds().iterator().next().toString() + " " + firstEndPointIdString + "-" + secondEndPointIdString;
    }

    /**
     * Wraps a flow entry in a new attribute mapper, so the display-filter matcher can read its
     * fields as an NFValueObject. A fresh mapper is made for every entry.
     */
    private static NFValueObject getFlowValueObjectWrapperEntry(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        NetFlowEntryAttributeMapper netFlowEntryMapper = new NetFlowEntryAttributeMapper();
        return new NetFlowEntryWrapper(netFlowEntryMapper, valueObject);
    }

    /**
     * Same wrapping, but the mapper is given a country lookup, which lets it use country
     * information when resolving attributes.
     */
    private static NFValueObject getFlowValueObjectWrapperEntry(NetFlowEntry valueObject, CountryLookup countryLookup) {
        ValidationUtils.checkNull(valueObject);
        NetFlowEntryAttributeMapper netFlowEntryMapper = new NetFlowEntryAttributeMapper(countryLookup);
        return new NetFlowEntryWrapper(netFlowEntryMapper, valueObject);
    }

    /**
     * Gives every entry in the list the colour-mapping definition its display filter resolves to.
     * One matcher is built per call and applied to each entry in list order. The result is stored
     * on the entry, where getSegmentColor reads it for DISPLAY_FILTER mapping. An empty list
     * changes nothing. If an entry matches nothing, IllegalStateException is thrown: entries
     * before it keep their new values, and entries after it are left as they were.
     */
    public static void updateNFEntryFilterMatchValues(ResolvedNFDisplayFilter displayFilter, List<NetFlowEntry> entries) {
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(entries);
        ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = matcherFactory.getNetflowDisplayFilterMatcher(displayFilter, displayFilter.getRemainingFilterMatchValue(), displayFilter.getRemainingFilterMatchValue(), false);
        Iterator entryIterator = entries.iterator();

        while (entryIterator.hasNext()) {
            NetFlowEntry entry = (NetFlowEntry) entryIterator.next();
            NFValueObject flowValueObject = getFlowValueObjectWrapperEntry(entry);
            ResolvedColorMappingDefinition filterMatchValue = matcher.matches(flowValueObject);
            if (filterMatchValue == null) {
                filterMatchValue = matcher.matches(flowValueObject);
                throw new IllegalStateException("filterMatchValue is null");
            }

            entry.setFilterMatchValue(filterMatchValue);
        }

    }

    /**
     * Same as the two-argument overload, except that each entry is wrapped with the given country
     * lookup, so filter terms that depend on country can be evaluated. It has the same
     * fail-part-way behaviour when an entry resolves to no definition.
     */
    public static void updateNFEntryFilterMatchValues(ResolvedNFDisplayFilter displayFilter, List<NetFlowEntry> entries, CountryLookup countryLookup) {
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(entries);
        ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = matcherFactory.getNetflowDisplayFilterMatcher(displayFilter, displayFilter.getRemainingFilterMatchValue(), displayFilter.getRemainingFilterMatchValue(), false);
        Iterator entryIterator = entries.iterator();

        while (entryIterator.hasNext()) {
            NetFlowEntry entry = (NetFlowEntry) entryIterator.next();
            ResolvedColorMappingDefinition filterMatchValue = matcher.matches(getFlowValueObjectWrapperEntry(entry, countryLookup));
            if (filterMatchValue == null) {
                throw new IllegalStateException("filterMatchValue is null");
            }

            entry.setFilterMatchValue(filterMatchValue);
        }

    }

    /**
     * Picks a segment colour for one flow entry. DISPLAY_FILTER uses the definition already stored
     * on the entry. Every other type gathers the flow's rate, byte count, addresses, protocol,
     * ports, DSCP and performance figures, then hands them to the overload that builds the match
     * values. Missing packet loss, jitter and delay become 0. Missing protocol and addresses stay
     * null, which makes IP_ADDRESS mapping fail in the overload's null checks.
     */
    public static Color getSegmentColor(ColorMappingType colorMappingType, NetFlowEntry netflowEntry, FlowColorMappingManager flowColorMappingManager) {
        ValidationUtils.checkNull(colorMappingType);
        ValidationUtils.checkNull(netflowEntry);
        // This branch depends on updateNFEntryFilterMatchValues having run on this entry first. An
        // entry it has not processed makes this method throw IllegalArgumentException.
        if (colorMappingType.equals(ColorMappingType.DISPLAY_FILTER)) {
            if (netflowEntry.getFilterMatchValue() == null) {
                throw new IllegalArgumentException("bean does not have an assigned filter match value");
            } else {
                return netflowEntry.getFilterMatchValue().getColor();
            }
        } else {
            // Uses the recorded duration when present, otherwise the span between first and last
            // switched. Both branches read outBytes, so the rate stays 0 when it is absent.
            float bitRate = 0.0F;
            if (netflowEntry.getOutBytes() != null) {
                if (null != netflowEntry.getDuration()) {
                    bitRate = NFUtils.computeBitRate(netflowEntry.getOutBytes().getRawValue().longValue(), netflowEntry.getDuration().longValue());
                } else {
                    // The fallback needs both first-switched and last-switched values on the
                    // entry, because their raw values are read without a null check.
                    bitRate = NFUtils.computeBitRate(netflowEntry.getOutBytes().getRawValue().longValue(), netflowEntry.getLastSwitched().getRawValue().intValue(), netflowEntry.getFirstSwitched().getRawValue().intValue());
                }
            }

            // -1 marks a missing byte count. Only the default mapping branch of the overload reads
            // it, so there it is passed on to the manager as it is.
            long bytes = -1L;
            if (netflowEntry.getOutBytes() != null) {
                bytes = netflowEntry.getOutBytes().getRawValue().longValue();
            }

            Long packetLossCount = NFEntryUtil.getPacketLossCount(netflowEntry);
            Double jitter = NFEntryUtil.getJitterMax(netflowEntry);
            Long delay = NFEntryUtil.getNetworkDelay(netflowEntry);
            // The raw protocol number is turned into an IpProtocol. A missing field leaves it
            // null, which only PORT mapping passes through.
            IpProtocol protocol = netflowEntry.getProtocol() == null ? null : IpProtocol.valueOf(netflowEntry.getProtocol().getRawValue().intValue());
            IpAddress srcAddress = netflowEntry.getSrcIPAddress() == null ? null : netflowEntry.getSrcIPAddress().getObjectValue();
            IpAddress dstAddress = netflowEntry.getDstIPAddress() == null ? null : netflowEntry.getDstIPAddress().getObjectValue();
            return getSegmentColor(colorMappingType, srcAddress, dstAddress, protocol, NFEntryUtil.getSourcePort(netflowEntry), NFEntryUtil.getDestinationPort(netflowEntry), NFEntryUtil.getDscpValue(netflowEntry), bitRate, bytes, packetLossCount == null ? 0L : packetLossCount.longValue(), jitter == null ? 0.0D : jitter.doubleValue(), delay == null ? 0L : delay.longValue(), flowColorMappingManager);
        }
    }

    /**
     * Builds an NFColorMappingMatchValues in which only the inputs the chosen mapping type looks
     * at are real. The rest are fixed neutral values: the placeholder address for both ends, TCP,
     * ports 0, the first DSCP entry and zero metrics. So under RATE, a bit rate of 1500 reaches
     * the manager as the only real value, and changing the ports or addresses cannot change the
     * colour. The colour comes from the flow colour mapping manager.
     */
    public static Color getSegmentColor(ColorMappingType colorMappingType, IpAddress sourceIp, IpAddress destinationIp, IpProtocol protocol, int sourcePort, int destinationPort, int dscpValue, float bitRate, long bytes, long pktLoss, double jitter, long delay, FlowColorMappingManager flowColorMappingManager) {
        ValidationUtils.checkNull(colorMappingType);
        ValidationUtils.checkNull(flowColorMappingManager);
        // Only the values relevant to the mapping type are real; the rest are neutral placeholders.
        IpAddress dummyIp = PLACEHOLDER_IP;

        switch (colorMappingType) {
            case DSCP:
                // dscpValue is used directly as an index into Dscp.values(), so it must lie within
                // that list's range.
                return flowColorMappingManager.getColorForEntry(colorMappingType, new NFColorMappingMatchValues(dummyIp, dummyIp, IpProtocol.valueOf(StandardIpProtocol.TCP.getValue()), 0, 0, Dscp.values().get(dscpValue), 0L, 0.0F, 0L, 0.0D, 0L));
            case PORT:
                // The protocol goes through as given and may be null when the entry had none. Both
                // real ports are kept.
                return flowColorMappingManager.getColorForEntry(colorMappingType, new NFColorMappingMatchValues(dummyIp, dummyIp, protocol, sourcePort, destinationPort, Dscp.values().get(0), 0L, 0.0F, 0L, 0.0D, 0L));
            case IP_ADDRESS:
                // Only this type needs real addresses, so only here are null source and
                // destination addresses rejected.
                ValidationUtils.checkNull(sourceIp);
                ValidationUtils.checkNull(destinationIp);
                return flowColorMappingManager.getColorForEntry(colorMappingType, new NFColorMappingMatchValues(sourceIp, destinationIp, IpProtocol.valueOf(StandardIpProtocol.TCP.getValue()), 0, 0, Dscp.values().get(0), 0L, 0.0F, 0L, 0.0D, 0L));
            case PERFORMANCE:
                // Only packet loss, jitter and delay carry real values here. The byte count and
                // the rate stay zero.
                return flowColorMappingManager.getColorForEntry(colorMappingType, new NFColorMappingMatchValues(dummyIp, dummyIp, IpProtocol.valueOf(StandardIpProtocol.TCP.getValue()), 0, 0, Dscp.values().get(0), 0L, 0.0F, pktLoss, jitter, delay));
            case RATE:
                return flowColorMappingManager.getColorForEntry(colorMappingType, new NFColorMappingMatchValues(dummyIp, dummyIp, IpProtocol.valueOf(StandardIpProtocol.TCP.getValue()), 0, 0, Dscp.values().get(0), 0L, bitRate, 0L, 0.0D, 0L));
            // Covers every type not listed above, and also DISPLAY_FILTER if this overload is
            // called directly. Only the byte count is real, and it is -1 when the entry had no
            // outbound bytes.
            default:
                return flowColorMappingManager.getColorForEntry(colorMappingType, new NFColorMappingMatchValues(dummyIp, dummyIp, IpProtocol.valueOf(StandardIpProtocol.TCP.getValue()), 0, 0, Dscp.values().get(0), bytes, 0.0F, 0L, 0.0D, 0L));
        }
    }

    /**
     * Parses an address and logs any failure. When useDummyForFailure is set, a failure returns
     * PLACEHOLDER_IP, so callers that need a non-null address keep going. When it is not set, a
     * failure returns null.
     */
    public static IpAddress parseIpString(String ip, boolean useDummyForFailure) {
        IpAddress result = null;

        try {
            result = IpAddress.parse(ip);
        } catch (ParseException pe) {
            if (useDummyForFailure) {
                LOGGER.error("Unable to parse the IP address \"" + ip + "\". Using a dummy value in its place.");
                result = PLACEHOLDER_IP;
            } else {
                LOGGER.error("Unable to parse the IP address \"" + ip + "\".");
            }
        }

        return result;
    }

    public static IpAddressRange getIpMappingAddressRangeMatch(IpAddress ipAddress, MappingAddressSourceWrapper mappingAddressSourceWrapper, IpAddressProperties ipAddressProperties) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(mappingAddressSourceWrapper);
        IpNameUtils.IpMappingType ipMappingType = mappingAddressSourceWrapper.getIpMappingType();
        if (ipMappingType == IpNameUtils.IpMappingType.IP_MAPPING) {
            String mappingName = mappingAddressSourceWrapper.getMappingAddress().getHostname();
            List<MappingAddress> mappingAddresses = ipAddressProperties.getAddressForCommonName(mappingName);
            IpAddressRange subnet = null;
            Iterator mappingAddressIterator = mappingAddresses.iterator();

            while (mappingAddressIterator.hasNext()) {
                MappingAddress mappingAddress = (MappingAddress) mappingAddressIterator.next();
                IpAddressRange mappingIpAddress = mappingAddress.getIpAddress();
                if (mappingAddress.getIpAddress() != null) {
                    if (mappingIpAddress.hasMask()) {
                        // A later masked entry overwrites an earlier one, so when a hostname has
                        // several masked entries the last one in list order wins.
                        subnet = mappingAddress.getIpAddress();
                    } else if (mappingIpAddress.getStart().equals(ipAddress)) {
                        return IpAddressRange.newIpAddressInstance(ipAddress);
                    }
                }
            }

            if (subnet != null) {
                return subnet;
            }
        }

        return IpAddressRange.newIpAddressInstance(ipAddress);
    }

    public static List<IpAddressRange> parseIpFlowEndPointTooltip(String tooltipText) {
        List<IpAddressRange> result = new ArrayList<>();
        if (tooltipText != null && !"".equals(tooltipText) && tooltipText.startsWith("<html>")) {
            tooltipText = tooltipText.substring("<html>".length());
            String[] ipStringList = tooltipText.split(", ");
            int ipStringCount = ipStringList.length;

            for (int index = 0; index < ipStringCount; ++index) {
                String ipString = ipStringList[index];

                try {
                    IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, ipString);
                    result.add(ipRange);
                } catch (ParseException pe) {
                    LOGGER.error("Could not parse \"" + ipString + "\".");
                } catch (IllegalArgumentException iae) {
                    LOGGER.error("Could not parse " + ipString);
                }
            }
        }

        return result;
    }

    /**
     * Sends the endpoint to the overload for its runtime type, since the casts pick the overload
     * at compile time. An interface gives "serial | interface name", a subnet gives its label, a
     * flow endpoint gives a label that walks up its chain, and anything else gives its plain
     * label.
     */
    public static String getEndPointIdLabel(FlowSegmentEndPoint<?> endPoint) {
        if (endPoint instanceof FlowSegmentInterfaceEndPoint) {
            return getEndPointIdLabel((FlowSegmentInterfaceEndPoint) endPoint);
        } else if (endPoint instanceof FlowSegmentSubnetEndPoint) {
            return getEndPointIdLabel((FlowSegmentSubnetEndPoint) endPoint);
        } else {
            return endPoint instanceof FlowEndPoint ? getEndPointIdLabel((FlowEndPoint) endPoint) : endPoint.getLabel();
        }
    }

    public static String getEndPointIdLabel(FlowSegmentInterfaceEndPoint endPoint) {
        return endPoint.getDeviceSerial().getSerialString() + " | " + endPoint.getInterfaceName();
    }

    public static String getEndPointIdLabel(FlowSegmentSubnetEndPoint endPoint) {
        return endPoint.getLabel();
    }

    public static String getEndPointIdLabel(FlowEndPoint<?> endPoint) {
        if (endPoint instanceof IpFlowSegmentFlowEndPoint) {
            IpFlowSegmentFlowEndPoint ipEndPoint = (IpFlowSegmentFlowEndPoint) endPoint;
            return getEndPointIdLabel((FlowSegmentEndPoint) ipEndPoint.getConnectedToSegmentEndPoint()) + " | " + ipEndPoint.getLabel();
        } else if (endPoint instanceof PortFlowEndPoint) {
            PortFlowEndPoint endPointId = (PortFlowEndPoint) endPoint;
            return getEndPointIdLabel((FlowSegmentEndPoint) endPointId.getConnectedToSegmentEndPoint()) + " | " + endPointId.getLabel();
        } else if (endPoint instanceof ProtocolApplicationNameFlowEndPoint) {
            ProtocolApplicationNameFlowEndPoint endPointId = (ProtocolApplicationNameFlowEndPoint) endPoint;
            return getEndPointIdLabel((FlowSegmentEndPoint) endPointId.getConnectedToSegmentEndPoint()) + " | " + endPointId.getLabel();
        } else {
            return endPoint.getLabel();
        }
    }

    public static void logSegmentInfo(FlowSegment segment) {
    }

    /**
     * Builds a map from interface name to InterfaceInfo for one router, from the name, address and
     * subnet mask in the hierarchy monitor model. The map is new on each call. If two interfaces
     * share a name, the one later in the list replaces the earlier one.
     */
    public static Map<String, InterfaceInfo> getAdjustedInterfaceInfoMap(DeviceSerial deviceSerial, ClientServices services) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(services);
        Map<String, InterfaceInfo> adjustedInterfaceInfoMap = new HashMap<>();
        List<InterfaceMonitorModel> interfaces = services.getHierarchyMonitorModel().getInterfacesForRouter(deviceSerial);
        Iterator interfaceIterator = interfaces.iterator();

        while (interfaceIterator.hasNext()) {
            InterfaceMonitorModel imm = (InterfaceMonitorModel) interfaceIterator.next();
            InterfaceInfo interfaceInfo = new InterfaceInfo(imm.getName(), imm.getIpAddress(), imm.getSubnetMask());
            adjustedInterfaceInfoMap.put(interfaceInfo.getInterfaceName(), interfaceInfo);
        }

        return adjustedInterfaceInfoMap;
    }

    /**
     * Picks the text for one end of a flow, source or destination, by endpoint type. PORT shows
     * the port formatted with commas, so 8080 becomes "8,080", but only for TCP and UDP. Other
     * protocols show their display name, or "Unknown" with no protocol. PROTOCOL_APPLICATION shows
     * the application name. Every other type resolves the address to a name through IpNameUtils,
     * without showing the mapped alias.
     */
    public static String getEndPointLabel(NetFlowEntry entry, boolean getSource, NFResources.EndPointType endPointType, IpAddressProperties ipAddressProperties, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager, ClientPreferences preferences) {
        FFProtocol protocol = entry.getProtocol();
        StandardIpProtocol standardIpProtocol = protocol == null ? null : protocol.getObjectValue();
        switch (endPointType) {
            case PORT:
                if (standardIpProtocol != StandardIpProtocol.TCP && standardIpProtocol != StandardIpProtocol.UDP) {
                    return standardIpProtocol == null ? "Unknown" : standardIpProtocol.getDisplayName();
                } else if (getSource) {
                    // A port field that exists but has no object value yet is given the entry and
                    // then read again. A field still empty after that yields "Unknown".
                    if (entry.getSrcPort() != null && entry.getSrcPort().getObjectValue() == null) {
                        entry.getSrcPort().setFlexDataEntry(entry);
                    }

                    return entry.getSrcPort() != null && entry.getSrcPort().getObjectValue() != null ? NFFormats.formatIntegerCommas(entry.getSrcPort().getObjectValue().intValue()) : "Unknown";
                } else {
                    if (entry.getDstPort() != null && entry.getDstPort().getObjectValue() == null) {
                        entry.getDstPort().setFlexDataEntry(entry);
                    }

                    return entry.getDstPort() != null && entry.getDstPort().getObjectValue() != null ? NFFormats.formatIntegerCommas(entry.getDstPort().getObjectValue().intValue()) : "Unknown";
                }
            // A null or empty application name from NFEntryUtil yields "Unknown". A non-empty name
            // is returned as it is.
            case PROTOCOL_APPLICATION:
                String portApplication = NFEntryUtil.getApplication(entry);
                if (portApplication != null && !portApplication.isEmpty()) {
                    if (!"".equals(portApplication)) {
                        return portApplication;
                    } else {
                        String sourceApplication = NFEntryUtil.getSourceApplication(portAssignmentsManager, entry);
                        if (!"".equals(sourceApplication)) {
                            return sourceApplication;
                        } else if (standardIpProtocol == StandardIpProtocol.TCP || standardIpProtocol == StandardIpProtocol.UDP) {
                            IpProtocol ipProtocol = IpProtocol.valueOf(protocol.getRawValue().intValue());
                            return ipProtocol.getDisplayName();
                        } else {
                            return getSource ? NFFormats.formatIntegerCommas(entry.getSrcPort().getObjectValue().intValue()) : NFFormats.formatIntegerCommas(entry.getDstPort().getObjectValue().intValue());
                        }
                    }
                } else {
                    return "Unknown";
                }
            // Needs the source or destination address field on the entry, because its object value
            // and mapped value are read without a null check.
            default:
                return getSource ? IpNameUtils.getIpNameForFlow(entry.getSrcIPAddress().getObjectValue(), entry.getSrcIPAddress().getMappedObjectValue(), false, ipAddressProperties, preferences) : IpNameUtils.getIpNameForFlow(entry.getDstIPAddress().getObjectValue(), entry.getDstIPAddress().getMappedObjectValue(), false, ipAddressProperties, preferences);
        }
    }

    /**
     * Gives the address in compressed-zero form followed by " - " and the resolved name, or just
     * the address when no name resolves. A null address gives "unassigned", so tooltip lines are
     * never blank.
     */
    private static String getIpTooltipString(IpAddress ipAddress, String dnsName, IpAddressProperties ipAddressProperties, ClientPreferences preferences) {
        if (ipAddress != null) {
            String resolvedName = IpNameUtils.getIpName(ipAddress, dnsName, true, ipAddressProperties, preferences);
            return resolvedName != null ? ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " - " + resolvedName : ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
        } else {
            return "unassigned";
        }
    }

    /**
     * Builds the HTML tooltip for one flow as labelled lines. Each "<br\\>" literal puts "<br\>"
     * into the text. A missing protocol makes protocolIndex -1, which turns off both the App line
     * and the port lines. Most lines show "-" when their value is missing. Packet loss, jitter and
     * delay lines appear only when the value exists, and the IPv6 flow label line only when the
     * source address is IPv6.
     */
    public static String buildFlowTooltip(NetFlowEntry netflowEntry, IpAddressProperties ipAddressProperties, PortAssignmentsManager portAssignmentsManager, ClientPreferences preferences) {
        ValidationUtils.checkNull(netflowEntry);
        StringBuilder result = new StringBuilder("<html>");
        FFProtocol protocol = netflowEntry.getProtocol();
        Integer protocolIndex = protocol == null ? -1 : protocol.getRawValue().intValue();
        // The App line and the port lines both test this flag, so both use the same TCP-or-UDP
        // check.
        boolean isTcpOrUdp = protocolIndex.intValue() == StandardIpProtocol.TCP.getValue() || protocolIndex.intValue() == StandardIpProtocol.UDP.getValue();
        if (isTcpOrUdp) {
            String applicationName = NFResources.getApplicationString(NFEntryUtil.getSourcePort(netflowEntry), getSourceApplication(portAssignmentsManager, netflowEntry), NFEntryUtil.getDestinationPort(netflowEntry), getDestinationApplication(portAssignmentsManager, netflowEntry));
            // The App line is left out when no application string can be built, rather than
            // showing an empty value.
            if (applicationName != null && !applicationName.equals("")) {
                result.append("App: ");
                result.append(applicationName);
                result.append("<br\\>");
            }
        }

        result.append("Protocol: ").append(NFEntryUtil.getProtocol(netflowEntry)).append("<br\\><br\\>");
        result.append("Rate: ");
        float bitRate = NFEntryUtil.getBitRate(netflowEntry);
        String bitRateString = NFResources.formatBPS(bitRate);
        result.append(bitRateString);
        result.append("<br\\>Bytes: ");
        long bytes = NFEntryUtil.getBytes(netflowEntry);
        String bytesString = NFResources.formatBytes(bytes);
        result.append(bytesString);
        result.append("<br\\>Packets: ");
        Long packets = NFEntryUtil.getPackets(netflowEntry);
        if (packets != null) {
            result.append(NFFormats.formatIntegerCommas(packets.longValue()));
        } else {
            result.append("-");
        }

        result.append("<br\\>Src: ");
        IpAddress sourceIp = NFEntryUtil.getSourceIp(netflowEntry);
        String sourceDnsName = NFEntryUtil.getSourceDnsName(netflowEntry);
        result.append(getIpTooltipString(sourceIp, sourceDnsName, ipAddressProperties, preferences));
        result.append("<br\\>Dst: ");
        IpAddress destinationIp = NFEntryUtil.getDestinationIp(netflowEntry);
        String destDnsName = NFEntryUtil.getDestinationDnsName(netflowEntry);
        result.append(getIpTooltipString(destinationIp, destDnsName, ipAddressProperties, preferences));
        // ICMP and IPv6-ICMP also show port lines. isValidPort decides for each protocol whether a
        // number is shown or "-".
        if (isTcpOrUdp || protocolIndex.intValue() == StandardIpProtocol.ICMP.getValue() || protocolIndex.intValue() == StandardIpProtocol.IPV6_ICMP.getValue()) {
            result.append("<br\\>Src Port: ");
            int sourcePort = NFEntryUtil.getSourcePort(netflowEntry);
            result.append(ProtocolApplication.isValidPort(protocolIndex.intValue(), sourcePort) ? NFFormats.formatIntegerCommas(sourcePort) : "-");
            result.append("<br\\>Dst Port: ");
            int destPort = NFEntryUtil.getDestinationPort(netflowEntry);
            result.append(ProtocolApplication.isValidPort(protocolIndex.intValue(), destPort) ? NFFormats.formatIntegerCommas(destPort) : "-");
        }

        result.append("<br\\>DSCP: ");
        Dscp dscp = NFEntryUtil.getDscp(netflowEntry);
        if (dscp != null) {
            result.append(dscp.getDisplayName());
        } else {
            result.append("-");
        }

        result.append("<br\\>TCP Flags: ");
        if (netflowEntry.getTcpFlags() != null) {
            result.append(NFResources.getTcpFlagsString(netflowEntry.getTcpFlags().getObjectValue()));
        } else {
            result.append("-");
        }

        Long packetLoss = NFEntryUtil.getPacketLossCount(netflowEntry);
        if (packetLoss != null) {
            result.append("<br\\>Packet Loss: ");
            result.append(NFFormats.formatIntegerCommas(packetLoss.longValue()));
        }

        Double jitterMean = NFEntryUtil.getJitterMax(netflowEntry);
        if (jitterMean != null) {
            result.append("<br\\>Jitter Max: ");
            result.append(NFFormats.formatDecimalCommas(jitterMean.doubleValue()) + " ms");
        }

        Long networkDelay = NFEntryUtil.getNetworkDelay(netflowEntry);
        if (networkDelay != null) {
            result.append("<br\\>ND Avg: ");
            result.append(NFFormats.formatIntegerCommas(networkDelay.longValue()) + " ms");
        }

        result.append("<br\\><br\\>Next Hop IP: ");
        IpAddress nextHopIp = NFEntryUtil.getNextHopIp(netflowEntry);
        String nextHopIpString = NFEntryUtil.getIpAddressString(netflowEntry.getNextHopAddress());
        String dnsName = NFEntryUtil.getDnsName(netflowEntry.getNextHopAddress());
        // The choice rests on the formatted next-hop string rather than on nextHopIp, so an
        // address field whose string form is null shows "-".
        if (nextHopIpString != null) {
            result.append(getIpTooltipString(nextHopIp, dnsName, ipAddressProperties, preferences));
        } else {
            result.append("-");
        }

        result.append("<br\\>Src AS: ");
        Long sourceAsn = NFEntryUtil.getSourceAsn(netflowEntry);
        if (sourceAsn != null) {
            result.append(NFFormats.formatIntegerCommas(sourceAsn.longValue()));
        } else {
            result.append("-");
        }

        result.append("<br\\>Dst AS: ");
        Long destAsn = NFEntryUtil.getDestinationAsn(netflowEntry);
        if (destAsn != null) {
            result.append(NFFormats.formatIntegerCommas(destAsn.longValue()));
        } else {
            result.append("-");
        }

        result.append("<br\\>Src Prefix Length: ");
        Short sourceIpPrefixLength = NFEntryUtil.getSourceIpPrefixLength(netflowEntry);
        if (sourceIpPrefixLength != null) {
            result.append(sourceIpPrefixLength);
        } else {
            result.append("-");
        }

        result.append("<br\\>Dst Prefix Length: ");
        Short destIpPrefixLength = NFEntryUtil.getDestinationIpPrefixLength(netflowEntry);
        if (destIpPrefixLength != null) {
            result.append(destIpPrefixLength);
        } else {
            result.append("-");
        }

        if (sourceIp != null && sourceIp.getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
            result.append("<br\\>IPv6 Flow Label: ");
            Integer ipv6FlowLabel = NFEntryUtil.getIpv6FlowLabel(netflowEntry);
            if (ipv6FlowLabel != null) {
                result.append(ipv6FlowLabel);
            } else {
                result.append("-");
            }
        }

        return result.toString();
    }

    /**
     * Builds the tooltip for a merged segment from its summed figures. Rate, bytes and packets are
     * always shown, packets as "-" when missing. Loss, jitter and delay lines appear only when the
     * segment has them. The text ends with the flow count in singular or plural form, then
     * "</html>". For 3 flows, 1 of them without data, the text ends "(no data from 1 flow)<br\>3
     * flows</html>".
     */
    public static String buildMergedFlowTooltip(EditableFlowSegment segment) {
        ValidationUtils.checkNull(segment);
        StringBuilder result = new StringBuilder();
        float bitRate = segment.getBitRate();
        long bytes = segment.getBytes();
        String bitRateString = NFResources.formatBPS(bitRate);
        String bytesString = NFResources.formatBytes(bytes);
        result.append("<html>Rate: ").append(bitRateString).append("<br\\>Bytes: ").append(bytesString).append("<br\\>Packets: ");
        if (segment.getPackets() != null) {
            long packets = segment.getPackets();
            result.append(NFFormats.formatIntegerCommas(packets));
        } else {
            result.append("-");
        }

        if (segment.getPacketLossCount() != null) {
            result.append("<br\\>Packet Loss: ");
            long packetLoss = segment.getPacketLossCount();
            result.append(NFFormats.formatIntegerCommas(packetLoss));
        }

        if (segment.getJitterMax() != null) {
            result.append("<br\\>Jitter Max: ");
            double jitterMax = segment.getJitterMax();
            result.append(NFFormats.formatDecimalCommas(jitterMax) + " ms");
        }

        if (segment.getNetworkDelay() != null) {
            result.append("<br\\>ND Avg: ");
            long networkDelay = segment.getNetworkDelay();
            result.append(NFFormats.formatIntegerCommas(networkDelay) + " ms");
        }

        if (segment.getPacketsNoData() > 0) {
            // The no-data note is added to whichever line came just before it, with no line break
            // of its own.
            result.append(" (no data from ").append(NFFormats.formatIntegerCommas(segment.getPacketsNoData())).append(segment.getPacketsNoData() == 1 ? " flow" : " flows").append(")");
        }

        result.append("<br\\>").append(NFFormats.formatIntegerCommas(segment.getNumberOfFlows())).append(segment.getNumberOfFlows() == 1 ? " flow" : " flows").append("</html>");
        return result.toString();
    }

    /**
     * Finds the interfaces nearest to a flow endpoint through the segment endpoint it is attached
     * to. A subnet is searched in the controller's segments. An interface is returned as the only
     * entry. Any other kind gives an empty list.
     */
    public static List<FlowSegmentInterfaceEndPoint> getNearestInterfaces(FlowEndPoint<?> flowSegmentFlowEndPoint, NetflowSystemTopologyController systemTopologyController) {
        FlowSegmentEndPoint<?> connectedToSegmentEndPoint = flowSegmentFlowEndPoint.getConnectedToSegmentEndPoint();
        List<FlowSegmentInterfaceEndPoint> nearestInterfaces = new ArrayList<>();
        if (connectedToSegmentEndPoint instanceof FlowSegmentSubnetEndPoint) {
            nearestInterfaces = getNearestInterfaces((FlowSegmentSubnetEndPoint) connectedToSegmentEndPoint, systemTopologyController);
        } else if (connectedToSegmentEndPoint instanceof FlowSegmentInterfaceEndPoint) {
            nearestInterfaces.add((FlowSegmentInterfaceEndPoint) connectedToSegmentEndPoint);
        }

        return nearestInterfaces;
    }

    /**
     * Scans every segment in the controller. For each segment with the subnet at one end and an
     * interface at the other, that interface is collected. Segments whose far end is not an
     * interface are skipped. The set drops repeats through equals and hashCode, so an interface
     * linked by several segments appears once, and the order of the returned list is not defined.
     */
    public static List<FlowSegmentInterfaceEndPoint> getNearestInterfaces(FlowSegmentSubnetEndPoint flowSegmentSubnetEndpoint, NetflowSystemTopologyController systemTopologyController) {
        Set<FlowSegmentInterfaceEndPoint> nearestInterfaces = new HashSet<>();
        List<FlowSegment> flowSegments = systemTopologyController.getFlowSegments();
        Iterator segmentIterator = flowSegments.iterator();

        while (segmentIterator.hasNext()) {
            FlowSegment segment = (FlowSegment) segmentIterator.next();
            if (segment.getFromEndPoint().equals(flowSegmentSubnetEndpoint)) {
                if (segment.getToEndPoint() instanceof FlowSegmentInterfaceEndPoint) {
                    nearestInterfaces.add((FlowSegmentInterfaceEndPoint) segment.getToEndPoint());
                }
            } else if (segment.getToEndPoint().equals(flowSegmentSubnetEndpoint) && segment.getFromEndPoint() instanceof FlowSegmentInterfaceEndPoint) {
                nearestInterfaces.add((FlowSegmentInterfaceEndPoint) segment.getFromEndPoint());
            }
        }

        return new ArrayList<>(nearestInterfaces);
    }

    /**
     * Returns every segment with the subnet at either end, with repeats removed through the set.
     * As with the interface search, the order is not defined. The list is new on each call, so
     * changing it leaves the controller's list alone.
     */
    public static List<FlowSegment> getConnectedSegments(FlowSegmentSubnetEndPoint flowSegmentSubnetEndpoint, NetflowSystemTopologyController systemTopologyController) {
        Set<FlowSegment> nearestInterfaces = new HashSet<>();
        List<FlowSegment> flowSegments = systemTopologyController.getFlowSegments();
        Iterator segmentIterator = flowSegments.iterator();

        while (segmentIterator.hasNext()) {
            FlowSegment segment = (FlowSegment) segmentIterator.next();
            if (segment.getFromEndPoint().equals(flowSegmentSubnetEndpoint)) {
                nearestInterfaces.add(segment);
            } else if (segment.getToEndPoint().equals(flowSegmentSubnetEndpoint)) {
                nearestInterfaces.add(segment);
            }
        }

        return new ArrayList<>(nearestInterfaces);
    }

    /**
     * Gives the application name for the protocol and source port, or an empty string when either
     * field is missing. An empty result is what keeps the App line out of buildFlowTooltip.
     */
    private static String getSourceApplication(PortAssignmentsManager portAssignmentsManager, NetFlowEntry entry) {
        return entry.getProtocol() != null && entry.getSrcPort() != null ? NFResources.getPortApplicationString(entry.getProtocol().getRawValue(), entry.getSrcPort().getRawValue(), portAssignmentsManager) : "";
    }

    /**
     * Destination-side twin of getSourceApplication. It uses the destination port and also returns
     * an empty string when the protocol or the port is missing.
     */
    private static String getDestinationApplication(PortAssignmentsManager portAssignmentsManager, NetFlowEntry entry) {
        return entry.getProtocol() != null && entry.getDstPort() != null ? NFResources.getPortApplicationString(entry.getProtocol().getRawValue(), entry.getDstPort().getRawValue(), portAssignmentsManager) : "";
    }
}
