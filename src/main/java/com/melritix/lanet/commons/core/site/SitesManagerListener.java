package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.remote.dto.state.SiteStateDto;

/**
 * Told of every change to the sites. The state holds all sites after the change; the three sets
 * name the sites added, updated and removed by it.
 */
public interface SitesManagerListener {

    void siteStateChanged(SiteStateDto state, ImmutableSet<String> added, ImmutableSet<String> updated, ImmutableSet<String> removed);
}
