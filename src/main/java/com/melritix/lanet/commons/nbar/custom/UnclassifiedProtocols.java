package com.melritix.lanet.commons.nbar.custom;

import com.melritix.commons.collection.CollectionUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The unclassified ports a device reported at one time, in the device's order. Empty when the
 * device reported none or could not be asked.
 */
@Immutable
public final class UnclassifiedProtocols implements Serializable {

    private final List<UnknownPortInfo> unknownPorts;

    public UnclassifiedProtocols() {
        this.unknownPorts = Collections.emptyList();
    }

    public UnclassifiedProtocols(List<UnknownPortInfo> unknownPorts) {
        if (unknownPorts == null) {
            throw new IllegalArgumentException("unknownPorts is null");
        }
        this.unknownPorts = CollectionUtils.toImmutableList(unknownPorts);
    }

    public List<UnknownPortInfo> getUnknownPorts() {
        return unknownPorts;
    }

    @Override
    public String toString() {
        return "UnclassifiedProtocols[unknownPorts=" + unknownPorts + "]";
    }
}
