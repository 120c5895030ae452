package com.melritix.protobuf.net.v1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class NetProto {
    static final Descriptors.Descriptor internal_static_liveaction_protobuf_net_v1_Ipv4Address_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_net_v1_Ipv4Address_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_protobuf_net_v1_Ipv4Subnet_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_net_v1_Ipv4Subnet_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_protobuf_net_v1_Ipv4WildcardAddress_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_net_v1_Ipv4WildcardAddress_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_fieldAccessorTable;

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n liveaction/protobuf/net_v1.proto\u0012\u001aliveaction.protobuf.net.v1\"\u001c\n\u000bIpv4Address\u0012\r\n\u0005value\u0018\u0001 \u0001(\u000f\"^\n\nIpv4Subnet\u0012=\n\fbase_address\u0018\u0001 \u0001(\u000b2'.liveaction.protobuf.net.v1.Ipv4Address\u0012\u0011\n\tmask_bits\u0018\u0002 \u0001(\u0005\"\u0094\u0001\n\u0013Ipv4WildcardAddress\u0012=\n\fbase_address\u0018\u0001 \u0001(\u000b2'.liveaction.protobuf.net.v1.Ipv4Address\u0012>\n\rwildcard_mask\u0018\u0002 \u0001(\u000b2'.liveaction.protobuf.net.v1.Ipv4Address\"\u008e\u0001\n\u0010Ipv4AddressRange\u0012=\n\ffrom_address\u0018\u0001 \u0001(\u000b2'.liveaction.protobuf.net.v1.Ipv4Address\u0012;\n\nto_address\u0018\u0002 \u0001(\u000b2'.liveaction.protobuf.net.v1.Ipv4AddressB,\n\u001ecom.liveaction.protobuf.net.v1B\bNetProtoP\u0001b\u0006proto3"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0]);
        internal_static_liveaction_protobuf_net_v1_Ipv4Address_descriptor
                = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
        internal_static_liveaction_protobuf_net_v1_Ipv4Address_fieldAccessorTable
                = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_net_v1_Ipv4Address_descriptor, new String[]{"Value"});
        internal_static_liveaction_protobuf_net_v1_Ipv4Subnet_descriptor
                = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
        internal_static_liveaction_protobuf_net_v1_Ipv4Subnet_fieldAccessorTable
                = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_net_v1_Ipv4Subnet_descriptor, new String[]{"BaseAddress", "MaskBits"});
        internal_static_liveaction_protobuf_net_v1_Ipv4WildcardAddress_descriptor
                = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(2);
        internal_static_liveaction_protobuf_net_v1_Ipv4WildcardAddress_fieldAccessorTable
                = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_net_v1_Ipv4WildcardAddress_descriptor, new String[]{"BaseAddress", "WildcardMask"});
        internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_descriptor
                = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(3);
        internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_fieldAccessorTable
                = new GeneratedMessageV3.FieldAccessorTable(internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_descriptor, new String[]{"FromAddress", "ToAddress"});
    }

    private NetProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
