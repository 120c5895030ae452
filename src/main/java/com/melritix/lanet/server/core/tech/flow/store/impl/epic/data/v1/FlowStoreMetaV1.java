/*
 * Holds four mutable counters, for flow templates, flow records, options templates and options
 * records, and writes them to or reads them from a fixed 16-byte layout of four ints. Counters
 * start from the constructor values and grow through the add methods, and copy gives an
 * independent snapshot. No per-template data is kept: isTemplatesIndexed is false and every
 * template-filter query returns null, while the options record count is reported reliable. The add
 * methods are unsynchronized, as the NotThreadSafe annotation states.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v1;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.epic.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.FlowStoreMeta;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class FlowStoreMetaV1 implements FlowStoreMeta {

  /**
   * Non-negative when built by the checking constructor; the add methods apply no sign or overflow
   * check.
   */
  private int flowTemplateCount;
  private int flowRecordCount;
  private int optionsTemplateCount;
  private int optionsRecordCount;

  /**
   * All four counters start at zero.
   */
  public FlowStoreMetaV1() {
  }

  public FlowStoreMetaV1(int flowTemplateCount, int flowRecordCount, int optionsTemplateCount, int optionsRecordCount) {
    // These checks also run on every value read by fromBytes, so a negative stored count fails
    // there.
    if (flowTemplateCount < 0) {
      throw new IllegalArgumentException("flowTemplateCount is negative");
    }
    if (flowRecordCount < 0) {
      throw new IllegalArgumentException("flowRecordCount is negative");
    }
    if (optionsTemplateCount < 0) {
      throw new IllegalArgumentException("optionsTemplateCount is negative");
    }
    if (optionsRecordCount < 0) {
      throw new IllegalArgumentException("optionsRecordCount is negative");
    }

    this.flowTemplateCount = flowTemplateCount;
    this.flowRecordCount = flowRecordCount;
    this.optionsTemplateCount = optionsTemplateCount;
    this.optionsRecordCount = optionsRecordCount;
  }

  @Override
  public boolean isOptionsRecordCountReliable() {
    return true;
  }

  /**
   * A negative count lowers the total, and a counter that goes below zero is still written by
   * toBytes but cannot be read back by fromBytes.
   */
  public void addFlowTemplateCount(int count) {
    flowTemplateCount += count;
  }

  public void addFlowRecordCount(int count) {
    flowRecordCount += count;
  }

  public void addOptionsTemplateCount(int count) {
    optionsTemplateCount += count;
  }

  public void addOptionsRecordCount(int count) {
    optionsRecordCount += count;
  }

  @Override
  public int getFlowTemplateCount() {
    return flowTemplateCount;
  }

  @Override
  public int getFlowRecordCount() {
    return flowRecordCount;
  }

  @Override
  public int getOptionsTemplateCount() {
    return optionsTemplateCount;
  }

  @Override
  public int getOptionsRecordCount() {
    return optionsRecordCount;
  }

  @Override
  public boolean isTemplatesIndexed() {
    // With no index, the four filter queries below return null rather than an answer.
    return false;
  }

  @Override
  public Boolean hasTemplateRecord(TemplateFilter templateFilter) {
    return null;
  }

  @Override
  public Boolean hasDataRecord(TemplateFilter templateFilter) {
    return null;
  }

  @Override
  public Integer getTemplateRecordCount(TemplateFilter templateFilter) {
    return null;
  }

  @Override
  public Integer getDataRecordCount(TemplateFilter templateFilter) {
    return null;
  }

  public int getTotalCount() {
    // Plain int sum, so very large counts wrap around.
    return flowTemplateCount + flowRecordCount + optionsTemplateCount + optionsRecordCount;
  }

  /**
   * The copy shares no state, so later add calls on either object do not affect the other.
   */
  public FlowStoreMetaV1 copy() {
    return new FlowStoreMetaV1(flowTemplateCount, flowRecordCount, optionsTemplateCount, optionsRecordCount);
  }

  public static int getSerializedSize() {
    // 32 / 8 * 4 = 16 bytes, matching the four putInt calls in toBytes.
    return Integer.SIZE / Byte.SIZE * 4;
  }

  /**
   * Field order here must match the read order in fromBytes, or counts would be swapped on load.
   */
  public void toBytes(CursorByteBuffer buffer) {
    buffer.putInt(flowTemplateCount);
    buffer.putInt(flowRecordCount);
    buffer.putInt(optionsTemplateCount);
    buffer.putInt(optionsRecordCount);
  }

  public static FlowStoreMetaV1 fromBytes(ByteBuffer buffer) throws SerializationException {
    try {
      CursorByteBuffer cursor = buffer.cursor();
      // Reads back in toBytes order: flow templates, flow records, options templates, options
      // records.
      int flowTemplateCount = cursor.getInt();
      int flowRecordCount = cursor.getInt();
      int optionsTemplateCount = cursor.getInt();
      int optionsRecordCount = cursor.getInt();
      // Trailing bytes are rejected: a 20-byte buffer leaves the cursor at 16, not 20, and fails
      // here.
      if (cursor.position() != cursor.length()) {
        throw new InvalidDataException(String.format("did not consume entire buffer; %,d != %,d", cursor.position(), cursor.length()));
      }
      return new FlowStoreMetaV1(flowTemplateCount, flowRecordCount, optionsTemplateCount, optionsRecordCount);
    } catch (Exception e) {
      throw new SerializationException("", e);
    }
  }

  @Override
  public String toString() {
    return "FlowStoreMetaV1[" +
        "flowTemplateCount=" +
        flowTemplateCount +
        "," +
        "flowRecordCount=" +
        flowRecordCount +
        "," +
        "optionsTemplateCount=" +
        optionsTemplateCount +
        "," +
        "optionsRecordCount=" +
        optionsRecordCount +
        "]";
  }
}
