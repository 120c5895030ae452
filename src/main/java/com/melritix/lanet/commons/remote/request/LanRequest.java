/*
 * Command request for a LAN job: a source, the job type, the target device serials and a
 * parameters object whose type is fixed by the generic argument. The constructor requires all four
 * through checkNull and stores the serial list as returned by CollectionUtils.toImmutableList,
 * which getDeviceSerials hands out as the NodeLanDistributionRequest view.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class LanRequest<T extends LanRequestParams> implements CommandRequest, NodeLanDistributionRequest, Serializable {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final String source;
    private final LanJobType jobType;
    /**
     * The code does not tie T to jobType, so the caller must supply params of the class that
     * jobType.getRequestParamsClass() names.
     */
    private final T requestParams;
    private final List<DeviceSerial> deviceSerials;

    private volatile List<ExporterId> exporterIds;


    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public LanRequest(String source, LanJobType jobType, List<DeviceSerial> deviceSerials, T requestParams) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(jobType);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(requestParams);

        this.source = source;
        this.jobType = jobType;
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);

        this.requestParams = requestParams;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    @Override
    public String getSource() {
        return source;
    }

    public LanJobType getJobType() {
        return jobType;
    }

    public T getRequestParams() {
        return requestParams;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

}
