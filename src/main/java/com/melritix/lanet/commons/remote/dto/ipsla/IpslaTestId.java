package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.Comparator;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Identifies an IP SLA test: the device, the test id and the test type. Any part may be null, as
 * in a test DTO not yet filled in. Ordered by test id, then device and test type, so tests of
 * different devices sharing an id stay apart; null parts sort first.
 */
@Immutable
public final class IpslaTestId implements Comparable<IpslaTestId> {

    private static final Comparator<IpslaTestId> ORDER =
            Comparator.comparing((IpslaTestId t) -> t.id, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                    .thenComparing(t -> t.deviceSerial, Comparator.nullsFirst(Comparator.<DeviceSerial>naturalOrder()))
                    .thenComparing(t -> t.testType, Comparator.nullsFirst(Comparator.<IpSla.Type>naturalOrder()));

    private final DeviceSerial deviceSerial;
    private final String id;
    private final IpSla.Type testType;

    public IpslaTestId(DeviceSerial deviceSerial, String id, IpSla.Type testType) {
        this.deviceSerial = deviceSerial;
        this.id = id;
        this.testType = testType;
    }

    @Override
    public int compareTo(IpslaTestId o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpslaTestId)) {
            return false;
        }
        IpslaTestId that = (IpslaTestId) o;
        return Objects.equals(deviceSerial, that.deviceSerial) && Objects.equals(id, that.id) && testType == that.testType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceSerial, id, testType);
    }

    @Override
    public String toString() {
        return "IpslaTestId[deviceSerial=" + deviceSerial + ", id=" + id + ", testType=" + testType + "]";
    }
}
