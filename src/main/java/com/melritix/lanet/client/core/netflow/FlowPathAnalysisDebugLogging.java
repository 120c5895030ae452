/*
 * Holds the compile-time flag SHOW_QUERY_RESULTS, set true; never instantiated.
 */
package com.melritix.lanet.client.core.netflow;

public class FlowPathAnalysisDebugLogging {

    public static final boolean SHOW_QUERY_RESULTS = true;
    
    private FlowPathAnalysisDebugLogging() {
        
    }
    
}
