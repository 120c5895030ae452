/*
 * Extends SitesManagerListener with one extra callback, stateFired, which passes a SiteStateDto to
 * the implementer.
 */
package com.melritix.lanet.commons.remote.listener;

import com.melritix.lanet.commons.core.site.SitesManagerListener;
import com.melritix.lanet.commons.remote.dto.state.SiteStateDto;

public interface ReplicateSitesManagerListener extends SitesManagerListener {

    void stateFired(SiteStateDto siteState);

}
