/*
 * Holds the labels, capacities and service provider of one site interface, set once in the
 * constructor and read back through getters, with no setters. Capacities are boxed Long values, so
 * they may be null.
 */
package com.melritix.lanet.server.core.qos;

import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

public class SiteInterfaceData {

    private InterfaceEntityId entityId;
    private String siteLabel;
    private String label;
    private Long inputCapacity;
    private Long outputCapacity;
    private String serviceProvider;

    public SiteInterfaceData(InterfaceEntityId entityId, String siteLabel, String label, Long inputCapacity,
            Long outputCapacity, String serviceProvider) {
        this.entityId = entityId;
        this.siteLabel = siteLabel;
        this.label = label;
        this.inputCapacity = inputCapacity;
        this.outputCapacity = outputCapacity;
        this.serviceProvider = serviceProvider;
    }

    public String getLabel() {
        return label;
    }
    public InterfaceEntityId getEntityId() {
        return entityId;
    }
    public String getSiteLabel() {
        return siteLabel;
    }
    public Long getInputCapacity() {
        return inputCapacity;
    }
    public Long getOutputCapacity() {
        return outputCapacity;
    }
    public String getServiceProvider() {
        return serviceProvider;
    }
}
