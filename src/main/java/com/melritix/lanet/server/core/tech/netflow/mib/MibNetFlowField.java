/*
 * Names each flow field with a numeric index and a camel-case title. Other classes refer to fields
 * by their index through getIndex.
 */
package com.melritix.lanet.server.core.tech.netflow.mib;

public enum MibNetFlowField {

    /**
     * Each index equals the constant's ordinal, running 0 to 26 without gaps; the field scan in
     * MibTableEngine starts at 1, so FlowNumber is never in a field list.
     */
    FlowNumber(0, "flowNumber"),
    Index(1, "index"),
    SrcAddressType(2, "srcAddressType"),
    SrcAddress(3, "srcAddress"),
    SrcAddressMask(4, "srcAddressMask"),
    DstAddressType(5, "dstAddressType"),
    DstAddress(6, "dstAddress"),
    DstAddressMask(7, "dstAddressMask"),
    NhAddressType(8, "nhAddressType"),
    NhAddress(9, "nhAddress"),
    SrcPort(10, "srcPort"),
    DstPort(11, "dstPort"),
    SrcAS(12, "srcAS"),
    DstAS(13, "dstAS"),
    InputIfIndex(14, "inputIfIndex"),
    OutputIfIndex(15, "outputIfIndex"),
    FirstSwitched(16, "firstSwitched"),
    LastSwitched(17, "lastSwitched"),
    TOS(18, "tOS"),
    Protocol(19, "protocol"),
    TCPFlags(20, "tCPFlags"),
    SamplerID(21, "samplerID"),
    ClassID(22, "classID"),
    Flags(23, "flags"),
    Bytes(24, "bytes"),
    Packets(25, "packets"),
    Vlan(26, "vlan");

    private final int fieldIndex;
    private final String fieldTitle;

    /**
     * Index and title are fixed per constant and have no setters.
     */
    private MibNetFlowField(int index, String name) {
        this.fieldIndex = index;
        this.fieldTitle = name;
    }

    public int getIndex() {
        return fieldIndex;
    }

    public String getTitle() {
        return fieldTitle;
    }
}
