/*
 * Holds MAX_QUERY_RESULTS, set to 200; the private constructor blocks instances.
 */
package com.melritix.lanet.client.core.netflow;

public class FlowPathAnalysisConstants {

    public static final int MAX_QUERY_RESULTS = 200;
    
    private FlowPathAnalysisConstants() {
        
    }
    
}
