/*
 * Holds an ordered list of ReportTask messages under field number 1 and converts it to and from
 * the protobuf wire format. Parsing goes through the static PARSER, which calls the stream
 * constructor to read tagged records until the input ends. Serialization walks the same list in
 * writeTo and getSerializedSize. The nested Builder keeps tasks in a plain list until nested
 * builders are requested, then in a RepeatedFieldBuilderV3, and buildPartial hands the result to a
 * new message. Fields this type does not know are kept while parsing, written back out, and
 * counted in equals and hashCode.
 */
package com.melritix.analytics_api.request_handler.v1;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Protobuf type {@code liveaction_analytics_api.request_handler.v1.ListReportTasksResponse}
 */
public  final class ListReportTasksResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction_analytics_api.request_handler.v1.ListReportTasksResponse)
        ListReportTasksResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ListReportTasksResponse.newBuilder() to construct.
  private ListReportTasksResponse(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private ListReportTasksResponse() {
    // Starting from the shared empty list means the accessors never see null. This constructor
    // builds DEFAULT_INSTANCE and is also the first step of the parsing constructor.
    reportTasks_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ListReportTasksResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private ListReportTasksResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Running the no-arg constructor first leaves reportTasks_ as an empty list, not null, when
    // the stream holds no field 1 records.
    this();
    // A null registry is rejected before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether reportTasks_ has already been swapped for a private ArrayList, so
    // only the first field 1 record allocates.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which is the normal way out of the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // parseUnknownField stores unrecognized records in unknownFields and returns false on
            // an end-group tag, which also stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field number 1 with the length-delimited wire type ((1 << 3) | 2), the
          // encoding used for each embedded ReportTask.
          case 10: {
            // The first record replaces the immutable empty list with an ArrayList, and later
            // records append to it. Records accumulate in stream order and duplicates are kept.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              reportTasks_ = new java.util.ArrayList<ReportTask>();
              mutable_bitField0_ |= 0x00000001;
            }
            reportTasks_.add(
                input.readMessage(ReportTask.parser(), extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so a caller can recover what was
      // read before the failure, as Builder.mergeFrom does.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O error is wrapped in the protobuf exception type and carries the same partial
      // message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // The finally block runs on success and on failure, so even a partial message ends up with
      // an unmodifiable list and built unknown fields. Only an allocated list needs wrapping,
      // because emptyList is already immutable.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        reportTasks_ = java.util.Collections.unmodifiableList(reportTasks_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The message class and its Builder share this descriptor lookup.
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The reflective accessor table is bound to both classes on first use.
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ListReportTasksResponse.class, Builder.class);
  }

  public static final int REPORT_TASKS_FIELD_NUMBER = 1;
  /**
   * This field is never null. It holds the empty list from the constructor, the unmodifiable list
   * after parsing, or the list handed over by Builder.buildPartial.
   */
  private List<ReportTask> reportTasks_;
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  @Override
  public List<ReportTask> getReportTasksList() {
    // Returns the stored list itself. After parsing, that list is an unmodifiable wrapper.
    return reportTasks_;
  }
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  @Override
  public List<? extends ReportTaskOrBuilder>
      getReportTasksOrBuilderList() {
    // Returns the same list, seen through the ReportTaskOrBuilder interface.
    return reportTasks_;
  }
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  @Override
  public int getReportTasksCount() {
    return reportTasks_.size();
  }
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  @Override
  public ReportTask getReportTasks(int index) {
    // An index outside 0 to size-1 throws IndexOutOfBoundsException from List.get.
    return reportTasks_.get(index);
  }
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  @Override
  public ReportTaskOrBuilder getReportTasksOrBuilder(
      int index) {
    return reportTasks_.get(index);
  }

  /**
   * The cached answer is -1 before the first check, 1 once it is known true, and 0 for false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked here, so the first call caches 1 and every call returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Each task is written as its own field 1 record in list order, followed by the unknown
    // fields. An empty list writes only the unknown fields.
    for (int i = 0; i < reportTasks_.size(); i++) {
      output.writeMessage(1, reportTasks_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed. The cached value can be reused because the fields
    // do not change after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < reportTasks_.size(); i++) {
      // computeMessageSize counts the tag, the length prefix and the body. For example, a task
      // with a 5-byte body costs 1 + 1 + 5 = 7 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, reportTasks_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality first tries a same-object shortcut and sends other types to super.equals. It then
    // compares the task lists element by element, order included, and finally the unknown fields.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ListReportTasksResponse)) {
      return super.equals(obj);
    }
    ListReportTasksResponse other = (ListReportTasksResponse) obj;

    if (!getReportTasksList()
        .equals(other.getReportTasksList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A value of 0 means not yet computed. A hash that happens to be 0 is recomputed on each call,
    // but the result stays the same.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // The hash starts at 41 and mixes in the descriptor. It adds the field number and the list
    // hash only when the list is non-empty, then adds the unknown fields last.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (getReportTasksCount() > 0) {
      hash = (37 * hash) + REPORT_TASKS_FIELD_NUMBER;
      hash = (53 * hash) + getReportTasksList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ListReportTasksResponse parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every byte-based parseFrom delegates to PARSER and throws InvalidProtocolBufferException on
    // malformed input.
    return PARSER.parseFrom(data);
  }
  public static ListReportTasksResponse parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ListReportTasksResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ListReportTasksResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ListReportTasksResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ListReportTasksResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ListReportTasksResponse parseFrom(InputStream input)
      throws IOException {
    // The stream variants unwrap the underlying IOException so the caller sees the original I/O
    // error.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ListReportTasksResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ListReportTasksResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    // The delimited form reads a varint length prefix before the message, which lets several
    // messages follow one another on one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ListReportTasksResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ListReportTasksResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ListReportTasksResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder() takes the branch that returns a fresh, empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ListReportTasksResponse prototype) {
    // The prototype is merged into a fresh builder. Because that builder starts empty, mergeFrom
    // takes the prototype's list directly instead of appending to it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent passed here lets changes in this builder be reported to an enclosing builder
    // through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction_analytics_api.request_handler.v1.ListReportTasksResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction_analytics_api.request_handler.v1.ListReportTasksResponse)
      ListReportTasksResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ListReportTasksResponse.class, ListReportTasksResponse.Builder.class);
    }

    // Construct using com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // Only when the alwaysUseFieldBuilders flag is set is the field builder created eagerly.
      // Otherwise the plain list is used until nested builders are asked for.
      if (ListReportTasksResponse.alwaysUseFieldBuilders) {
        getReportTasksFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // In list mode the builder resets to the shared empty list with the ownership bit cleared.
      // An existing field builder is emptied in place and kept.
      if (reportTasksBuilder_ == null) {
        reportTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        reportTasksBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_descriptor;
    }

    @Override
    public ListReportTasksResponse getDefaultInstanceForType() {
      return ListReportTasksResponse.getDefaultInstance();
    }

    @Override
    public ListReportTasksResponse build() {
      // isInitialized always returns true for this message, so build returns the same result as
      // buildPartial.
      ListReportTasksResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ListReportTasksResponse buildPartial() {
      ListReportTasksResponse result = new ListReportTasksResponse(this);
      int from_bitField0_ = bitField0_;
      if (reportTasksBuilder_ == null) {
        // A list the builder owns is wrapped as unmodifiable and the bit is cleared. The next
        // builder mutation then copies the list instead of altering the one now held by result.
        if (((bitField0_ & 0x00000001) != 0)) {
          reportTasks_ = java.util.Collections.unmodifiableList(reportTasks_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.reportTasks_ = reportTasks_;
      } else {
        // The field builder builds each nested ReportTask and returns an immutable list of them.
        result.reportTasks_ = reportTasksBuilder_.build();
      }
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
        int index,
        Object value) {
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
      // A message of the same type uses the typed merge below. Any other message goes through the
      // base class's descriptor-based merge.
      if (other instanceof ListReportTasksResponse) {
        return mergeFrom((ListReportTasksResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ListReportTasksResponse other) {
      // Merging the default instance is a no-op, checked by identity.
      if (other == ListReportTasksResponse.getDefaultInstance()) return this;
      if (reportTasksBuilder_ == null) {
        if (!other.reportTasks_.isEmpty()) {
          // An empty target adopts the other message's list without copying, with the bit cleared
          // to mark it shared. For example, an empty builder merged with [a, b] holds that list; a
          // later addReportTasks(c) first copies it to a new ArrayList [a, b, c], and the other
          // message's list is left unchanged.
          if (reportTasks_.isEmpty()) {
            reportTasks_ = other.reportTasks_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureReportTasksIsMutable();
            // A non-empty target appends in order, so [x] merged with [a, b] gives [x, a, b].
            reportTasks_.addAll(other.reportTasks_);
          }
          onChanged();
        }
      } else {
        if (!other.reportTasks_.isEmpty()) {
          // An empty field builder is discarded and replaced by the shared list. It is recreated
          // only when the flag forces field builders.
          if (reportTasksBuilder_.isEmpty()) {
            reportTasksBuilder_.dispose();
            reportTasksBuilder_ = null;
            reportTasks_ = other.reportTasks_;
            bitField0_ = (bitField0_ & ~0x00000001);
            reportTasksBuilder_ =
              ListReportTasksResponse.alwaysUseFieldBuilders ?
                 getReportTasksFieldBuilder() : null;
          } else {
            reportTasksBuilder_.addAllMessages(other.reportTasks_);
          }
        }
      }
      // Unknown fields are merged in every case. onChanged fires here even when nothing was added.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No field of this message is required, so the builder always reports itself initialized.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ListReportTasksResponse parsedMessage = null;
      try {
        // The whole input is parsed into a separate message before anything is merged into this
        // builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure the partial message is still merged in the finally block before the exception
        // propagates, so the builder keeps the records read before the error. unwrapIOException
        // rethrows the underlying IOException when one caused the failure.
        parsedMessage = (ListReportTasksResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 set means reportTasks_ is an ArrayList owned by this builder. When it is clear, the
     * list may be shared or immutable and must be copied before any change.
     */
    private int bitField0_;

    /**
     * This field becomes null once the field builder exists, which is why each accessor checks
     * reportTasksBuilder_ first.
     */
    private List<ReportTask> reportTasks_ =
      java.util.Collections.emptyList();
    private void ensureReportTasksIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        // The copy is seeded with the current contents, so a list shared with a built or merged
        // message is never changed in place.
        reportTasks_ = new java.util.ArrayList<ReportTask>(reportTasks_);
        bitField0_ |= 0x00000001;
       }
    }

    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder> reportTasksBuilder_;

    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public List<ReportTask> getReportTasksList() {
      if (reportTasksBuilder_ == null) {
        // The list is returned as an unmodifiable view so callers cannot change it without the
        // ownership bit being updated.
        return java.util.Collections.unmodifiableList(reportTasks_);
      } else {
        return reportTasksBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public int getReportTasksCount() {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.size();
      } else {
        return reportTasksBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public ReportTask getReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);
      } else {
        return reportTasksBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public Builder setReportTasks(
        int index, ReportTask value) {
      if (reportTasksBuilder_ == null) {
        // A null value is rejected before the list is touched.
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
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public Builder setReportTasks(
        int index, ReportTask.Builder builderForValue) {
      // Calling build on a null builderForValue throws NullPointerException before the list is
      // copied.
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        reportTasks_.set(index, builderForValue.build());
        onChanged();
      } else {
        reportTasksBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public Builder addReportTasks(
        int index, ReportTask value) {
      if (reportTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureReportTasksIsMutable();
        // Inserting at an index shifts later tasks right. The index may equal the size to append;
        // a larger one makes ArrayList throw IndexOutOfBoundsException.
        reportTasks_.add(index, value);
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public Builder addAllReportTasks(
        Iterable<? extends ReportTask> values) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // The values are appended after the existing tasks in iteration order.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, reportTasks_);
        onChanged();
      } else {
        reportTasksBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public Builder clearReportTasks() {
      if (reportTasksBuilder_ == null) {
        // Clearing the bit makes the next add allocate a fresh list instead of copying the empty
        // one.
        reportTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        reportTasksBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public Builder removeReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // Removing a task shifts the later tasks one place left.
        reportTasks_.remove(index);
        onChanged();
      } else {
        reportTasksBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public ReportTask.Builder getReportTasksBuilder(
        int index) {
      // Asking for a nested builder switches this builder to field-builder mode for good. Edits
      // made through the returned builder show up in the next build.
      return getReportTasksFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public ReportTaskOrBuilder getReportTasksOrBuilder(
        int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);  } else {
        return reportTasksBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public ReportTask.Builder addReportTasksBuilder() {
      // A default ReportTask is appended and its builder returned, so the new task starts with all
      // fields at their defaults.
      return getReportTasksFieldBuilder().addBuilder(
          ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public ReportTask.Builder addReportTasksBuilder(
        int index) {
      return getReportTasksFieldBuilder().addBuilder(
          index, ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
     */
    public List<ReportTask.Builder>
         getReportTasksBuilderList() {
      return getReportTasksFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder>
        getReportTasksFieldBuilder() {
      if (reportTasksBuilder_ == null) {
        // The field builder is seeded with the current list, whether this builder owns it, the
        // parent used for change notices, and the current clean state.
        reportTasksBuilder_ = new RepeatedFieldBuilderV3<
            ReportTask, ReportTask.Builder, ReportTaskOrBuilder>(
                reportTasks_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Nulling the plain list leaves the field builder as the only holder of the tasks from
        // here on.
        reportTasks_ = null;
      }
      return reportTasksBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction_analytics_api.request_handler.v1.ListReportTasksResponse)
  }

  // @@protoc_insertion_point(class_scope:liveaction_analytics_api.request_handler.v1.ListReportTasksResponse)
  private static final ListReportTasksResponse DEFAULT_INSTANCE;
  static {
    // The empty instance is created once, when the class loads, and shared by getDefaultInstance,
    // newBuilder and the default-instance checks in toBuilder and mergeFrom.
    DEFAULT_INSTANCE = new ListReportTasksResponse();
  }

  public static ListReportTasksResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ListReportTasksResponse>
      PARSER = new AbstractParser<ListReportTasksResponse>() {
    @Override
    public ListReportTasksResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse entry point ends up in this call to the stream constructor. On failure, the
      // partial message travels on the exception.
      return new ListReportTasksResponse(input, extensionRegistry);
    }
  };

  public static Parser<ListReportTasksResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<ListReportTasksResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public ListReportTasksResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
