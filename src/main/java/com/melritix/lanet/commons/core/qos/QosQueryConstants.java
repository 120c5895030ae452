package com.melritix.lanet.commons.core.qos;

/**
 * A class to contains constant declarations used by the QOS engine. This class is noninstantiable.
 *
 */
public final class QosQueryConstants {
    public static final int TOP_N = 10;
    public static final int TOP_N_RESULTS = 200;
    public static final int MAX_RESULTS_PER_NODE = 2000;

    // Specifies that there is no data at this time
    public static final float NO_DATA_FLOAT = -1.0f;

    /**
     * The private constructor keeps this class a holder of constants only.
     */
    private QosQueryConstants() { }
}
