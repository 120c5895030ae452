/*
 * Wraps a DataRecord and layers ghost values over it. Ghost values are set per InfoElement id and
 * take priority over the record's own data in readFieldValueOrNull and readAllFieldValuesOrEmpty.
 * Every other read goes straight to the wrapped record, including readFieldValue and the byte and
 * presence accessors. The record is fixed at construction, while ghosts and the
 * FieldExtractorCache can change later. Equality and hash code cover both the record and the
 * ghosts.
 */
package com.melritix.lanet.commons.core.nfstore.flex;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCache;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FlexDataRecordImpl implements FlexDataRecord {

    private final DataRecord dataRecord;

    /**
     * InfoElement id to ghost value. A ConcurrentHashMap rejects null keys and values, so a ghost
     * cannot be cleared by setting it to null.
     */
    private final Map<InfoElementId, Object> ghostMap;

    private FieldExtractorCache fieldExtractorCache;

    public FlexDataRecordImpl(final DataRecord dataRecord) {
        ghostMap = new ConcurrentHashMap<InfoElementId, Object>();
        if (dataRecord == null) {
            throw new IllegalArgumentException("dataRecord is null");
        }
        this.dataRecord = dataRecord;
    }

    @Override
    public void setFieldExtractorCache(
            final FieldExtractorCache fieldExtractorCache) {
        this.fieldExtractorCache = fieldExtractorCache;
    }

    @Override
    public FieldExtractorCache getFieldExtractorCache() {
        return fieldExtractorCache;
    }

    @Override
    public DataRecord getDataRecord() {
        return dataRecord;
    }

    @Override
    public <T> T readGhostValue(final InfoElement<T> infoElement) {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }
        // A missing id gives null, and the map never holds null values, so a null result means no
        // ghost was set for this element.
        final Object value = ghostMap.get(infoElement.getId());
        if (value != null) {
            // Unchecked cast; it matches T as long as each id is only ever set through an
            // InfoElement of the same value type.
            return (T) value;
        }
        return null;
    }

    @Override
    public <T> T readFieldValueOrNull(final InfoElement<T> infoElement)
            throws InvalidDataException {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }
        final Object ghostValue = ghostMap.get(infoElement.getId());
        // A ghost wins over any value in the record, even one that is present. Only without a
        // ghost does the record decide, and it may still return null.
        if (ghostValue != null) {
            return (T) ghostValue;
        }
        return dataRecord.readFieldValueOrNull(infoElement);
    }

    @Override
    public <T> List<T> readAllFieldValuesOrEmpty(
            final InfoElement<T> infoElement) throws InvalidDataException {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }
        final Object ghostValue = ghostMap.get(infoElement.getId());
        if (ghostValue != null) {
            // Arrays.asList gives a one-element, fixed-size list, so callers cannot add to it or
            // remove from it. Record values for the same element are not merged in.
            return Arrays.asList((T) ghostValue);
        }
        return dataRecord.readAllFieldValuesOrEmpty(infoElement);
    }

    @Override
    public <T> void setGhostValue(final InfoElement<T> infoElement,
            final T ghostValue) {
        // There is no null check: a null infoElement fails on getId with NullPointerException, and
        // a null ghostValue is rejected by the ConcurrentHashMap. Setting the same id again
        // replaces its ghost.
        ghostMap.put(infoElement.getId(), ghostValue);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields are mixed in with 31, so adding or changing a ghost changes the hash. A
        // record already used as a HashMap key or held in a HashSet would then sit in the wrong
        // bucket.
        result = prime * result + (dataRecord == null ? 0 : dataRecord.hashCode());
        result = prime * result + (ghostMap == null ? 0 : ghostMap.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // FlexDataRecordImpl.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FlexDataRecordImpl other = (FlexDataRecordImpl) obj;
        if (dataRecord == null) {
            if (other.dataRecord != null) {
                return false;
            }
        } else if (!dataRecord.equals(other.dataRecord)) {
            return false;
        }
        // Two wrappers of equal records are unequal unless their ghost maps hold the same entries;
        // Map.equals compares entry by entry.
        if (ghostMap == null) {
            if (other.ghostMap != null) {
                return false;
            }
        } else if (!ghostMap.equals(other.ghostMap)) {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------
    // ------------------------------------------------------
    // delegating methods

    @Override
    public long getTimeMillis() {
        return dataRecord.getTimeMillis();
    }

    @Override
    public BandPath<String, ExporterId> getBandPath() {
        return dataRecord.getBandPath();
    }

    @Override
    public ExporterId getExporterId() {
        return dataRecord.getExporterId();
    }

    @Override
    public Template getTemplate() {
        return dataRecord.getTemplate();
    }

    @Override
    public <T> T readFieldValue(final InfoElement<T> infoElement)
            throws InvalidDataException, NoSuchFieldException {
        // Reads straight from the record and ignores ghost values, unlike readFieldValueOrNull, so
        // the two can return different values for the same element.
        return dataRecord.readFieldValue(infoElement);
    }

    @Override
    public <T> List<T> readAllFieldValues(final InfoElement<T> infoElement)
            throws InvalidDataException, NoSuchFieldException {
        // Also ignores ghost values; readAllFieldValuesOrEmpty is the variant that returns a
        // ghost.
        return dataRecord.readAllFieldValues(infoElement);
    }

    @Override
    public boolean hasInfoElementId(final InfoElementId infoElementId) {
        // Presence checks see only the record, so this can be false for an element that
        // readFieldValueOrNull answers from a ghost.
        return dataRecord.hasInfoElementId(infoElementId);
    }

    @Override
    public ByteBuffer getFieldData(final InfoElementId id)
            throws NoSuchFieldException {
        return dataRecord.getFieldData(id);
    }

    @Override
    public List<ImmutableByteBuffer> getAllFieldDatas(final InfoElementId id)
            throws NoSuchFieldException {
        return dataRecord.getAllFieldDatas(id);
    }

    @Override
    public Integer getSourceId() {
        return dataRecord.getSourceId();
    }

    @Override
    public int getTemplateId() {
        return dataRecord.getTemplateId();
    }

    @Override
    public ImmutableByteBuffer getBuffer() {
        return dataRecord.getBuffer();
    }

    @Override
    public boolean isFlowRecord() {
        return dataRecord.isFlowRecord();
    }

    @Override
    public boolean isOptionsRecord() {
        return dataRecord.isOptionsRecord();
    }

    @Override
    public Long getSystemUptimeMillis() {
        return dataRecord.getSystemUptimeMillis();
    }

    @Override
    public Long getSystemTimeMillis() {
        return dataRecord.getSystemTimeMillis();
    }

    @Override
    public Set<InfoElementId> getInfoElementIds() {
        // The record's element ids only; ids that have just a ghost value are not included.
        return dataRecord.getInfoElementIds();
    }

    @Override
    public boolean hasInfoElementIds(
            final Collection<InfoElementId> infoElementIds) {
        // Like hasInfoElementId, this checks only the record's own elements and ignores ghosts.
        return dataRecord.hasInfoElementIds(infoElementIds);
    }

    @Override
    public boolean hasAnyInfoElementIds(
            final Collection<InfoElementId> infoElementIds) {
        return dataRecord.hasAnyInfoElementIds(infoElementIds);
    }

    @Override
    public ImmutableByteBuffer getFieldDataOrNull(final InfoElementId id) {
        return dataRecord.getFieldDataOrNull(id);
    }

    @Override
    public List<ImmutableByteBuffer> getAllFieldDatasOrEmpty(
            final InfoElementId id) {
        return dataRecord.getAllFieldDatasOrEmpty(id);
    }

    @Override
    public ImmutableByteBuffer getUndecodedFieldDataOrNull(
            final InfoElementId infoElementId) {
        return dataRecord.getUndecodedFieldDataOrNull(infoElementId);
    }

}
