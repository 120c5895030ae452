/*
 * Converts custom application domain objects and change events into their protobuf messages, the
 * reverse of the gRPC extractors. The pair-based toProtobuf builds a CustomApplication message
 * whose resource name and id both come from the domain id. It then fills either a URL-definition
 * placeholder or the classic definition, with private helpers converting the port map, port ranges
 * and address ranges. The event-based toProtobuf reuses it when the event carries an application
 * and adds the old index for updates and removals. Unknown cases throw unchecked RuntimeException
 * rather than a gRPC status.
 */
package com.melritix.lanet.common.analytics.customapp;

import com.google.protobuf.Int32Value;
import com.melritix.analytics_api.custom_application_manager.v1.CustomApplication;
import com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationChange;
import com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher;
import com.melritix.analytics_api.custom_application_manager.v1.PortRange;
import com.melritix.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.grpc.ProtobufBuilders;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationClassicDefinition;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.grpc.LanetProtobufBuilders;
import com.melritix.lanet.commons.grpc.ResourceNameFormatters;
import com.melritix.protobuf.event.v1.ChangeType;
import com.melritix.protobuf.net.v1.Ipv4Address;
import com.melritix.protobuf.net.v1.Ipv4AddressRange;
import com.melritix.protobuf.net.v1.Ipv4Subnet;
import com.melritix.protobuf.net.v1.Ipv4WildcardAddress;
import com.melritix.protobuf.util.v1.Uuid;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Protocol buffer builders for custom application models.
 */
public final class CustomApplicationProtobufBuilders {

    /**
     * Private so the class cannot be instantiated, since it only holds static builders.
     */
    private CustomApplicationProtobufBuilders() {
    }

    public static CustomApplication toProtobuf(ImmutablePair<com.melritix.lanet.commons.core.customapp.CustomApplication, Integer> customApplicationWithIndex) {
        ValidationUtils.checkNull(customApplicationWithIndex);

        com.melritix.lanet.commons.core.customapp.CustomApplication customApplication = customApplicationWithIndex.getFirst();
        // Unboxing the Integer means a pair with a null index throws NullPointerException here.
        int index = customApplicationWithIndex.getSecond();

        // The resource name and the Uuid field are both derived from the same domain id.
        String resourceName = ResourceNameFormatters.CUSTOM_APPLICATION.format(customApplication.getId().toString());
        Uuid id = ProtobufBuilders.toProtobuf(customApplication.getId());
        String applicationName = customApplication.getName();

        CustomApplication.Builder builder = CustomApplication.newBuilder()
                .setName(resourceName)
                .setId(id)
                .setIndex(Int32Value.newBuilder().setValue(index).build())
                .setApplicationName(applicationName);

        if (customApplication.isUrlDefinition()) {
            // for a urldef, only a placeholder nbar id of 0 is set instead of address matchers and nbar ids
            builder = builder.addAllNbarIds(Collections.singletonList(0L));
        } else {
            CustomApplicationClassicDefinition classicDefinition = customApplication.getClassicDefinition();

            List<IpAddressRange> addressRanges = classicDefinition.getIpAddressRanges();
            // IPv6 ranges come back as null from the matcher helper and are filtered out, so [IPv4
            // subnet, IPv6 address] yields one matcher; a null list gives an empty one.
            List<Ipv4AddressMatcher> addressMatchers = (addressRanges != null)
                    ? addressRanges.stream().map(CustomApplicationProtobufBuilders::toProtobufOrNull).filter(Objects::nonNull).collect(ImmutableCollectors.toImmutableList())
                    : CollectionUtils.emptyImmutableList();

            // A null port map yields null, and the field is then left unset below.
            ProtocolAndPortRanges protocolAndPortRanges = toProtobufOrNull(classicDefinition.getPortMap());

            Set<Long> nbarIdsSet = classicDefinition.getNbarIds();
            // The list order follows the set's iteration order, and a null set gives an empty
            // list.
            List<Long> nbarIds = (nbarIdsSet != null)
                    ? CollectionUtils.toImmutableList(nbarIdsSet)
                    : CollectionUtils.emptyImmutableList();

            builder = builder.addAllAddressMatchers(addressMatchers)
                    .addAllNbarIds(nbarIds);
            if (protocolAndPortRanges != null) {
                builder.setProtocolAndPortRanges(protocolAndPortRanges);
            }
        }

        return builder.build();
    }

    /**
     * Only the first protocol returned by getL4Protocols reaches the message and any others are
     * dropped; an empty protocol set makes iterator().next() throw NoSuchElementException.
     */
    private static ProtocolAndPortRanges toProtobufOrNull(PortMap portMap) {
        if (portMap == null) {
            return null;
        }

        return ProtocolAndPortRanges.newBuilder()
                .setProtocolNumber(portMap.getL4Protocols().iterator().next().getValue())
                .addAllPortRanges(FunctionUtils.map(portMap.getPortRanges(), CustomApplicationProtobufBuilders::toProtobuf))
                .build();
    }

    /**
     * Maps the domain from and to ports onto the message's start and end ports.
     */
    private static PortRange toProtobuf(com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange portRange) {
        ValidationUtils.checkNull(portRange);

        return PortRange.newBuilder()
                .setStartPort(portRange.getFrom())
                .setEndPort(portRange.getTo())
                .build();
    }

    /**
     * The checks run in order (single address, wildcard, subnet, then range) and the first match
     * decides the message shape. Non-IPv4 input returns null, and IPv4 input matching none of the
     * four kinds throws.
     */
    private static Ipv4AddressMatcher toProtobufOrNull(IpAddressRange addressRange) {
        ValidationUtils.checkNull(addressRange);

        if (!addressRange.isIpv4AddressRange()) {
            return null; // custom application doesn't support IPv6
        }

        if (addressRange.isSingleAddress()) {
            Ipv4Address address = LanetProtobufBuilders.toProtobuf(addressRange.getStart().getIpv4Address());

            return Ipv4AddressMatcher.newBuilder()
                    .setAddress(address)
                    .build();
        } else if (addressRange.isWildcardAddress()) {
            Ipv4Address baseAddress = LanetProtobufBuilders.toProtobuf(addressRange.getStart().getIpv4Address());
            Ipv4Address wildcardMask = LanetProtobufBuilders.toProtobuf(addressRange.getWildcardAddress().getIpv4Address());

            return Ipv4AddressMatcher.newBuilder()
                    .setWildcardAddress(Ipv4WildcardAddress.newBuilder()
                            .setBaseAddress(baseAddress)
                            .setWildcardMask(wildcardMask)
                            .build())
                    .build();
        } else if (addressRange.isSubnet()) {
            Ipv4Address baseAddress = LanetProtobufBuilders.toProtobuf(addressRange.getStart().getIpv4Address());
            int maskBits = addressRange.getMaskBits();

            return Ipv4AddressMatcher.newBuilder()
                    .setSubnet(Ipv4Subnet.newBuilder()
                            .setBaseAddress(baseAddress)
                            .setMaskBits(maskBits)
                            .build())
                    .build();
        } else if (addressRange.isAddressRange()) {
            Ipv4Address fromAddress = LanetProtobufBuilders.toProtobuf(addressRange.getStart().getIpv4Address());
            Ipv4Address toAddress = LanetProtobufBuilders.toProtobuf(addressRange.getEnd().getIpv4Address());

            return Ipv4AddressMatcher.newBuilder()
                    .setAddressRange(Ipv4AddressRange.newBuilder()
                            .setFromAddress(fromAddress)
                            .setToAddress(toAddress)
                            .build())
                    .build();
        }

        throw new RuntimeException("unhandled address type for " + addressRange.format());
    }

    /**
     * Builds the change message, filling the application from the event's new index when one is
     * present and from the id alone otherwise.
     */
    public static CustomApplicationChange toProtobuf(CustomApplicationChangeEvent event) {
        ValidationUtils.checkNull(event);

        ChangeType changeType = toProtobuf(event.getChangeType());

        CustomApplication customApplication;

        com.melritix.lanet.commons.core.customapp.CustomApplication customApplicationObject = event.getCustomApplication();
        if (customApplicationObject != null) {
            // The event's new index is the index given to the full message.
            customApplication = toProtobuf(new ImmutablePair<>(customApplicationObject, event.getNewIndex()));
        } else {
            // When the event carries no application, the message holds only the resource name and
            // id.
            UUID idObject = event.getId();

            Uuid id = ProtobufBuilders.toProtobuf(idObject);
            String resourceName = ResourceNameFormatters.CUSTOM_APPLICATION.format(idObject.toString());

            customApplication = CustomApplication.newBuilder()
                    .setName(resourceName)
                    .setId(id)
                    .build();
        }

        CustomApplicationChange.Builder builder = CustomApplicationChange.newBuilder()
                .setChangeType(changeType)
                .setCustomApplication(customApplication);
        // Creations get no old index, so getOldIndex is read only for updates and removals.
        if (changeType == ChangeType.UPDATE || changeType == ChangeType.REMOVAL) {
            builder.setOldIndex(Int32Value.newBuilder().setValue(event.getOldIndex()).build());
        }

        return builder.build();
    }

    /**
     * Maps ADDED to CREATION, UPDATED to UPDATE and REMOVED to REMOVAL; any other constant throws.
     */
    private static ChangeType toProtobuf(CustomApplicationChangeEvent.ChangeType changeType) {
        ValidationUtils.checkNull(changeType);

        switch (changeType) {
            case ADDED:
                return ChangeType.CREATION;
            case UPDATED:
                return ChangeType.UPDATE;
            case REMOVED:
                return ChangeType.REMOVAL;
            default:
                throw new RuntimeException("unhandled change type: " + changeType);
        }
    }
}
