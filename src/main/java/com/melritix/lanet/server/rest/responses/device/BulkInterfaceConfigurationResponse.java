/*
 * Reports which interface configuration requests failed in a bulk operation by returning those
 * request objects themselves. The list is stored without validation and can be replaced later.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.lanet.server.rest.requests.device.BulkInterfaceConfigurationRequest;

import java.util.List;

public class BulkInterfaceConfigurationResponse {

    private List<BulkInterfaceConfigurationRequest> failedInterfaceConfigurationRequests;

    public BulkInterfaceConfigurationResponse(List<BulkInterfaceConfigurationRequest> failedInterfaceConfigurationRequests) {
        this.failedInterfaceConfigurationRequests = failedInterfaceConfigurationRequests;
    }

    public List<BulkInterfaceConfigurationRequest> getFailedInterfaceConfigurationRequests() {
        return failedInterfaceConfigurationRequests;
    }

    /**
     * The setter replaces the list wholesale. A null is accepted and kept.
     */
    public void setFailedInterfaceConfigurationRequests(List<BulkInterfaceConfigurationRequest> failedInterfaceConfigurationRequests) {
        this.failedInterfaceConfigurationRequests = failedInterfaceConfigurationRequests;
    }
}
