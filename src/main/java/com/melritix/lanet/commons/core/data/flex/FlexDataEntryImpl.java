/*
 * Wraps a FlexDataRecord as a FlexDataEntry and sends almost every getter straight to that record.
 * Only the id and the device serial are held locally, and both are computed lazily on first use.
 * Field reads map IPFIX info elements to the record's flow version, look up the raw bytes and copy
 * them into a value built from the caller's prototype. Equality and hashing rest only on the
 * record's template, buffer, time and uptime, so the local id plays no part in them.
 */
package com.melritix.lanet.commons.core.data.flex;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

public class FlexDataEntryImpl implements FlexDataEntry {

    /**
     * The single source of data; every getter except getId reads through it.
     */
    private final FlexDataRecord flexDataRecord;
    /**
     * Cached after the first successful conversion. A failure leaves it null, so the conversion is
     * tried again on the next call.
     */
    private DeviceSerial deviceSerial;
    /**
     * Random and made on first demand. It is excluded from equals and hashCode, so two equal
     * entries can return different ids.
     */
    private UUID id;

    /**
     * Wrapping the DataRecord in FlexDataRecordImpl is what lets getDataRecord cast the record
     * back later.
     */
    public FlexDataEntryImpl(DataRecord dataRecord) {
        this.flexDataRecord = new FlexDataRecordImpl(dataRecord);
    }

    /**
     * getDataRecord casts to FlexDataRecordImpl, so it needs that class here; any other
     * implementation makes that cast throw ClassCastException.
     */
    public FlexDataEntryImpl(FlexDataRecord flexDataRecord) {
        this.flexDataRecord = flexDataRecord;
    }

    @Override
    public UUID getId() {
        // The first check skips the lock once an id exists. The second check, made under the lock,
        // stops two racing threads from each assigning a different UUID.
        if (id == null) {
            synchronized (this) {
                if (id == null) {
                    id = UUID.randomUUID();
                }
            }
        }
        return id;
    }

    @Override
    public long getTime() {
        return flexDataRecord.getTimeMillis();
    }

    @Override
    public String getTemplateId() {
        // For example, source id 7 with template id 256 gives "7-256". Template ids alone can
        // repeat across sources, and the prefix keeps them apart.
        return flexDataRecord.getSourceId() + "-" + flexDataRecord.getTemplateId();
    }

    @Override
    public Collection<InfoElementId> getTemplate() {
        return flexDataRecord.getInfoElementIds();
    }

    @Override
    public DataRecord getDataRecord() {
        return ((FlexDataRecordImpl) flexDataRecord).getDataRecord();
    }

    @Override
    public FlexDataRecord getFlexDataRecord() {
        return flexDataRecord;
    }

    @Override
    public BandPath<String, ExporterId> getBandPath() {
        return flexDataRecord.getBandPath();
    }

    @Override
    public ExporterId getExporterId() {
        return flexDataRecord.getExporterId();
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        if (deviceSerial != null) {
            return deviceSerial;
        }
        // Any exception from the conversion is swallowed and returned as null, so callers must
        // handle a null serial.
        try {
            deviceSerial = flexDataRecord.getExporterId().toDeviceSerial();
        } catch (Exception e) {
            return null;
        }
        return deviceSerial;
    }

    @Override
    public <T, V, E> FlexFlowFieldValue<V, E> getFieldValue(InfoElement<T> infoElement, FlexFlowFieldValue<V, E> emptyValue) {
        // A null element yields a value built from an empty byte array. A field that is absent
        // from the record yields null instead. emptyValue must not be null in either case.
        if (infoElement == null) {
            FlexFlowFieldValue<V, E> emptyInstance = emptyValue.newInstance(new byte[]{});
            return emptyInstance;
        }
        InfoElement<T> versionedIE = infoElement;
        // IPFIX elements are swapped for the element that matches the record template's flow
        // version, so the id looked up below fits this record's layout.
        if (versionedIE.getInfoElementType() == InfoElementType.IPFIX) {
            versionedIE = SnmpInfoElements.<T>getInfoElement(flexDataRecord.getTemplate().getFlowVersion(), infoElement);
        }
        ByteBuffer byteBuffer = flexDataRecord.getFieldDataOrNull(versionedIE.getId());
        // The record has no data for this element id.
        if (byteBuffer == null) {
            return null;
        }
        // A new array sized to the buffer's length is filled from index 0, and then the prototype
        // builds the returned value from it.
        byte[] fieldData = new byte[byteBuffer.length()];
        byteBuffer.get(0, fieldData);
        FlexFlowFieldValue<V, E> newInstance = emptyValue.newInstance(fieldData);
        return newInstance;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FlexDataEntryImpl other = (FlexDataEntryImpl) obj;
        // The other entry's values are read through its flex record. The system uptime may be
        // null and is compared with Objects.equals.
        boolean template = flexDataRecord.getTemplate().equals(other.flexDataRecord.getTemplate());
        // Together with the template, time and uptime, this is the whole of equality; the id and
        // device serial are ignored.
        boolean buffer = flexDataRecord.getBuffer().equals(other.flexDataRecord.getBuffer());
        boolean time = flexDataRecord.getTimeMillis() == other.flexDataRecord.getTimeMillis();
        boolean upTime = Objects.equals(flexDataRecord.getSystemUptimeMillis(), other.flexDataRecord.getSystemUptimeMillis());

        return template && buffer && time && upTime;
    }

    @Override
    public int hashCode() {
        // XOR of the same four parts that equals compares, so equal entries hash alike. The cast
        // keeps only the low 32 bits of the time; for example 0x100000005 contributes 5.
        return flexDataRecord.getTemplate().hashCode() ^
                flexDataRecord.getBuffer().hashCode() ^
                (int) flexDataRecord.getTimeMillis() ^
                Objects.hashCode(flexDataRecord.getSystemUptimeMillis());
    }
}
