/*
 * Groups IpslaInfoPair values by DeviceSerial in a HashMap and creates each serial's list the
 * first time that serial is added.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpslaInfoDto implements Serializable {
    private final Map<DeviceSerial, Collection<IpslaInfoPair>> serialToInfos;

    public IpslaInfoDto() {
        this.serialToInfos = new HashMap<>();
    }

    /**
     * Copies the other instance's entries. For a serial present in both, the other's collection
     * replaces this one's instead of being merged, and both instances then share that collection
     * object.
     */
    public void putAll(IpslaInfoDto info) {
        ValidationUtils.checkNull(info);
        this.serialToInfos.putAll(info.getSerialToInfos());
    }

    public void addInfo(DeviceSerial serial, IpslaInfoPair info) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(info);
        // For example, two addInfo calls for the same serial create one ArrayList on the first
        // call and append to it on the second, leaving a list of two.
        if (this.serialToInfos.containsKey(serial)) {
            this.serialToInfos.get(serial).add(info);
        } else {
            List<IpslaInfoPair> infos = new ArrayList<>();
            infos.add(info);
            this.serialToInfos.put(serial, infos);
        }
    }

    public Map<DeviceSerial, Collection<IpslaInfoPair>> getSerialToInfos() {
        return serialToInfos;
    }
}
