/*
 * Immutable, serializable notice that carries the interface entity tags after a change. A null
 * list stays null, apart from an empty list, and any other list is turned into an immutable list.
 */
package com.melritix.lanet.server.analytics.datasource;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsDataSourceEvent implements Serializable {

    private final ImmutableList<EntityTag> interfaceEntityTags;

    public AnalyticsDataSourceEvent(final List<EntityTag> interfaceEntityTags) {
        this.interfaceEntityTags = (interfaceEntityTags != null) ? CollectionUtils.toImmutableList(interfaceEntityTags) : null;
    }

    public ImmutableList<EntityTag> getInterfaceEntityTags() {
        return interfaceEntityTags;
    }

}
