/*
 * Lists the two store versions, V3 and V4, mapping each to a version handler built from a data
 * magic number and to whether that version supports nodes. Both methods switch on the constant,
 * and their default branches throw only if a constant lacks a matching case.
 */
package com.melritix.epic.impl.common;

import com.melritix.epic.impl.v3.EpicV3Handler;
import com.melritix.epic.impl.v4.EpicV4Handler;

public enum EpicVersion {

    /** Original version */
    V3,

    /** Adds node_path */
    V4;

    public EpicVersionHandler createHandler(int dataMagicNumber) {
        switch (this) {
            case V3:
                return new EpicV3Handler(dataMagicNumber);
            case V4:
                return new EpicV4Handler(dataMagicNumber);
            default:
                throw new RuntimeException("unhandled epic version: " + this);
        }
    }

    public boolean supportsNodes() {
        switch (this) {
            case V3: return false;
            case V4: return true;
            default:
                throw new RuntimeException("unhandled version: " + this);
        }
    }

}
