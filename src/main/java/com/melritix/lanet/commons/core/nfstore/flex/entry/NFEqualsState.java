/*
 * Three plain constants with no fields or methods, whose ordinals follow declaration order.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry;

public enum NFEqualsState {

    MODEL,

    RAW_WIHTOUT_EXPORTER,

    DATARECORD
    
}
