/*
 * Interface filter for several indexes sharing one direction: the constructor copies the given
 * set, acceptInterfaceIndex is plain membership, and getInterfaceIndexes hands out a read-only
 * view.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class FastInterfaceFilterMultiple implements FastInterfaceFilterValidator {

    private final NFDataDirection nfDirection;
    private final Set<Integer> interfaceIndexes = new HashSet<>();
    private final boolean containsLocalOrNull;

    public FastInterfaceFilterMultiple(NFDataDirection nfDirection, Set<Integer> interfaceIndexes) {
        this.nfDirection = nfDirection;
        this.interfaceIndexes.addAll(interfaceIndexes);
        // Computed once because the set never changes after construction; true when 0 or
        // Integer.MAX_VALUE is present, which filterValues uses to test output interfaces as well.
        this.containsLocalOrNull = this.interfaceIndexes.contains(Integer.MAX_VALUE) || this.interfaceIndexes.contains(0);
    }

    @Override
    public boolean acceptInterfaceIndex(int interfaceIndex) {
        return interfaceIndexes.contains(interfaceIndex);
    }

    @Override
    public boolean containsLocalOrNull() {
        return containsLocalOrNull;
    }

    @Override
    public Set<Integer> getInterfaceIndexes() {
        return Collections.unmodifiableSet(interfaceIndexes);
    }

    @Override
    public NFDataDirection getNFDataDirection() {
        return nfDirection;
    }
}
