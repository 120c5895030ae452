/*
 * Converts polling on or off to a single stored byte and back.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

public enum PollingStatus {
    POLLING_DISABLED((byte) 0),
    POLLING_ENABLED((byte) 1);

    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final PollingStatus[] ALL_VALUES =
        values();

    private final byte storedValue;

    PollingStatus(byte internalValue) {
        this.storedValue = internalValue;
    }

    public byte getStoredValue() {
        return storedValue;
    }

    public static PollingStatus fromByte(byte byteValue) {
        for (PollingStatus pollingStatus : ALL_VALUES) {
            if (pollingStatus.getStoredValue() == byteValue) {
                return pollingStatus;
            }
        }

        // Any byte other than 0 or 1 yields null, which callers must handle.
        return null;
    }
}
