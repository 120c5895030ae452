/*
 * Declares no methods of its own, so it only gives ForwardingTableEventListener a separate type
 * name in this package.
 */
package com.melritix.lanet.commons.remote.listener;

import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;

public interface ReplicateForwardingTableEventListener extends ForwardingTableEventListener {
}
