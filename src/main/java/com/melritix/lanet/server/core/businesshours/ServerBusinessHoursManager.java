/*
 * Adds server-side operations on BusinessHoursResource to BusinessHoursManager: single and bulk
 * create, update and delete, filling missing sites with a default, fetching the default resource,
 * and listener registration. Every create, update and delete method declares
 * BusinessHoursInvalidOperationException; fillMissingSitesWithDefault declares none.
 */
package com.melritix.lanet.server.core.businesshours;

import java.util.Collection;
import java.util.List;

public interface ServerBusinessHoursManager extends BusinessHoursManager {

    BusinessHoursResource createResource(BusinessHoursResource resource) throws BusinessHoursInvalidOperationException;

    List<BusinessHoursResource> bulkCreateOrUpdate(Collection<BusinessHoursResource> resources) throws BusinessHoursInvalidOperationException;
    /**
     * The detailed overload returns a result type nested in ServerBusinessHoursManagerImpl, which
     * ties this interface to that class.
     */
    ServerBusinessHoursManagerImpl.BulkCreateOrUpdateResult bulkCreateOrUpdate(Collection<BusinessHoursResource> resources, boolean detailed) throws BusinessHoursInvalidOperationException;

    BusinessHoursResource updateResource(String id, BusinessHoursResource resource) throws BusinessHoursInvalidOperationException;

    List<BusinessHoursResource> fillMissingSitesWithDefault();

    BusinessHoursResource deleteResource(String businessHoursResource) throws BusinessHoursInvalidOperationException;

    List<BusinessHoursResource> bulkDelete(Collection<String> resources) throws BusinessHoursInvalidOperationException;

    BusinessHoursResource getDefaultResource() throws BusinessHoursInvalidOperationException;

    void addListener(BusinessHoursConfigurationListener listener);

    void removeListener(BusinessHoursConfigurationListener listener);

    /**
     * Registered through addListener and removed through removeListener; updateConfiguration is
     * handed a collection of resources.
     */
    interface BusinessHoursConfigurationListener {
        void updateConfiguration(Collection<BusinessHoursResource> resources);
    }
}
