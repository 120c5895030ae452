/*
 * Callback receiving a freshly resolved entity container for one flex string.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

public interface NewResolvedEntitiesContainerListener {
    void onNewResolvedEntities(String flexString, ResolvedEntitiesContainer resolvedEntitiesContainer);
}
