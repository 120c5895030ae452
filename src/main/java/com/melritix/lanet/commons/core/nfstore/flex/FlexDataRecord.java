/*
 * A read interface over one flow data record plus ghost values, which are values set per
 * InfoElement and kept beside the record. The accessors come in pairs. The plain forms declare
 * NoSuchFieldException, while the OrNull and OrEmpty forms return null or an empty list instead.
 * In FlexDataRecordImpl only readFieldValueOrNull, readAllFieldValuesOrEmpty and readGhostValue
 * look at ghost values; every other read goes to the wrapped DataRecord.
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

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface FlexDataRecord extends Serializable {

    /**
     * FlexDataRecordImpl only stores this reference and hands it back from getFieldExtractorCache.
     */
    void setFieldExtractorCache(FieldExtractorCache fieldExtractorCache);

    FieldExtractorCache getFieldExtractorCache();

    <T> void setGhostValue(final InfoElement<T> infoElement, final T ghostValue);

    Integer getSourceId();

    int getTemplateId();

    ImmutableByteBuffer getBuffer();

    DataRecord getDataRecord();

    Template getTemplate();

    boolean isFlowRecord();

    boolean isOptionsRecord();

    BandPath<String, ExporterId> getBandPath();

    ExporterId getExporterId();

    long getTimeMillis();

    Long getSystemUptimeMillis();

    Long getSystemTimeMillis();

    Set<InfoElementId> getInfoElementIds();

    boolean hasInfoElementId(InfoElementId infoElementId);

    boolean hasInfoElementIds(Collection<InfoElementId> infoElementIds);

    boolean hasAnyInfoElementIds(Collection<InfoElementId> infoElementIds);

    /**
     * The byte-level accessors read only the underlying record; ghost values have no byte form, so
     * these never return them.
     */
    ByteBuffer getFieldData(InfoElementId id) throws NoSuchFieldException;

    List<ImmutableByteBuffer> getAllFieldDatas(InfoElementId id)
            throws NoSuchFieldException;

    <T> T readFieldValue(InfoElement<T> infoElement)
            throws InvalidDataException, NoSuchFieldException;

    <T> List<T> readAllFieldValues(InfoElement<T> infoElement)
            throws InvalidDataException, NoSuchFieldException;

    ImmutableByteBuffer getFieldDataOrNull(InfoElementId id);

    List<ImmutableByteBuffer> getAllFieldDatasOrEmpty(InfoElementId id);

    ImmutableByteBuffer getUndecodedFieldDataOrNull(InfoElementId infoElementId);

    <T> T readGhostValue(InfoElement<T> infoElement);

    <T> T readFieldValueOrNull(InfoElement<T> infoElement)
            throws InvalidDataException;

    <T> List<T> readAllFieldValuesOrEmpty(InfoElement<T> infoElement)
            throws InvalidDataException;

    @Override
    String toString();

    /**
     * Declared here so implementations define equality; FlexDataRecordImpl compares both the
     * wrapped record and its ghost values.
     */
    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

}
