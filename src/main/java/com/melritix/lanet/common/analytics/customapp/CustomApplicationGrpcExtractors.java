/*
 * Converts incoming custom application protobuf messages into domain objects and reports bad input
 * as gRPC StatusException tied to the offending field path. extractCustomApplication reads the
 * top-level message and hands each address matcher to extractIpAddressRange and the protocol block
 * to extractPortMap. extractPortMap in turn hands each port range to extractPortRange. Every
 * nested call extends the FieldPath with the child field name, so an error names the exact nested
 * field. The class holds no state.
 */
package com.melritix.lanet.common.analytics.customapp;

import com.melritix.analytics_api.custom_application_manager.v1.CustomApplication;
import com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher;
import com.melritix.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.grpc.FieldPath;
import com.melritix.commons.grpc.GrpcExtractors;
import com.melritix.commons.grpc.StatusFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.grpc.LanetGrpcExtractors;

import io.grpc.StatusException;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * gRPC extractors for the custom application resource.
 */
public final class CustomApplicationGrpcExtractors {

    /**
     * Private so the class cannot be instantiated, since it only holds static extractors.
     */
    private CustomApplicationGrpcExtractors() {
    }

    /**
     * Extracts a custom application object and its index from protobuf.
     */
    public static ImmutablePair<com.melritix.lanet.commons.core.customapp.CustomApplication, Integer> extractCustomApplication(FieldPath fieldPath, CustomApplication source) throws StatusException {
        // A null path is a programming error and is rejected before the message is looked at,
        // while a null message becomes a missing-required-field status for that path.
        ValidationUtils.checkNull(fieldPath);
        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }

        // The has-check turns an absent id into null, leaving extractUuid to decide how an absent
        // id is treated.
        UUID id = GrpcExtractors.extractUuid(fieldPath.withChild("id"), source.hasId() ? source.getId() : null);
        // The index arrives as an Int32Value wrapper, so an absent index becomes null rather than
        // 0; it is not validated here.
        Integer index = source.hasIndex() ? source.getIndex().getValue() : null;
        String applicationName = source.getApplicationName();

        List<IpAddressRange> ipAddressRanges = GrpcExtractors.extractList(fieldPath.withChild("address_matchers"),
                source.getAddressMatchersList(), CustomApplicationGrpcExtractors::extractIpAddressRange);

        PortMap portMap = source.hasProtocolAndPortRanges()
                ? extractPortMap(fieldPath.withChild("protocol_and_port_ranges"), source.getProtocolAndPortRanges())
                : null;

        // The identity extractor passes each id through unchanged, and collecting into a set drops
        // duplicates, so ids [5, 5, 7] become {5, 7}.
        Set<Long> nbarIds = CollectionUtils.toImmutableSet(GrpcExtractors.extractList(fieldPath.withChild("nbar_ids"),
                source.getNbarIdsList(), (path, value) -> value));

        // The index is not part of the domain object, so it travels beside it in the returned
        // pair.
        com.melritix.lanet.commons.core.customapp.CustomApplication customApplication = new com.melritix.lanet.commons.core.customapp.CustomApplication(id, applicationName, ipAddressRanges, portMap, nbarIds);
        return new ImmutablePair<>(customApplication, index);
    }

    public static IpAddressRange extractIpAddressRange(FieldPath fieldPath, Ipv4AddressMatcher source) throws StatusException {
        ValidationUtils.checkNull(fieldPath);
        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }

        // The matcher is a oneof, and the case picks which sub-extractor runs; each branch passes
        // null when its submessage is absent.
        Ipv4AddressMatcher.ValueCase valueCase = source.getValueCase();

        // This path names the oneof as a whole and is used only for the unset and unknown-case
        // errors below.
        FieldPath valueFieldPath = fieldPath.withChild("value");

        switch (valueCase) {
            case ADDRESS:
                return IpAddressRange.newIpAddressInstance(LanetGrpcExtractors.extractIpv4Address(
                        fieldPath.withChild("address"),
                        source.hasAddress() ? source.getAddress() : null));

            case SUBNET:
                ImmutablePair<Ipv4Address, Integer> subnet = LanetGrpcExtractors.extractIpv4Subnet(
                        fieldPath.withChild("subnet"),
                        source.hasSubnet() ? source.getSubnet() : null);
                // The prefix length is narrowed to short for the domain factory, so a mask of 24
                // stays 24.
                return IpAddressRange.newIpSubnetInstance(subnet.getFirst(), subnet.getSecond().shortValue());

            case ADDRESS_RANGE:
                ImmutablePair<Ipv4Address, Ipv4Address> range = LanetGrpcExtractors.extractIpv4AddressRange(
                        fieldPath.withChild("address_range"),
                        source.hasAddressRange() ? source.getAddressRange() : null);
                return IpAddressRange.newIpRangeInstance(range.getFirst(), range.getSecond());

            case WILDCARD_ADDRESS:
                ImmutablePair<Ipv4Address, Ipv4Address> wildcard = LanetGrpcExtractors.extractIpv4WildcardAddress(
                        fieldPath.withChild("wildcard_address"),
                        source.hasWildcardAddress() ? source.getWildcardAddress() : null);
                return IpAddressRange.newIpWildcardInstance(wildcard.getFirst(), wildcard.getSecond());

            case VALUE_NOT_SET:
                throw StatusFactory.missingRequiredFieldException(valueFieldPath);

            // Reached only by a ValueCase constant that this switch does not list.
            default:
                throw StatusFactory.invalidFieldValueException(valueFieldPath, valueCase);
        }
    }

    public static PortMap extractPortMap(FieldPath fieldPath, ProtocolAndPortRanges source) throws StatusException {
        ValidationUtils.checkNull(fieldPath);
        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }

        // The protocol number is a raw int that must map to a StandardIpProtocol constant.
        int protocolNumber = source.getProtocolNumber();

        StandardIpProtocol standardProtocol;
        try {
            standardProtocol = StandardIpProtocol.getEnumForValue(protocolNumber);
        } catch (IllegalArgumentException iae) {
            // The lookup failure becomes an invalid-value status on protocol_number and keeps the
            // original exception as its cause.
            throw StatusFactory.invalidFieldValueException(fieldPath.withChild("protocol_number"), protocolNumber, iae);
        }

        List<PortRange> portRanges = GrpcExtractors.extractList(fieldPath.withChild("port_ranges"),
                source.getPortRangesList(), CustomApplicationGrpcExtractors::extractPortRange);

        // The message carries exactly one protocol, so the domain PortMap gets a one-element
        // protocol set.
        return new PortMap(Collections.singleton(standardProtocol), portRanges);
    }

    /**
     * Copies the start and end ports without range or order checks, so any such checks are left to
     * the PortRange constructor.
     */
    private static PortRange extractPortRange(FieldPath fieldPath, com.melritix.analytics_api.custom_application_manager.v1.PortRange source) throws StatusException {
        ValidationUtils.checkNull(fieldPath);
        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }

        int startPort = source.getStartPort();
        int endPort = source.getEndPort();

        return new PortRange(startPort, endPort);
    }
}
