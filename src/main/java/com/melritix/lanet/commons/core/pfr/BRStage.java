package com.melritix.lanet.commons.core.pfr;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A PfRv3 border router of a site, as learned from PfRv3: the device, its loopback address and
 * its WAN interfaces, which are added as they are learned.
 */
public class BRStage implements Serializable {
    private final DeviceSerial deviceSerial;
    private final Ipv4Address loopbackIp;
    private final Set<WanInterfaceStage> wanInterfaceStages = new HashSet<>();

    public BRStage(final DeviceSerial deviceSerial, final Ipv4Address loopbackIp) {
        ValidationUtils.checkAllNull(deviceSerial, loopbackIp);
        this.deviceSerial = deviceSerial;
        this.loopbackIp = loopbackIp;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public Ipv4Address getLoopbackIp() {
        return loopbackIp;
    }

    /**
     * The live set; WAN interfaces are added to it directly.
     */
    public Set<WanInterfaceStage> getWanInterfaceStages() {
        return wanInterfaceStages;
    }
}
