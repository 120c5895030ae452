/*
 * Takes query result iterators one at a time and merges them into a single iterator.
 */
package com.melritix.epic;

import com.melritix.commons.collection.ResourceIterator;

public interface QueryFuser<E> {
	void addQueryIterator(ResourceIterator<E> queryIterator) throws NotFusableException, IllegalStateException;

	ResourceIterator<E> fuseQueries() throws IllegalStateException;
}
