package com.melritix.lanet.commons.nbar;

/**
 * NBAR application ids: a flow's application id carries the classification engine id in its top
 * byte and the selector id in the 24 bits below it, e.g. engine 3 (port) and selector 53 (DNS)
 * give 50331701.
 */
public final class NbarUtils {

    private static final int SELECTOR_ID_BITS = 24;
    private static final long SELECTOR_ID_MASK = (1L << SELECTOR_ID_BITS) - 1;

    private NbarUtils() {
    }

    public static long getNbarIdLong(int engineId, int selectorId) {
        return ((engineId & 0xFFL) << SELECTOR_ID_BITS) | (selectorId & SELECTOR_ID_MASK);
    }
}
