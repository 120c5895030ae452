/*
 * Site manager contract extended with a call that publishes the current site state.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.lanet.commons.core.site.SitesManager;

public interface ReplicateSitesManager extends SitesManager {

    void fireState();

}
