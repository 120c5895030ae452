/*
 * Lists each supported operating system family and word size as a fixed pair of a display name and
 * a bit count, which two getters read back.
 */
package com.melritix.commons.util;

/**
 * Supported operating system and architecture combinations.
 */
public enum OperatingSystem {
    WIN_32("Windows", (byte) 32),
    WIN_64("Windows", (byte) 64),
    LINUX_32("Linux", (byte) 32),
    LINUX_64("Linux", (byte) 64),
    MAC_64("Mac", (byte) 64);

    private final String simpleName;
    private final byte architectureBits;

    /**
     * Each name goes through ValidationUtils.checkEmptyString before it is stored.
     */
    private OperatingSystem(String simpleName, byte architectureBits) {
        ValidationUtils.checkEmptyString(simpleName);

        this.simpleName = simpleName;
        this.architectureBits = architectureBits;
    }

    public byte getArchitectureBits() {
        return architectureBits;
    }

    public String getSimpleName() {
        return simpleName;
    }
}
