/*
 * Exposes one discovery job's id, REST resource, status, initiating user and a list of DeviceModel
 * objects. Status is the only value with a setter, so implementations must allow it to change
 * during the job.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.rest.resources.DeviceDiscoveryJobResource;

import java.util.List;
import java.util.UUID;

public interface DiscoveryJobInfo {
    UUID getJobId();

    DeviceDiscoveryJobResource getJobResource();

    DeviceDiscoveryManager.JobStatus getStatus();

    void setStatus(DeviceDiscoveryManager.JobStatus status);

    LiveActionUser getInitiatingUser();

    List<DeviceModel> getDeviceModelCache();
}
