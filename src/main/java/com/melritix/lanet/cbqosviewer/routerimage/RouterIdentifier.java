/*
 * Identifies a router by its device serial together with a VLAN number, so one device can appear
 * once per VLAN. The serial is required and both fields are final.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

public class RouterIdentifier implements Serializable
{
    private final DeviceSerial deviceSerial;

    private final int vlanNumber;

    public RouterIdentifier(DeviceSerial deviceSerial,
                            final int vlanNumber)
    {
        if (deviceSerial == null)
        {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        this.deviceSerial = deviceSerial;
        this.vlanNumber = vlanNumber;
    }

    public DeviceSerial getDeviceSerial()
    {
        return this.deviceSerial;
    }

    public int getVlanNumber()
    {
        return this.vlanNumber;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Requires the exact class RouterIdentifier, so a subclass instance never equals one of
        // these.
        if (obj == null || !obj.getClass().equals(RouterIdentifier.class))
        {
            return false;
        }
        RouterIdentifier ri = (RouterIdentifier) obj;
        return this.deviceSerial.equals(ri.deviceSerial)
               && this.vlanNumber == ri.vlanNumber;
    }

    @Override
    public int hashCode()
    {
        // XORs the serial hash with the VLAN number. For example, a serial hash of 12 and VLAN 5
        // give 9. Equal objects share both parts, so they always get the same hash.
        return this.deviceSerial.hashCode() ^ this.vlanNumber;
    }

    @Override
    public String toString()
    {
        return "RouterIdentifier[deviceSerial=" + this.deviceSerial.getSerialString() + ",vlanNumber=" + this.vlanNumber + "]";
    }
}
