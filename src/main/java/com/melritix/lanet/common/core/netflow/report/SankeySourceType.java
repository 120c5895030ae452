/*
 * Names the three Sankey source kinds: BFD, PFR and AVC_MEDIANET.
 */
package com.melritix.lanet.common.core.netflow.report;

public enum SankeySourceType {
    BFD,
    PFR,
    AVC_MEDIANET
}
