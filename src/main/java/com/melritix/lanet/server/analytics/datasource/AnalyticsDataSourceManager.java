/*
 * Holds the interface entity tags setting and lets listeners register to be told when it changes;
 * the tag value may be null.
 */
package com.melritix.lanet.server.analytics.datasource;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.util.List;

public interface AnalyticsDataSourceManager {

    void addAnalyticsDataSourceListener(final AnalyticsDataSourceListener listener);

    void removeAnalyticsDataSourceListener(final AnalyticsDataSourceListener listener);

    // tags used to resolve the interface entity ids
    ImmutableList<EntityTag> getInterfaceEntityTags();

    void setInterfaceEntityTags(final List<EntityTag> interfaceEntityTags);

}
