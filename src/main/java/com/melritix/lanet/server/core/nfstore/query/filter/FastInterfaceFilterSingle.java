/*
 * Interface filter for exactly one index and one direction; acceptInterfaceIndex is an equality
 * test, and the one-element set lets FilterUtil copy it when growing this into a
 * FastInterfaceFilterMultiple.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class FastInterfaceFilterSingle implements FastInterfaceFilterValidator {

    private final NFDataDirection nfDirection;
    private final int interfaceIndex;
    private final Set<Integer> interfaceIndexes;
    private final boolean isLocalOrNull;

    public FastInterfaceFilterSingle(NFDataDirection nfDirection, int interfaceIndex) {
        this.nfDirection = nfDirection;
        this.interfaceIndex = interfaceIndex;
        // Built once as a read-only one-element set, so getInterfaceIndexes returns the same
        // instance on each call.
        this.interfaceIndexes = Collections.unmodifiableSet( new HashSet<>(Arrays.asList(this.interfaceIndex)) );
        // True when the index is 0 or Integer.MAX_VALUE, the same rule FastInterfaceFilterMultiple
        // applies to its set.
        isLocalOrNull = this.interfaceIndex == Integer.MAX_VALUE || this.interfaceIndex == 0;
    }

    @Override
    public boolean acceptInterfaceIndex(int interfaceIndex) {
        return this.interfaceIndex == interfaceIndex;
    }

    @Override
    public boolean containsLocalOrNull() {
        return isLocalOrNull;
    }

    public int getInterfaceIndex() {
        return interfaceIndex;
    }

    @Override
    public Set<Integer> getInterfaceIndexes() {
        return interfaceIndexes;
    }

    @Override
    public NFDataDirection getNFDataDirection() {
        return nfDirection;
    }
}
