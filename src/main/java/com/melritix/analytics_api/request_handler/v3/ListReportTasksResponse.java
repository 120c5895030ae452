/*
 * Holds an immutable protobuf message whose only declared field is a repeated list of ReportTask
 * messages (field 1), together with a mutable Builder and one shared PARSER. Bytes come in through
 * the static parseFrom overloads. These delegate to PARSER, whose parsePartialFrom runs the stream
 * constructor; that constructor reads tags, appends each ReportTask entry and keeps any
 * unrecognised fields. The Builder holds the list in one of two forms: a plain list whose private
 * ownership is tracked by bit 0 of bitField0_, or, once a nested builder is requested, a
 * RepeatedFieldBuilderV3. buildPartial hands whichever form is active to a new message, and that
 * message caches its serialized size and hash code on first use.
 */
package com.melritix.analytics_api.request_handler.v3;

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

import java.util.List;

/**
 * Protobuf type {@code liveaction.analytics_api.request_handler.v3.ListReportTasksResponse}
 */
public final class ListReportTasksResponse extends
    GeneratedMessageV3 implements
    ListReportTasksResponseOrBuilder {
  private static final long serialVersionUID = 0L;

  // Use ListReportTasksResponse.newBuilder() to construct.
  private ListReportTasksResponse(GeneratedMessageV3.Builder<?> builder) {
    // The superclass takes builder-level state such as unknown fields; buildPartial assigns
    // reportTasks_ on the result after this returns.
    super(builder);
  }
  private ListReportTasksResponse() {
    // Starts from the shared empty list, so the default instance and parsed messages with no
    // field-1 entries never hold a null list.
    reportTasks_ = java.util.Collections.emptyList();
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ListReportTasksResponse();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Holds fields whose tag numbers this type does not declare; writeTo emits them again, so they
    // survive a parse-and-serialize round trip.
    return this.unknownFields;
  }
  private ListReportTasksResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first so reportTasks_ begins as the shared empty list and is
    // only replaced when a field-1 entry arrives.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records whether reportTasks_ has already been swapped for a private ArrayList during
    // this parse.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which is what ends the loop in the case below.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field number 1 shifted left three bits, combined with wire type 2
          // (length-delimited): (1 << 3) | 2 = 10. Each occurrence appends one element, so three
          // field-1 records give a list of three in wire order.
          case 10: {
            // The ArrayList is allocated only on the first element, so a response with no tasks
            // keeps the shared empty list.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              reportTasks_ = new java.util.ArrayList<ReportTask>();
              mutable_bitField0_ |= 0x00000001;
            }
            reportTasks_.add(
                input.readMessage(ReportTask.parser(), extensionRegistry));
            break;
          }
          default: {
            // parseUnknownField copies the field into unknownFields; a false return (such as an
            // end-group tag) stops reading.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly built message so callers like Builder.mergeFrom can recover the
      // entries read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O failures are wrapped so every parse error leaves as
      // InvalidProtocolBufferException carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs even when parsing fails, so the partial message handed out with the exception also
      // has an unmodifiable list and its unknown fields.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        reportTasks_ = java.util.Collections.unmodifiableList(reportTasks_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective accessors lazily on first use; the reflective setField and getField
    // paths depend on this table.
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ListReportTasksResponse.class, Builder.class);
  }

  /**
   * Same field number the parser matches in tag 10 and that hashCode mixes in.
   */
  public static final int REPORT_TASKS_FIELD_NUMBER = 1;
  /**
   * Either the shared empty list or an unmodifiable list, set by the parsing constructor or by
   * Builder.buildPartial.
   */
  private List<ReportTask> reportTasks_;
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  @java.lang.Override
  public List<ReportTask> getReportTasksList() {
    // Returns the stored list without copying it.
    return reportTasks_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  @java.lang.Override
  public List<? extends ReportTaskOrBuilder>
      getReportTasksOrBuilderList() {
    // The same list under the read-only view type; each ReportTask serves as its own
    // ReportTaskOrBuilder.
    return reportTasks_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  @java.lang.Override
  public int getReportTasksCount() {
    return reportTasks_.size();
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  @java.lang.Override
  public ReportTask getReportTasks(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to count minus one.
    return reportTasks_.get(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  @java.lang.Override
  public ReportTaskOrBuilder getReportTasksOrBuilder(
      int index) {
    return reportTasks_.get(index);
  }

  /**
   * Caches the initialization check: -1 means not yet computed, 1 means true, 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // No required fields are checked, so the first call stores 1 and every call returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
      throws java.io.IOException {
    // Writes each element as its own field-1 record in list order; an empty list writes nothing
    // for this field.
    for (int i = 0; i < reportTasks_.size(); i++) {
      output.writeMessage(1, reportTasks_.get(i));
    }
    // Unknown fields are written after the known field, so a round trip keeps them but may move
    // them.
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 means not yet computed; caching is sound because the message cannot change after
    // construction.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    for (int i = 0; i < reportTasks_.size(); i++) {
      // computeMessageSize counts the tag, the length prefix and the nested message body.
      size += CodedOutputStream
        .computeMessageSize(1, reportTasks_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ListReportTasksResponse)) {
      // Objects of other types are left to the superclass comparison.
      return super.equals(obj);
    }
    ListReportTasksResponse other = (ListReportTasksResponse) obj;

    // List equality is element by element and order-sensitive: [a,b] and [b,a] differ. Unknown
    // fields must also match.
    if (!getReportTasksList()
        .equals(other.getReportTasksList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero means not yet computed; a hash that happens to come out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds no field terms, so equal empty messages hash alike. For the empty
    // default: hash = 29 * (19 * 41 + descriptor hash) + unknownFields hash.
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
    // Throws InvalidProtocolBufferException on malformed bytes; the parser's initialization check
    // always passes for this type.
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
  public static ListReportTasksResponse parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // parseWithIOException unwraps the parser's exception so stream failures reach the caller as
    // plain IOException.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ListReportTasksResponse parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ListReportTasksResponse parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first, which lets several messages be read one after another
    // from the same stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static ListReportTasksResponse parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ListReportTasksResponse parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ListReportTasksResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder yields a fresh empty Builder with no merge step.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ListReportTasksResponse prototype) {
    // Copies the prototype's tasks and unknown fields into a new empty builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Skips the merge for the default instance, since it has nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is passed so that edits to this nested builder can be reported to the enclosing
    // builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.request_handler.v3.ListReportTasksResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      ListReportTasksResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ListReportTasksResponse.class, Builder.class);
    }

    // Construct using com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse.newBuilder()
    private Builder() {
      // Creates the field builder eagerly only when the runtime flag below is set; otherwise the
      // plain-list form is used until a nested builder is requested.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (ListReportTasksResponse.alwaysUseFieldBuilders) {
        getReportTasksFieldBuilder();
      }
    }
    @java.lang.Override
    public Builder clear() {
      super.clear();
      // Clears whichever representation is active; the two forms are never used at the same time.
      if (reportTasksBuilder_ == null) {
        reportTasks_ = java.util.Collections.emptyList();
        // Clearing bit 0 marks the list as not privately owned, so the next write copies it first.
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        reportTasksBuilder_.clear();
      }
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_descriptor;
    }

    @java.lang.Override
    public ListReportTasksResponse getDefaultInstanceForType() {
      return ListReportTasksResponse.getDefaultInstance();
    }

    @java.lang.Override
    public ListReportTasksResponse build() {
      // isInitialized always returns true here, so build never throws for this type.
      ListReportTasksResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public ListReportTasksResponse buildPartial() {
      ListReportTasksResponse result = new ListReportTasksResponse(this);
      int from_bitField0_ = bitField0_;
      if (reportTasksBuilder_ == null) {
        // When bit 0 is set, the list is the builder's own ArrayList. It is wrapped and the bit
        // cleared so later edits copy it instead of changing the built message. Example: add a,
        // build gives message [a]; add b copies, so the builder holds [a,b] while the message
        // stays [a].
        if (((bitField0_ & 0x00000001) != 0)) {
          reportTasks_ = java.util.Collections.unmodifiableList(reportTasks_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.reportTasks_ = reportTasks_;
      } else {
        // The field builder produces its own list of built elements.
        result.reportTasks_ = reportTasksBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }
    @java.lang.Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      // The reflective mutators below pass straight to the superclass without extra handling.
      return super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // A message of this same type takes the typed path; any other message falls back to the
      // reflective field-by-field merge.
      if (other instanceof ListReportTasksResponse) {
        return mergeFrom((ListReportTasksResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ListReportTasksResponse other) {
      // The default instance has nothing to contribute, so it returns early without calling
      // onChanged.
      if (other == ListReportTasksResponse.getDefaultInstance()) return this;
      if (reportTasksBuilder_ == null) {
        if (!other.reportTasks_.isEmpty()) {
          // An empty builder adopts the other message's list without copying; clearing bit 0 makes
          // the next write copy it first.
          if (reportTasks_.isEmpty()) {
            reportTasks_ = other.reportTasks_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureReportTasksIsMutable();
            // Repeated fields concatenate: merging [b,c] into a builder holding [a] gives [a,b,c].
            reportTasks_.addAll(other.reportTasks_);
          }
          onChanged();
        }
      } else {
        if (!other.reportTasks_.isEmpty()) {
          // An empty field builder is disposed and replaced by sharing the other list; it is
          // recreated only when the runtime flag forces field builders.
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
      // Unknown fields from the other message are merged in as well.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      ListReportTasksResponse parsedMessage = null;
      try {
        // parsePartialFrom skips the initialization check; this merge accepts whatever was read.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the partial message is recovered and merged in the finally block, so
        // entries read before the failure still reach this builder before the IOException is
        // rethrown.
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
     * Bit 0 set means reportTasks_ is an ArrayList owned only by this builder and may be changed
     * in place.
     */
    private int bitField0_;

    private List<ReportTask> reportTasks_ =
      java.util.Collections.emptyList();
    private void ensureReportTasksIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        // Copy-on-write: a shared or empty list is copied once into a private ArrayList before the
        // first in-place change.
        reportTasks_ = new java.util.ArrayList<ReportTask>(reportTasks_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Stays null until a nested builder or the runtime flag calls for it. Once created,
     * reportTasks_ is nulled and every accessor goes through this field builder.
     */
    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder> reportTasksBuilder_;

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public List<ReportTask> getReportTasksList() {
      if (reportTasksBuilder_ == null) {
        // A fresh unmodifiable view each time, so callers cannot change the builder's list behind
        // its back.
        return java.util.Collections.unmodifiableList(reportTasks_);
      } else {
        return reportTasksBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public int getReportTasksCount() {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.size();
      } else {
        return reportTasksBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public ReportTask getReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);
      } else {
        return reportTasksBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public Builder setReportTasks(
        int index, ReportTask value) {
      if (reportTasksBuilder_ == null) {
        // In the plain-list form, a null value is rejected before any state changes.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureReportTasksIsMutable();
        // set throws for an index outside the current list.
        reportTasks_.set(index, value);
        onChanged();
      } else {
        reportTasksBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public Builder setReportTasks(
        int index, ReportTask.Builder builderForValue) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // builderForValue is built now, so later changes to that builder do not reach this list.
        reportTasks_.set(index, builderForValue.build());
        onChanged();
      } else {
        reportTasksBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public Builder addReportTasks(
        int index, ReportTask value) {
      if (reportTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureReportTasksIsMutable();
        // Inserting shifts later elements: adding x at index 0 to [a,b] gives [x,a,b].
        reportTasks_.add(index, value);
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public Builder addAllReportTasks(
        Iterable<? extends ReportTask> values) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // AbstractMessageLite.Builder.addAll appends in iteration order and rejects null elements
        // with a NullPointerException.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, reportTasks_);
        onChanged();
      } else {
        reportTasksBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public Builder clearReportTasks() {
      if (reportTasksBuilder_ == null) {
        // The list is replaced rather than cleared in place because it may be shared with a
        // message already built.
        reportTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        reportTasksBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public Builder removeReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        // Removing shifts later elements down: removing index 0 from [a,b,c] leaves [b,c].
        reportTasks_.remove(index);
        onChanged();
      } else {
        reportTasksBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public ReportTask.Builder getReportTasksBuilder(
        int index) {
      // Asking for a nested builder switches this builder to the field-builder form for good.
      return getReportTasksFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public ReportTaskOrBuilder getReportTasksOrBuilder(
        int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);  } else {
        return reportTasksBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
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
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public ReportTask.Builder addReportTasksBuilder() {
      // Appends a builder that starts from the default ReportTask and returns it for in-place
      // editing; its value is built when buildPartial runs.
      return getReportTasksFieldBuilder().addBuilder(
          ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public ReportTask.Builder addReportTasksBuilder(
        int index) {
      return getReportTasksFieldBuilder().addBuilder(
          index, ReportTask.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
     */
    public List<ReportTask.Builder>
         getReportTasksBuilderList() {
      return getReportTasksFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ReportTask, ReportTask.Builder, ReportTaskOrBuilder>
        getReportTasksFieldBuilder() {
      if (reportTasksBuilder_ == null) {
        // The constructor receives the current list, whether this builder owns it (bit 0), the
        // parent for change notices, and the clean state.
        reportTasksBuilder_ = new RepeatedFieldBuilderV3<
            ReportTask, ReportTask.Builder, ReportTaskOrBuilder>(
                reportTasks_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Nulls the plain list so no stale copy is read; every accessor checks reportTasksBuilder_
        // first.
        reportTasks_ = null;
      }
      return reportTasksBuilder_;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  private static final ListReportTasksResponse DEFAULT_INSTANCE;
  static {
    // Built once with the no-arg constructor, so it holds the shared empty list; newBuilder and
    // mergeFrom compare against it by identity.
    DEFAULT_INSTANCE = new ListReportTasksResponse();
  }

  public static ListReportTasksResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ListReportTasksResponse>
      PARSER = new com.google.protobuf.AbstractParser<ListReportTasksResponse>() {
    @java.lang.Override
    public ListReportTasksResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse runs the stream constructor, which does all the tag handling.
      return new ListReportTasksResponse(input, extensionRegistry);
    }
  };

  public static Parser<ListReportTasksResponse> parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser<ListReportTasksResponse> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public ListReportTasksResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
