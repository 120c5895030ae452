/*
 * Collects one value per template field, then encodes the values in template order into a byte
 * buffer, which can be returned as is, wrapped as a DataRecordStruct or interpreted into a
 * DataRecord. The constructor resolves each template field to an info element and rejects null,
 * internal, unknown or wrongly sized fields; padding fields keep a null info element slot and are
 * written as zero bytes. Values arrive either in sequential mode, where a cursor enforces template
 * order and skips padding, or in keyed mode, where an id-to-indexes map fills repeated fields of
 * the same id in turn. Building with clear set to true resets the values so the same builder can
 * encode the next record.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InternalInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class DataRecordBuilder {

  private final Template template;
  private final BareTemplate.Field[] fields; // indexed by field index
  /**
   * A null entry marks a padding field; every loop over fields uses this to skip padding or write
   * zeros for it.
   */
  private final InfoElement<?>[] infoElements;  // indexed by field index
  private final Object[] values; // indexed by field index
  private final boolean sequential;
  /**
   * Holds every field index for an id in template order, so an id used twice maps to two indexes;
   * it is null in sequential mode.
   */
  private final ImmutableMap<InfoElementId, int[]> indexMap;  // keys: ids, values: field indexes
  /**
   * Null when the template gives no fixed record length, which makes build encode into the
   * reusable expandable buffer instead of an exact-size one.
   */
  private final Integer recordLength;

  /**
   * Points at the next field to fill and moves only in sequential mode; clear resets it to 0.
   */
  private int nextIndex = 0; // used in sequential mode
  /**
   * Created lazily on the first build without a fixed record length, then rewound and reused by
   * later builds.
   */
  private CursorByteBuffer tempBuildBuffer;


  public DataRecordBuilder(Template template, Map<InfoElementId, InfoElement<?>> infoElementsMap) {
    this(template, infoElementsMap, false);
  }

  public DataRecordBuilder(Template template, Map<InfoElementId, InfoElement<?>> infoElementsMap, boolean sequential) {
    if (template == null)
      throw new IllegalArgumentException("template is null");
    if (infoElementsMap == null)
      throw new IllegalArgumentException("infoElementsMap is null");

    // Only keyed mode needs the id-to-indexes map, so sequential mode never creates it.
    ImmutableMapBuilder<InfoElementId, int[]> indexMapBuilder = sequential ? null : new ImmutableMapBuilder<>();
    List<BareTemplate.Field> fieldList = template.getFields();
    int fieldCount = fieldList.size();
    InfoElement<?>[] infoElements = new InfoElement<?>[fieldCount];
    BareTemplate.Field[] fields = new BareTemplate.Field[fieldCount];

    for (int index = 0; index < fieldCount; index++) {
      BareTemplate.Field field = fieldList.get(index);
      fields[index] = field;

      InfoElementId infoElementId = field.getInfoElementId();

      if (infoElementId == null)
        throw new IllegalArgumentException("template field's info element id is null");
      else if (infoElementId instanceof InternalInfoElementId)
        throw new IllegalArgumentException("can't construct data record with fields of type InternalInfoElementId");

      Integer fieldLength = field.getLength();

      // A padding field must have a fixed length because build writes exactly that many zero bytes
      // for it.
      if (infoElementId.equals(IpfixUtils.PADDING_OCTETS_IEI)) {
        if (fieldLength == null)
          throw new IllegalArgumentException("padding field must not be variable-length");
      } else {
        InfoElement<?> infoElement = infoElementsMap.get(infoElementId);

        if (infoElement == null)
          throw new IllegalArgumentException("template contains unsupported info element: " + field.getInfoElementId());

        infoElements[index] = infoElement;

        if (!sequential) {
          // Appends this index to the id's existing indexes, e.g. an id at fields 2 and 5 becomes
          // [2] and then [2, 5].
          int[] indexes = addInt(indexMapBuilder.get(infoElementId), index);
          indexMapBuilder.put(infoElementId, indexes);
        }

        // Variable-length fields (null length) skip this check; their length is taken from the
        // value at build time.
        if ((fieldLength != null) && !infoElement.getFieldDataType().isValidFieldLength(fieldLength))
          throw new IllegalArgumentException(String.format("invalid field length %s for field %s with data type %s", fieldLength, infoElement.getName(), infoElement.getFieldDataType().getName()));
      }
    }

    this.template = template;
    this.fields = fields;
    this.recordLength = template.getRecordLength();
    this.indexMap = sequential ? null : indexMapBuilder.freeze();
    this.values = new Object[fieldCount];
    this.infoElements = infoElements;
    this.sequential = sequential;
  }

  public Template getTemplate() {
    return template;
  }

  /**
   * Rebuilds a position-to-element map from indexMap, which only keyed mode fills, and checks that
   * each position holds an element with the mapped id and appears only once. Padding positions
   * never appear in the result.
   */
  public Map<Integer, InfoElement<?>> getInfoElementOrder() throws InvalidDataException {
    Map<Integer, InfoElement<?>> infoElementOrder = new HashMap<>();
    for (Map.Entry<InfoElementId, int[]> e : indexMap.entrySet()) {
      InfoElementId id = e.getKey();
      int[] positions = e.getValue();
      for (int pos : positions) {
        InfoElement<?> ie = infoElements[pos];
        if (!ie.getId().equals(id)) {
          throw new InvalidDataException("An info element does not match the expected id.");
        }
        if (infoElementOrder.put(pos, ie) != null) {
          throw new InvalidDataException("An info element was already found at this location.");
        }
      }
    }

    return infoElementOrder;
  }

  /**
   * Returns a new array one element longer with i at the end, leaving the input array unchanged.
   */
  private static int[] addInt(int[] ints, int i) {
    if (ints == null) {
      return new int[]{i};
    } else {
      int[] copy = Arrays.copyOf(ints, ints.length + 1);
      copy[ints.length] = i;
      return copy;
    }
  }

  /**
   * Sequential-mode append: skips padding slots, checks the value's type, stores it and moves the
   * cursor. For fields [A, padding, B], the first call fills 0, the second skips 1 and fills 2,
   * and a third throws.
   */
  public void addFieldValue(Object value) throws InvalidDataException {
    if (value == null)
      throw new IllegalArgumentException("value is null");

    if (!sequential)
      throw new IllegalStateException("addFieldValue(Object) is only legal in sequential mode");

    while ((nextIndex < values.length) && (infoElements[nextIndex] == null))
      nextIndex++;

    if (nextIndex >= values.length)
      throw new InvalidDataException("Values for all fields have been set");

    verifyDataType(nextIndex, value);
    values[nextIndex] = value;
    nextIndex++;
  }

  /**
   * In sequential mode the id must match the next non-padding field. In keyed mode the value goes
   * to the first unset field with that id.
   */
  public void addFieldValue(InfoElementId id, Object value) throws InvalidDataException {
    if (id == null)
      throw new IllegalArgumentException("id is null");
    if (value == null)
      throw new IllegalArgumentException("value is null");

    if (sequential) {
      while ((nextIndex < values.length) && (infoElements[nextIndex] == null))
        nextIndex++;

      if (nextIndex >= values.length)
        throw new InvalidDataException("Values for all fields have been set");
      if (!infoElements[nextIndex].getId().equals(id))
        throw new IllegalStateException(String.format("sequential mode; next inserted field must be %s but was %s", infoElements[nextIndex].getId(), id));

      verifyDataType(nextIndex, value);
      values[nextIndex] = value;
      nextIndex++;
    } else {
      int[] fieldIndexes = indexMap.get(id);

      if (fieldIndexes == null)
        throw new InvalidDataException(String.format("Field %s is not found in template", id));

      // For an id at indexes [2, 5], the first call fills 2, the second fills 5 and a third finds
      // both set and throws.
      for (int i = 0, len = fieldIndexes.length; i < len; i++) {
        int fieldIndex = fieldIndexes[i];
        if (values[fieldIndex] == null) {
          verifyDataType(fieldIndex, value);
          values[fieldIndex] = value;
          return;
        }
      }

      throw new InvalidDataException(String.format("Value for field %s is already set", id));
    }
  }

  /**
   * In keyed mode any index may be set, and a set value is overwritten. In sequential mode the
   * index must equal the cursor after padding is skipped.
   */
  public void setFieldValue(int fieldIndex, Object value) throws InvalidDataException, IndexOutOfBoundsException {
    if (value == null)
      throw new IllegalArgumentException("value is null");
    if ((fieldIndex < 0) || (fieldIndex >= fields.length))
      throw new IndexOutOfBoundsException(String.format("Field index must be between 0 and %d.", fields.length - 1));

    if (sequential) {
      while ((nextIndex < values.length) && (infoElements[nextIndex] == null))
        nextIndex++;

      if (fieldIndex != nextIndex)
        throw new IllegalStateException(String.format("sequential mode; next insertion index must be %s but was %s", nextIndex, fieldIndex));
    }

    verifyDataType(fieldIndex, value);
    values[fieldIndex] = value;

    if (sequential)
      nextIndex++;
  }

  /**
   * Compares the value's runtime class with the Java class of the field's data type, so a subclass
   * instance is accepted.
   */
  private void verifyDataType(int fieldIndex, Object value) throws InvalidDataException {
    if (value == null)
      throw new IllegalArgumentException("value is null");

    InfoElement<?> infoElement = infoElements[fieldIndex];
    Class<?> dataType = infoElement.getFieldDataType().getDataType();
    if (!dataType.isAssignableFrom(value.getClass()))
      throw new InvalidDataException(String.format("Expected %s for data type of value but was %s.", dataType, value.getClass().getName()));
  }

  public DataRecord build(BandPath<String, ExporterId> bandPath, long time) throws InvalidDataException {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    return build(bandPath, time, null, null);
  }

  public DataRecord build(BandPath<String, ExporterId> bandPath, long time, Long uptime) throws InvalidDataException {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    return build(bandPath, time, uptime, null);
  }

  public DataRecord build(BandPath<String, ExporterId> bandPath, long time, Long uptime, Long systemTime) throws InvalidDataException {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    // Encodes with clear set to true, so the builder's values are reset before the record is
    // interpreted.
    return DataRecord.interpret(template, build(true), bandPath, time, uptime, systemTime);
  }

  public DataRecordStruct buildStruct() throws InvalidDataException {
    return buildStruct(true);
  }

  /**
   * Encodes once; the returned struct captures that buffer and this builder's template. Its
   * createDataRecord rethrows InvalidDataException unchecked.
   */
  public DataRecordStruct buildStruct(boolean clear) throws InvalidDataException {
    ImmutableByteBuffer buffer = build(clear);

    return new DataRecordStruct() {
      @Override
      public FlowVersion getFlowVersion() {
        return template.getFlowVersion();
      }

      @Override
      public boolean isTemplate() {
        return false;
      }

      @Override
      public boolean isOptions() {
        return template.isOptions();
      }

      @Override
      public SetType getSetType() {
        return isOptions() ? SetType.OPTIONS_RECORD : SetType.FLOW_RECORD;
      }

      @Override
      public int getSetId() {
        return template.getTemplateId();
      }

      @Override
      public ImmutableByteBuffer getBuffer() {
        return buffer;
      }

      @Override
      public DataRecord createDataRecord(BandPath<String, ExporterId> bandPath, long time, Long uptime, Long systemTime) {
        if (bandPath == null)
          throw new IllegalArgumentException("bandPath is null");
        try {
          return DataRecord.interpret(template, buffer, bandPath, time, uptime, systemTime);
        } catch (InvalidDataException ide) {
          throw new RuntimeException("unexpected failure creating data record", ide);
        }
      }
    };
  }

  public ImmutableByteBuffer build() throws InvalidDataException {
    return build(true);
  }

  /**
   * A fixed record length gets a new buffer of exactly that size on every call. Otherwise the
   * shared expandable buffer is reset and reused.
   */
  public ImmutableByteBuffer build(boolean clear) throws InvalidDataException {
    if (recordLength != null) {
      ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder(recordLength);
      build(buffer);
      if (clear)
        clear();
      return buffer.freeze();
    } else {
      if (tempBuildBuffer == null) {
        tempBuildBuffer = new ArrayExpandableByteBuffer();
      } else {
        // Rewinds the cursor before clearing so the new record is written from offset 0.
        tempBuildBuffer.position(0);
        tempBuildBuffer.clear();
      }
      build(tempBuildBuffer);
      if (clear)
        clear();
      return tempBuildBuffer.toImmutableByteBuffer();
    }
  }

  /**
   * Writes every field in template order: zeros for padding, and otherwise an optional length
   * prefix followed by the encoded value. An unset non-padding field aborts the build.
   */
  private void build(CursorByteBuffer buffer) throws InvalidDataException {
    int fieldCount = values.length;
    for (int index = 0; index < fieldCount; index++) {
      InfoElement<?> infoElement = infoElements[index];

      if (infoElement == null) { // padding field
        for (int i = fields[index].getLength(); i > 0; i--)
          buffer.putByte(0);
      } else {
        Object value = values[index];
        if (value == null)
          throw new InvalidDataException(String.format("Values for some fields have not been set (field index = %,d, info element id = %s)", index, fields[index].getInfoElementId()));
        FieldDataType dataType = infoElement.getFieldDataType();
        Integer specifiedLength = fields[index].getLength();
        // A field length fixed by the template wins; otherwise the data type derives the length
        // from the value.
        int actualLength = (specifiedLength != null) ? specifiedLength : dataType.getLength(value);
        // The length must fit in 16 bits, e.g. 70000 is rejected.
        if ((actualLength & ~0xFFFF) != 0)
          throw new InvalidDataException("invalid length: " + actualLength);
        // Variable-length fields get a prefix: a length below 255 takes one byte (20 is written as
        // 20), and 255 or more takes the marker byte 255 then a two-byte length (300 becomes 255
        // followed by 300 as a short).
        if (specifiedLength == null) {
          if (actualLength < 255) {
            buffer.putByte(actualLength);
          } else {
            buffer.putByte(255);
            buffer.putShort(actualLength);
          }
        }
        dataType.writeFieldValue(buffer, value, actualLength);
      }
    }
  }

  /**
   * Resets the values and the sequential cursor; the reusable build buffer is kept.
   */
  public void clear() {
    Arrays.fill(values, null);
    nextIndex = 0;
  }

}
