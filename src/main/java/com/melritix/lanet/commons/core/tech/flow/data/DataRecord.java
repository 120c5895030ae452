/*
 * Holds one flow data record as its raw bytes. It also holds the template that describes the
 * record's layout, a reader that finds fields in the bytes, the exporter path and timestamps.
 * Records are built only through the static interpret factories, which check the buffer length
 * against the record length before calling the private constructor. A field lookup first asks the
 * template for the fields of an info element id. The reader then either slices the buffer or
 * reports a position and length that an InfoElement decodes in place. Throwing variants raise
 * NoSuchFieldException, while the OrNull and OrEmpty variants turn a missing field into null or an
 * empty list.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Every field is final and set once in the private constructor, and no method reassigns one.
 * compactCopy and setTemplateId return a new DataRecord rather than altering this one.
 */
@Immutable
public class DataRecord implements FlowStruct, Serializable {

    private final Template template;
    /**
     * Reader built for this template, used for every field lookup against buffer; field indices
     * passed to it come from the template's field list.
     */
    private final DataRecordReader reader;
    private final ImmutableByteBuffer buffer;
    private final BandPath<String, ExporterId> bandPath;
    private final long timeMillis;
    /**
     * Nullable; the shorter interpret overloads pass null here and for systemTimeMillis.
     */
    private final Long systemUptimeMillis;
    private final Long systemTimeMillis;

    /**
     * Only rejects nulls; the factories must have already checked that buffer length equals the
     * reader's record length, since the constructor does not.
     */
    private DataRecord(
        Template template,
        DataRecordReader reader,
        ImmutableByteBuffer buffer,
        BandPath<String, ExporterId> bandPath,
        long timeMillis,
        Long systemUptimeMillis,
        Long systemTimeMillis
    ) {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        if (reader == null) {
            throw new IllegalArgumentException("reader is null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        this.template = template;
        this.reader = reader;
        this.buffer = buffer;
        this.bandPath = bandPath;
        this.timeMillis = timeMillis;
        this.systemUptimeMillis = systemUptimeMillis;
        this.systemTimeMillis = systemTimeMillis;
    }

    /**
     * Same as the full overload with both system times set to null.
     */
    public static DataRecord interpret(
        Template template,
        ImmutableByteBuffer buffer,
        BandPath<String, ExporterId> bandPath,
        long timeMillis
    ) throws InvalidDataException {
        return interpret(template, buffer, bandPath, timeMillis, null, null);
    }

    /**
     * Same as the full overload with systemTimeMillis set to null.
     */
    public static DataRecord interpret(
        Template template,
        ImmutableByteBuffer buffer,
        BandPath<String, ExporterId> bandPath,
        long timeMillis,
        Long systemUptimeMillis
    ) throws InvalidDataException {
        return interpret(template, buffer, bandPath, timeMillis, systemUptimeMillis, null);
    }

    /**
     * Builds the reader from the template at offset 0 and validates the buffer against both the
     * template and the reader before wrapping them.
     */
    public static DataRecord interpret(
        Template template,
        ImmutableByteBuffer buffer,
        BandPath<String, ExporterId> bandPath,
        long timeMillis,
        Long systemUptimeMillis,
        Long systemTimeMillis
    ) throws InvalidDataException {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        final int bufferLength = buffer.length();
        // A null record length lets the template skip this first check, so only the reader
        // comparison below applies; for example, a template length of 20 with a 24-byte buffer
        // fails here, while a null length proceeds.
        final Integer templateRecordLength = template.getRecordLength();
        if (templateRecordLength != null && bufferLength != templateRecordLength) {
            throw new InvalidDataException(
                String.format(
                    "unexpected flow record size. template: %s, buffer: %s",
                    templateRecordLength,
                    bufferLength
                )
            );
        }
        // The reader is created at position 0, so the whole buffer is treated as exactly one
        // record starting at its first byte.
        final DataRecordReader reader = template.getDataRecordReader(buffer, 0);
        final int length = reader.getRecordLength();
        // A second check against the reader's computed length, which applies even when the
        // template gave no fixed length; extra or missing bytes are rejected rather than ignored.
        if (bufferLength != length) {
            throw new InvalidDataException(
                String.format(
                    "buffer length doesn't match record length; %s != %s",
                    bufferLength,
                    length
                )
            );
        }

        return new DataRecord(
            template,
            reader,
            buffer,
            bandPath,
            timeMillis,
            systemUptimeMillis,
            systemTimeMillis
        );
    }

    /**
     * For callers that already hold a reader; the template's own record length is not consulted,
     * only the reader's length against the buffer.
     */
    public static DataRecord interpret(
        Template template,
        DataRecordReader reader,
        ImmutableByteBuffer buffer,
        BandPath<String, ExporterId> bandPath,
        long timeMillis,
        Long systemUptimeMillis,
        Long systemTimeMillis
    ) throws InvalidDataException {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        if (reader == null) {
            throw new IllegalArgumentException("reader is null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (buffer.length() != reader.getRecordLength()) {
            throw new InvalidDataException("record length doesn't match buffer length");
        }

        return new DataRecord(template, reader, buffer, bandPath, timeMillis, systemUptimeMillis, systemTimeMillis);
    }

    /**
     * Returns this unchanged when the buffer already reports compact, so callers may get the same
     * instance back; otherwise only the buffer is replaced by its compact copy and every other
     * field is shared.
     */
    public DataRecord compactCopy() {
        return buffer.isCompact() ?
            this :
            new DataRecord(
                template,
                reader,
                buffer.compactCopy(),
                bandPath,
                timeMillis,
                systemUptimeMillis,
                systemTimeMillis
            );
    }

    public Integer getSourceId() {
        return template.getSourceId();
    }

    public int getTemplateId() {
        return template.getTemplateId();
    }

    @Override
    public ImmutableByteBuffer getBuffer() {
        return buffer;
    }

    public Template getTemplate() {
        return template;
    }

    /**
     * Reuses the same reader and buffer and swaps in the template returned by
     * template.setTemplateId, so the field layout used for lookups is unchanged.
     */
    public DataRecord setTemplateId(int templateId) {
        return new DataRecord(
            template.setTemplateId(templateId),
            reader,
            buffer,
            bandPath,
            timeMillis,
            systemUptimeMillis,
            systemTimeMillis
        );
    }

    @Override
    public FlowVersion getFlowVersion() {
        return template.getFlowVersion();
    }

    @Override
    public SetType getSetType() {
        // Chosen solely by whether the template is an options template; any other template yields
        // FLOW_RECORD.
        return isOptionsRecord() ? SetType.OPTIONS_RECORD : SetType.FLOW_RECORD;
    }

    @Override
    public int getSetId() {
        // The set id is the template id, matching getTemplateId.
        return template.getTemplateId();
    }

    @Override
    public boolean isTemplate() {
        return false;
    }

    @Override
    public boolean isOptions() {
        return isOptionsRecord();
    }

    public boolean isFlowRecord() {
        return template.isFlowTemplate();
    }

    public boolean isOptionsRecord() {
        return template.isOptionsTemplate();
    }

    public BandPath<String, ExporterId> getBandPath() {
        return bandPath;
    }

    public ExporterId getExporterId() {
        // The exporter id is the band of the band path.
        return bandPath.getBand();
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public Long getSystemUptimeMillis() {
        return systemUptimeMillis;
    }

    public Long getSystemTimeMillis() {
        return systemTimeMillis;
    }

    public Set<InfoElementId> getInfoElementIds() {
        return template.getInfoElementIds();
    }

    public boolean hasInfoElementId(InfoElementId infoElementId) {
        return template.hasInfoElementId(infoElementId);
    }

    /**
     * Rejects a null collection explicitly before delegating the all-of check to the template.
     */
    public boolean hasInfoElementIds(Collection<InfoElementId> infoElementIds) {
        if (infoElementIds == null) {
            throw new IllegalArgumentException("infoElementIds is null");
        }

        return template.hasInfoElementIds(infoElementIds);
    }

    /**
     * Any-of check done here one id at a time; an empty collection returns false, and a null one
     * fails with NullPointerException in the for-each loop.
     */
    public boolean hasAnyInfoElementIds(Collection<InfoElementId> infoElementIds) {
        for (InfoElementId infoElementId : infoElementIds) {
            if (hasInfoElementId(infoElementId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up by field position in the template rather than by info element id.
     */
    public ImmutableByteBuffer getFieldData(int index) throws NoSuchFieldException {
        return reader.getFieldData(index, buffer, false);
    }

    public ImmutableByteBuffer getFieldData(InfoElementId infoElementId) throws NoSuchFieldException {
        return getFieldData(infoElementId, 0);
    }

    /**
     * n is a zero-based occurrence among fields with the same id; e.g. if the id sits at field
     * indices 3 and 7, n=1 reads index 7 and n=2 throws. An id absent from the template gets the
     * message without an occurrence number.
     */
    public ImmutableByteBuffer getFieldData(InfoElementId infoElementId, int n) throws NoSuchFieldException {
        final List<BareTemplate.Field> fields = template.getFields(infoElementId);
        if (fields.isEmpty()) {
            throw new NoSuchFieldException("template does not support info element: " + infoElementId);
        }
        if (n < 0 || n >= fields.size()) {
            throw new NoSuchFieldException("template does not support info element: " + infoElementId + " at " + n + "th occurrence");
        }
        return reader.getFieldData(fields.get(n).getIndex(), buffer, false);
    }

    /**
     * Returns one slice per occurrence in template order; a NoSuchFieldException from the reader
     * for any occurrence propagates, so no partial list is returned.
     */
    public List<ImmutableByteBuffer> getAllFieldDatas(InfoElementId infoElementId) throws NoSuchFieldException {
        final List<BareTemplate.Field> fields = template.getFields(infoElementId);
        if (fields.isEmpty()) {
            throw new NoSuchFieldException("template does not support info element: " + infoElementId);
        }

        final List<ImmutableByteBuffer> values = new ArrayList<>(fields.size());
        for (BareTemplate.Field field : fields) {
            values.add(reader.getFieldData(field.getIndex(), buffer, false));
        }
        return values;
    }

    public ImmutableByteBuffer getFieldDataOrNull(InfoElementId infoElementId) {
        return getFieldDataOrNull(infoElementId, 0);
    }

    /**
     * Same lookup as getFieldData(InfoElementId, int), but an absent id, an out-of-range n or a
     * reader failure each yield null.
     */
    public ImmutableByteBuffer getFieldDataOrNull(InfoElementId infoElementId, int n) {
        final List<BareTemplate.Field> fields = template.getFields(infoElementId);
        if (fields.isEmpty()) {
            return null;
        }
        if (n < 0 || n >= fields.size()) {
            return null;
        }
        try {
            return reader.getFieldData(fields.get(n).getIndex(), buffer, false);
        } catch (NoSuchFieldException nsfe) {
            return null;
        }
    }

    /**
     * If the reader fails on any occurrence, the whole result becomes an empty list, discarding
     * slices already read; an id with no fields also gives an empty list.
     */
    public List<ImmutableByteBuffer> getAllFieldDatasOrEmpty(InfoElementId infoElementId) {
        try {
            final List<BareTemplate.Field> fields = template.getFields(infoElementId);
            final List<ImmutableByteBuffer> fieldDatas = new ArrayList<>(fields.size());
            for (BareTemplate.Field field : fields) {
                fieldDatas.add(reader.getFieldData(field.getIndex(), buffer, false));
            }

            return fieldDatas;
        } catch (NoSuchFieldException nsfe) {
            return new ArrayList<>();
        }
    }

    public <T> T readFieldValue(InfoElement<T> infoElement) throws InvalidDataException, NoSuchFieldException {
        return readFieldValue(infoElement, 0);
    }

    /**
     * Decodes straight from this record's buffer using a position and length instead of slicing,
     * via getFieldDataPositionLength.
     */
    public <T> T readFieldValue(InfoElement<T> infoElement, int n) throws InvalidDataException, NoSuchFieldException {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }

        final int[] positionLengthOut = new int[2];
        if (!getFieldDataPositionLength(infoElement.getId(), n, positionLengthOut)) {
            // The helper does not say whether the id is absent or n is out of range, so the
            // message only adds the occurrence number when n is not the default 0.
            if (n == 0) {
                throw new NoSuchFieldException("no such field: " + infoElement);
            } else {
                throw new NoSuchFieldException("no such field: " + infoElement + ", occurrence #" + n);
            }
        }

        return infoElement.readFieldValue(buffer, positionLengthOut[0], positionLengthOut[1]);
    }

    /**
     * Slices every occurrence through getAllFieldDatas, so a missing id throws
     * NoSuchFieldException; decoding errors from any element propagate as InvalidDataException.
     */
    public <T> List<T> readAllFieldValues(InfoElement<T> infoElement) throws InvalidDataException, NoSuchFieldException {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }

        final List<T> resultList = new ArrayList<>();
        for (ImmutableByteBuffer fieldData : getAllFieldDatas(infoElement.getId())) {
            resultList.add(infoElement.readFieldValue(fieldData));
        }

        return resultList;
    }

    public <T> T readFieldValueOrNull(InfoElement<T> infoElement) throws InvalidDataException {
        return readFieldValueOrNull(infoElement, 0);
    }

    /**
     * Only a missing field maps to null; an InvalidDataException raised while decoding a present
     * field still propagates.
     */
    public <T> T readFieldValueOrNull(InfoElement<T> infoElement, int n) throws InvalidDataException {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }

        final int[] positionLengthOut = new int[2];
        if (!getFieldDataPositionLength(infoElement.getId(), n, positionLengthOut)) {
            return null;
        }

        return infoElement.readFieldValue(buffer, positionLengthOut[0], positionLengthOut[1]);
    }

    /**
     * Missing fields give an empty list through getAllFieldDatasOrEmpty, but a decoding failure on
     * any element is still thrown.
     */
    public <T> List<T> readAllFieldValuesOrEmpty(InfoElement<T> infoElement) throws InvalidDataException {
        if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }

        final List<T> resultList = new ArrayList<>();
        for (ImmutableByteBuffer fieldData : getAllFieldDatasOrEmpty(infoElement.getId())) {
            resultList.add(infoElement.readFieldValue(fieldData));
        }

        return resultList;
    }

    public ImmutableByteBuffer getUndecodedFieldDataOrNull(InfoElementId infoElementId) {
        return getUndecodedFieldDataOrNull(infoElementId, 0);
    }

    /**
     * Identical to getFieldDataOrNull(InfoElementId, int) except that true is passed as the
     * reader's last argument instead of false.
     */
    public ImmutableByteBuffer getUndecodedFieldDataOrNull(InfoElementId infoElementId, int n) {
        final List<BareTemplate.Field> fields = template.getFields(infoElementId);
        if (fields.isEmpty()) {
            return null;
        }
        if (n < 0 || n >= fields.size()) {
            return null;
        }
        try {
            return reader.getFieldData(fields.get(n).getIndex(), buffer, true);
        } catch (NoSuchFieldException nsfe) {
            return null;
        }
    }

    /**
     * Mirrors getAllFieldDatasOrEmpty with true as the reader's last argument; one failing
     * occurrence again empties the whole result.
     */
    public List<ImmutableByteBuffer> getAllUndecodedFieldDatasOrEmpty(InfoElementId infoElementId) {
        try {
            final List<BareTemplate.Field> fields = template.getFields(infoElementId);
            final List<ImmutableByteBuffer> fieldDatas = new ArrayList<>(fields.size());
            for (BareTemplate.Field field : fields) {
                fieldDatas.add(reader.getFieldData(field.getIndex(), buffer, true));
            }

            return fieldDatas;
        } catch (NoSuchFieldException nsfe) {
            return new ArrayList<>();
        }
    }

    // Fills positionLengthOut with {position, length} of the n-th occurrence; returns false if there is none.
    private boolean getFieldDataPositionLength(InfoElementId infoElementId, int n, int[] positionLengthOut) {
        if (infoElementId == null) {
            throw new IllegalArgumentException("infoElementId is null");
        }
        if (positionLengthOut == null) {
            throw new IllegalArgumentException("positionLengthOut is null");
        }

        final List<BareTemplate.Field> fields;
        // A negative n short-circuits before the template lookup; otherwise fields is assigned
        // inside the condition and reused below.
        if (n < 0 || n >= (fields = template.getFields(infoElementId)).size()) {
            return false;
        }

        try {
            // The reader writes position into slot 0 and length into slot 1 of the caller's array;
            // on success the callers read those two values.
            reader.getPositionLength(buffer, fields.get(n).getIndex(), positionLengthOut, false);
            return true;
        } catch (NoSuchFieldException nsfe) {
            return false;
        }
    }

    /**
     * The buffer is rendered as a hex dump, so the string grows with the record size;
     * systemTimeMillis is not included.
     */
    @Override
    public String toString() {
        return "DataRecord[" +
            "template=" + template +
            ",buffer=" + BufferUtils.hexDump(buffer) +
            ",bandPath=" + bandPath +
            ",timeMillis=" + timeMillis +
            ",systemUptimeMillis=" + systemUptimeMillis +
            "]";
    }

    /**
     * Compares template, buffer, band path, timeMillis and systemUptimeMillis; the reader and
     * systemTimeMillis take no part in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataRecord)) {
            return false;
        }

        final DataRecord dr = (DataRecord) o;
        return template.equals(dr.template) &&
            buffer.equals(dr.buffer) &&
            bandPath.equals(dr.bandPath) &&
            timeMillis == dr.timeMillis &&
            Objects.equals(systemUptimeMillis, dr.systemUptimeMillis);
    }

    @Override
    public int hashCode() {
        // XORs the hashes of the same fields that equals compares, so equal records hash alike;
        // the cast keeps only the low 32 bits of timeMillis, e.g. 0x100000005 contributes 5.
        return template.hashCode() ^
            buffer.hashCode() ^
            bandPath.hashCode() ^
            (int) timeMillis ^
            Objects.hashCode(systemUptimeMillis);
    }
}
