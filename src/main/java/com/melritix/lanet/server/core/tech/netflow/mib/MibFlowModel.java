/*
 * Holds one flow record as a plain value object: the constructor sets every field and only getters
 * follow, so an instance does not change after it is built. The eighteen constructor parameters
 * follow the order of the MibNetFlowField entries that MibIgnoredField does not ignore, from
 * srcAddress (index 3) through packets (index 25).
 */
package com.melritix.lanet.server.core.tech.netflow.mib;

public class MibFlowModel {

    private String srcAddress;
    private int srcAddressMask;
    private String dstAddress;
    private int dstAddressMask;
    private String nhAddress;
    private int srcPort;
    private int dstPort;
    private int srcAS;
    private int dstAS;
    private int inputIfIndex;
    private int outputIfIndex;
    /**
     * The switch times and the byte and packet counts are floats, while the addresses are kept as
     * strings and every other field is an int.
     */
    private float firstSwitched;
    private float lastSwitched;
    private int tOS;
    private int protocol;
    private int samplerID;
    private float bytes;
    private float packets;


    /**
     * Values are stored without validation or conversion, so null addresses and negative or zero
     * numbers are kept as given. Callers must pass the arguments in exactly this order, because
     * many neighbouring parameters share the same type and a swap would not be caught at compile
     * time, for example srcPort and dstPort, or inputIfIndex and outputIfIndex.
     */
    public MibFlowModel(String srcAddress, int srcAddressMask, String dstAddress, int dstAddressMask, String nhAddress, int srcPort, int dstPort, int srcAS, int dstAS, int inputIfIndex, int outputIfIndex, float firstSwitched, float lastSwitched, int tOS, int protocol, int samplerID, float bytes, float packets) {
        this.srcAddress = srcAddress;
        this.srcAddressMask = srcAddressMask;
        this.dstAddress = dstAddress;
        this.dstAddressMask = dstAddressMask;
        this.nhAddress = nhAddress;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.srcAS = srcAS;
        this.dstAS = dstAS;
        this.inputIfIndex = inputIfIndex;
        this.outputIfIndex = outputIfIndex;
        this.firstSwitched = firstSwitched;
        this.lastSwitched = lastSwitched;
        this.tOS = tOS;
        this.protocol = protocol;
        this.samplerID = samplerID;
        this.bytes = bytes;
        this.packets = packets;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public int getSrcAddressMask() {
        return srcAddressMask;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public int getDstAddressMask() {
        return dstAddressMask;
    }

    public String getNhAddress() {
        return nhAddress;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getDstPort() {
        return dstPort;
    }

    public int getSrcAS() {
        return srcAS;
    }

    public int getDstAS() {
        return dstAS;
    }

    public int getInputIfIndex() {
        return inputIfIndex;
    }

    public int getOutputIfIndex() {
        return outputIfIndex;
    }

    public float getFirstSwitched() {
        return firstSwitched;
    }

    public float getLastSwitched() {
        return lastSwitched;
    }

    public int getTOS() {
        return tOS;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getSamplerID() {
        return samplerID;
    }

    public float getBytes() {
        return bytes;
    }

    public float getPackets() {
        return packets;
    }

    @Override
    public String toString() {
        return
                "FlowModel[ " +
                        "srcAddress=" + srcAddress +
                        ", srcAddressMask=" + srcAddressMask +
                        ", dstAddress=" + dstAddress +
                        ", dstAddressMask=" + dstAddressMask +
                        ", nhAddress=" + nhAddress +
                        ", srcPort=" + srcPort +
                        ", dstPort=" + dstPort +
                        ", srcAS=" + srcAS +
                        ", dstAS=" + dstAS +
                        ", inputIfIndex=" + inputIfIndex +
                        ", outputIfIndex=" + outputIfIndex +
                        ", firstSwitched= " + firstSwitched +
                        ", lastSwitched=" + lastSwitched +
                        ", tOS=" + tOS +
                        ", protocol=" + protocol +
                        ", samplerID=" + samplerID +
                        ", bytes=" + bytes +
                        ", packets=" + packets +
                        " ]";
    }
}
