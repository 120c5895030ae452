/*
 * Turns NetFlow entries from one device into flow segments for a device view. Each accepted entry
 * yields three segments: source end point to input interface, input interface to output interface,
 * and output interface to destination end point. addDeviceFlows filters the entries and hands each
 * one to createFlowSegments. That method resolves the interfaces, builds end points according to
 * endPointType (port, protocol/application or IP address), computes byte and bit-rate figures and
 * returns the segments for addSegments. Interface end points and end-point builders are kept in
 * shared maps, so later entries touching the same interface, or the same end point on the same
 * interface, reuse one object and add their flow id to it. getSegments and getRelatedSegmentsMap
 * then turn the collected editable segments into FlowSegment objects, so they reflect only flows
 * added before the call.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.MappingAddressSourceWrapper;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowEndPointBuilder;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointBuilder;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointSegmentEndPoints;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.PortFlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.ProtocolApplicationNameFlowEndPoint;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDeviceViewFlowSegmentBatchCreator extends AbstractFlowSegmentBatchCreator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Client model whose client services supply the IP address properties, port assignments,
     * application resolver, preferences and flow colour mapping manager used to label and colour
     * segments.
     */
    protected final NFModel model;

    protected AbstractDeviceViewFlowSegmentBatchCreator(NFModel model,
            NFResources.EndPointType endPointType,
            NFResources.FlowDirectionalType flowDirectionalType,
            ColorMappingType colorMappingType,
            boolean mergeFlows) {
        // The superclass receives the colour mapping manager taken from the model's client
        // services; this constructor adds no flows, so addDeviceFlows must be called before any
        // segments exist.
        super(endPointType, flowDirectionalType, colorMappingType, model.getClientServices().getFlowColorMappingManager(),
                mergeFlows);
        ValidationUtils.checkNull(model);
        this.model = model;
    }

    /**
     * Builds the creator and then feeds the given entries through addDeviceFlows with no adjusted
     * interface map, so the new instance already holds segments for them.
     */
    protected AbstractDeviceViewFlowSegmentBatchCreator(NFModel model,
            NFResources.EndPointType endPointType,
            NFResources.FlowDirectionalType flowDirectionalType,
            ColorMappingType colorMappingType,
            boolean mergeFlows,
            InterfaceInfoMap selectedInterfacesMap,
            List<NetFlowEntry> netflowEntryList) {
        super(endPointType, flowDirectionalType, colorMappingType, model.getClientServices().getFlowColorMappingManager(),
                mergeFlows, selectedInterfacesMap, netflowEntryList);
        ValidationUtils.checkNull(model);
        this.model = model;

        // Sets things up ONLY if some netflowEntries are specified (nothing created with no specified flows)
        addDeviceFlows(selectedInterfacesMap, null, netflowEntryList);
    }

    /**
     * Adds segments for each entry that passes isFlowSegmentCreatable and returns the size of the
     * whole input list, not the number of entries that produced segments; an empty list adds
     * nothing and returns 0. The adjusted interface map is only passed through to
     * createFlowSegments, which does not read it.
     */
    @Override
    public int addDeviceFlows(final InterfaceInfoMap selectedInterfacesMap,
            Map<String, InterfaceInfo> adjustedInterfaceInfoMap,
            List<NetFlowEntry> netflowEntryList) {
        ValidationUtils.checkNull(selectedInterfacesMap);
        ValidationUtils.checkNull(netflowEntryList);

        // Null0 is checked once per batch: if any selected interface is named Null0, interface
        // index 0 in an entry is kept as a real index instead of being folded into the Other end
        // point.
        boolean nullIfSelected = false;
        for (InterfaceInfo interfaceInfo : selectedInterfacesMap.values()) {
            if (interfaceInfo.getInterfaceName().equals("Null0")) {
                nullIfSelected = true;
                break;
            }
        }

        for (NetFlowEntry netFlowEntry : netflowEntryList) {

            // Entries lacking a source address, destination address or input interface field are
            // skipped without error.
            if (isFlowSegmentCreatable(netFlowEntry)) {
                List<EditableFlowSegment> flowSegments = createFlowSegments(selectedInterfacesMap, adjustedInterfaceInfoMap, nullIfSelected, netFlowEntry);
                // A null list is tolerated and simply adds nothing for that entry.
                if (flowSegments != null) {
                    addSegments(flowSegments);
                }
            }
        }
        return netflowEntryList.size();
    }

    @Override
    protected UUID getFlowId(NetFlowEntry netflowEntry) {
        // The entry's own id becomes the flow id recorded on every end point builder and segment
        // built from it, and the key under which related segments are grouped.
        return netflowEntry.getId();
    }

    /**
     * Creates the flow segments for this netflow
     */
    @Override
    protected List<EditableFlowSegment> createFlowSegments(InterfaceInfoMap selectedInterfacesMap,
        Map<String, InterfaceInfo> adjustedInterfaceInfoMap,
        boolean nullIfSelected,
        NetFlowEntry netflowEntry) {
        ValidationUtils.checkNull(netflowEntry);

        // Filled in a fixed order: source end point to input interface, input interface to output
        // interface, output interface to destination end point.
        List<EditableFlowSegment> result = new ArrayList<>();

        // Tooltip and colour are computed once and shared by all three segments of the entry.
        final String flowTooltip = FlowSegmentUtilities.buildFlowTooltip(netflowEntry,
                model.getClientServices().getIpAddressProperties(),
                model.getClientServices().getPortAssignmentsManager(),
                model.getClientServices().getClientPreferences());

        final UUID flowId = getFlowId(netflowEntry);

        final Color segmentColor = FlowSegmentUtilities.getSegmentColor(colorMappingType, netflowEntry, flowColorMappingManager);
        int interfaceIndex;
        FlowSegmentInterfaceEndPoint inInterface = null;
        // Input index rules: Integer.MAX_VALUE is kept as is; 0 is kept only when Null0 is
        // selected and otherwise becomes -1; any other index becomes -1 unless it is a key of the
        // selected interfaces map. For example, with interfaces 3 and 7 selected, an entry from
        // interface 5 lands on the shared -1 end point, while one from 7 keeps index 7.
        interfaceIndex = netflowEntry.getInputSnmp().getRawValue();
        if ((interfaceIndex == Integer.MAX_VALUE) || (interfaceIndex == 0)) {
            if (interfaceIndex == 0 && !nullIfSelected) {
                interfaceIndex = -1;
            }
        } else {

            final InterfaceInfo interfaceInfo = selectedInterfacesMap.get(interfaceIndex);
            if (interfaceInfo == null) {
                interfaceIndex = -1;
            }
        }

        // Interface end points are cached per device serial and index, so every entry through the
        // same interface reuses one end point; a new one is created and cached only on a miss.
        inInterface = getInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), interfaceIndex);
        if (inInterface == null) {
            if (interfaceIndex != -1) {
                // Kept indexes are named from the entry's input field value, while -1 gets the
                // fixed name Other, so all unselected interfaces of a device collapse into one end
                // point.
                inInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(), netflowEntry.getInputSnmp().getObjectValue()),
                        interfaceIndex);
            } else {
                inInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(), "Other"), interfaceIndex);
            }
            addInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), inInterface);
        }

        FlowSegmentInterfaceEndPoint outInterface = null;
        // A missing output field is treated like an unselected interface; because the index is
        // then -1, the creation step below never reads the null output field.
        if (netflowEntry.getOutSnmp() == null) {
            interfaceIndex = -1;
        } else {
            // Same index rules as for the input interface.
            interfaceIndex = netflowEntry.getOutSnmp().getRawValue();
            if ((interfaceIndex == Integer.MAX_VALUE) || (interfaceIndex == 0)) {
                if (interfaceIndex == 0 && !nullIfSelected) {
                    interfaceIndex = -1;
                }
            } else {
                final InterfaceInfo interfaceInfo = selectedInterfacesMap.get(interfaceIndex);
                if (interfaceInfo == null) {
                    interfaceIndex = -1;
                }
            }
        }
        
        outInterface = getInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), interfaceIndex);
        if (outInterface == null) {
            if (interfaceIndex != -1) {
                outInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(), netflowEntry.getOutSnmp().getObjectValue()), interfaceIndex);
            } else {
                outInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(), "Other"), -1);
            }
            addInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), outInterface);
        }

        FlowEndPointBuilder<?> sourceEndPoint = null;
        FlowEndPointBuilder<?> destinationEndPoint = null;

        // Each branch builds a source builder keyed by end point plus input interface, and a
        // destination builder keyed by end point plus output interface. If the key is already in
        // flowEndPointsMap, the existing builder is reused and only gains this flow id; this is
        // how flows sharing an end point are gathered together. Any other endPointType throws
        // IllegalArgumentException after the interface end points have already been cached.
        switch (endPointType) {
        case PORT: {
                final String sourceEndPointLabel = FlowSegmentUtilities.getEndPointLabel(netflowEntry, true, endPointType,
                        model.getClientServices().getIpAddressProperties(),
                        model.getClientServices().getCustomApplicationResolver(),
                        model.getClientServices().getPortAssignmentsManager(),
                        model.getClientServices().getClientPreferences());

                final String destEndPointLabel = FlowSegmentUtilities.getEndPointLabel(netflowEntry, false, endPointType,
                        model.getClientServices().getIpAddressProperties(),
                        model.getClientServices().getCustomApplicationResolver(),
                        model.getClientServices().getPortAssignmentsManager(),
                        model.getClientServices().getClientPreferences());

                Integer sourcePortNumber;
                
                // An Unknown label gives -200. Otherwise TCP and UDP use the source port, and any
                // other protocol uses the raw protocol value as the number. For example, a TCP
                // entry from port 443 gives 443, while an Unknown label gives -200.
                if (!sourceEndPointLabel.equals("Unknown")) {
                    FFProtocol protocol = netflowEntry.getProtocol();
                    StandardIpProtocol stdIpProtocol = protocol.getObjectValue();
                    if ((stdIpProtocol == StandardIpProtocol.TCP) || (stdIpProtocol == StandardIpProtocol.UDP)) {
                        sourcePortNumber = netflowEntry.getSrcPort().getObjectValue();
                    } else {
                        sourcePortNumber = (int) protocol.getRawValue();
                    }
                } else {
                    sourcePortNumber = -200;
                }
                
                // Negative numbers, such as -200, show the label text in the tooltip instead of a
                // number; 443 would show as "443".
                String tooltipText = sourcePortNumber >= 0 ? String.valueOf(sourcePortNumber) : sourceEndPointLabel;
                PortFlowEndPoint.PortFlowSegmentEndPoint portEndPoint = new PortFlowEndPoint.PortFlowSegmentEndPoint(sourcePortNumber, sourceEndPointLabel);
                FlowEndPointSegmentEndPoints<?> flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(portEndPoint, inInterface);

                // The tooltip is fixed only when the builder is first created, so later flows with
                // the same key keep the first flow's tooltip.
                FlowEndPointBuilder<?> sourceEndPointBuilder = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                if (sourceEndPointBuilder == null) {   // doesn't exist already
                    sourceEndPointBuilder = new PortFlowEndPoint.PortFlowEndPointBuilder(portEndPoint, inInterface, tooltipText);
                    flowEndPointsMap.put(flowEndPointSegmentEndPoints, sourceEndPointBuilder);
                }
                sourceEndPointBuilder.addFlowId(flowId);
                sourceEndPointBuilder.addRelatedFlowId(flowId);
                sourceEndPoint = sourceEndPointBuilder;

                // Mirrors the source side, but reads the destination port and pairs with the
                // output interface.
                Integer destinationPortNumber;
                
                if (!destEndPointLabel.equals("Unknown")) {
                    FFProtocol protocol = netflowEntry.getProtocol();
                    StandardIpProtocol stdIpProtocol = protocol.getObjectValue();
                    if ((stdIpProtocol == StandardIpProtocol.TCP) || (stdIpProtocol == StandardIpProtocol.UDP)) {
                        destinationPortNumber = netflowEntry.getDstPort().getObjectValue();
                    } else {
                      destinationPortNumber = (int) protocol.getRawValue();
                    }
                } else {
                    destinationPortNumber = -200;
                }
                
                tooltipText = destinationPortNumber >= 0 ? String.valueOf(destinationPortNumber) : destEndPointLabel;
                portEndPoint = new PortFlowEndPoint.PortFlowSegmentEndPoint(destinationPortNumber, destEndPointLabel);
                
                flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(portEndPoint, outInterface);
                FlowEndPointBuilder<?> destinationEndPointBuilder = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                if (destinationEndPointBuilder == null) {   // doesn't exist already
                    destinationEndPointBuilder = new PortFlowEndPoint.PortFlowEndPointBuilder(portEndPoint, outInterface, tooltipText);
                    flowEndPointsMap.put(flowEndPointSegmentEndPoints, destinationEndPointBuilder);
                }
                destinationEndPointBuilder.addFlowId(flowId);
                destinationEndPointBuilder.addRelatedFlowId(flowId);
                destinationEndPoint = destinationEndPointBuilder;

            }
            break;
        // These end points are identified by label alone, so all flows that resolve to the same
        // label on the same interface share one builder; the label also serves as the tooltip.
        case PROTOCOL_APPLICATION: {
                final String sourceEndPointLabel = FlowSegmentUtilities.getEndPointLabel(netflowEntry, true, endPointType,
                        model.getClientServices().getIpAddressProperties(),
                        model.getClientServices().getCustomApplicationResolver(),
                        model.getClientServices().getPortAssignmentsManager(),
                        model.getClientServices().getClientPreferences());

                String tooltipText = sourceEndPointLabel;
                ProtocolApplicationNameFlowEndPoint.ProtocolApplicationFlowSegmentEndPoint protocolApplicationEndPoint = new ProtocolApplicationNameFlowEndPoint.ProtocolApplicationFlowSegmentEndPoint(sourceEndPointLabel);
                FlowEndPointSegmentEndPoints<?> flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(protocolApplicationEndPoint, inInterface);

                FlowEndPointBuilder<?> sourceEndPointBuilder = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                if (sourceEndPointBuilder == null) {   // doesn't exist already
                    sourceEndPointBuilder = new ProtocolApplicationNameFlowEndPoint.ProtocolApplicationFlowEndPointBuilder(protocolApplicationEndPoint, inInterface, tooltipText);
                    flowEndPointsMap.put(flowEndPointSegmentEndPoints, sourceEndPointBuilder);
                }
                sourceEndPointBuilder.addFlowId(flowId);
                sourceEndPointBuilder.addRelatedFlowId(flowId);
                sourceEndPoint = sourceEndPointBuilder;

                final String destEndPointLabel = FlowSegmentUtilities.getEndPointLabel(netflowEntry, false, endPointType,
                        model.getClientServices().getIpAddressProperties(),
                        model.getClientServices().getCustomApplicationResolver(),
                        model.getClientServices().getPortAssignmentsManager(),
                        model.getClientServices().getClientPreferences());

                tooltipText = destEndPointLabel;
                protocolApplicationEndPoint = new ProtocolApplicationNameFlowEndPoint.ProtocolApplicationFlowSegmentEndPoint(destEndPointLabel);
                flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(protocolApplicationEndPoint, outInterface);
                FlowEndPointBuilder<?> destinationEndPointBuilder = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                if (destinationEndPointBuilder == null) {   // doesn't exist already
                    destinationEndPointBuilder = new ProtocolApplicationNameFlowEndPoint.ProtocolApplicationFlowEndPointBuilder(protocolApplicationEndPoint, outInterface, tooltipText);
                    flowEndPointsMap.put(flowEndPointSegmentEndPoints, destinationEndPointBuilder);
                }
                destinationEndPointBuilder.addFlowId(flowId);
                destinationEndPointBuilder.addRelatedFlowId(flowId);
                destinationEndPoint = destinationEndPointBuilder;
            }
            break;
        // Each side is keyed by the mapping address chosen from the IP, its DNS name and the
        // client preferences rather than by the raw IP, so addresses resolving to one mapping
        // address on one interface share a builder.
        case IP_ADDRESS: {
                IpAddressProperties ipAddressProperties = model.getClientServices().getIpAddressProperties();
                ClientPreferences clientPreferences = model.getClientServices().getClientPreferences();

                List<IpMapping.Type> srcTypes;
                // src ip info
                IpAddress sourceIp = netflowEntry.getSrcIPAddress().getObjectValue();
                // A null address gets an empty type list instead of a mapping lookup.
                if (sourceIp != null) {
                    srcTypes = model.getClientServices().getIpAddressProperties().getMatchedTypes(new MappingAddress(sourceIp));
                } else {
                    srcTypes = Collections.emptyList();
                }
                FFIpAddress srcIpAddr = netflowEntry.getSrcIPAddress();
                String sourceIpDnsName = srcIpAddr.getMappedObjectValue();

                MappingAddressSourceWrapper mappingAddressSourceWrapper = IpNameUtils.getMappingAddressSourceWrapper(sourceIp, sourceIpDnsName,
                        ipAddressProperties, clientPreferences);
                // The matched range, or the address itself when nothing matches, is recorded per
                // flow id on the builder below.
                IpAddressRange ipMappingMatchOrAddress = FlowSegmentUtilities.getIpMappingAddressRangeMatch(sourceIp, mappingAddressSourceWrapper,
                        ipAddressProperties);
                final boolean isBlacklisted = IpNameUtils.isBlacklisted(sourceIp, ipAddressProperties, clientPreferences);
                MappingAddress mappingAddress = mappingAddressSourceWrapper.getMappingAddress();
                IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint mappingAddressEndPoint = new IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint(mappingAddress);
                FlowEndPointSegmentEndPoints<?> flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(mappingAddressEndPoint, inInterface);

                FlowEndPointBuilder<?> sourceEndPointBuilder = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                if (sourceEndPointBuilder == null) {   // doesn't exist already
                    // Matched mapping types are captured only when the builder is first created;
                    // later flows sharing it do not change them.
                    sourceEndPointBuilder = new IpFlowSegmentFlowEndPoint.IpFlowSegmentEndPointBuilder(mappingAddressEndPoint, inInterface, srcTypes);
                    flowEndPointsMap.put(flowEndPointSegmentEndPoints, sourceEndPointBuilder);
                }
                sourceEndPointBuilder.addFlowId(flowId);
                sourceEndPointBuilder.addRelatedFlowId(flowId);
                sourceEndPoint = sourceEndPointBuilder;

                // Guard before the IP-specific calls, since flowEndPointsMap holds builders of any
                // end-point kind.
                if (sourceEndPointBuilder instanceof IpFlowEndPointBuilder) {
                    IpFlowEndPointBuilder<?> sourceIpEndPoint = (IpFlowEndPointBuilder<?>) sourceEndPointBuilder;
                    
                    // Add the IP range for this end point (if one was created)
                    sourceIpEndPoint.addIpRange(flowId, ipMappingMatchOrAddress);

                    // check if the segment should be blacklisted
                    if (!sourceIpEndPoint.isBlacklisted()) {
                        // Blacklisting is one-way: once any flow marks this end point blacklisted
                        // it stays so, and a later non-blacklisted flow never clears it.
                        if (isBlacklisted) {
                            sourceIpEndPoint.setBlacklisted(isBlacklisted);
                        }
                    }
                }

                // Destination side repeats the source steps with the destination address and the
                // output interface, reusing the same locals.
                List<IpMapping.Type> dstTypes;
                // dst ip info
                IpAddress destinationIp = netflowEntry.getDstIPAddress().getObjectValue();
                if (destinationIp != null) {
                    dstTypes = model.getClientServices().getIpAddressProperties().getMatchedTypes(new MappingAddress(destinationIp));
                } else {
                    dstTypes = Collections.emptyList();
                }
                FFIpAddress destIpAddr = netflowEntry.getDstIPAddress();
                String destinationIpDnsName = destIpAddr.getMappedObjectValue();

                mappingAddressSourceWrapper = IpNameUtils.getMappingAddressSourceWrapper(destinationIp, destinationIpDnsName, ipAddressProperties, clientPreferences);
                ipMappingMatchOrAddress = FlowSegmentUtilities.getIpMappingAddressRangeMatch(destinationIp, mappingAddressSourceWrapper, ipAddressProperties);
                final boolean isBlacklisted2 = IpNameUtils.isBlacklisted(destinationIp, ipAddressProperties, clientPreferences);
                mappingAddress = mappingAddressSourceWrapper.getMappingAddress();
                mappingAddressEndPoint = new IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint(mappingAddress);
                flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(mappingAddressEndPoint, outInterface);
                FlowEndPointBuilder<?> destinationEndPointBuilder = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                if (destinationEndPointBuilder == null) {   // doesn't exist already
                    destinationEndPointBuilder = new IpFlowSegmentFlowEndPoint.IpFlowSegmentEndPointBuilder(mappingAddressEndPoint, outInterface, dstTypes);
                    flowEndPointsMap.put(flowEndPointSegmentEndPoints, destinationEndPointBuilder);
                }
                destinationEndPointBuilder.addFlowId(flowId);
                destinationEndPointBuilder.addRelatedFlowId(flowId);
                destinationEndPoint = destinationEndPointBuilder;

                if (destinationEndPointBuilder instanceof IpFlowEndPointBuilder) {
                    IpFlowEndPointBuilder<?> destinationIpEndPoint = (IpFlowEndPointBuilder<?>) destinationEndPointBuilder;
                    
                    // Add the IP range for this end point (if one was created)
                    destinationIpEndPoint.addIpRange(flowId, ipMappingMatchOrAddress);

                    if (!destinationIpEndPoint.isBlacklisted()) {
                        if (isBlacklisted2) {
                            destinationIpEndPoint.setBlacklisted(isBlacklisted2);
                        }
                    }
                }
            }
            break;
        default:
            throw new IllegalArgumentException(endPointType + " is not a currently supported flow end point type");
        }

        // Bytes default to -1 when the entry has no out-bytes field; that value still feeds the
        // bit rate and is set on all three segments.
        long bytes = -1;
        FFDefaultLongValue outBytes = netflowEntry.getOutBytes();
        if (outBytes != null) {
            bytes = outBytes.getRawValue();
        }

        float bitRate = 0;
        // A stored duration takes precedence; otherwise the rate comes from the last and first
        // switched times, each -1 when absent.
        if (null != netflowEntry.getDuration()) {
            bitRate = NFUtils.computeBitRate(bytes, netflowEntry.getDuration().longValue());
        } else {
            long lastSwitched = -1;
            if (netflowEntry.getLastSwitched() != null) {
                lastSwitched = netflowEntry.getLastSwitched().getObjectValue();
            }
            long firstSwitched = -1;
            if (netflowEntry.getFirstSwitched() != null) {
                firstSwitched = netflowEntry.getFirstSwitched().getObjectValue();
            }
            bitRate = NFUtils.computeBitRate(bytes, lastSwitched, firstSwitched);
        }

        // The casts rely on each branch above having assigned both builders; the default branch
        // throws before reaching here.
        EditableFlowSegment inSegment = EditableFlowSegment.newInstance((FlowSegmentEndPoint) sourceEndPoint, inInterface);
        inSegment.setColor(segmentColor);
        inSegment.setBitRate(bitRate);
        inSegment.setBytes(bytes);
        if (netflowEntry.getPackets() != null) {
            inSegment.setPackets(netflowEntry.getPackets().getRawValue());
        }
        // Jitter, packet loss and network delay are set only on this source segment; the other two
        // segments leave them unset.
        Double jitter = NFEntryUtil.getJitterMax(netflowEntry);
        if (jitter != null) {
            inSegment.setJitterMax(jitter.doubleValue());
        }
        Long packetLossCount = NFEntryUtil.getPacketLossCount(netflowEntry);
        if (packetLossCount != null) {
            inSegment.setPacketLossCount(packetLossCount.longValue());
        }
        Long networkDelay = NFEntryUtil.getNetworkDelay(netflowEntry);
        if (networkDelay != null) {
            inSegment.setNetworkDelay(networkDelay.longValue());
        }
        // Each new segment starts as exactly one flow carrying this entry's id.
        inSegment.setNumberOfFlows(1);
        inSegment.setTooltipText(flowTooltip);
        inSegment.addFlowId(flowId);
        inSegment.addRelatedFlowId(flowId);
        // The id is generated from the finished segment, so it is set after its end points and
        // figures are filled.
        inSegment.setSegmentId(generateSegmentId(inSegment));
        result.add(inSegment);

        EditableFlowSegment ifToIfSegment = null;

        // The middle segment joins the two interface end points directly and shares the same
        // bytes, bit rate, packets, colour and tooltip.
        ifToIfSegment = EditableFlowSegment.newInstance(inInterface, outInterface);

        ifToIfSegment.setBitRate(bitRate);
        ifToIfSegment.setBytes(bytes);
        if (netflowEntry.getPackets() != null) {
            ifToIfSegment.setPackets(netflowEntry.getPackets().getRawValue());
        }

        ifToIfSegment.setNumberOfFlows(1);
        ifToIfSegment.setColor(segmentColor);
        ifToIfSegment.setTooltipText(flowTooltip);
        ifToIfSegment.addFlowId(flowId);
        ifToIfSegment.addRelatedFlowId(flowId);
        ifToIfSegment.setSegmentId(generateSegmentId(ifToIfSegment));
        result.add(ifToIfSegment);

        // Runs from the output interface to the destination end point, mirroring the direction of
        // the source segment.
        EditableFlowSegment outSegment = EditableFlowSegment.newInstance(outInterface, (FlowSegmentEndPoint) destinationEndPoint);
        outSegment.setColor(segmentColor);
        outSegment.setBitRate(bitRate);
        outSegment.setBytes(bytes);
        if (netflowEntry.getPackets() != null) {
            outSegment.setPackets(netflowEntry.getPackets().getRawValue());
        }
        outSegment.setNumberOfFlows(1);
        outSegment.setTooltipText(flowTooltip);
        outSegment.addFlowId(flowId);
        outSegment.addRelatedFlowId(flowId);
        outSegment.setSegmentId(generateSegmentId(outSegment));
        result.add(outSegment);

        return result;
    }

    /**
     * Builds the flow segments to display from the collected editable segments
     */
    @Override
    public List<FlowSegment> getSegments() {
        // Builds a new FlowSegment for each collected editable segment on every call, copying
        // colour, thickness, tooltip, ids and traffic figures; the editable segments themselves
        // are never returned.
        List<FlowSegment> result = new ArrayList<>();
        for (EditableFlowSegment segment : flowSegmentMap.values()) {
            FlowSegmentEndPoint<?> firstEndPoint = segment.getFromEndPoint();
            FlowSegmentEndPoint<?> secondEndPoint = segment.getToEndPoint();
            FlowSegment newSegment = FlowSegmentImpl.newInstance(firstEndPoint, secondEndPoint, segment.getColor(), segment.getThickness(), segment.getTooltipText(),
                    segment.getFlowIds(), segment.getFlowIds(),
                    segment.getDuplicateId(), segment.getBytes(), segment.getNumberOfFlows(),
                    segment.getBitRate(), segment.getPackets());
            result.add(newSegment);
            // Each segment is logged as it is built.
            FlowSegmentUtilities.logSegmentInfo(newSegment);
        }
        return result;
    }

    /**
     * Used to connect segments based on the IDs of the specified source flows. There may be multiple source flows tied to a specific segment (in cases where two flows were merged to the
     * same segment). See relatedFlowIds on FlowSegment
     * 
     * @return flow id -> list of segments based on the flow with the id
     */
    @Override
    public Map<UUID, List<FlowSegment>> getRelatedSegmentsMap() {

        // Segments are rebuilt per flow id, so a segment linked to several flows appears as a
        // separate FlowSegment object under each id; flow ids whose inner map is null are left out
        // of the result.
        Map<UUID, List<FlowSegment>> result = new HashMap<>();

        for (Map.Entry<UUID, Map<String, EditableFlowSegment>> entry : relatedFlowIdToSegmentListMap.entrySet()) {

            Map<String, EditableFlowSegment> flowSegmentListMap = entry.getValue();
            if (flowSegmentListMap != null) {
                List<FlowSegment> flowSegmentList = new ArrayList<>();
                for (EditableFlowSegment editableSegment : flowSegmentListMap.values()) {
                    FlowSegmentEndPoint<?> firstEndPoint = editableSegment.getFromEndPoint();
                    FlowSegmentEndPoint<?> secondEndPoint = editableSegment.getToEndPoint();
                    // Unlike getSegments, this copy passes the segment's related flow ids, so the
                    // result keeps links to every flow gathered into that segment.
                    FlowSegment segment = FlowSegmentImpl.newInstance(firstEndPoint, secondEndPoint, editableSegment.getColor(), editableSegment.getThickness(),
                            editableSegment.getTooltipText(), editableSegment.getFlowIds(), editableSegment.getRelatedFlowIds(),
                            editableSegment.getDuplicateId(), editableSegment.getBytes(), editableSegment.getNumberOfFlows(),
                            editableSegment.getBitRate(), editableSegment.getPackets());
                    flowSegmentList.add(segment);
                }
                result.put(entry.getKey(), flowSegmentList);
            }
        }
        return result;
    }

    /**
     * createFlowSegments reads the input interface field without a null check, and the IP address
     * branch reads both address fields the same way. These three must therefore be present before
     * an entry is processed.
     */
    private boolean isFlowSegmentCreatable(NetFlowEntry netFlowEntry) {
        // conditions required for the FlowSegment creation
        if ((netFlowEntry.getSrcIPAddress() != null) &&
            (netFlowEntry.getDstIPAddress() != null) &&
            (netFlowEntry.getInputSnmp() != null)) {
            return true;
        }
        return false;
    }
}
