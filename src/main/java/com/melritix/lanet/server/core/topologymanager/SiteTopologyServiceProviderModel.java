package com.melritix.lanet.server.core.topologymanager;

import java.util.Objects;

/**
 * A WAN service provider reached from a device interface, shown with the device in a site
 * topology. The id starts with "SP"; the entity type is "serviceProvider".
 */
public class SiteTopologyServiceProviderModel extends TopologyEntityModel {
    public static final String TYPE = "serviceProvider";

    private String name;

    public SiteTopologyServiceProviderModel(String id, String name) {
        super(id, TYPE);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        SiteTopologyServiceProviderModel that = (SiteTopologyServiceProviderModel) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name);
    }
}
