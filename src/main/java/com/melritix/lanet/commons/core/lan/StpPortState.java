/*
 * Lists the STP port states, each with its numeric value in the MIB and a display label. A lookup
 * table built once at class load maps a MIB byte back to its constant.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum StpPortState implements Labeled, Serializable {

    /** Port State: disabled(1). */
    DISABLED((byte) 1, "Disabled"),

    /** Port State: blocking(2). */
    BLOCKING((byte) 2, "Blocking"),

    /** Port State: listening(3). */
    LISTENING((byte) 3, "Listening"),

    /** Port State: learning(4). */
    LEARNING((byte) 4, "Learning"),

    /** Port State: forwarding(5). */
    FORWARDING((byte) 5, "Forwarding"),

    /** Port State: broken(6). */
    BROKEN((byte) 6, "Broken");

    private static final Map<Byte, StpPortState> mibValueMap;

    static {
        final Map<Byte, StpPortState> mibValueMapTemp = new HashMap<>();
        for (final StpPortState portState : StpPortState.values()) {
            mibValueMapTemp.put(portState.getMibValue(), portState);
        }
        mibValueMap = Collections.unmodifiableMap(mibValueMapTemp);
    }

    private final byte mibValue;

    private final String displayName;

    StpPortState(byte mibValue, String displayName) {
        this.mibValue = mibValue;
        this.displayName = displayName;
    }

    public byte getMibValue() {
        return this.mibValue;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns the constant whose MIB value matches; for example, (byte) 5 gives FORWARDING. A byte
     * outside 1 to 6 finds no key and yields null.
     */
    public static StpPortState getEnumFromMibValue(byte mibValue) {
        return mibValueMap.get(mibValue);
    }
}
