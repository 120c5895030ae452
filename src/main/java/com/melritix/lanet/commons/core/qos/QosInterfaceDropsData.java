/*
 * Immutable row of inbound and outbound drop counts for one device interface. The counts are
 * stored as floats and exposed as the generic in and out values of QosInterfaceData.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class QosInterfaceDropsData implements QosInterfaceData {

    private static final long serialVersionUID = 1L;

    private final DeviceSerial deviceSerial;
    private final int interfaceIndex;
    private final String interfaceName;
    private final float numDropsIn;
    private final float numDropsOut;

    /**
     * Arguments are stored unchecked, so deviceSerial and interfaceName may be null.
     */
    public QosInterfaceDropsData(final DeviceSerial deviceSerial,
                                 final int interfaceIndex,
                                 final String interfaceName,
                                 final float numDropsIn,
                                 final float numDropsOut) {
        this.deviceSerial = deviceSerial;
        this.interfaceIndex = interfaceIndex;
        this.interfaceName = interfaceName;
        this.numDropsIn = numDropsIn;
        this.numDropsOut = numDropsOut;

    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public int getInterfaceIndex() {
        return interfaceIndex;
    }

    @Override
    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public float getDataIn() {
        return numDropsIn;
    }

    @Override
    public float getDataOut() {
        return numDropsOut;
    }

    /**
     * deviceSerial is concatenated directly, so its own toString is used and a null serial prints
     * as null. The interface index is left out.
     */
    @Override
    public String toString() {
        String msg = "QosInterfaceDropsData=[deviceSerial=" + deviceSerial;
        msg += ",interfaceName=" + interfaceName + ",numDropsIn=";
        msg += numDropsIn + ",numDropsOut=" + numDropsOut + "]";
        return msg;
    }

}
