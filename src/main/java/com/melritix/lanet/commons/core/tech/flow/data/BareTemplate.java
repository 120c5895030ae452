package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.netflow.collector.IpfixFieldTypeMapping;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InternalInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Describes the physical layout of a flow template in the data set, but does not include
 * an ID or be bound to a particular flow source.
 *
 */
@Immutable
public final class BareTemplate implements Serializable {

    /**
     * Allows internal info element IDs to be used in NetFlow and IPFIX templates.
     */
    private static final boolean USE_FALSE_NETFLOW_IPFIX_EQUIVALENCE_HACK = true;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The {@link FlowVersion} that this template is for. Each implies a
     * particular set of fields and binary IDs.
     */
    private final FlowVersion flowVersion;

    /**
     * Whether or not the record contents are encoded as an "options template".
     */
    private final boolean option;

    /**
     * The template fields, in order.
     */
    private final ImmutableList<Field> fields;

    /**
     * The length of the record associated with this template, or null
     * if the layout of field lengths is not fixed (i.e., the record
     * contains one or more variable-length fields).
     */
    private final Integer recordLength;

    /**
     * The minimum length of the template record, assuming that all
     * variable-length fields have a data length of zero.
     */
    private final int minRecordLength;

    /**
     * An instance of {@link DataRecordReader} used when this template has
     * a fixed-length record, or null if the record contains a variable-length
     * field.
     */
    private final FixedLengthDataRecordReader fixedLengthDataRecordReader;

    private final ImmutableMap<InfoElementId, ImmutableList<Field>> infoElementFieldMap;

    private final List<Field> scopeFields;

    /**
     * Cached hash code of the field list.
     */
    private final int infoElementHashCode;

    /**
     * Reached only through Builder, which supplies fields with consecutive indexes and base
     * positions already computed.
     */
    private BareTemplate(FlowVersion flowVersion, boolean option, ImmutableList<Field> fields) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (fields == null) {
            throw new IllegalArgumentException("fields is null");
        }
        if (fields.isEmpty()) {
            throw new IllegalArgumentException("template must have at least one field");
        }

        this.flowVersion = flowVersion;
        this.option = option;
        this.fields = fields;

        boolean variableLengthRecord = false;
        // A linked map keeps info element IDs in order of first appearance, which
        // getInfoElementIds promises.
        Map<InfoElementId, ImmutableListBuilder<Field>> infoElementFieldMapBuilder = new LinkedHashMap<>();
        ImmutableListBuilder<Field> scopeFields = new ImmutableListBuilder<>();

        int minRecordLength = 0;
        // Only fixed lengths are summed, giving the size when every variable-length field holds
        // zero bytes.
        for (Field field : fields) {
            if (field.isVariableLength()) {
                variableLengthRecord = true;
            } else {
                minRecordLength += field.getLength();
            }
            if (field.isScope()) {
                scopeFields.add(field);
            }
            InfoElementId infoElementId = field.getInfoElementId();
            // Padding fields without an info element ID are left out of the map, so they are
            // reachable only by index.
            if (infoElementId != null) {
                // Repeated info elements collect in index order; that order defines the occurrence
                // number used by getFieldLength.
                ImmutableListBuilder<Field> listBuilder = infoElementFieldMapBuilder.get(infoElementId);
                if (listBuilder == null) {
                    listBuilder = new ImmutableListBuilder<Field>();
                    listBuilder.add(field);
                    infoElementFieldMapBuilder.put(infoElementId, listBuilder);
                } else {
                    listBuilder.add(field);
                }
            }
        }
        ImmutableMapBuilder<InfoElementId, ImmutableList<Field>> infoElementFieldMap = new ImmutableMapBuilder<InfoElementId, ImmutableList<Field>>(true /* preserve iteration order */);
        for (Map.Entry<InfoElementId, ImmutableListBuilder<Field>> entry : infoElementFieldMapBuilder.entrySet()) {
            infoElementFieldMap.put(entry.getKey(), entry.getValue().freeze());
        }

        this.minRecordLength = minRecordLength;
        this.infoElementFieldMap = infoElementFieldMap.freeze();
        this.scopeFields = scopeFields.freeze();

        if (variableLengthRecord) {
            this.recordLength = null;
            this.fixedLengthDataRecordReader = null;
        } else {
            // Here every field is fixed-length, so the last field's base position plus its length
            // is the whole record. Example: lengths 4, 2, 8 give base positions 0, 4, 6 and a
            // record length of 14, equal to minRecordLength.
            Field lastField = fields.get(fields.size() - 1);
            int recordLength = lastField.getBasePosition() + lastField.getLength();
            this.recordLength = recordLength;
            // The builder never adds zero-length fields and an empty field list is rejected above,
            // so this length is at least 1, as the reader requires.
            this.fixedLengthDataRecordReader = new FixedLengthDataRecordReader(recordLength);
        }

        // Cached because hashCode is called often and the field list never changes after
        // construction.
        this.infoElementHashCode = fields.hashCode();
    }

    /**
     * Creates a {@link Template} with no source ID.
     *
     * @param templateId ID of template.
     *
     * @return new {@link Template}
     */
    public Template createTemplate(int templateId) {
        // A source ID of 0 stands for no source.
        return createTemplate(templateId, 0);
    }

    /**
     * Creates a {@link Template} with a source ID.
     *
     * @param templateId ID of template.
     * @param sourceId source ID for template.
     *
     * @return new {@link Template}
     */
    public Template createTemplate(int templateId, int sourceId) {
        return new Template(templateId, sourceId, this);
    }

    /**
     * Returns an indicator of whether this is flow template (i.e., not an "options" template).
     *
     * @return true if this is a flow template, false otherwise.
     */
    public boolean isFlowTemplate() {
        return !option;
    }

    /**
     * Returns an indicator of whether this is an "options" template.<br/>
     * If this returns true, then {@link #getField(int)} can be used to retrieve
     * fields that are marked "scope". These fields will always come before fields
     * that are marked "non-scope".
     *
     * @return true if this is an options template, false otherwise.
     */
    public boolean isOptionsTemplate() {
        return option;
    }

    /**
     * Returns the {@link FlowVersion} of the {@linkplain Template template}.
     *
     * @return the {@link FlowVersion}.
     */
    public FlowVersion getFlowVersion() {
        return flowVersion;
    }

    /**
     * Returns an indicator of whether or not this template is for an IPFIX source.
     *
     * @return true if this is a template for IPFIX, false otherwise.
     */
    public boolean isIpfixFlowVersion() {
        return flowVersion.equals(FlowVersion.IPFIX);
    }

    /**
     * Returns the length of records associated with this template. If the layout
     * of field lengths is not fixed (i.e., the record contains one or more variable-length
     * fields), this will return null.
     *
     * @return the length of records associated with this template, in bytes; or null, if
     * this template contains variable-length fields.
     */
    public Integer getRecordLength() {
        return recordLength;
    }

    /**
     * Returns the minimum length of the template record, assuming that all
     * variable-length fields have a data length of zero.
     *
     * @return the minimum length of the template record, in bytes.
     */
    public int getMinRecordLength() {
        return minRecordLength;
    }

    /**
     * Returns the fixed length of the field at the specified index.
     *
     * <p>This is not the same as the data length (i.e., the V9/IPFIX 'FIELD LENGTH');
     * for variable-length fields, it will always be null.
     *
     * @param index index of field..
     *
     * @return length of field; for variable-length fields, returns null.
     */
    public Integer getFieldLength(int index) {
        // Null for a variable-length field; the index must be in range or the list throws.
        return fields.get(index).getLength();
    }

    /**
     * Returns the fixed length of the specified info element.
     *
     * <p>This is not the same as the data length (i.e., the V9/IPFIX 'FIELD LENGTH');
     * for variable-length fields, it will always be null.
     *
     * @param infoElementId id of info element
     * @param occurrence the 0-indexed occurrence of the info element within this template
     *
     * @return length of info element; for variable-length fields, returns null.
     */
    public Integer getFieldLength(InfoElementId infoElementId, int occurrence) {
        // Unlike getFields, an absent info element throws here rather than yielding an empty
        // result.
        List<Field> fields = infoElementFieldMap.get(infoElementId);
        if (fields == null) {
            throw new NoSuchElementException("template does not support info element: " + infoElementId);
        }
        // Occurrence is 0-based within this info element's fields, not a template index.
        if (occurrence < 0 || occurrence >= fields.size()) {
            throw new NoSuchElementException("template does not support info element: " + infoElementId + " at " + occurrence + "th occurrence");
        }
        return getFieldLength(fields.get(occurrence).getIndex());
    }

    /**
     * Returns the fixed length of all instances of the specified info element.
     *
     * <p>This is not the same as the data length (i.e., the V9/IPFIX 'FIELD LENGTH');<br/>
     * for variable-length fields, it will always be null.
     *
     * @param infoElementId id of info element.
     *
     * @return a list containing the length of each instance of the info element. Returns
     * an empty list if the info element does not exist in this template.
     */
    public List<Integer> getAllFieldLengths(InfoElementId infoElementId) {
        List<Field> fields = getFields(infoElementId);
        // Entries are null for variable-length occurrences.
        return fields.stream().map(f -> getFieldLength(f.getIndex())).collect(Collectors.toList());
    }

    /**
     * Returns an unmodifiable set of all info element IDs that appear in this template.
     *
     * <p>Note that if the same info element appears more than once of the template, it will
     * only appear in the set once.
     *
     * @return an unmodifiable set of all info element IDs that appear in this template,
     * in the order by which they appear in the template.
     */
    public Set<InfoElementId> getInfoElementIds() {
        return infoElementFieldMap.keySet();
    }

    /**
     * Returns a list of the {@link Field}s for the specified info element ID, in index order;
     * or an empty list if the info element does not exist in this template.
     *
     * @param infoElementId an info element ID
     *
     * @return a list of the {@link Field}s for the specified info element ID, in index order;
     * or an empty list if the info element does not exist in this template.
     */
    public List<Field> getFields(InfoElementId infoElementId) {
        List<Field> fields = infoElementFieldMap.get(infoElementId);
        if (fields == null) {
            // An absent info element yields an empty list instead of null.
            return CollectionUtils.emptyImmutableList();
        }
        return fields;
    }

    /**
     * Returns an indicator of whether this template has the specified info element ID.
     *
     * @param infoElementId an info element ID.
     *
     * @return true if this template has the specified info element ID, false otherwise.
     */
    public boolean hasInfoElementId(InfoElementId infoElementId) {
        return infoElementFieldMap.containsKey(infoElementId);
    }

    /**
     * Returns an indicator of whether this template has all of the specified info element IDs.
     *
     * @param infoElementIds a collection of info element IDs.
     *
     * @return true if this template has all of the specified info element IDs, false otherwise.
     */
    public boolean hasInfoElementIds(Collection<InfoElementId> infoElementIds) {
        if (infoElementIds == null) {
            throw new IllegalArgumentException("infoElementIds is null");
        }
        // Every template trivially contains an empty set of IDs.
        if (infoElementIds.isEmpty()) {
            return true;
        }
        return infoElementFieldMap.keySet().containsAll(infoElementIds);
    }

    /**
     * @return the list of scope fields
     */
    public Collection<Field> getScopeFields() {
        return scopeFields;
    }

    /**
     * Returns the number of fields described by this template.
     *
     * @return the number of fields described by this template.
     */
    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Returns an unmodifiable list of {@link Field Fields} described by this template,
     * in index order.
     *
     * @return an unmodifiable list of {@link Field Fields} described by this template,
     * in index order.
     */
    public List<Field> getFields() {
        return fields;
    }

    /**
     * Returns the {@link Field} at the specified index.
     *
     * @param index index of field to return.
     *
     * @return the {@link Field} at the specified index.
     *
     * @throws IndexOutOfBoundsException if {@code index} is not a valid field
     * index.
     */
    public Field getField(int index) {
        return fields.get(index);
    }

    public ByteBuffer copyFieldsByIndex(ByteBuffer buffer, Collection<Integer> indexes) throws InvalidDataException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (indexes == null) {
            throw new IllegalArgumentException("indexes is null");
        }

        CursorByteBuffer source = buffer.cursor();
        // The source length bounds the copy, so it is used as the initial capacity.
        CursorByteBuffer copy = new ArrayExpandableByteBuffer(buffer.length());
        // A set drops duplicate indexes; the copy follows template order, not the order given in
        // indexes.
        Set<Integer> indexSet = new HashSet<Integer>(indexes);

        final VlfCodec vlfCodec = flowVersion.getVlfCodec();
        // Fields are walked from the start, even unrequested ones, because a variable-length
        // field's size is only known by decoding it at the current position.
        for (Field field : fields) {
            // Stops as soon as every requested index has been copied, so trailing fields are never
            // decoded.
            if (indexSet.isEmpty()) {
                break;
            }
            int resolvedLength = 0;
            Integer length = field.getLength();
            if (length != null) {
                resolvedLength = length.intValue();
            } else {
                VlfLayout vlfLayout = vlfCodec.decodeLayout(source, source.position());
                // The cursor advances by the layout's length, so a copied variable-length field
                // carries its encoding as well as its data.
                resolvedLength = vlfLayout.getLength();
            }
            // remove succeeds only for requested indexes; any index left in the set afterwards
            // matches no field.
            if (indexSet.remove(field.getIndex())) {
                source.putTo(source.position(), copy, copy.position(), resolvedLength);
                copy.advance(resolvedLength);
            }
            source.advance(resolvedLength);
        }

        // An index that matches no field is reported as NoSuchElementException. An empty indexes
        // collection yields an empty buffer.
        if (!indexSet.isEmpty()) {
            throw new NoSuchElementException("no such field: " + indexSet.iterator().next());
        }

        return copy.compactCopy();
    }

    /**
     * Returns a {@link DataRecordReader} for reading flows from a
     * data record described by this template.
     *
     * @param buffer buffer from which a flow record is read; cannot be null.
     * @param offset offset in {@code buffer} to begin decode.
     *
     * @return a {@link DataRecordReader}
     *
     * @throws InvalidDataException if the buffer contains invalid data
     */
    public DataRecordReader getDataRecordReader(ByteBuffer buffer, int offset) throws InvalidDataException {
        if (buffer == null) {
            throw new IllegalArgumentException("recordBuffer is null");
        }

        // A fixed-length template shares one reader for every record, so the only per-record work
        // is this bounds check.
        if (fixedLengthDataRecordReader != null) {
            if ((offset + recordLength.intValue()) > buffer.length()) {
                throw new InvalidDataException(String.format("buffer underflow reading record: %,d + %,d > %,d", offset, recordLength, buffer.length()));
            }
            return fixedLengthDataRecordReader;
        }

        // Every variable-length field must be decoded in order, because its size shifts the start
        // of each later field. Positions are stored relative to offset. Example: offset 100,
        // fields of 4 bytes, a variable-length field spanning 3 bytes, then 2 bytes, give
        // positions 0, 4, 7 and a record length of 9.
        int position = offset;
        final int fieldCount = fields.size();

        final int[] fieldPositions = new int[fieldCount];

        final VlfCodec vlfCodec = flowVersion.getVlfCodec();
        for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
            fieldPositions[fieldIndex] = position - offset;
            Integer length = fields.get(fieldIndex).getLength();
            if (length != null) {
                position += length.intValue();
            } else {
                VlfLayout vlfLayout = vlfCodec.decodeLayout(buffer, position);
                position += vlfLayout.getLength();
            }
        }

        // A new reader is built per record because its field positions depend on this record's
        // variable-length contents.
        return new VariableLengthDataRecordReader(position - offset, fieldPositions);
    }

    /**
     * Returns an {@link ImmutableByteBuffer} containing an encoding of this template
     * as a template record, based on this template's {@link FlowVersion}.
     *
     * @param templateId ID of the template.
     *
     * @return an {@link ImmutableByteBuffer} containing an encoding of this template
     * as a template record, based on this template's {@link FlowVersion}.
     */
    public ImmutableByteBuffer toByteBuffer(int templateId) {
        try {
            return flowVersion.encodeTemplate(this, templateId);
        } catch (InvalidDataException ide) {
            // Encoding failure is rethrown unchecked so this method declares no checked exception.
            throw new RuntimeException("failed to encode template to bytes", ide);
        }
    }

    @Override
    public String toString() {
        return "BareTemplate[flowVersion=" + flowVersion + ",option=" + option + ",fields=" + fields + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BareTemplate)) {
            return false;
        }
        BareTemplate t = (BareTemplate) o;
        return ((option == t.option) && Objects.equals(flowVersion, t.flowVersion) && Objects.equals(fields, t.fields));
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals, so equal templates hash alike.
        return flowVersion.hashCode() ^ (option ? 1 : 0) ^ infoElementHashCode;
    }

    /**
     * An implementation of {@link DataRecordReader} that fetches all provided fields from a single
     * specified record start position.
     *
     */
    @Immutable
    private abstract class AbstractDataRecordReader implements DataRecordReader {

        private final int recordLength;

        public AbstractDataRecordReader(int recordLength) {
            if (recordLength < 1) {
                throw new IllegalArgumentException("recordLength must be greater than zero; was: " + recordLength);
            }
            this.recordLength = recordLength;
        }

        @Override
        public int getRecordLength() {
            return recordLength;
        }

        @Override
        public ImmutableByteBuffer getFieldData(int index, ImmutableByteBuffer buffer, boolean raw) throws NoSuchFieldException {
            // Positions are relative to the record start, so the buffer must be exactly one
            // record, not the whole packet.
            if (buffer.length() != recordLength) {
                throw new IllegalArgumentException(String.format("buffer length doesn't match resolved record length; %s != %s", buffer.length(), recordLength));
            }
            final int[] positionLengthOut = new int[2];
            getPositionLength(buffer, index, positionLengthOut, raw);
            return buffer.view(positionLengthOut[0], positionLengthOut[1]);
        }
    }

    @Immutable
    private final class FixedLengthDataRecordReader extends AbstractDataRecordReader {

        public FixedLengthDataRecordReader(int recordLength) {
            super(recordLength);
        }

        /**
         * Fixed fields have no length prefix, so raw has no effect; the base position is the real
         * offset in the record.
         */
        @Override
        public void getPositionLength(ByteBuffer buffer, int fieldIndex, int[] positionLengthOut, boolean raw) throws NoSuchFieldException {
            Field field;
            // A bad index, negative or too large, is reported as NoSuchFieldException rather than
            // IndexOutOfBoundsException.
            try {
                field = fields.get(fieldIndex);
            } catch (IndexOutOfBoundsException ioobe) {
                throw new NoSuchFieldException("", ioobe);
            }
            positionLengthOut[0] = field.getBasePosition();
            positionLengthOut[1] = field.getLength();
        }
    }

    @Immutable
    private final class VariableLengthDataRecordReader extends AbstractDataRecordReader {

        private final int[] fieldPositions;

        public VariableLengthDataRecordReader(int recordLength, int[] fieldPositions) {
            super(recordLength);
            if (fieldPositions == null) {
                throw new IllegalArgumentException("fieldPositions is null");
            }
            this.fieldPositions = fieldPositions;
        }

        /**
         * With raw set, a variable-length field keeps its start position and its length grows by
         * the data offset, so the encoded length prefix is included; otherwise the position moves
         * past the prefix and only the data is returned. Example: prefix of 1 byte and 5 data
         * bytes at position 7 gives (7, 6) raw and (8, 5) not raw.
         */
        @Override
        public void getPositionLength(ByteBuffer buffer, int fieldIndex, int[] positionLengthOut, boolean raw) throws NoSuchFieldException {
            int resolvedPosition;
            Integer length;
            // ArrayIndexOutOfBoundsException for a negative or too-large index is a subclass of
            // the caught type, so both lookups map to NoSuchFieldException.
            try {
                resolvedPosition = fieldPositions[fieldIndex];
                length = fields.get(fieldIndex).getLength();
            } catch (IndexOutOfBoundsException ioobe) {
                throw new NoSuchFieldException("", ioobe);
            }
            int resolvedLength;
            if (length != null) {
                resolvedLength = length.intValue();
            } else {
                VlfLayout vlfLayout;
                try {
                    vlfLayout = getFlowVersion().getVlfCodec().decodeLayout(buffer, resolvedPosition);
                } catch (InvalidDataException ide) {
                    // The positions were already walked with the same codec in
                    // getDataRecordReader, and this method may only throw NoSuchFieldException, so
                    // a decode failure here is rethrown unchecked.
                    throw new RuntimeException("unexpected failure decoding variable-length field!", ide);
                }
                resolvedLength = vlfLayout.getDataLength();
                if (raw) {
                    resolvedLength += vlfLayout.getDataOffset();
                } else {
                    resolvedPosition += vlfLayout.getDataOffset();
                }
            }
            positionLengthOut[0] = resolvedPosition;
            positionLengthOut[1] = resolvedLength;
        }
    }

    /**
     * Represents a field in a template.
     *
     */
    @Immutable
    public static class Field implements Serializable {

        private final int index;
        private final int basePosition;
        private final Integer length;
        private final ImmutableList<Integer> precedingVlfIndexes;
        private final InfoElementId infoElementId;
        private final boolean scope;

        public Field(int index, int basePosition, Integer length, ImmutableList<Integer> precedingVlfIndexes, InfoElementId infoElementId, boolean scope) {
            if (precedingVlfIndexes == null) {
                throw new IllegalArgumentException("precedingVlfIndexes is null");
            }
            this.index = index;
            this.basePosition = basePosition;
            this.length = length;
            this.precedingVlfIndexes = precedingVlfIndexes;
            this.infoElementId = infoElementId;
            this.scope = scope;
        }

        /**
         * Returns the index of this field in the parent template (0-based).
         *
         * @return the index of this field in the parent template (0-based).
         */
        public int getIndex() {
            return index;
        }

        /**
         * Returns the position in the flow record of this field as if
         * all preceding fields had a fixed length and no actual variable-length
         * fields existed in the flow record.
         *
         * @return Returns the position in the flow record of this field as if
         * all preceding fields had a fixed length and no actual variable-length
         * fields existed in the flow record.
         */
        public int getBasePosition() {
            return basePosition;
        }

        /**
         * Returns the length of the field, or null if this is a variable-length field.
         *
         * @return the length of the field, or null if this is a variable-length field.
         */
        public Integer getLength() {
            return length;
        }

        /**
         * Returns true if this is a variable-length field field, false otherwise.
         *
         * @return true if this is a variable-length field field, false otherwise.
         */
        public boolean isVariableLength() {
            return (length == null);
        }

        /**
         * Returns a list of the indexes of preceding fields which are variable-length.
         *
         * @return a list of the indexes of preceding fields which are variable-length.
         */
        public List<Integer> getPrecedingVlfIndexes() {
            return precedingVlfIndexes;
        }

        /**
         * Returns the info element ID for this field, or null if no info element
         * ID was provided during template construction.
         *
         * @return the info element ID for this field, or null if no info element
         * ID was provided during template construction.
         */
        public InfoElementId getInfoElementId() {
            return infoElementId;
        }

        public boolean isScope() {
            return scope;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Field)) {
                return false;
            }
            Field f = (Field) o;
            // Base position and preceding variable-length indexes are not compared; within a
            // template they follow from the earlier fields' lengths, which the list comparison
            // already covers.
            return ((index == f.index) && scope == f.scope && Objects.equals(length, f.length) && Objects.equals(infoElementId, f.infoElementId));
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals.
            return index ^ Objects.hashCode(length) ^ Objects.hashCode(infoElementId) ^ (scope ? 1 : 0);
        }

        @Override
        public String toString() {
            return "Field[index=" + index + ",length=" + length + ",infoElementId=" + infoElementId + ",scope=" + scope + "]";
        }
    }

    /**
     * Used to build a {@link BareTemplate}.
     *
     */
    @NotThreadSafe
    public static class Builder {

        private final FlowVersion flowVersion;
        private final boolean option;
        private int nextIndex;
        private int nextBasePosition;
        private boolean seenNonScopeField;

        private final ImmutableListBuilder<Field> fields = new ImmutableListBuilder<Field>();
        private ImmutableList<Integer> variableLengthFieldIndexes = CollectionUtils.emptyImmutableList();

        /**
         * Creates a new {@link Builder} for non-options templates.
         *
         * @param flowVersion flow version determines what fields can be added, and their binary IDs.
         */
        public Builder(FlowVersion flowVersion) {
            this(flowVersion, false);
        }

        /**
         * Creates a new {@link Builder}.
         *
         * @param flowVersion flow version determines what fields can be added, and their binary IDs.
         * @param option true if creating an options template, false if creating a flow template.
         */
        public Builder(FlowVersion flowVersion, boolean option) {
            if (flowVersion == null) {
                throw new IllegalArgumentException("flowVersion is null");
            }
            this.flowVersion = flowVersion;
            this.option = option;
        }

        /**
         * Adds the specified field to the template. It is the responsibility of the caller
         * to ensure that the field length is valid for the field specified by {@code infoElementId}.
         *
         * @param infoElementId info element for the field being added.
         * @param length length of field, in octets; or null if variable-length.
         *
         * @return this builder instance.
         */
        public Builder addField(InfoElementId infoElementId, Integer length) {
            if (infoElementId == null) {
                throw new IllegalArgumentException("infoElementId is null");
            }
            return addFieldImpl(infoElementId, length, false);
        }

        public Builder addField(InfoElementId infoElementId, Integer length, boolean scope) {
            if (infoElementId == null) {
                throw new IllegalArgumentException("infoElementId is null");
            }
            return addFieldImpl(infoElementId, length, scope);
        }

        /**
         * Adds the specified field to the template. It is the responsibility of the caller
         * to ensure that the field length is valid for the field specified by {@code infoElementId}.
         *
         * @param infoElement info element for the field being added.
         * @param length length of field, in octets; or null if variable-length.
         *
         * @return this builder instance.
         */
        public Builder addField(InfoElement<?> infoElement, Integer length) {
            if (infoElement == null) {
                throw new IllegalArgumentException("infoElement is null");
            }
            return addFieldImpl(infoElement.getId(), length, false);
        }

        public Builder addField(InfoElement<?> infoElement, Integer length, boolean scope) {
            if (infoElement == null) {
                throw new IllegalArgumentException("infoElement is null");
            }
            return addFieldImpl(infoElement.getId(), length, scope);
        }

        /**
         * Adds a field using the maximum length supported by the field's data type,
         * or a variable-length field if the data type is
         * {@link IpfixDataType#OCTET_ARRAY} or {@link IpfixDataType#STRING}.
         *
         * @param infoElement info element for the field being added.
         *
         * @return this builder instance.
         */
        public Builder addFieldWithMaxLength(InfoElement<?> infoElement) {
            if (infoElement == null) {
                throw new IllegalArgumentException("infoElement is null");
            }
            return this.addFieldWithMaxLength(infoElement, false);
        }

        public Builder addFieldWithMaxLength(InfoElement<?> infoElement, boolean scope) {
            if (infoElement == null) {
                throw new IllegalArgumentException("infoElement is null");
            }
            // Octet arrays and strings have no useful maximum, so they become variable-length
            // fields; other types take their data type's maximum length.
            if (IpfixDataType.OCTET_ARRAY.getFieldDataType().equals(infoElement.getFieldDataType())) {
                return addFieldImpl(infoElement.getId(), null, scope);
            } else if (IpfixDataType.STRING.getFieldDataType().equals(infoElement.getFieldDataType())) {
                return addFieldImpl(infoElement.getId(), null, scope);
            } else {
                return addFieldImpl(infoElement.getId(), infoElement.getFieldDataType().getMaxLength(), scope);
            }
        }

        /**
         * Adds the specified field to the template. It is the responsibility of the caller
         * to ensure that the field length is valid for the field specified by {@code infoElementId}.
         *
         * @param infoElementId info element for the field being added, or null for padding field.
         * @param length length of field, in octets; or null if variable-length. Zero-length fields are skipped.
         *
         * @return this builder instance.
         */
        private Builder addFieldImpl(InfoElementId infoElementId, Integer length, boolean scope) {
            if (infoElementId != null) {
                if (infoElementId.getInfoElementType() != flowVersion.getInfoElementType()) {
                    // The only mismatch allowed is an internal info element in a NetFlow or IPFIX
                    // template; any other mismatch throws.
                    boolean allowHack = USE_FALSE_NETFLOW_IPFIX_EQUIVALENCE_HACK;
                    // allows InternalInfoElementIds to be used with NetFlow records
                    if (!(allowHack && ((infoElementId.getInfoElementType() == InfoElementType.INTERNAL) && (flowVersion.getInfoElementType() == InfoElementType.NETFLOW)))) {
                        // allows InternalInfoElementIds to be used with IPFIX records
                        if (!(allowHack && ((infoElementId.getInfoElementType() == InfoElementType.INTERNAL) && (flowVersion.getInfoElementType() == InfoElementType.IPFIX)))) {
                            throw new IllegalArgumentException("incompatible info element type: " + infoElementId.getInfoElementType());
                        }
                    }
                }
            }

            if (length != null) {
                if (length < 0) {
                    throw new IllegalArgumentException("negative field length: " + length);
                }
            }

            if (scope && !option) {
                throw new IllegalArgumentException("can't add scope field to non-option template");
            }

            // Scope fields must all come first. A non-scope field, padding included, closes the
            // scope section even if it is later skipped as zero-length.
            if (scope) {
                if (seenNonScopeField) {
                    throw new IllegalArgumentException("scope field cannot follow non-scope field");
                }
            } else {
                seenNonScopeField = true;
            }

            // Zero-length fields are dropped only after validation, so they consume no index and
            // no position but still obey the scope rules.
            if ((length != null) && (length == 0)) {
                return this;
            }

            Integer fieldTypeId = null;
            if (infoElementId != null) {
                InfoElementType infoElementType = infoElementId.getInfoElementType();
                if (infoElementType == InfoElementType.NETFLOW) {
                    fieldTypeId = ((NetflowInfoElementId) infoElementId).getFieldId();
                } else if (infoElementType == InfoElementType.INTERNAL) {
                    fieldTypeId = ((InternalInfoElementId) infoElementId).getFieldId();
                } else if (infoElementType == InfoElementType.IPFIX) {
                    IpfixInfoElementId ipfixId = (IpfixInfoElementId) infoElementId;
                    fieldTypeId = IpfixFieldTypeMapping.getFieldTypeId(ipfixId);
                    if ((fieldTypeId == null) && ipfixId.isStandard()) {
                        fieldTypeId = ipfixId.getFieldId();
                    }
                }
            }

            final int fieldIndex = nextIndex++;
            // The base position counts only fixed lengths. Example: fixed 4, variable, fixed 2
            // gives base positions 0, 4 and 4; real positions are resolved per record.
            fields.add(new Field(fieldIndex, nextBasePosition, length, variableLengthFieldIndexes, infoElementId, scope));

            if (length != null) {
                nextBasePosition += length.intValue();
            } else {
                if (!flowVersion.isVlfSupported()) {
                    throw new IllegalArgumentException("variable-length fields are not supported for " + flowVersion.getDisplayName());
                }
                // The list is reassigned rather than changed in place, so each Field keeps the
                // indexes of only the variable-length fields before it.
                variableLengthFieldIndexes = CollectionUtils.immutableAdd(variableLengthFieldIndexes, fieldIndex);
            }

            return this;
        }

        /**
         * Adds a padding field of the given number of octets. For IPFIX the field uses the
         * padding octets info element; for other flow versions its {@link InfoElementId} is null.
         *
         * @param length the number of octets to pad; a length of zero adds nothing.
         *
         * @return this builder instance.
         */
        public Builder addPadding(int length) {
            // Only IPFIX has a padding info element; for other versions the null ID keeps padding
            // out of the info element lookups.
            final InfoElementId infoElementId = (flowVersion == FlowVersion.IPFIX) ? IpfixUtils.PADDING_OCTETS_IEI : null;
            return addFieldImpl(infoElementId, length, false);
        }

        /**
         * Builds and returns a new {@link BareTemplate} with the fields that have
         * been added to this builder.
         *
         * @return a new {@link BareTemplate} with the fields that have
         * been added to this builder.
         */
        public BareTemplate build() {

            if (flowVersion == FlowVersion.IPFIX) {
                if ((nextBasePosition < 4) && variableLengthFieldIndexes.isEmpty()) {
                }
            }

            return new BareTemplate(flowVersion, option, fields.freeze());
        }
    }
}
