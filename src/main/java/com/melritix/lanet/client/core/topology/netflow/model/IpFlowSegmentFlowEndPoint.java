/*
 * Models a flow end point at an IP mapping address. It wraps a generic FlowEndPointImpl that holds
 * the vertex, connected end point, flow ids and related flow ids, and adds IP ranges keyed by
 * related flow id, mapping types and a blacklist flag. Each constructor copies the range map,
 * derives a sorted range list and an HTML tooltip listing the ranges, and then builds the
 * delegate. setSelectedRelatedFlows is the only mutator: it narrows the ranges to the selected
 * related flows and replaces what getTooltipText and getSelectedFlowIpRanges return. The nested
 * builder gathers ids, ranges and the flag, and caches its built instance until the next change.
 * The nested segment end point adapts a MappingAddress, labelled as compressed IPv6.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointBuilder;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointImpl;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointSegmentEndPoints;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPointImpl;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class IpFlowSegmentFlowEndPoint implements FlowEndPoint<MappingAddress>, Serializable {

    /**
     * Delegate that answers every FlowEndPoint getter except the tooltip override. It alone
     * decides equals and hashCode.
     */
    private final FlowEndPoint<MappingAddress> thisEndPoint;
    /**
     * Private copy of the map from related flow id to range. Its keys are what a selection is
     * matched against in setSelectedRelatedFlows.
     */
    private final Map<UUID, IpAddressRange> ipRangesMap;
    private final List<IpAddressRange> sortedIpRanges;
    private final boolean blacklisted;
    private final List<IpMapping.Type> types;

    /**
     * These three fields stay null until setSelectedRelatedFlows runs. While they are null, the
     * getters fall back to the full range list and the delegate's tooltip.
     */
    private volatile Set<UUID> selectedRelatedFlows;
    private volatile List<IpAddressRange> sortedSelectedFlowsIpRanges;
    private volatile String tooltipText;


    public IpFlowSegmentFlowEndPoint(MappingAddressSegmentEndPoint mappingAddressEndPoint,
                                     Collection<IpMapping.Type> types,
                                     FlowSegmentEndPoint<?> connectedToEndPoint,
                                     Map<UUID, IpAddressRange> ipRangesMap,
                                     UUID flowId,
                                     UUID relatedFlowId,
                                     boolean isBlacklisted) {

        ValidationUtils.checkNull(ipRangesMap);
        this.ipRangesMap = new HashMap<UUID, IpAddressRange>(ipRangesMap);

        // HashMap.values() is not a Set, so getSortedIpRanges removes duplicates first. A range
        // mapped by two related flows appears once.
        List<IpAddressRange> sortedIpRanges = getSortedIpRanges(this.ipRangesMap.values());
        this.sortedIpRanges = Collections.unmodifiableList(sortedIpRanges);

        // The tooltip must exist before the delegate is built, because FlowEndPointImpl receives
        // it as a constructor argument.
        String tooltipText = generateTooltipText(this.ipRangesMap.values());

        this.thisEndPoint = new FlowEndPointImpl<>(mappingAddressEndPoint, connectedToEndPoint, flowId, relatedFlowId, tooltipText);

        // A null or empty types collection both become the shared empty list.
        if (types != null && !types.isEmpty()) {
            this.types = Collections.unmodifiableList(new ArrayList<IpMapping.Type>(types));
        } else {
            this.types = Collections.emptyList();
        }
        this.blacklisted = isBlacklisted;
    }

    /**
     * Same as the single-id constructor, but takes whole id collections and wraps the copied map
     * unmodifiable. The builder calls this one.
     */
    public IpFlowSegmentFlowEndPoint(MappingAddressSegmentEndPoint mappingAddressEndPoint,
                                     Collection<IpMapping.Type> types,
                                     FlowSegmentEndPoint<?> connectedToEndPoint,
                                     Map<UUID, IpAddressRange> ipRangesMap,
                                     Collection<UUID> flowIds,
                                     Collection<UUID> relatedFlowIds,
                                     boolean isBlacklisted) {

        ValidationUtils.checkNull(ipRangesMap);
        this.ipRangesMap = Collections.unmodifiableMap(new HashMap<UUID, IpAddressRange>(ipRangesMap));

        List<IpAddressRange> sortedIpRanges = getSortedIpRanges(this.ipRangesMap.values());
        this.sortedIpRanges = Collections.unmodifiableList(sortedIpRanges);

        String tooltipText = generateTooltipText(this.ipRangesMap.values());

        this.thisEndPoint = new FlowEndPointImpl<>(mappingAddressEndPoint, connectedToEndPoint, flowIds, relatedFlowIds, tooltipText);

        if (types != null && !types.isEmpty()) {
            this.types = Collections.unmodifiableList(new ArrayList<IpMapping.Type>(types));
        } else {
            this.types = Collections.emptyList();
        }
        this.blacklisted = isBlacklisted;
    }

    /**
     * A Set input is copied as it is; any other collection is deduplicated by equals while keeping
     * first-seen order. The list is then sorted by IpAddressRange's natural ordering, so ranges
     * must be mutually comparable. Example: values [B, A, B] give [A, B].
     */
    private List<IpAddressRange> getSortedIpRanges(Collection<IpAddressRange> ipRanges) {
        List<IpAddressRange> ipRangesList;
        if (ipRanges instanceof Set) {
            ipRangesList = new ArrayList<IpAddressRange>(ipRanges);
        } else {
            Set<IpAddressRange> ipRangesSet = new LinkedHashSet<IpAddressRange>(ipRanges);
            ipRangesList = new ArrayList<IpAddressRange>(ipRangesSet);
        }

        Collections.sort(ipRangesList);
        return Collections.unmodifiableList(ipRangesList);
    }

    private String generateTooltipText(Collection<IpAddressRange> ipRanges) {
        // Sorting happens again here, so callers may pass an unsorted collection such as the
        // HashSet built in setSelectedRelatedFlows.
        List<IpAddressRange> sortedIpRanges = getSortedIpRanges(ipRanges);

        StringBuilder tooltipText = new StringBuilder("<html>");
        int count = 0;
        for (IpAddressRange ipOrSubnet : sortedIpRanges) {
            // "<html>" is 6 characters, so a length above 6 means an entry is already present and
            // this is not the first range. The first range therefore gets no separator.
            if (tooltipText.length() > 6) {
                // With 12 ranges, r0 gets no separator, r1 to r9 get ", ", and r10 (count 10) gets
                // ",<br/>". That gives ten ranges per tooltip line. Empty input yields just
                // "<html>".
                if (count % 10 == 0) {
                    tooltipText.append(",<br/>");
                } else {
                    tooltipText.append(", ");
                }
            }

            tooltipText.append(ipOrSubnet.format());
            count++;
        }

        return tooltipText.toString();
    }

    @Override
    public MappingAddress getTopologyVertex() {
        return thisEndPoint.getTopologyVertex();
    }

    @Override
    public String getLabel() {
        return thisEndPoint.getLabel();
    }

    @Override
    public FlowEndPointSegmentEndPoints<MappingAddress> getEndPoints() {
        return thisEndPoint.getEndPoints();
    }

    @Override
    public FlowSegmentEndPoint<MappingAddress> getThisFlowSegmentEndPoint() {
        return thisEndPoint.getThisFlowSegmentEndPoint();
    }

    @Override
    public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint() {
        return thisEndPoint.getConnectedToSegmentEndPoint();
    }

    @Override
    public Set<UUID> getFlowIds() {
        return thisEndPoint.getFlowIds();
    }

    @Override
    public Set<UUID> getRelatedFlowIds() {
        return thisEndPoint.getRelatedFlowIds();
    }

    @Override
    public String getTooltipText() {
        // Once a selection has been set, its tooltip replaces the one built from all ranges.
        if (tooltipText == null) {
            return thisEndPoint.getTooltipText();
        } else {
            return tooltipText;
        }
    }

    public List<IpAddressRange> getAllSortedIpRanges() {
        return sortedIpRanges;
    }

    public List<IpAddressRange> getSelectedFlowIpRanges() {
        // Once a selection has been set, this returns its ranges even when they are empty, not the
        // full list.
        if (sortedSelectedFlowsIpRanges != null) {
            return sortedSelectedFlowsIpRanges;
        } else {
            return sortedIpRanges;
        }
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public List<IpMapping.Type> getTypes() {
        return types;
    }

    public void setSelectedRelatedFlows(Collection<UUID> selectedRelatedFlows) {
        ValidationUtils.checkNull(selectedRelatedFlows);

        // Selected ids are combined with the map's keys through setIntersection, and every
        // resulting id is then used for lookups below.
        this.selectedRelatedFlows = Collections.unmodifiableSet(CollectionUtils.setIntersection(selectedRelatedFlows, ipRangesMap.keySet()));

        // A HashSet, so two selected flows sharing one range contribute it once to both the list
        // and the tooltip.
        Set<IpAddressRange> ipAddressRanges = new HashSet<IpAddressRange>(this.selectedRelatedFlows.size());
        for (UUID flowId : this.selectedRelatedFlows) {
            IpAddressRange ipAddressRange = ipRangesMap.get(flowId);
            ipAddressRanges.add(ipAddressRange);
        }

        // The list and the tooltip are assigned separately. A reader in between may see the new
        // list beside the old tooltip.
        this.sortedSelectedFlowsIpRanges = Collections.unmodifiableList(getSortedIpRanges(ipAddressRanges));
        this.tooltipText = generateTooltipText(ipAddressRanges);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the delegate is compared. Ranges, types, the blacklist flag and any selection do
        // not affect equality or the hash code.
        if (this == obj) {
            return true;
        } else if (obj != null && getClass().equals(obj.getClass())) {
            IpFlowSegmentFlowEndPoint other = (IpFlowSegmentFlowEndPoint) obj;
            return thisEndPoint.equals(other.thisEndPoint);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return thisEndPoint.hashCode();
    }


    /**
     * Adapts a MappingAddress into a segment end point whose vertex is the address itself.
     */
    public static class MappingAddressSegmentEndPoint implements FlowSegmentEndPoint<MappingAddress> {

        private final FlowSegmentEndPointImpl<MappingAddress> mappingAddressEndPoint;
        private final int hashCode;


        public MappingAddressSegmentEndPoint(MappingAddress mappingAddress) {
            // format is called on the address, so a null address fails here. The label is the IPv6
            // form with zeros compressed.
            mappingAddressEndPoint = new FlowSegmentEndPointImpl<>(mappingAddress, mappingAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));

            // The hash is computed once: 97*3 + h = 291 + h, where h is the address hash.
            int hash = 3;
            hash = 97 * hash + Objects.hashCode(mappingAddress);
            hashCode = hash;
        }

        @Override
        public MappingAddress getTopologyVertex() {
            return mappingAddressEndPoint.getTopologyVertex();
        }

        @Override
        public String getLabel() {
            return mappingAddressEndPoint.getLabel();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            } else {
                MappingAddressSegmentEndPoint other = (MappingAddressSegmentEndPoint) obj;
                // Equality uses the vertex only. The label is derived from it, so it adds nothing.
                return getTopologyVertex().equals(other.getTopologyVertex());
            }
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            return "MappingAddressSegmentEndPoint[vertex=" + getTopologyVertex() + ", label=" + getLabel() + "]";
        }
    }

    /**
     * This implementation is not thread safe, use some external synchronization to modify it.
     */
    public static class IpFlowSegmentEndPointBuilder implements IpFlowEndPointBuilder<MappingAddress> {

        private final FlowEndPointBuilder<MappingAddress> endPointBuilder;
        private final Set<IpMapping.Type> types;
        /**
         * Keyed by related flow id, so a later addIpRange call for the same id replaces the
         * earlier range.
         */
        private final Map<UUID, IpAddressRange> ipRangesMap = new HashMap<UUID, IpAddressRange>();
        private boolean blacklisted = false;

        /**
         * Every mutator resets this cache to null, so the next build creates a new instance.
         * Instances already built keep their own copy of the range map.
         */
        private volatile IpFlowSegmentFlowEndPoint immutableEndPoint = null; // lazy cached build() result


        public IpFlowSegmentEndPointBuilder(MappingAddressSegmentEndPoint mappingAddressEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, Collection<IpMapping.Type> types) {
            // The delegate builder gets an empty tooltip. getTooltipText on this builder returns
            // that value, not the range list shown by a built instance.
            this.endPointBuilder = new FlowEndPointImpl.FlowEndPointBuilderImpl<>(mappingAddressEndPoint, connectedToEndPoint, "");
            if (types != null && !types.isEmpty()) {
                // Stored as a HashSet, so duplicate types collapse before build passes them to the
                // end point constructor.
                this.types = Collections.unmodifiableSet(new HashSet<IpMapping.Type>(types));
            } else {
                this.types = Collections.emptySet();
            }
        }

        @Override
        public boolean isBlacklisted() {
            return blacklisted;
        }

        @Override
        public void setBlacklisted(boolean isBlacklisted) {
            this.blacklisted = isBlacklisted;
            immutableEndPoint = null;
        }

        @Override
        public void addIpRange(UUID relatedFlowId, IpAddressRange ipRange) {
            // Only the range is recorded. The id is not added to the related flow ids;
            // addRelatedFlowId does that separately.
            ipRangesMap.put(relatedFlowId, ipRange);
            immutableEndPoint = null;
        }

        @Override
        public void addFlowId(UUID flowId) {
            endPointBuilder.addFlowId(flowId);
            immutableEndPoint = null;
        }

        @Override
        public void addRelatedFlowId(UUID relatedFlowId) {
            endPointBuilder.addRelatedFlowId(relatedFlowId);
            immutableEndPoint = null;
        }

        @Override
        public FlowEndPoint<MappingAddress> build() {
            if (immutableEndPoint == null) {
                immutableEndPoint = new IpFlowSegmentFlowEndPoint(
                        (MappingAddressSegmentEndPoint) endPointBuilder.getThisFlowSegmentEndPoint(),
                        types,
                        endPointBuilder.getConnectedToSegmentEndPoint(),
                        ipRangesMap,
                        endPointBuilder.getFlowIds(),
                        endPointBuilder.getRelatedFlowIds(),
                        blacklisted);
            }

            return immutableEndPoint;
        }

        @Override
        public FlowEndPointSegmentEndPoints<MappingAddress> getEndPoints() {
            return endPointBuilder.getEndPoints();
        }

        @Override
        public FlowSegmentEndPoint<MappingAddress> getThisFlowSegmentEndPoint() {
            return endPointBuilder.getThisFlowSegmentEndPoint();
        }

        @Override
        public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint() {
            return endPointBuilder.getConnectedToSegmentEndPoint();
        }

        @Override
        public Set<UUID> getFlowIds() {
            return endPointBuilder.getFlowIds();
        }

        @Override
        public Set<UUID> getRelatedFlowIds() {
            return endPointBuilder.getRelatedFlowIds();
        }

        @Override
        public String getTooltipText() {
            return endPointBuilder.getTooltipText();
        }

        @Override
        public MappingAddress getTopologyVertex() {
            return endPointBuilder.getTopologyVertex();
        }

        @Override
        public String getLabel() {
            return endPointBuilder.getLabel();
        }

        @Override
        public boolean equals(Object obj) {
            // Two builders are equal when their topology vertices are equal. Their ids and ranges
            // are not compared.
            if (this == obj) {
                return true;
            } else if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            } else {
                IpFlowSegmentEndPointBuilder other = (IpFlowSegmentEndPointBuilder) obj;
                return getTopologyVertex().equals(other.getTopologyVertex());
            }
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 29 * hash + Objects.hashCode(this.endPointBuilder);
            return hash;
        }
    }
}
