/*
 * Holds one protobuf message made of two repeated lists of ReportTask entries (field numbers 1 and
 * 3) and one boolean (field 2), and supports reading, building, serializing and parsing it.
 * Parsing enters through the static PARSER, whose parsePartialFrom runs the stream constructor;
 * that constructor reads tag by tag into fresh lists and freezes them in its finally block.
 * Building runs the other way: the nested Builder keeps each repeated field either as a plain list
 * or as a lazily created RepeatedFieldBuilderV3, records list ownership in bitField0_, and
 * buildPartial hands frozen lists to a new message. Serialization walks fields in number order and
 * caches the byte count in memoizedSize, and hashCode caches its result in memoizedHashCode.
 */
package com.melritix.analytics_api.request_handler.v3;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code liveaction.analytics_api.request_handler.v3.WatchReportTasksResponse}
 */
public  final class WatchReportTasksResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.request_handler.v3.WatchReportTasksResponse)
    WatchReportTasksResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use WatchReportTasksResponse.newBuilder() to construct.
  private WatchReportTasksResponse(GeneratedMessageV3.Builder<?> builder) {
    // Leaves the list fields unset; buildPartial assigns every field on the result right after
    // this returns, so the object is not usable until then.
    super(builder);
  }
  private WatchReportTasksResponse() {
    // Starts both lists as the shared immutable empty list, so getters on the default instance, or
    // on a parsed message that lacked a field, see an empty list and never null.
    existingTasks_ = java.util.Collections.emptyList();
    reportTasks_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the base class a blank instance built through the no-argument constructor, with empty
    // lists and a false flag.
    return new WatchReportTasksResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private WatchReportTasksResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first so any field missing from the input keeps its empty
    // default.
    this();
    if (extensionRegistry == null) {
      // A null registry is rejected before any byte is read.
      throw new NullPointerException();
    }
    // Bit 0x1 records that existingTasks_ has been swapped for a private ArrayList during this
    // parse, and bit 0x2 does the same for reportTasks_; the defaults are immutable, so the first
    // entry of each field needs a new list.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (number << 3) | type: 10 is field 1
        // length-delimited (1<<3|2), 16 is field 2 as a varint (2<<3|0), 26 is field 3
        // length-delimited (3<<3|2), and 0 marks the end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Tags this message does not know are kept in unknownFields so they are written back
            // out later; a false return, as for an end-group tag, stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              // The first field-1 entry replaces the empty default with a new list; later entries,
              // even if other fields come between them, are appended in the order they arrive.
              existingTasks_ = new java.util.ArrayList<ReportTask>();
              mutable_bitField0_ |= 0x00000001;
            }
            existingTasks_.add(
                input.readMessage(ReportTask.parser(), extensionRegistry));
            break;
          }
          case 16: {

            // Each occurrence overwrites the last, so if field 2 appears twice the later value
            // wins.
            hasMoreExistingTasks_ = input.readBool();
            break;
          }
          case 26: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              reportTasks_ = new java.util.ArrayList<ReportTask>();
              mutable_bitField0_ |= 0x00000002;
            }
            reportTasks_.add(
                input.readMessage(ReportTask.parser(), extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so a caller can still reach the entries read before the
      // failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O error is wrapped in the protobuf exception type, carrying the partial
      // message the same way.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // The finally block runs on success and on failure alike, so even an unfinished message gets
      // unmodifiable lists and a built unknown-field set.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        existingTasks_ = java.util.Collections.unmodifiableList(existingTasks_);
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        reportTasks_ = java.util.Collections.unmodifiableList(reportTasks_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds reflective field access to this class and its Builder on first use; later calls reuse
    // the bound table.
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            WatchReportTasksResponse.class, Builder.class);
  }

  public static final int EXISTING_TASKS_FIELD_NUMBER = 1;
  /**
   * Set once by the parser or by buildPartial and not changed afterwards; getters hand it out
   * without copying.
   */
  private List<ReportTask> existingTasks_;
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
   */
  @Override
  public List<ReportTask> getExistingTasksList() {
    // Returns the stored list itself, not a copy, so callers must treat it as read-only.
    return existingTasks_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
   */
  @Override
  public java.util.List<? extends ReportTaskOrBuilder>
      getExistingTasksOrBuilderList() {
    return existingTasks_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
   */
  @Override
  public int getExistingTasksCount() {
    return existingTasks_.size();
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
   */
  @Override
  public ReportTask getExistingTasks(int index) {
    // Throws IndexOutOfBoundsException unless 0 <= index < getExistingTasksCount().
    return existingTasks_.get(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
   */
  @Override
  public ReportTaskOrBuilder getExistingTasksOrBuilder(
      int index) {
    return existingTasks_.get(index);
  }

  public static final int HAS_MORE_EXISTING_TASKS_FIELD_NUMBER = 2;
  /**
   * Defaults to false when the field is absent from the input or was never set.
   */
  private boolean hasMoreExistingTasks_;
  /**
   * <code>bool has_more_existing_tasks = 2;</code>
   */
  @Override
  public boolean getHasMoreExistingTasks() {
    return hasMoreExistingTasks_;
  }

  public static final int REPORT_TASKS_FIELD_NUMBER = 3;
  private List<ReportTask> reportTasks_;
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
   */
  @Override
  public List<ReportTask> getReportTasksList() {
    return reportTasks_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
   */
  @Override
  public java.util.List<? extends ReportTaskOrBuilder>
      getReportTasksOrBuilderList() {
    return reportTasks_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
   */
  @Override
  public int getReportTasksCount() {
    return reportTasks_.size();
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
   */
  @Override
  public ReportTask getReportTasks(int index) {
    return reportTasks_.get(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
   */
  @Override
  public ReportTaskOrBuilder getReportTasksOrBuilder(
      int index) {
    return reportTasks_.get(index);
  }

  /**
   * Caches the initialization check: -1 means not yet checked, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message declares no required fields, so the check can only pass; the cached 1 is
    // returned on every later call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
      throws java.io.IOException {
    // Writes each existing task as its own field-1 entry in list order, so the reader rebuilds the
    // list in the same order.
    for (int i = 0; i < existingTasks_.size(); i++) {
      output.writeMessage(1, existingTasks_.get(i));
    }
    // A false flag is the default and is not written, so a false flag and an absent flag produce
    // the same bytes.
    if (hasMoreExistingTasks_ != false) {
      output.writeBool(2, hasMoreExistingTasks_);
    }
    for (int i = 0; i < reportTasks_.size(); i++) {
      output.writeMessage(3, reportTasks_.get(i));
    }
    // Unknown fields are written last, so fields read but not understood survive a parse and write
    // round trip.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed; the message does not change after construction, so the first
    // result stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < existingTasks_.size(); i++) {
      // Each entry costs its tag, a length prefix and its body: a ReportTask whose body is 5 bytes
      // adds 1 + 1 + 5 = 7 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, existingTasks_.get(i));
    }
    if (hasMoreExistingTasks_ != false) {
      // A true flag adds 2 bytes, one tag byte (16) and one value byte.
      size += CodedOutputStream
        .computeBoolSize(2, hasMoreExistingTasks_);
    }
    for (int i = 0; i < reportTasks_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(3, reportTasks_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof WatchReportTasksResponse)) {
      // Objects of any other type are handed to the base class comparison.
      return super.equals(obj);
    }
    WatchReportTasksResponse other = (WatchReportTasksResponse) obj;

    // List equality is element by element and in order, so the same tasks in a different order
    // make the messages unequal.
    if (!getExistingTasksList()
        .equals(other.getExistingTasksList())) return false;
    if (getHasMoreExistingTasks()
        != other.getHasMoreExistingTasks()) return false;
    if (!getReportTasksList()
        .equals(other.getReportTasksList())) return false;
    // Unknown fields also count, so two messages carrying different unrecognized data are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means the hash has not been computed yet.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from the descriptor hash, then mixes each field as 37 * hash + field number followed
    // by 53 * hash + value hash; empty lists are skipped, so an empty list hashes the same as an
    // absent one, matching equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (getExistingTasksCount() > 0) {
      hash = (37 * hash) + EXISTING_TASKS_FIELD_NUMBER;
      hash = (53 * hash) + getExistingTasksList().hashCode();
    }
    hash = (37 * hash) + HAS_MORE_EXISTING_TASKS_FIELD_NUMBER;
    // hashBoolean yields 1231 for true and 1237 for false, the same as Boolean.hashCode.
    hash = (53 * hash) + Internal.hashBoolean(
        getHasMoreExistingTasks());
    if (getReportTasksCount() > 0) {
      hash = (37 * hash) + REPORT_TASKS_FIELD_NUMBER;
      hash = (53 * hash) + getReportTasksList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static WatchReportTasksResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each byte-based overload passes the whole input to PARSER and throws
    // InvalidProtocolBufferException when the bytes are malformed.
    return PARSER.parseFrom(data);
  }
  public static WatchReportTasksResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WatchReportTasksResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WatchReportTasksResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WatchReportTasksResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WatchReportTasksResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WatchReportTasksResponse parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream overloads go through parseWithIOException so a plain
    // I/O failure reaches the caller as an IOException and not wrapped in the protobuf exception.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static WatchReportTasksResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static WatchReportTasksResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length first and then exactly that many bytes, so several messages can follow
    // each other in one stream; at a clean end of stream it returns null.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static WatchReportTasksResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static WatchReportTasksResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static WatchReportTasksResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns a fresh empty Builder without merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(WatchReportTasksResponse prototype) {
    // Copies the prototype's lists, flag and unknown fields into the new builder through
    // mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance holds nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified when this builder changes, which is how a builder nested inside
    // another builder marks the outer one dirty.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.request_handler.v3.WatchReportTasksResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.request_handler.v3.WatchReportTasksResponse)
      WatchReportTasksResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WatchReportTasksResponse.class, Builder.class);
    }

    // Construct using com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime switch is on, both repeated fields start in field-builder mode at once;
      // otherwise they stay plain lists until a nested builder is first requested.
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getExistingTasksFieldBuilder();
        getReportTasksFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // The base clear resets unknown fields; the fields of this message are reset below.
      super.clear();
      if (existingTasksBuilder_ == null) {
        // In plain-list mode the field goes back to the shared empty list and its ownership bit is
        // cleared, so the next write copies first; in field-builder mode the builder is emptied in
        // place and kept.
        existingTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        existingTasksBuilder_.clear();
      }
      hasMoreExistingTasks_ = false;

      if (reportTasksBuilder_ == null) {
        reportTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        reportTasksBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_descriptor;
    }

    @Override
    public WatchReportTasksResponse getDefaultInstanceForType() {
      return WatchReportTasksResponse.getDefaultInstance();
    }

    @Override
    public WatchReportTasksResponse build() {
      // Since isInitialized cannot fail for this message, build and buildPartial give the same
      // result.
      WatchReportTasksResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public WatchReportTasksResponse buildPartial() {
      WatchReportTasksResponse result = new WatchReportTasksResponse(this);
      int from_bitField0_ = bitField0_;
      if (existingTasksBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          // Freezes the list and clears the bit, so the built message and this builder share one
          // frozen list; a later add sees the bit clear and copies first. Example: add A, build
          // message M, add B: the builder now holds [A, B] while M still holds [A].
          existingTasks_ = java.util.Collections.unmodifiableList(existingTasks_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.existingTasks_ = existingTasks_;
      } else {
        // The field builder produces a list of built ReportTask messages for the result.
        result.existingTasks_ = existingTasksBuilder_.build();
      }
      result.hasMoreExistingTasks_ = hasMoreExistingTasks_;
      if (reportTasksBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          reportTasks_ = java.util.Collections.unmodifiableList(reportTasks_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.reportTasks_ = reportTasks_;
      } else {
        result.reportTasks_ = reportTasksBuilder_.build();
      }
      // Marks the builder clean so the next change notifies the parent again.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      // These reflective setters and clearers defer to the base class, which reaches fields
      // through the accessor table from internalGetFieldAccessorTable.
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A message of this same type takes the typed merge below; any other message is merged field
      // by field by descriptor in the base class.
      if (other instanceof WatchReportTasksResponse) {
        return mergeFrom((WatchReportTasksResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(WatchReportTasksResponse other) {
      // Only the default instance itself is skipped; a different empty instance runs the rest and
      // adds nothing but still calls onChanged.
      if (other == WatchReportTasksResponse.getDefaultInstance()) return this;
      if (existingTasksBuilder_ == null) {
        // Entries from other are appended after this builder's own entries.
        if (!other.existingTasks_.isEmpty()) {
          if (existingTasks_.isEmpty()) {
            // With nothing of its own, the builder adopts other's list without copying and clears
            // the bit, so a later write copies it before changing it and other is left untouched.
            existingTasks_ = other.existingTasks_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise the list is made private and other's entries are appended. Example: [A]
            // merged with [B, C] gives [A, B, C].
            ensureExistingTasksIsMutable();
            existingTasks_.addAll(other.existingTasks_);
          }
          onChanged();
        }
      } else {
        if (!other.existingTasks_.isEmpty()) {
          // An empty field builder is thrown away and other's list adopted directly, the same as
          // in plain-list mode; a field builder is made again only when the runtime switch
          // requires one.
          if (existingTasksBuilder_.isEmpty()) {
            existingTasksBuilder_.dispose();
            existingTasksBuilder_ = null;
            existingTasks_ = other.existingTasks_;
            bitField0_ = (bitField0_ & ~0x00000001);
            existingTasksBuilder_ =
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getExistingTasksFieldBuilder() : null;
          } else {
            // A non-empty field builder appends each of other's messages after its own.
            existingTasksBuilder_.addAllMessages(other.existingTasks_);
          }
        }
      }
      // Only a true flag is copied, so merging never turns a true flag back to false. Example:
      // this true, other false: the result stays true.
      if (other.getHasMoreExistingTasks() != false) {
        setHasMoreExistingTasks(other.getHasMoreExistingTasks());
      }
      if (reportTasksBuilder_ == null) {
        if (!other.reportTasks_.isEmpty()) {
          if (reportTasks_.isEmpty()) {
            reportTasks_ = other.reportTasks_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureReportTasksIsMutable();
            reportTasks_.addAll(other.reportTasks_);
          }
          onChanged();
        }
      } else {
        if (!other.reportTasks_.isEmpty()) {
          if (reportTasksBuilder_.isEmpty()) {
            reportTasksBuilder_.dispose();
            reportTasksBuilder_ = null;
            reportTasks_ = other.reportTasks_;
            bitField0_ = (bitField0_ & ~0x00000002);
            reportTasksBuilder_ =
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getReportTasksFieldBuilder() : null;
          } else {
            reportTasksBuilder_.addAllMessages(other.reportTasks_);
          }
        }
      }
      // Unknown fields from other are merged in as well, so they are not lost through a merge.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No required fields exist, so a builder is complete in any state.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      WatchReportTasksResponse parsedMessage = null;
      try {
        // Reads the whole message with no required-field check.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse failure the partly read message is taken from the exception and merged in the
        // finally block before the exception propagates. Example: if the stream breaks after two
        // tasks, those two tasks are added here and the caller still gets the error.
        parsedMessage = (WatchReportTasksResponse) e.getUnfinishedMessage();
        // If the failure came from the stream, the underlying IOException is thrown instead of the
        // protobuf wrapper.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 means existingTasks_ is a private ArrayList this builder may change in place, and
     * bit 0x2 means the same for reportTasks_; a clear bit means the list may be shared (the empty
     * default, another message's list or one handed to a built message) and must be copied first.
     */
    private int bitField0_;

    private List<ReportTask> existingTasks_ = java.util.Collections.emptyList();
    private void ensureExistingTasksIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        // Copies the current entries into a new ArrayList and claims ownership, so any list shared
        // with others is never changed.
        existingTasks_ = new java.util.ArrayList<ReportTask>(existingTasks_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Stays null until a nested builder is requested; after that it holds the entries and
     * existingTasks_ is null, so at any time exactly one of the two carries the data.
     */
    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder> existingTasksBuilder_;

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public List<ReportTask> getExistingTasksList() {
      if (existingTasksBuilder_ == null) {
        // Wraps the list so a caller cannot change it past the copy-on-write check.
        return java.util.Collections.unmodifiableList(existingTasks_);
      } else {
        return existingTasksBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public int getExistingTasksCount() {
      if (existingTasksBuilder_ == null) {
        return existingTasks_.size();
      } else {
        return existingTasksBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public ReportTask getExistingTasks(int index) {
      if (existingTasksBuilder_ == null) {
        return existingTasks_.get(index);
      } else {
        return existingTasksBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder setExistingTasks(
        int index, ReportTask value) {
      if (existingTasksBuilder_ == null) {
        // In plain-list mode a null value is rejected before the list is touched.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureExistingTasksIsMutable();
        // Replaces the entry at index, which must lie in 0..count-1.
        existingTasks_.set(index, value);
        onChanged();
      } else {
        existingTasksBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder setExistingTasks(
        int index, ReportTask.Builder builderForValue) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        // The builder is built right away, so later changes to builderForValue do not show up in
        // this list.
        existingTasks_.set(index, builderForValue.build());
        onChanged();
      } else {
        existingTasksBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder addExistingTasks(ReportTask value) {
      if (existingTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureExistingTasksIsMutable();
        existingTasks_.add(value);
        onChanged();
      } else {
        existingTasksBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder addExistingTasks(
        int index, ReportTask value) {
      if (existingTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureExistingTasksIsMutable();
        // Entries at and after index shift one place right; index may equal the count to append at
        // the end.
        existingTasks_.add(index, value);
        onChanged();
      } else {
        existingTasksBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder addExistingTasks(
        ReportTask.Builder builderForValue) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        existingTasks_.add(builderForValue.build());
        onChanged();
      } else {
        existingTasksBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder addExistingTasks(
        int index, ReportTask.Builder builderForValue) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        existingTasks_.add(index, builderForValue.build());
        onChanged();
      } else {
        existingTasksBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder addAllExistingTasks(
        Iterable<? extends ReportTask> values) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        // Appends every element of values in iteration order after making the list private.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, existingTasks_);
        onChanged();
      } else {
        existingTasksBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder clearExistingTasks() {
      if (existingTasksBuilder_ == null) {
        // Goes back to the shared empty list instead of emptying the current one, since that list
        // may be shared with a built message.
        existingTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        existingTasksBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public Builder removeExistingTasks(int index) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        // Entries after index shift one place left.
        existingTasks_.remove(index);
        onChanged();
      } else {
        existingTasksBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public ReportTask.Builder getExistingTasksBuilder(
        int index) {
      // Switches this field to field-builder mode for the rest of this builder's life, then
      // returns the live builder of that entry; edits to it show up in this list.
      return getExistingTasksFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public ReportTaskOrBuilder getExistingTasksOrBuilder(
        int index) {
      if (existingTasksBuilder_ == null) {
        return existingTasks_.get(index);
      } else {
        return existingTasksBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public List<? extends ReportTaskOrBuilder>
         getExistingTasksOrBuilderList() {
      if (existingTasksBuilder_ != null) {
        return existingTasksBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(existingTasks_);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public ReportTask.Builder addExistingTasksBuilder() {
      // Appends an entry that starts as the ReportTask default and returns its builder, so the
      // caller fills it in place.
      return getExistingTasksFieldBuilder().addBuilder(
          ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public ReportTask.Builder addExistingTasksBuilder(
        int index) {
      return getExistingTasksFieldBuilder().addBuilder(
          index, ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask existing_tasks = 1;</code>
     */
    public List<ReportTask.Builder>
         getExistingTasksBuilderList() {
      return getExistingTasksFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder>
        getExistingTasksFieldBuilder() {
      if (existingTasksBuilder_ == null) {
        // Passes the current entries, whether this builder owns them, the parent link and the
        // clean state, then drops the plain list so no stale copy is left behind.
        existingTasksBuilder_ = new RepeatedFieldBuilderV3<
            ReportTask, ReportTask.Builder, ReportTaskOrBuilder>(
                existingTasks_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        existingTasks_ = null;
      }
      return existingTasksBuilder_;
    }

    private boolean hasMoreExistingTasks_ ;
    /**
     * <code>bool has_more_existing_tasks = 2;</code>
     */
    public boolean getHasMoreExistingTasks() {
      return hasMoreExistingTasks_;
    }
    /**
     * <code>bool has_more_existing_tasks = 2;</code>
     */
    public Builder setHasMoreExistingTasks(boolean value) {
      
      // Stores the value as given, false included, and notifies any parent builder.
      hasMoreExistingTasks_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool has_more_existing_tasks = 2;</code>
     */
    public Builder clearHasMoreExistingTasks() {
      
      // Back to the default false, which writeTo then leaves out of the output.
      hasMoreExistingTasks_ = false;
      onChanged();
      return this;
    }

    /**
     * Works like existingTasks_, using ownership bit 0x2.
     */
    private List<ReportTask> reportTasks_ = java.util.Collections.emptyList();
    private void ensureReportTasksIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        // Copies before the first change so a list shared with a built message or with another
        // message is left alone.
        reportTasks_ = new java.util.ArrayList<ReportTask>(reportTasks_);
        bitField0_ |= 0x00000002;
       }
    }

    /**
     * Null until a nested builder for report tasks is requested; once created, reportTasks_ is
     * null and all access goes through it.
     */
    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder> reportTasksBuilder_;

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public List<ReportTask> getReportTasksList() {
      if (reportTasksBuilder_ == null) {
        // Read-only view, so changes must go through the setters and their copy-on-write step.
        return java.util.Collections.unmodifiableList(reportTasks_);
      } else {
        return reportTasksBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public int getReportTasksCount() {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.size();
      } else {
        return reportTasksBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public ReportTask getReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);
      } else {
        return reportTasksBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder setReportTasks(
        int index, ReportTask value) {
      if (reportTasksBuilder_ == null) {
        // Null values are rejected in plain-list mode before the list is copied or changed.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureReportTasksIsMutable();
        reportTasks_.set(index, value);
        onChanged();
      } else {
        reportTasksBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder setReportTasks(
        int index, ReportTask.Builder builderForValue) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // Stores a snapshot of builderForValue taken now; later edits to that builder are not seen
        // here.
        reportTasks_.set(index, builderForValue.build());
        onChanged();
      } else {
        reportTasksBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder addReportTasks(ReportTask value) {
      if (reportTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureReportTasksIsMutable();
        reportTasks_.add(value);
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder addReportTasks(
        int index, ReportTask value) {
      if (reportTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureReportTasksIsMutable();
        // Entries from index on shift right; an index equal to the count appends at the end.
        reportTasks_.add(index, value);
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder addReportTasks(
        ReportTask.Builder builderForValue) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        reportTasks_.add(builderForValue.build());
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder addReportTasks(
        int index, ReportTask.Builder builderForValue) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        reportTasks_.add(index, builderForValue.build());
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder addAllReportTasks(
        Iterable<? extends ReportTask> values) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // Makes the list private, then appends every element of values in iteration order.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, reportTasks_);
        onChanged();
      } else {
        reportTasksBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder clearReportTasks() {
      if (reportTasksBuilder_ == null) {
        // Resets to the shared empty list and clears ownership, so the next write starts a fresh
        // private list.
        reportTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        reportTasksBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public Builder removeReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // Entries after index shift left by one.
        reportTasks_.remove(index);
        onChanged();
      } else {
        reportTasksBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public ReportTask.Builder getReportTasksBuilder(
        int index) {
      // Puts report tasks into field-builder mode from here on and returns the live builder of
      // that entry.
      return getReportTasksFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public ReportTaskOrBuilder getReportTasksOrBuilder(
        int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);
      } else {
        return reportTasksBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public List<? extends ReportTaskOrBuilder>
         getReportTasksOrBuilderList() {
      if (reportTasksBuilder_ != null) {
        return reportTasksBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(reportTasks_);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public ReportTask.Builder addReportTasksBuilder() {
      // Appends a default-valued entry and returns its builder for editing in place.
      return getReportTasksFieldBuilder().addBuilder(
          ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public ReportTask.Builder addReportTasksBuilder(
        int index) {
      return getReportTasksFieldBuilder().addBuilder(
          index, ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 3;</code>
     */
    public List<ReportTask.Builder>
         getReportTasksBuilderList() {
      return getReportTasksFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder>
        getReportTasksFieldBuilder() {
      if (reportTasksBuilder_ == null) {
        // Hands over the entries and ownership bit 0x2, then clears reportTasks_ so only the field
        // builder holds the data.
        reportTasksBuilder_ = new RepeatedFieldBuilderV3<
            ReportTask, ReportTask.Builder, ReportTaskOrBuilder>(
                reportTasks_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        reportTasks_ = null;
      }
      return reportTasksBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the whole set of unknown fields carried by this builder.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Merges the given unknown fields into those already held instead of replacing them.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.request_handler.v3.WatchReportTasksResponse)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.request_handler.v3.WatchReportTasksResponse)
  private static final WatchReportTasksResponse DEFAULT_INSTANCE;
  static {
    // Built with empty lists and a false flag; toBuilder, mergeFrom and every getDefaultInstance
    // call share this one object and compare against it by identity.
    DEFAULT_INSTANCE = new WatchReportTasksResponse();
  }

  public static WatchReportTasksResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parse path in this class ends here: the base parser wraps each kind of input in a
   * CodedInputStream and calls parsePartialFrom.
   */
  private static final Parser<WatchReportTasksResponse>
      PARSER = new AbstractParser<WatchReportTasksResponse>() {
    @Override
    public WatchReportTasksResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // The stream constructor does all of the field decoding and attaches the partial message to
      // any exception it throws.
      return new WatchReportTasksResponse(input, extensionRegistry);
    }
  };

  public static Parser<WatchReportTasksResponse> parser() {
    // Returns the same parser object on every call.
    return PARSER;
  }

  @Override
  public Parser<WatchReportTasksResponse> getParserForType() {
    // Gives base-class code the parser for this type, the same object as parser().
    return PARSER;
  }

  @Override
  public WatchReportTasksResponse getDefaultInstanceForType() {
    // The same shared empty instance that getDefaultInstance returns.
    return DEFAULT_INSTANCE;
  }

}
