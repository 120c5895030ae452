/*
 * Cancellable task type whose result is a SortedReadResult; it adds no members of its own.
 */
package com.melritix.lanet.server.core.nfstore.query;

import com.melritix.commons.concurrent.Cancellable;

public interface NetFlowEntrySorter extends Cancellable<SortedReadResult> {

}
