/*
 * Holds shared numeric defaults for sampled query polling, both recent and historical, plus the
 * CPU and memory levels treated as critical.
 */
package com.melritix.lanet.commons.constants;

public class QueryConstants {

    public static final int DEFAULT_SAMPLE_COUNT = 30;
    public static final long DEFAULT_POLLING_INTERVAL = 30000L;
    public static final int DEFAULT_HISTORICAL_SAMPLE_COUNT = 288;
    public static final long DEFAULT_HISTORICAL_POLLING_INTERVAL = 300000L;

    // levels
    public static final int CRITICAL_CPU_LEVEL = 80;
    public static final int CRITICAL_MEM_LEVEL = 95;
}
