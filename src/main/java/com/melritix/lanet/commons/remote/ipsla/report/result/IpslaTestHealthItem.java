package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.Objects;

/**
 * Health counts of one IP SLA test, identified by device, type and id, with the test's destination,
 * tag and, for tests run as part of a system test, that system test's name. Items are used as map
 * keys, so equality covers the identity only: serial, type and id.
 */
public class IpslaTestHealthItem extends IpslaHealthItem {

    private final DeviceSerial serial;
    private final IpSla.Type type;
    private final String id;

    private String destination;
    private String tag;
    private String systemTestName;

    public IpslaTestHealthItem(DeviceSerial serial, IpSla.Type type, String id) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(id);

        this.serial = serial;
        this.type = type;
        this.id = id;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public IpSla.Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSystemTestName() {
        return systemTestName;
    }

    public void setSystemTestName(String systemTestName) {
        this.systemTestName = systemTestName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpslaTestHealthItem)) {
            return false;
        }
        IpslaTestHealthItem that = (IpslaTestHealthItem) o;
        return serial.equals(that.serial) && type == that.type && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serial, type, id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[serial=" + serial + ", type=" + type + ", id=" + id + "]";
    }
}
