/*
 * Extends IpslaTestDto with four nullable Float round-trip values: current, minimum, average and
 * maximum. A copy constructor copies the parent state through super and then the four values.
 * toString, equals and hashCode each build on the parent's version before adding these fields.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.Objects;

public class IpslaBasicTestDto extends IpslaTestDto {

    private Float rtt;
    private Float minRtt;
    private Float avgRtt;
    private Float maxRtt;

    public IpslaBasicTestDto(DeviceSerial serial, String id, IpSla.Type testType) {
        super(serial, id, testType);
    }

    /**
     * Float boxes are immutable, so sharing references with the source acts as a copy for these
     * four fields; how deep the copy goes for inherited state depends on the parent constructor.
     */
    public IpslaBasicTestDto(IpslaBasicTestDto basicTestDto) {
        super(basicTestDto);
        this.rtt = basicTestDto.getRtt();
        this.minRtt = basicTestDto.getMinRtt();
        this.avgRtt = basicTestDto.getAvgRtt();
        this.maxRtt = basicTestDto.getMaxRtt();
    }

    public Float getRtt() {
        return rtt;
    }

    public void setRtt(Float rtt) {
        this.rtt = rtt;
    }

    public Float getMinRtt() {
        return minRtt;
    }

    public void setMinRtt(Float minRtt) {
        this.minRtt = minRtt;
    }

    public Float getAvgRtt() {
        return avgRtt;
    }

    public void setAvgRtt(Float avgRtt) {
        this.avgRtt = avgRtt;
    }

    public Float getMaxRtt() {
        return maxRtt;
    }

    public void setMaxRtt(Float maxRtt) {
        this.maxRtt = maxRtt;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[" + super.toString()
                + ", rtt=" + getRtt()
                + ", minRtt=" + getMinRtt()
                + ", avgRtt=" + getAvgRtt()
                + ", maxRtt=" + getMaxRtt()
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        IpslaBasicTestDto other = (IpslaBasicTestDto) obj;
        // The exact-class check above runs first, so super.equals always receives an object of the
        // same class; two tests that differ only in one rtt value compare unequal even when every
        // parent field matches.
        return super.equals(obj)
                && Objects.equals(getRtt(), other.getRtt())
                && Objects.equals(getMinRtt(), other.getMinRtt())
                && Objects.equals(getAvgRtt(), other.getAvgRtt())
                && Objects.equals(getMaxRtt(), other.getMaxRtt());
    }

    @Override
    public int hashCode() {
        // Seeding with 5 plus the parent hash folds the inherited fields in before the four rtt
        // values, each of which is combined as 83*hash plus its own hash; a null Float adds 0.
        int hash = 5 + super.hashCode();
        hash = 83 * hash + Objects.hashCode(this.rtt);
        hash = 83 * hash + Objects.hashCode(this.minRtt);
        hash = 83 * hash + Objects.hashCode(this.avgRtt);
        hash = 83 * hash + Objects.hashCode(this.maxRtt);
        return hash;
    }
}
