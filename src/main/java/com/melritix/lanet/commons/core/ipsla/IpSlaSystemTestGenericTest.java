/*
 * Settings for one IP SLA test type within a system test: how many instances, the shared IpSla
 * settings and the port range they may use. The three-argument constructor takes the range bounds
 * from IpSlaSystemTestResources, and the four-argument one takes the range from the caller.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IpSlaSystemTestGenericTest implements Serializable {

    private final IpSla.Type ipSlaTestType;
    /**
     * Not range-checked, so zero or negative counts are stored as given.
     */
    private final int instances;
    /**
     * May be null; equals and hashCode both allow for that.
     */
    private final IpSla genericSettings;
    private final UnsignedShortRange portRange;


    public IpSlaSystemTestGenericTest(IpSla.Type ipSlaTestType,
                                      int instances,
                                      IpSla genericSettings) {

        ValidationUtils.checkNull(ipSlaTestType);
        this.ipSlaTestType = ipSlaTestType;
        this.instances = instances;
        this.genericSettings = genericSettings;
        portRange = new UnsignedShortRange(Integer.valueOf(IpSlaSystemTestResources.MIN_TEST_PORT_RANGE),
                Integer.valueOf(IpSlaSystemTestResources.MAX_TEST_PORT_RANGE));
    }

    public IpSlaSystemTestGenericTest(IpSla.Type ipSlaTestType,
                                      int instances,
                                      IpSla genericSettings,
                                      UnsignedShortRange portRange) {

        ValidationUtils.checkNull(ipSlaTestType);
        ValidationUtils.checkNull(portRange);

        this.ipSlaTestType = ipSlaTestType;
        this.instances = instances;
        this.genericSettings = genericSettings;
        this.portRange = portRange;
    }


    public IpSla.Type getIpSlaTestType() {
        return ipSlaTestType;
    }

    public int getInstances() {
        return instances;
    }

    public IpSla getGenericSettings() {
        return genericSettings;
    }

    public UnsignedShortRange getAvailablePortRange() {
        return portRange;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        final IpSlaSystemTestGenericTest other = (IpSlaSystemTestGenericTest) obj;
        // portRange is compared without a null guard because every constructor sets it: the
        // three-argument one builds a new range, and the four-argument one stores the caller's
        // after checkNull.
        return Objects.equals(ipSlaTestType, other.getIpSlaTestType()) &&
                (instances == other.getInstances()) &&
                Objects.equals(genericSettings, other.getGenericSettings()) &&
                portRange.equals(other.getAvailablePortRange());
    }

    @Override
    public int hashCode() {
        // Folds each field in with multiplier 89, covering the same fields equals checks, so equal
        // objects give equal hashes.
        int hash = 3;
        hash = 89 * hash + ((ipSlaTestType != null) ? ipSlaTestType.hashCode() : 0);
        hash = 89 * hash + instances;
        hash = 89 * hash + ((genericSettings != null) ? genericSettings.hashCode() : 0);
        hash = 89 * hash + ((portRange != null) ? portRange.hashCode() : 0);
        return hash;
    }
}
