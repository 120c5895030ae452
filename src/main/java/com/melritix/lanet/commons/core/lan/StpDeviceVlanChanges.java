/*
 * Groups the spanning-tree changes seen on one device for one VLAN at one timestamp. The
 * constructor copies the given list into an unmodifiable list. toString renders the device serial,
 * the VLAN, the time formatted by NFResources, and each change.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import net.jcip.annotations.Immutable;

@Immutable
public class StpDeviceVlanChanges implements Serializable {

    private final DeviceSerial deviceSerial;
    private final short vlanIndex;
    private final long timetamp;
    private final List<StpChange<?>> changes;

    public StpDeviceVlanChanges(DeviceSerial deviceSerial, short vlanIndex, long timestamp, List<StpChange<?>> changes) {
        ValidationUtils.checkNull(deviceSerial);
        // A null list is rejected, but an empty one is accepted, and hasChanges then reports
        // false.
        ValidationUtils.checkNull(changes);
        this.deviceSerial = deviceSerial;
        this.vlanIndex = vlanIndex;
        this.timetamp = timestamp;
        // Copying first means later edits to the caller's list do not show through, and the
        // unmodifiable wrapper makes getChanges read-only.
        this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public short getVlanIndex() {
        return vlanIndex;
    }

    public long getTimetamp() {
        return timetamp;
    }

    public List<StpChange<?>> getChanges() {
        return changes;
    }

    public boolean hasChanges() {
        return !changes.isEmpty();
    }

    /**
     * Changes are joined with commas and no space. With two changes A and B the tail reads
     * "changes=[A,B]]"; with none it reads "changes=[No changes]]".
     */
    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("StpDeviceVlanChanges[deviceSerial=").append(getDeviceSerial().getSerialString())
                .append(", vlanIndex=").append(getVlanIndex())
                .append(", timestamp=").append(NFResources.getFormattedTime(getTimetamp()))
                .append(", changes=[");
        if (hasChanges()) {
            ListIterator<StpChange<?>> iterator = getChanges().listIterator();

            while (iterator.hasNext()) {
                final StpChange<?> change = iterator.next();

                string.append(change);
                // Checked after appending, so no comma follows the last change.
                if (iterator.hasNext()) {
                    string.append(",");
                }
            }
        } else {
            string.append("No changes");
        }
        string.append("]]");

        return string.toString();
    }
}
