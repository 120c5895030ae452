package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import net.jcip.annotations.Immutable;

/**
 * A {@link NodeResult} that contains no values. This class is intended to be used in the case of write-only operations where only the success information matters.
 *
 */
@Immutable
public final class EmptyNodeResult implements NodeResult {
}
