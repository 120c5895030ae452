/*
 * Converts incoming protobuf network messages into domain values and reports a missing field as a
 * gRPC StatusException tied to its field path. Each extractor first checks the path with
 * ValidationUtils, then throws StatusFactory's missing-required-field exception when the source is
 * null. The subnet, range and wildcard extractors delegate each nested address to
 * extractIpv4Address with a child path such as "base_address", so a missing nested message is
 * reported at its own path rather than its parent's. Composite results come back as ImmutablePair
 * values.
 */
package com.melritix.lanet.commons.grpc;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.grpc.FieldPath;
import com.melritix.commons.grpc.StatusFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.protobuf.net.v1.Ipv4AddressRange;
import com.melritix.protobuf.net.v1.Ipv4Subnet;
import com.melritix.protobuf.net.v1.Ipv4WildcardAddress;

import io.grpc.StatusException;

public class LanetGrpcExtractors {

    /**
     * Copies the protobuf address's raw value into the domain type and does no further conversion
     * here.
     */
    public static Ipv4Address extractIpv4Address(FieldPath fieldPath, com.melritix.protobuf.net.v1.Ipv4Address source)
            throws StatusException {
        ValidationUtils.checkNull(fieldPath);
        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }
        return new Ipv4Address(source.getValue());
    }

    public static ImmutablePair<Ipv4Address, Integer> extractIpv4Subnet(FieldPath fieldPath, Ipv4Subnet source)
            throws StatusException {

        ValidationUtils.checkNull(fieldPath);

        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }

        // Protobuf getters return a default instance for an unset message, so hasBaseAddress is
        // checked first and null is passed instead; the nested call then raises the missing-field
        // error for "base_address".
        Ipv4Address baseAddress = extractIpv4Address(
                fieldPath.withChild("base_address"),
                (source.hasBaseAddress() ? source.getBaseAddress() : null));

        // Mask bits are a scalar and cannot be absent: an unset field reads as 0 and passes
        // through as is.
        int maskBits = source.getMaskBits();

        return new ImmutablePair(baseAddress, maskBits);
    }

    public static ImmutablePair<Ipv4Address, Ipv4Address> extractIpv4AddressRange(FieldPath fieldPath,
            Ipv4AddressRange source) throws StatusException {

        ValidationUtils.checkNull(fieldPath);

        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }

        // The from address is extracted before the to address, so when both are missing the error
        // names from_address.
        Ipv4Address fromAddress = extractIpv4Address(
                fieldPath.withChild("from_address"),
                (source.hasFromAddress() ? source.getFromAddress() : null));

        Ipv4Address toAddress = extractIpv4Address(
                fieldPath.withChild("to_address"),
                (source.hasToAddress() ? source.getToAddress() : null));

        return new ImmutablePair(fromAddress, toAddress);
    }

    public static ImmutablePair<Ipv4Address, Ipv4Address> extractIpv4WildcardAddress(FieldPath fieldPath,
            Ipv4WildcardAddress source) throws StatusException {

        ValidationUtils.checkNull(fieldPath);

        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }

        Ipv4Address baseAddress = extractIpv4Address(
                fieldPath.withChild("base_address"),
                (source.hasBaseAddress() ? source.getBaseAddress() : null));

        // The wildcard mask is decoded as an ordinary IPv4 address and becomes the second element
        // of the pair, after the base address.
        Ipv4Address wildcardMask = extractIpv4Address(
                fieldPath.withChild("wildcard_mask"),
                (source.hasWildcardMask() ? source.getWildcardMask() : null));

        return new ImmutablePair(baseAddress, wildcardMask);
    }

    /**
     * Only null counts as missing; any other string is handed to DeviceSerial unchanged.
     */
    public static DeviceSerial extractDeviceSerial(FieldPath fieldPath, String source) throws StatusException {

        ValidationUtils.checkNull(fieldPath);

        if (source == null) {
            throw StatusFactory.missingRequiredFieldException(fieldPath);
        }
        return new DeviceSerial(source);
    }
}
