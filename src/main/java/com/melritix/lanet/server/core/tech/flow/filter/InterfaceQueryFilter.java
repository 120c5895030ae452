package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Map;
import java.util.Set;

/**
 * A record filter that filters on a DeviceSerial and IFIndex combination. [
 * DeviceId, IFIndex ] can be provided multiple times, in which case if any one
 * of them are a match, then the filter will return true
 * 
 */
public class InterfaceQueryFilter implements RecordFilter {

    private final Map<DeviceSerial, Set<Integer>> serialToIfIndexMap;

    /**
     * Constructor
     * 
     * @param serialToIfIndexMap
     *            Equivalent to a map of [ [ Device, IFIndex ] ]
     */
    public InterfaceQueryFilter(
            final Map<DeviceSerial, Set<Integer>> serialToIfIndexMap) {
        super();

        // Rejects only a null map; an empty map is allowed and means no restriction.
        ValidationUtils.checkNull(serialToIfIndexMap);
        
        // Create an immutable copy of the map
        this.serialToIfIndexMap = CollectionUtils.toImmutableMap(serialToIfIndexMap);
    }

    @Override
    public boolean accept(DataRecord record) {

        // Is it empty?
        if (this.serialToIfIndexMap.isEmpty()) {
            // With no entries, every record passes, even one with no interface index or an
            // unreadable exporter id.
            return true;
        }

        // Any failure to read the exporter id or the interface index rejects the record instead of
        // propagating.
        try {

            // Get the device id
            DeviceSerial serialFromRecord = ExporterId.toDeviceSerial(record.getExporterId());

            // Get the list of IF indexes for that device
            Set<Integer> ifIndexes = this.serialToIfIndexMap.get(serialFromRecord);

            // If theres no list, that means there is no if index for that device
            if (ifIndexes == null) {
                // Devices not listed are rejected outright, whatever their interface index.
                return false;
            }

            // We always require IF index to be present
            if (!record.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX.getId())) {
                // Checked before reading, so a record without an interface index is rejected
                // rather than relying on the exception path.
                return false;
            }

            // Get the if index from this record
            UnsignedInteger ifIndexFromRecord = record.readFieldValue(SnmpInfoElements.INTERFACE_INDEX);

            // Are we in any of the valid if indexes?
            return ifIndexes.contains(ifIndexFromRecord.intValue());


        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {

            // The interface index could not be read from the record
            return false;

        }

    }

}
