/*
 * Flattens one IP SLA test into its id, type, tag and the owning device's serial string. It is
 * built from a DeviceSerial and an IpslaInfoPair and serialized with a fixed set of four keys.
 */
package com.melritix.lanet.server.rest.responses.ipsla;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;

import net.jcip.annotations.Immutable;

/**
 * Immutable only documents intent. JsonInclude ALWAYS makes Jackson write all four properties even
 * when one is null, for example a missing tag.
 */
@Immutable
@JsonInclude(JsonInclude.Include.ALWAYS)
public class IpslaTestInfoResponse {
    private final String serialString;
    private final String id;
    private final IpSla.Type type;
    private final String tag;

    public IpslaTestInfoResponse(DeviceSerial deviceSerial,
                                 IpslaInfoPair ipslaInfoPair) {
        // Both arguments go to checkAllNull before either is dereferenced. The four values are
        // read once, so no reference to deviceSerial or ipslaInfoPair is kept.
        ValidationUtils.checkAllNull(deviceSerial, ipslaInfoPair);
        this.id = ipslaInfoPair.getId();
        this.serialString = deviceSerial.getSerialString();
        this.type = ipslaInfoPair.getType();
        this.tag = ipslaInfoPair.getTag();
    }


    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * The field is serialString, but the JSON key is serial.
     */
    @JsonProperty("serial")
    public String getSerial() {
        return serialString;
    }

    @JsonProperty("type")
    public IpSla.Type getType() {
        return type;
    }

    @JsonProperty("tag")
    public String getTag() {
        return tag;
    }
}
