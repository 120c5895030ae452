/*
 * Orders DeviceInfo objects by system name or by host name, compared through a shared collator
 * from Utils. The naming mode is fixed at construction, either passed in directly or taken from
 * the client preference at that moment.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.Comparator;

public class DeviceInfoComparator implements Comparator<DeviceInfo>{

    private final static Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    private final boolean useSystemName;

    public DeviceInfoComparator(boolean useSystemName) {
        this.useSystemName = useSystemName;
    }

    public DeviceInfoComparator(ClientServices services) {
        // The preference is read once. Changing it later does not affect comparators that already
        // exist.
        this(services.getClientPreferences().getUseDeviceNamePreference());
    }

    @Override
    public int compare(DeviceInfo o1, DeviceInfo o2) {
        // Only the chosen name is compared, so two devices with equal names compare as 0. A sorted
        // set would keep only one of them.
        if (useSystemName) {
            return PRIMARY_COLLATOR.compare(o1.getSystemName(), o2.getSystemName());
        }
        else {
            return PRIMARY_COLLATOR.compare(o1.getHostName(), o2.getHostName());
        }
    }
}
