/*
 * Wraps a resource iterator so that its cleanup releases the given permit, tying the permit to the
 * iteration.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.collection.CleanupResourceIteratorWrapper;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.synchronizer.Permit;

public final class PermitReleasingResourceIterator<T> extends CleanupResourceIteratorWrapper<T> {
  public PermitReleasingResourceIterator(ResourceIterator<T> iterator, Permit permit) {
    super(iterator, permit::release, true);
  }
}
