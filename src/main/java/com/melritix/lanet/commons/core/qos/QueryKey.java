/*
 * Identifies one interface on one device by pairing a device serial with an interface name. Both
 * parts are required at construction, and equality and hashing use only these two fields, so the
 * class works as a value key.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

public class QueryKey implements Serializable
{
    private final DeviceSerial serial;
    private final String interfaceName;

    public QueryKey(DeviceSerial serial, String interfaceName)
    {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        this.serial = serial;
        this.interfaceName = interfaceName;
    }

    public DeviceSerial getSerial()
    {
        return serial;
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    @Override
    public int hashCode()
    {
        // With name hash n and serial hash s, the result is 31 * (31 + n) + s. The null branches
        // are never taken, because the constructor rejects null for both fields.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((interfaceName == null) ? 0 : interfaceName.hashCode());
        result = prime * result + ((serial == null) ? 0 : serial.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Comparing classes exactly means an instance of a subclass never equals a QueryKey, which
        // keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        QueryKey other = (QueryKey) obj;
        // Both fields are compared without null checks, which relies on the constructor's checks.
        if (!serial.equals(other.serial) || !interfaceName.equals(other.interfaceName))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "QueryKey[serial=" + serial + ",interfaceName=" + interfaceName + "]";
    }
}
