/*
 * Represents a response message carrying two ordered lists of ReportTask entries (fields 1 and 3)
 * and one boolean flag (field 2), and converts it to and from the protobuf binary wire format.
 * Reading goes through PARSER into the private stream constructor, which decodes tags until the
 * input ends and then freezes both lists. writeTo and getSerializedSize walk the fields in
 * field-number order and must stay in step with each other. A message exposes only getters; all
 * changes go through the nested Builder, whose buildPartial hands its lists to a new message.
 * DEFAULT_INSTANCE backs getDefaultInstance and the empty builders.
 */
package com.melritix.analytics_api.request_handler.v1;

public final class WatchReportTasksResponse extends com.google.protobuf.GeneratedMessageV3 implements WatchReportTasksResponseOrBuilder {
private static final long serialVersionUID = 0L;
  /**
   * Used only by buildPartial: the superclass takes the builder, and buildPartial assigns the
   * three field values directly afterwards.
   */
  private WatchReportTasksResponse(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and newInstance. It starts both lists as the shared empty list, so
   * the getters never see null on instances made this way, and the flag keeps the Java default of
   * false.
   */
  private WatchReportTasksResponse() {
    existingTasks_ = java.util.Collections.emptyList();
    reportTasks_ = java.util.Collections.emptyList();
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    return new WatchReportTasksResponse();
  }

  @java.lang.Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Decodes one message from the stream. Each tag packs the field number shifted left by three,
   * plus a wire type in the low three bits. Reading stops at tag 0, which readTag returns at end
   * of input, or when parseUnknownField reports an end-group tag.
   */
  private WatchReportTasksResponse(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any bytes are read.
    if (extensionRegistry == null) {
      throw new java.lang.NullPointerException();
    }
    // Bit 0x1 records that existingTasks_ has been replaced by a fresh ArrayList and bit 0x2 does
    // the same for reportTasks_. Without these bits the first add would go into the shared
    // immutable empty list set by this().
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // A switch picks its case by value, not by position, so this default before the numbered
          // cases only catches tags that none of them match. Those fields are kept in
          // unknownFields so they are written back out unchanged.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (length-delimited), computed as (1 << 3) | 2. Each
          // occurrence holds one ReportTask, appended in arrival order, so a list split across the
          // stream is joined rather than replaced.
          case 10: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              existingTasks_ = new java.util.ArrayList<com.melritix.analytics_api.request_handler.v1.ReportTask>();
              mutable_bitField0_ |= 0x00000001;
            }
            existingTasks_.add(
                input.readMessage(com.melritix.analytics_api.request_handler.v1.ReportTask.parser(), extensionRegistry));
            break;
          }
          // Tag 16 is field 2 with wire type 0 (varint), computed as (2 << 3) | 0. Each occurrence
          // overwrites the last, so if the field appears twice the later value wins.
          case 16: {

            hasMoreExistingTasks_ = input.readBool();
            break;
          }
          // Tag 26 is field 3, length-delimited, computed as (3 << 3) | 2. It uses the same lazy
          // list creation as field 1, guarded by bit 0x2.
          case 26: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              reportTasks_ = new java.util.ArrayList<com.melritix.analytics_api.request_handler.v1.ReportTask>();
              mutable_bitField0_ |= 0x00000002;
            }
            reportTasks_.add(
                input.readMessage(com.melritix.analytics_api.request_handler.v1.ReportTask.parser(), extensionRegistry));
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception, so a caller can still recover the
      // fields read before the error; Builder.mergeFrom relies on this.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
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
  /**
   * Returns the schema descriptor held by RequestHandlerProto; hashCode mixes in its hash and
   * reflective access uses it.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.melritix.analytics_api.request_handler.v1.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_descriptor;
  }

  @java.lang.Override
  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Sets up the reflective accessors on first use, binding the descriptor's fields to this class
    // and its Builder.
    return com.melritix.analytics_api.request_handler.v1.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.class, com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.Builder.class);
  }

  /**
   * The field numbers here match the tags decoded in the stream constructor, for example field 1
   * becomes tag 10 when written as length-delimited.
   */
  public static final int EXISTING_TASKS_FIELD_NUMBER = 1;
  private java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> existingTasks_;
  /**
   * Returns the stored list itself, not a copy, so the same object comes back on every call.
   */
  public java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> getExistingTasksList() {
    return existingTasks_;
  }
  /**
   * Returning the ReportTask list as a list of ReportTaskOrBuilder compiles only because
   * ReportTask implements that interface. The wildcard also keeps callers from adding elements
   * through this view.
   */
  public java.util.List<? extends com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> 
      getExistingTasksOrBuilderList() {
    return existingTasks_;
  }
  public int getExistingTasksCount() {
    return existingTasks_.size();
  }
  public com.melritix.analytics_api.request_handler.v1.ReportTask getExistingTasks(int index) {
    // An index outside 0 to count minus one throws IndexOutOfBoundsException from the underlying
    // list.
    return existingTasks_.get(index);
  }
  public com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder getExistingTasksOrBuilder(
      int index) {
    return existingTasks_.get(index);
  }

  public static final int HAS_MORE_EXISTING_TASKS_FIELD_NUMBER = 2;
  /**
   * Defaults to false. writeTo leaves false out, so a false value and a missing field read back
   * the same.
   */
  private boolean hasMoreExistingTasks_;
  public boolean getHasMoreExistingTasks() {
    return hasMoreExistingTasks_;
  }

  public static final int REPORT_TASKS_FIELD_NUMBER = 3;
  private java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> reportTasks_;
  public java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> getReportTasksList() {
    return reportTasks_;
  }
  public java.util.List<? extends com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> 
      getReportTasksOrBuilderList() {
    return reportTasks_;
  }
  public int getReportTasksCount() {
    return reportTasks_.size();
  }
  public com.melritix.analytics_api.request_handler.v1.ReportTask getReportTasks(int index) {
    return reportTasks_.get(index);
  }
  public com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder getReportTasksOrBuilder(
      int index) {
    return reportTasks_.get(index);
  }

  /**
   * Caches the validity check: -1 means not yet checked, 1 means valid and 0 means invalid. The
   * code here only ever stores 1, because the message has no required fields to check.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes every existing task as a separate field-1 entry, then the flag only when it is true,
   * then every report task as field 3, then any unknown fields kept from parsing. Order and skip
   * rules must match getSerializedSize, or a length prefix computed from it would be wrong.
   */
  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    for (int i = 0; i < existingTasks_.size(); i++) {
      output.writeMessage(1, existingTasks_.get(i));
    }
    if (hasMoreExistingTasks_ != false) {
      output.writeBool(2, hasMoreExistingTasks_);
    }
    for (int i = 0; i < reportTasks_.size(); i++) {
      output.writeMessage(3, reportTasks_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. Reusing it is valid because a built message's
    // fields are not reassigned after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < existingTasks_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, existingTasks_.get(i));
    }
    // Adds two bytes when the flag is true, one for tag 16 and one for the varint 1. A false flag
    // adds nothing, matching writeTo.
    if (hasMoreExistingTasks_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(2, hasMoreExistingTasks_);
    }
    for (int i = 0; i < reportTasks_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, reportTasks_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares the two lists element by element in order, then the flag, then the unknown fields.
   * Objects of another type are passed to the superclass's equals.
   */
  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse)) {
      return super.equals(obj);
    }
    com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse other = (com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse) obj;

    if (!getExistingTasksList()
        .equals(other.getExistingTasksList())) return false;
    if (getHasMoreExistingTasks()
        != other.getHasMoreExistingTasks()) return false;
    if (!getReportTasksList()
        .equals(other.getReportTasksList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero means not yet computed. If a real hash happens to come out as 0 it is simply recomputed
    // on each call, which gives the same answer.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing to the hash, so messages with no tasks hash alike, consistent
    // with equals treating two empty lists as equal. The flag is always mixed in, true or false.
    if (getExistingTasksCount() > 0) {
      hash = (37 * hash) + EXISTING_TASKS_FIELD_NUMBER;
      hash = (53 * hash) + getExistingTasksList().hashCode();
    }
    hash = (37 * hash) + HAS_MORE_EXISTING_TASKS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getHasMoreExistingTasks());
    if (getReportTasksCount() > 0) {
      hash = (37 * hash) + REPORT_TASKS_FIELD_NUMBER;
      hash = (53 * hash) + getReportTasksList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload hands its input to PARSER, which runs the stream constructor. The
   * in-memory forms report bad data as InvalidProtocolBufferException.
   */
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream input can fail for I/O reasons, so these overloads declare IOException;
    // parseWithIOException rethrows an underlying IOException as itself rather than wrapped.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from one stream.
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE, toBuilder takes its identity shortcut and returns a plain
    // empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse prototype) {
    // Copies the prototype through mergeFrom. Where this new builder's list is empty, mergeFrom
    // takes the prototype's list by reference instead of copying each element.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance holds nothing to copy, so the merge step is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
    // Creates a builder tied to a parent builder, so changes made here can be reported upward
    // through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Keeps each repeated field in one of two forms at a time: a plain list, or a
   * RepeatedFieldBuilderV3 created on first request. Once the field builder exists the plain list
   * is set to null, and every accessor checks which form is active before acting.
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponseOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.melritix.analytics_api.request_handler.v1.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.melritix.analytics_api.request_handler.v1.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.class, com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.Builder.class);
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // alwaysUseFieldBuilders is a library-wide switch. When it is on, both field builders are
      // created at once; otherwise each is created only when first asked for.
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getExistingTasksFieldBuilder();
        getReportTasksFieldBuilder();
      }
    }
    @java.lang.Override
    public Builder clear() {
      // Clears the state kept by the superclass before resetting this builder's own fields.
      super.clear();
      // In list mode the list is replaced by the empty list and its ownership bit is cleared, so
      // the next add copies into a new ArrayList instead of writing into the shared empty list. In
      // field-builder mode the existing field builder is kept and emptied.
      if (existingTasksBuilder_ == null) {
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

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.melritix.analytics_api.request_handler.v1.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_descriptor;
    }

    @java.lang.Override
    public com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse getDefaultInstanceForType() {
      return com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.getDefaultInstance();
    }

    @java.lang.Override
    public com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse build() {
      // Because isInitialized on this message can only return true, this check never throws here,
      // and build gives the same result as buildPartial.
      com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse buildPartial() {
      com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse result = new com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse(this);
      int from_bitField0_ = bitField0_;
      // In list mode an owned list is wrapped as unmodifiable and its bit is cleared, handing the
      // list to the message. A later edit in this builder then copies it first through
      // ensureExistingTasksIsMutable. For example: add A, build to get [A], add B, and the builder
      // now holds [A, B] while the built message still holds [A].
      if (existingTasksBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          existingTasks_ = java.util.Collections.unmodifiableList(existingTasks_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.existingTasks_ = existingTasks_;
      } else {
        result.existingTasks_ = existingTasksBuilder_.build();
      }
      // The flag is copied as a plain value, so later changes in the builder do not reach the
      // built message.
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
      // Tells the superclass a message was built, so the next change notifies any parent again.
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      // The cast only narrows the return type; the copying is done by the superclass.
      return (Builder) super.clone();
    }
    @java.lang.Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return (Builder) super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, java.lang.Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A message of this same type takes the typed merge below. Any other Message is merged by
      // the superclass through the field descriptors.
      if (other instanceof com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse) {
        return mergeFrom((com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse other) {
      // Merging the default instance changes nothing, so the check returns at once without firing
      // onChanged.
      if (other == com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.getDefaultInstance()) return this;
      // Lists are joined rather than replaced, with other's entries after ours. For example, ours
      // [A] merged with other [B, C] gives [A, B, C].
      if (existingTasksBuilder_ == null) {
        if (!other.existingTasks_.isEmpty()) {
          // When our list is empty we adopt other's list by reference and clear the ownership bit,
          // so any later change here copies it first and never touches other.
          if (existingTasks_.isEmpty()) {
            existingTasks_ = other.existingTasks_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureExistingTasksIsMutable();
            existingTasks_.addAll(other.existingTasks_);
          }
          onChanged();
        }
      } else {
        if (!other.existingTasks_.isEmpty()) {
          // An empty field builder is disposed and replaced by other's list, the cheap path above.
          // A new field builder is created at once only when alwaysUseFieldBuilders is set.
          if (existingTasksBuilder_.isEmpty()) {
            existingTasksBuilder_.dispose();
            existingTasksBuilder_ = null;
            existingTasks_ = other.existingTasks_;
            bitField0_ = (bitField0_ & ~0x00000001);
            existingTasksBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getExistingTasksFieldBuilder() : null;
          } else {
            existingTasksBuilder_.addAllMessages(other.existingTasks_);
          }
        }
      }
      // Only a true value is copied, so merging a message whose flag is false leaves this
      // builder's flag unchanged even if it is true.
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
      // Unknown fields from other are combined with ours, and one final onChanged covers the whole
      // merge.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field has to be set before building, so a builder is valid in any state.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // Parses into a separate message first and then merges it. On a parse error, the partial
      // message attached to the exception is still merged in the finally block, so fields read
      // before the bad bytes are kept even though the error is rethrown.
      com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        parsedMessage = (com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse) e.getUnfinishedMessage();
        // If the parse failure was caused by an IOException, the original IOException is rethrown
        // instead of the protobuf wrapper.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 means existingTasks_ is an ArrayList this builder owns and may change in place; bit
     * 0x2 means the same for reportTasks_. A cleared bit means the list may be shared, for example
     * with a built message or the empty list, and must be copied before any change.
     */
    private int bitField0_;

    private java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> existingTasks_ =
      java.util.Collections.emptyList();
    /**
     * Copies the list into a new ArrayList on the first change after it was shared or handed to a
     * message, then sets the bit so further changes skip the copy.
     */
    private void ensureExistingTasksIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        existingTasks_ = new java.util.ArrayList<com.melritix.analytics_api.request_handler.v1.ReportTask>(existingTasks_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Stays null until getExistingTasksFieldBuilder runs. From then on it holds the entries and
     * existingTasks_ is null.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v1.ReportTask, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder, com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> existingTasksBuilder_;

    public java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> getExistingTasksList() {
      if (existingTasksBuilder_ == null) {
        // Wrapped as unmodifiable so callers cannot change the list without going through
        // ensureExistingTasksIsMutable and onChanged.
        return java.util.Collections.unmodifiableList(existingTasks_);
      } else {
        return existingTasksBuilder_.getMessageList();
      }
    }
    public int getExistingTasksCount() {
      if (existingTasksBuilder_ == null) {
        return existingTasks_.size();
      } else {
        return existingTasksBuilder_.getCount();
      }
    }
    public com.melritix.analytics_api.request_handler.v1.ReportTask getExistingTasks(int index) {
      if (existingTasksBuilder_ == null) {
        return existingTasks_.get(index);
      } else {
        return existingTasksBuilder_.getMessage(index);
      }
    }
    /**
     * In list mode a null value throws NullPointerException before the list is copied or changed.
     */
    public Builder setExistingTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask value) {
      if (existingTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureExistingTasksIsMutable();
        existingTasks_.set(index, value);
        onChanged();
      } else {
        existingTasksBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * The given builder is built at once, so later edits to it do not reach this list.
     */
    public Builder setExistingTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder builderForValue) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        existingTasks_.set(index, builderForValue.build());
        onChanged();
      } else {
        existingTasksBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * Appends at the end. In list mode a null value is rejected before any copy is made.
     */
    public Builder addExistingTasks(com.melritix.analytics_api.request_handler.v1.ReportTask value) {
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
     * Inserts at the index and shifts later entries back by one; an index above the current count
     * throws from the list.
     */
    public Builder addExistingTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask value) {
      if (existingTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureExistingTasksIsMutable();
        existingTasks_.add(index, value);
        onChanged();
      } else {
        existingTasksBuilder_.addMessage(index, value);
      }
      return this;
    }
    public Builder addExistingTasks(
        com.melritix.analytics_api.request_handler.v1.ReportTask.Builder builderForValue) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        existingTasks_.add(builderForValue.build());
        onChanged();
      } else {
        existingTasksBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    public Builder addExistingTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder builderForValue) {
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
     * Makes the list owned first, then appends the values in iteration order.
     */
    public Builder addAllExistingTasks(
        java.lang.Iterable<? extends com.melritix.analytics_api.request_handler.v1.ReportTask> values) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, existingTasks_);
        onChanged();
      } else {
        existingTasksBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * Swaps in the empty list instead of clearing in place, because the current list may be shared
     * with a message that was already built.
     */
    public Builder clearExistingTasks() {
      if (existingTasksBuilder_ == null) {
        existingTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        existingTasksBuilder_.clear();
      }
      return this;
    }
    /**
     * Removes the entry and shifts later ones forward; an index out of range throws from the list.
     */
    public Builder removeExistingTasks(int index) {
      if (existingTasksBuilder_ == null) {
        ensureExistingTasksIsMutable();
        existingTasks_.remove(index);
        onChanged();
      } else {
        existingTasksBuilder_.remove(index);
      }
      return this;
    }
    /**
     * Calling this moves the field into field-builder mode for the rest of this builder's life.
     */
    public com.melritix.analytics_api.request_handler.v1.ReportTask.Builder getExistingTasksBuilder(
        int index) {
      return getExistingTasksFieldBuilder().getBuilder(index);
    }
    public com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder getExistingTasksOrBuilder(
        int index) {
      if (existingTasksBuilder_ == null) {
        return existingTasks_.get(index);  } else {
        return existingTasksBuilder_.getMessageOrBuilder(index);
      }
    }
    public java.util.List<? extends com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> 
         getExistingTasksOrBuilderList() {
      if (existingTasksBuilder_ != null) {
        return existingTasksBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(existingTasks_);
      }
    }
    /**
     * Appends a new entry that starts as the default ReportTask. Edits made through the returned
     * builder show up in later builds.
     */
    public com.melritix.analytics_api.request_handler.v1.ReportTask.Builder addExistingTasksBuilder() {
      return getExistingTasksFieldBuilder().addBuilder(
          com.melritix.analytics_api.request_handler.v1.ReportTask.getDefaultInstance());
    }
    public com.melritix.analytics_api.request_handler.v1.ReportTask.Builder addExistingTasksBuilder(
        int index) {
      return getExistingTasksFieldBuilder().addBuilder(
          index, com.melritix.analytics_api.request_handler.v1.ReportTask.getDefaultInstance());
    }
    public java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask.Builder> 
         getExistingTasksBuilderList() {
      return getExistingTasksFieldBuilder().getBuilderList();
    }
    /**
     * Creates the field builder lazily, handing it the current list, whether this builder owns
     * that list, the parent for change notices, and the clean state. The plain list is then set to
     * null, so from this point every accessor must use the field builder.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v1.ReportTask, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder, com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> 
        getExistingTasksFieldBuilder() {
      if (existingTasksBuilder_ == null) {
        existingTasksBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            com.melritix.analytics_api.request_handler.v1.ReportTask, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder, com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder>(
                existingTasks_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        existingTasks_ = null;
      }
      return existingTasksBuilder_;
    }

    /**
     * Holds the flag. Unlike the lists it needs no ownership bit, since a boolean is copied by
     * value into each built message.
     */
    private boolean hasMoreExistingTasks_ ;
    public boolean getHasMoreExistingTasks() {
      return hasMoreExistingTasks_;
    }
    /**
     * Fires onChanged even when the value is unchanged.
     */
    public Builder setHasMoreExistingTasks(boolean value) {
      
      hasMoreExistingTasks_ = value;
      onChanged();
      return this;
    }
    public Builder clearHasMoreExistingTasks() {
      
      // Resets to false, which writeTo then leaves out of the output.
      hasMoreExistingTasks_ = false;
      onChanged();
      return this;
    }

    /**
     * Uses the same two-form scheme as existingTasks_, with ownership kept in bit 0x2 of
     * bitField0_.
     */
    private java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> reportTasks_ =
      java.util.Collections.emptyList();
    /**
     * Copies the list on the first change after it was shared, then marks it owned with bit 0x2.
     */
    private void ensureReportTasksIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        reportTasks_ = new java.util.ArrayList<com.melritix.analytics_api.request_handler.v1.ReportTask>(reportTasks_);
        bitField0_ |= 0x00000002;
       }
    }

    private com.google.protobuf.RepeatedFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v1.ReportTask, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder, com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> reportTasksBuilder_;

    public java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask> getReportTasksList() {
      if (reportTasksBuilder_ == null) {
        return java.util.Collections.unmodifiableList(reportTasks_);
      } else {
        return reportTasksBuilder_.getMessageList();
      }
    }
    public int getReportTasksCount() {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.size();
      } else {
        return reportTasksBuilder_.getCount();
      }
    }
    public com.melritix.analytics_api.request_handler.v1.ReportTask getReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);
      } else {
        return reportTasksBuilder_.getMessage(index);
      }
    }
    /**
     * In list mode a null value throws NullPointerException before the list is copied or changed;
     * otherwise the field builder stores the value.
     */
    public Builder setReportTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask value) {
      if (reportTasksBuilder_ == null) {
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
     * The given builder is built immediately, so its later edits are not seen here.
     */
    public Builder setReportTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder builderForValue) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        reportTasks_.set(index, builderForValue.build());
        onChanged();
      } else {
        reportTasksBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    public Builder addReportTasks(com.melritix.analytics_api.request_handler.v1.ReportTask value) {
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
     * Inserts at the index and shifts later entries back by one.
     */
    public Builder addReportTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask value) {
      if (reportTasksBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureReportTasksIsMutable();
        reportTasks_.add(index, value);
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(index, value);
      }
      return this;
    }
    public Builder addReportTasks(
        com.melritix.analytics_api.request_handler.v1.ReportTask.Builder builderForValue) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        reportTasks_.add(builderForValue.build());
        onChanged();
      } else {
        reportTasksBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    public Builder addReportTasks(
        int index, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder builderForValue) {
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
     * Makes the list owned, then appends the values in iteration order.
     */
    public Builder addAllReportTasks(
        java.lang.Iterable<? extends com.melritix.analytics_api.request_handler.v1.ReportTask> values) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, reportTasks_);
        onChanged();
      } else {
        reportTasksBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * Swaps in the empty list instead of clearing in place, because the current list may still be
     * shared with a built message.
     */
    public Builder clearReportTasks() {
      if (reportTasksBuilder_ == null) {
        reportTasks_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        reportTasksBuilder_.clear();
      }
      return this;
    }
    /**
     * Removes the entry and shifts later ones forward; an index out of range throws.
     */
    public Builder removeReportTasks(int index) {
      if (reportTasksBuilder_ == null) {
        ensureReportTasksIsMutable();
        reportTasks_.remove(index);
        onChanged();
      } else {
        reportTasksBuilder_.remove(index);
      }
      return this;
    }
    /**
     * Calling this switches reportTasks to field-builder mode for the rest of this builder's life.
     */
    public com.melritix.analytics_api.request_handler.v1.ReportTask.Builder getReportTasksBuilder(
        int index) {
      return getReportTasksFieldBuilder().getBuilder(index);
    }
    public com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder getReportTasksOrBuilder(
        int index) {
      if (reportTasksBuilder_ == null) {
        return reportTasks_.get(index);  } else {
        return reportTasksBuilder_.getMessageOrBuilder(index);
      }
    }
    public java.util.List<? extends com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> 
         getReportTasksOrBuilderList() {
      if (reportTasksBuilder_ != null) {
        return reportTasksBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(reportTasks_);
      }
    }
    /**
     * Appends a new entry that starts as the default ReportTask and returns its builder for
     * editing.
     */
    public com.melritix.analytics_api.request_handler.v1.ReportTask.Builder addReportTasksBuilder() {
      return getReportTasksFieldBuilder().addBuilder(
          com.melritix.analytics_api.request_handler.v1.ReportTask.getDefaultInstance());
    }
    public com.melritix.analytics_api.request_handler.v1.ReportTask.Builder addReportTasksBuilder(
        int index) {
      return getReportTasksFieldBuilder().addBuilder(
          index, com.melritix.analytics_api.request_handler.v1.ReportTask.getDefaultInstance());
    }
    public java.util.List<com.melritix.analytics_api.request_handler.v1.ReportTask.Builder> 
         getReportTasksBuilderList() {
      return getReportTasksFieldBuilder().getBuilderList();
    }
    /**
     * Creates the field builder once, handing it the current list and the bit 0x2 ownership flag,
     * then sets reportTasks_ to null so only the field builder is used afterwards.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v1.ReportTask, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder, com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder> 
        getReportTasksFieldBuilder() {
      if (reportTasksBuilder_ == null) {
        reportTasksBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            com.melritix.analytics_api.request_handler.v1.ReportTask, com.melritix.analytics_api.request_handler.v1.ReportTask.Builder, com.melritix.analytics_api.request_handler.v1.ReportTaskOrBuilder>(
                reportTasks_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        reportTasks_ = null;
      }
      return reportTasksBuilder_;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Overridden only to return this Builder type for chaining; the work is done by the
      // superclass.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * Built once during class initialization by the no-argument constructor: both lists empty and
   * the flag false. mergeFrom and toBuilder compare against it by identity.
   */
  private static final com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse();
  }

  public static com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Keeps no state of its own. Each call to parsePartialFrom builds a new message through the
   * stream constructor, which is what every parseFrom overload above ends up running.
   */
  private static final com.google.protobuf.Parser<WatchReportTasksResponse>
      PARSER = new com.google.protobuf.AbstractParser<WatchReportTasksResponse>() {
    @java.lang.Override
    public WatchReportTasksResponse parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return new WatchReportTasksResponse(input, extensionRegistry);
    }
  };

  /**
   * Exposes the same shared PARSER, for code that needs to read this message type by a parser
   * reference.
   */
  public static com.google.protobuf.Parser<WatchReportTasksResponse> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<WatchReportTasksResponse> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
