/*
 * Adds an IPSLA test type to the base request fields. The class is final and carries the JCIP
 * @Immutable annotation, which documents intent but is not enforced by the compiler.
 */
package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeIpslaTestStatusRequest extends NodeIpslaDistributionRequest {
    private final IpSla.Type ipslaType;

    public NodeIpslaTestStatusRequest(final Date startDate,
                         final Date endDate,
                         final List<DeviceSerial> deviceSerials,
                         final IpslaThresholdSettings thresholdSettings,
                         final IpSla.Type ipslaType) {
        super(startDate, endDate, deviceSerials, thresholdSettings);
        // ipslaType is stored without a null check, so getIpslaType returns a null type unchanged.
        this.ipslaType = ipslaType;
    }

    public IpSla.Type getIpslaType() {
        return ipslaType;
    }
}
