/*
 * A flow endpoint that also carries a site id, which is compared and hashed along with the
 * inherited id and name.
 */
package com.melritix.lanet.server.core.topologymanager;

import java.util.Objects;

/**
 * A flow endpoint that is a site, with the site's id.
 */
public class TopologyFlowSiteEndpointModel extends TopologyFlowEndpointModel {
    private String siteId;

    public TopologyFlowSiteEndpointModel(String id, String name, String siteId) {
        super(id, name);
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is reached only after super.equals has passed its same-class check, so o is
        // never null or another type here.
        return super.equals(o) && Objects.equals(siteId, ((TopologyFlowSiteEndpointModel) o).siteId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(siteId);
    }
}
