/*
 * Shared EpicVersionDesc constants, each naming one or more EpicVersion values; the private
 * constructor prevents instances.
 */
package com.melritix.epic.impl.common;

public final class EpicVersions {

    
    //================================================================================
    // Properties
    //================================================================================    
    
    public static final EpicVersionDesc V3 = new EpicVersionDesc("V3", EpicVersion.V3);
    
    public static final EpicVersionDesc V4 = new EpicVersionDesc("V4", EpicVersion.V4);
    
    /**
     * V3 is listed before V4, so createHandlers yields V4's handler first, and supportsNodes
     * depends on V4.
     */
    public static final EpicVersionDesc V3_AND_LATER = new EpicVersionDesc("V3_AND_LATER", EpicVersion.V3, EpicVersion.V4);

    public static final EpicVersionDesc V4_AND_LATER = new EpicVersionDesc("V4_AND_LATER", EpicVersion.V4);
    
    /**
     * Same instance as V3_AND_LATER, so its toString returns "V3_AND_LATER".
     */
    public static final EpicVersionDesc ALL_AVAILABLE = V3_AND_LATER;
    
    
    //================================================================================
    // Constructors
    //================================================================================    
    
    private EpicVersions() {
        // Do nothing.
    }
    
}
