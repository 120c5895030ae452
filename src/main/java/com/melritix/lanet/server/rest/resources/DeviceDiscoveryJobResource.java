/*
 * An @Immutable-annotated record of one device discovery job for REST output. It holds the job id,
 * the node it belongs to, its status, the initiating user, its creation time, its progress, its
 * job type and how devices are identified. The constructor validates and assigns every field once,
 * and the class has no setters.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.DiscoveryJobType;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryProgress;

import java.time.Instant;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceDiscoveryJobResource {
    private final UUID jobId;
    private final NodeInfo nodeInfo;
    private final DeviceDiscoveryManager.JobStatus status;
    /**
     * initiatingUser is the only constructor argument not passed to ValidationUtils.checkNull, so
     * getInitiatingUser returns whatever was supplied, including null.
     */
    private final LiveActionUser initiatingUser;
    private final Instant jobCreatedTimeStamp;
    private final DiscoveryProgress progress;
    private final DiscoveryJobType jobType;
    private final DiscoveryManager.DeviceIdentificationType deviceIdentificationType;

    public DeviceDiscoveryJobResource(
            UUID jobId,
            NodeInfo nodeInfo,
            DeviceDiscoveryManager.JobStatus jobStatus,
            LiveActionUser initiatingUser,
            Instant jobCreatedTimeStamp,
            DiscoveryProgress progress,
            DiscoveryJobType jobType,
            DiscoveryManager.DeviceIdentificationType deviceIdentificationType
    ) {
        // Every argument except initiatingUser goes through checkNull before any field is
        // assigned.
        ValidationUtils.checkNull(jobId);
        ValidationUtils.checkNull(nodeInfo);
        ValidationUtils.checkNull(jobStatus);
        ValidationUtils.checkNull(jobCreatedTimeStamp);
        ValidationUtils.checkNull(progress);
        ValidationUtils.checkNull(jobType);
        ValidationUtils.checkNull(deviceIdentificationType);

        this.jobId = jobId;
        this.nodeInfo = nodeInfo;
        // The jobStatus parameter is stored in the field status, so the getter is getStatus rather
        // than getJobStatus.
        this.status = jobStatus;
        this.initiatingUser = initiatingUser;
        this.jobCreatedTimeStamp = jobCreatedTimeStamp;
        this.progress = progress;
        this.jobType = jobType;
        this.deviceIdentificationType = deviceIdentificationType;
    }

    public UUID getJobId() {
        return this.jobId;
    }

    public NodeInfo getNodeInfo() {
        return this.nodeInfo;
    }

    public DeviceDiscoveryManager.JobStatus getStatus() {
        return this.status;
    }

    public LiveActionUser getInitiatingUser() {
        return this.initiatingUser;
    }

    public Instant getJobCreatedTimeStamp() {
        return this.jobCreatedTimeStamp;
    }

    public DiscoveryProgress getProgress() {
        return this.progress;
    }

    public DiscoveryJobType getJobType() {
        return this.jobType;
    }

    public DiscoveryManager.DeviceIdentificationType getDeviceIdentificationType() {
        return this.deviceIdentificationType;
    }
}
