/*
 * Serializable holder for the raw bytes of a replicated properties state; null is rejected. The
 * array is stored and returned as is, so later writes to it show through.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

@SuppressWarnings("javadoc")
public class ReplicablePropertiesStateDto implements Serializable {
    private final byte[] byteArray;

    public ReplicablePropertiesStateDto(byte[] byteArray) {
        ValidationUtils.checkNull(byteArray);
        this.byteArray = byteArray;
    }

    public byte[] getByteArray() {
        return byteArray;
    }
}
