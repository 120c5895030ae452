/*
 * Contract for a per-exporter interface test: which indexes match, whether 0 or Integer.MAX_VALUE
 * is among them, and which direction applies.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public interface FastInterfaceFilterValidator extends Serializable {

    boolean acceptInterfaceIndex(int interfaceIndex);

    boolean containsLocalOrNull();

    Set<Integer> getInterfaceIndexes();

    NFDataDirection getNFDataDirection();
}
