/*
 * Converts a domain IPv4 address into its protobuf message by copying the raw value. toProtobuf
 * rejects null through ValidationUtils, while toProtobufOrNull maps null to null.
 */
package com.melritix.lanet.commons.grpc;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.protobuf.net.v1.Ipv4Address;

public class LanetProtobufBuilders {

    public static Ipv4Address toProtobuf(com.melritix.lanet.common.domain.ip.Ipv4Address address) {

        ValidationUtils.checkNull(address);

        return Ipv4Address.newBuilder()
                .setValue(address.getValue())
                .build();
    }

    public static Ipv4Address toProtobufOrNull(com.melritix.lanet.common.domain.ip.Ipv4Address address) {
        return (address != null ? toProtobuf(address) : null);
    }
}
