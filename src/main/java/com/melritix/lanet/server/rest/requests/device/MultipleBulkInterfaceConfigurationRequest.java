/*
 * Holds a list of BulkInterfaceConfigurationRequest entries, each naming a device interface and
 * its settings. It can be built empty and filled through the setter, or built directly from a
 * list.
 */
package com.melritix.lanet.server.rest.requests.device;

import java.util.List;

public class MultipleBulkInterfaceConfigurationRequest {

    private List<BulkInterfaceConfigurationRequest> bulkInterfaceConfigurationRequests;

    /**
     * Because the list constructor exists, this no-argument constructor is needed for code that
     * creates an empty instance first and sets the list afterwards.
     */
    public MultipleBulkInterfaceConfigurationRequest() {
    }

    /**
     * Stores the given list reference as passed, with no copy or null check.
     */
    public MultipleBulkInterfaceConfigurationRequest(List<BulkInterfaceConfigurationRequest> bulkInterfaceConfigurationRequests) {
        this.bulkInterfaceConfigurationRequests = bulkInterfaceConfigurationRequests;
    }

    public List<BulkInterfaceConfigurationRequest> getBulkInterfaceConfigurationRequests() {
        return bulkInterfaceConfigurationRequests;
    }

    public void setBulkInterfaceConfigurationRequests(List<BulkInterfaceConfigurationRequest> bulkInterfaceConfigurationRequests) {
        this.bulkInterfaceConfigurationRequests = bulkInterfaceConfigurationRequests;
    }
}
