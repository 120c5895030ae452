package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

/**
 * Indicates the encapsulation type used for Layer 2 overlay network traffic.
 */
public enum Layer2OverlayNetworkEncapsulationTypes {
    VXLAN(1),
    NVGRE(2);

    private final byte value;

    Layer2OverlayNetworkEncapsulationTypes(int value) {
        // The cast keeps only the low 8 bits, so codes above 127 would wrap to negative bytes.
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }
}
