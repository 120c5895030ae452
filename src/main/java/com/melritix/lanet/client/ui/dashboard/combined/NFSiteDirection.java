/*
 * Exposes a site name together with its SRC or DST direction.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

public interface NFSiteDirection {

    enum SiteDirection {SRC, DST}

    SiteDirection getSiteDirection();

    String getSite();
}
