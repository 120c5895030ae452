/*
 * Holds a protobuf message with one repeated field, a list of ApplicationGroup messages under
 * field number 1, as an immutable message class plus a mutable nested Builder. Bytes come in
 * through the static parseFrom overloads, which all go to PARSER, whose parsePartialFrom runs the
 * private stream constructor to read tags until the input ends. Tags it does not recognise are
 * kept in unknownFields, so they are written back out on serialization. The Builder keeps the
 * field either as a plain list, with bit 0 of bitField0_ marking that list as its own, or inside a
 * lazily created RepeatedFieldBuilderV3, and buildPartial passes the result to a new message. The
 * message caches its serialized size and hash code once they are computed.
 */
package com.melritix.analytics_api.application_group_manager.v1;

import com.google.protobuf.AbstractMessageLite;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code liveaction.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse}
 */
public final class StreamApplicationGroupsResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse)
        StreamApplicationGroupsResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use StreamApplicationGroupsResponse.newBuilder() to construct.
  private StreamApplicationGroupsResponse(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    // Creates a message with no field values of its own; buildPartial assigns applicationGroups_
    // right after calling this.
    super(builder);
  }
  private StreamApplicationGroupsResponse() {
    // Starts with the shared immutable empty list, so the field is never null. DEFAULT_INSTANCE,
    // newInstance and the parsing constructor all rely on this.
    applicationGroups_ = java.util.Collections.emptyList();
  }

  /**
   * Hook the protobuf runtime calls to get a fresh empty instance; the parameter exists only to
   * select this overload.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new StreamApplicationGroupsResponse();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses one message from the stream, appending each field-1 entry in the order read and
   * collecting every other field into unknownFields.
   */
  private StreamApplicationGroupsResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first, so an empty input still yields an empty list rather than
    // null.
    this();
    // Rejects a null registry before reading anything, because nested ApplicationGroup parsing
    // passes it along.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records whether applicationGroups_ has been replaced by a private ArrayList. Until
    // then it is the shared empty list, which cannot be added to.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which is what stops the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Stores unrecognised fields instead of dropping them. A false result from
          // parseUnknownField signals an end-group tag, which also ends this message.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field number 1 with the length-delimited wire type: (1 << 3) | 2 = 10.
          case 10: {
            // Allocates the private list only on the first field-1 entry, so a message without
            // entries keeps the shared empty list.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              applicationGroups_ = new java.util.ArrayList<ApplicationGroup>();
              mutable_bitField0_ |= 0x00000001;
            }
            // Each occurrence appends one entry, so three field-1 records in the input produce a
            // list of three in that order.
            applicationGroups_.add(
                input.readMessage(ApplicationGroup.parser(), extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message, so a caller such as Builder.mergeFrom can still
      // recover what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O failure is wrapped in the protobuf exception type, so callers see only
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // The finally block runs on success and on failure alike, so even a partial message gets a
      // read-only list and a built unknown-field set. Only a list this constructor allocated needs
      // wrapping, since the empty list is already immutable.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        applicationGroups_ = java.util.Collections.unmodifiableList(applicationGroups_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from the file-level ApplicationGroupManagerProto class and is shared by
    // the message and its Builder.
    return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            StreamApplicationGroupsResponse.class, Builder.class);
  }

  /**
   * Field number 1 is the value that the tag 10 in parsing and the writeMessage(1, ...) calls in
   * serialization are built from.
   */
  public static final int APPLICATION_GROUPS_FIELD_NUMBER = 1;
  /**
   * Never null: it holds the empty list, a list frozen by the parsing constructor, or whatever
   * list buildPartial handed over.
   */
  private java.util.List<ApplicationGroup> applicationGroups_;
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public java.util.List<ApplicationGroup> getApplicationGroupsList() {
    // Returns the stored list itself, with no copy.
    return applicationGroups_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public java.util.List<? extends ApplicationGroupOrBuilder>
      getApplicationGroupsOrBuilderList() {
    // Returns the same list as getApplicationGroupsList, viewed through the read-only OrBuilder
    // interface.
    return applicationGroups_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public int getApplicationGroupsCount() {
    return applicationGroups_.size();
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public ApplicationGroup getApplicationGroups(int index) {
    // Indexes the list directly, so an index outside 0..count-1 throws IndexOutOfBoundsException.
    return applicationGroups_.get(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public ApplicationGroupOrBuilder getApplicationGroupsOrBuilder(
      int index) {
    return applicationGroups_.get(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // There are no required fields to check, so the first call stores 1 and every later call
    // returns true from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
      throws java.io.IOException {
    // Writes each entry as its own field-1 record in list order; an empty list writes nothing for
    // this field.
    for (int i = 0; i < applicationGroups_.size(); i++) {
      output.writeMessage(1, applicationGroups_.get(i));
    }
    // Unknown fields are always written after the known field, so their original position relative
    // to field 1 is not kept.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; after that the stored total is returned without
    // walking the list again.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < applicationGroups_.size(); i++) {
      // Each entry costs its tag, a varint length and its body. An entry with a 5-byte body adds 1
      // + 1 + 5 = 7 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, applicationGroups_.get(i));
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
    if (!(obj instanceof StreamApplicationGroupsResponse)) {
      // Any other type falls back to the inherited equals instead of returning false outright.
      return super.equals(obj);
    }
    StreamApplicationGroupsResponse other = (StreamApplicationGroupsResponse) obj;

    // Lists are compared element by element in order, so the same entries in a different order are
    // not equal.
    if (!getApplicationGroupsList()
        .equals(other.getApplicationGroupsList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet computed. A hash that really comes out as 0 is therefore
    // recomputed on every call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // The field number and list are mixed in only when the list is non-empty, so an empty list
    // adds nothing beyond the descriptor and unknown fields.
    if (getApplicationGroupsCount() > 0) {
      hash = (37 * hash) + APPLICATION_GROUPS_FIELD_NUMBER;
      hash = (53 * hash) + getApplicationGroupsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static StreamApplicationGroupsResponse parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every byte-based overload delegates to PARSER, which builds the message through the stream
    // constructor.
    return PARSER.parseFrom(data);
  }
  public static StreamApplicationGroupsResponse parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StreamApplicationGroupsResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StreamApplicationGroupsResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StreamApplicationGroupsResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StreamApplicationGroupsResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StreamApplicationGroupsResponse parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The InputStream and CodedInputStream overloads go through parseWithIOException, which throws
    // plain I/O errors as IOException rather than wrapped in the protobuf exception.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static StreamApplicationGroupsResponse parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static StreamApplicationGroupsResponse parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from a single stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static StreamApplicationGroupsResponse parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static StreamApplicationGroupsResponse parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static StreamApplicationGroupsResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance takes the toBuilder branch that creates an empty Builder without a
    // merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(StreamApplicationGroupsResponse prototype) {
    // Starts from an empty Builder and merges the prototype into it, so the new builder begins
    // with the prototype's entries and unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Any other instance is merged into a fresh Builder. The Builder may share this message's list
    // rather than copy it, and it copies only when it first needs to change the list.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Builder tied to a parent builder, so that changes in this nested builder are reported upward
    // through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse)
      StreamApplicationGroupsResponseOrBuilder {
    /**
     * The Builder below shares its descriptor and accessor table with the message, so
     * reflection-based setField and getField calls work on both.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              StreamApplicationGroupsResponse.class, Builder.class);
    }

    private Builder() {
      // Creates the field builder at once only when the runtime flag alwaysUseFieldBuilders is
      // set; otherwise it is made on first request.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (StreamApplicationGroupsResponse.alwaysUseFieldBuilders) {
        getApplicationGroupsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Which reset runs depends on the mode: list mode goes back to the shared empty list and
      // clears the ownership bit, while builder mode empties the field builder.
      if (applicationGroupsBuilder_ == null) {
        applicationGroups_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        applicationGroupsBuilder_.clear();
      }
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_StreamApplicationGroupsResponse_descriptor;
    }

    @Override
    public StreamApplicationGroupsResponse getDefaultInstanceForType() {
      return StreamApplicationGroupsResponse.getDefaultInstance();
    }

    @Override
    public StreamApplicationGroupsResponse build() {
      StreamApplicationGroupsResponse result = buildPartial();
      // isInitialized is always true for this type, so in practice build behaves like
      // buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public StreamApplicationGroupsResponse buildPartial() {
      StreamApplicationGroupsResponse result = new StreamApplicationGroupsResponse(this);
      int from_bitField0_ = bitField0_;
      if (applicationGroupsBuilder_ == null) {
        // When the builder owns its list, it wraps the list read-only and clears bit 0. The
        // message then shares the list, and any later edit in this builder copies it first instead
        // of changing the message.
        if (((bitField0_ & 0x00000001) != 0)) {
          applicationGroups_ = java.util.Collections.unmodifiableList(applicationGroups_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.applicationGroups_ = applicationGroups_;
      } else {
        // In builder mode the field builder produces the list, including entries built from nested
        // builders.
        result.applicationGroups_ = applicationGroupsBuilder_.build();
      }
      // Tells the base builder that a message has been built, so it can change how it reports
      // later changes.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Takes the direct field merge when the type matches and uses the generic descriptor-based
      // merge for any other message.
      if (other instanceof StreamApplicationGroupsResponse) {
        return mergeFrom((StreamApplicationGroupsResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(StreamApplicationGroupsResponse other) {
      // Merging the default instance changes nothing, so it returns before touching any state or
      // firing onChanged.
      if (other == StreamApplicationGroupsResponse.getDefaultInstance()) return this;
      if (applicationGroupsBuilder_ == null) {
        if (!other.applicationGroups_.isEmpty()) {
          // When this builder's list is empty, it takes the other message's list without copying
          // and clears bit 0, so the first later edit copies it.
          if (applicationGroups_.isEmpty()) {
            applicationGroups_ = other.applicationGroups_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise it makes sure the list is owned, then appends. Own entries [a] merged with
            // [b, c] give [a, b, c].
            ensureApplicationGroupsIsMutable();
            applicationGroups_.addAll(other.applicationGroups_);
          }
          onChanged();
        }
      } else {
        if (!other.applicationGroups_.isEmpty()) {
          // An empty field builder is thrown away so the other list can be shared as in list mode.
          // The builder is recreated only when alwaysUseFieldBuilders requires it.
          if (applicationGroupsBuilder_.isEmpty()) {
            applicationGroupsBuilder_.dispose();
            applicationGroupsBuilder_ = null;
            applicationGroups_ = other.applicationGroups_;
            bitField0_ = (bitField0_ & ~0x00000001);
            applicationGroupsBuilder_ =
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getApplicationGroupsFieldBuilder() : null;
          } else {
            applicationGroupsBuilder_.addAllMessages(other.applicationGroups_);
          }
        }
      }
      // Unknown fields from the other message are combined with this builder's unknown fields
      // rather than replacing them.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      StreamApplicationGroupsResponse parsedMessage = null;
      try {
        // Parses into a separate message first, so a failure part way through still leaves a
        // well-formed partial message to merge.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Keeps the partly parsed message for the finally block and rethrows the underlying
        // IOException if one was wrapped.
        parsedMessage = (StreamApplicationGroupsResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          // Merges whatever was parsed, on success or failure, so the builder keeps the entries
          // read before an error.
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means applicationGroups_ is a private ArrayList that this builder may change in
     * place.
     */
    private int bitField0_;

    /**
     * In list mode this starts as the shared empty list. It becomes null once the field builder
     * takes over.
     */
    private java.util.List<ApplicationGroup> applicationGroups_ =
      java.util.Collections.emptyList();
    private void ensureApplicationGroupsIsMutable() {
      // Copy on write: a list that is shared or read-only is copied into a new ArrayList before
      // the first change, and then bit 0 is set.
      if (!((bitField0_ & 0x00000001) != 0)) {
        applicationGroups_ = new java.util.ArrayList<ApplicationGroup>(applicationGroups_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Stays null until a nested-builder accessor or alwaysUseFieldBuilders asks for it; while it
     * is non-null every field operation goes through it.
     */
    private RepeatedFieldBuilderV3<
        ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder> applicationGroupsBuilder_;

    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public java.util.List<ApplicationGroup> getApplicationGroupsList() {
      if (applicationGroupsBuilder_ == null) {
        // Wraps the list read-only, so callers cannot bypass the copy-on-write tracking.
        return java.util.Collections.unmodifiableList(applicationGroups_);
      } else {
        return applicationGroupsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public int getApplicationGroupsCount() {
      if (applicationGroupsBuilder_ == null) {
        return applicationGroups_.size();
      } else {
        return applicationGroupsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public ApplicationGroup getApplicationGroups(int index) {
      if (applicationGroupsBuilder_ == null) {
        return applicationGroups_.get(index);
      } else {
        return applicationGroupsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder setApplicationGroups(
        int index, ApplicationGroup value) {
      if (applicationGroupsBuilder_ == null) {
        // A null value is rejected before the list is copied or changed, so a failed call leaves
        // the builder unchanged.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupsIsMutable();
        // An index outside the current size throws from the list; by then the copy has already
        // been made.
        applicationGroups_.set(index, value);
        onChanged();
      } else {
        applicationGroupsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder setApplicationGroups(
        int index, ApplicationGroup.Builder builderForValue) {
      if (applicationGroupsBuilder_ == null) {
        ensureApplicationGroupsIsMutable();
        applicationGroups_.set(index, builderForValue.build());
        onChanged();
      } else {
        applicationGroupsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder addApplicationGroups(ApplicationGroup value) {
      if (applicationGroupsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupsIsMutable();
        // Appends at the end; duplicates are kept, since the list does no uniqueness check.
        applicationGroups_.add(value);
        onChanged();
      } else {
        applicationGroupsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder addApplicationGroups(
        int index, ApplicationGroup value) {
      if (applicationGroupsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupsIsMutable();
        // Inserts at the given position and shifts later entries; an index above the current size
        // throws.
        applicationGroups_.add(index, value);
        onChanged();
      } else {
        applicationGroupsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder addApplicationGroups(
        ApplicationGroup.Builder builderForValue) {
      if (applicationGroupsBuilder_ == null) {
        ensureApplicationGroupsIsMutable();
        applicationGroups_.add(builderForValue.build());
        onChanged();
      } else {
        applicationGroupsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder addApplicationGroups(
        int index, ApplicationGroup.Builder builderForValue) {
      if (applicationGroupsBuilder_ == null) {
        ensureApplicationGroupsIsMutable();
        applicationGroups_.add(index, builderForValue.build());
        onChanged();
      } else {
        applicationGroupsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder addAllApplicationGroups(
        Iterable<? extends ApplicationGroup> values) {
      if (applicationGroupsBuilder_ == null) {
        ensureApplicationGroupsIsMutable();
        // Appends every element of values in iteration order to the owned list.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, applicationGroups_);
        onChanged();
      } else {
        applicationGroupsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder clearApplicationGroups() {
      if (applicationGroupsBuilder_ == null) {
        // Goes back to the shared empty list instead of clearing in place, since the current list
        // may be shared with a built message.
        applicationGroups_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        applicationGroupsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public Builder removeApplicationGroups(int index) {
      if (applicationGroupsBuilder_ == null) {
        ensureApplicationGroupsIsMutable();
        // Removes the entry and shifts the later ones down; the list is copied first if it was
        // shared.
        applicationGroups_.remove(index);
        onChanged();
      } else {
        applicationGroupsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public ApplicationGroup.Builder getApplicationGroupsBuilder(
        int index) {
      // Asking for a nested builder switches the field to builder mode for the rest of this
      // builder's life.
      return getApplicationGroupsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public ApplicationGroupOrBuilder getApplicationGroupsOrBuilder(
        int index) {
      if (applicationGroupsBuilder_ == null) {
        return applicationGroups_.get(index);  } else {
        return applicationGroupsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public java.util.List<? extends ApplicationGroupOrBuilder>
         getApplicationGroupsOrBuilderList() {
      if (applicationGroupsBuilder_ != null) {
        return applicationGroupsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(applicationGroups_);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public ApplicationGroup.Builder addApplicationGroupsBuilder() {
      // Appends an empty ApplicationGroup and returns its builder; edits made through it appear in
      // the list the next time this builder is built.
      return getApplicationGroupsFieldBuilder().addBuilder(
          ApplicationGroup.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public ApplicationGroup.Builder addApplicationGroupsBuilder(
        int index) {
      return getApplicationGroupsFieldBuilder().addBuilder(
          index, ApplicationGroup.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
     */
    public java.util.List<ApplicationGroup.Builder>
         getApplicationGroupsBuilderList() {
      return getApplicationGroupsFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder>
        getApplicationGroupsFieldBuilder() {
      // Creates the field builder on first use and gives it the current list, bit 0 ownership, the
      // parent for change reports, and the isClean state.
      if (applicationGroupsBuilder_ == null) {
        applicationGroupsBuilder_ = new RepeatedFieldBuilderV3<
            ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder>(
                applicationGroups_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Drops the plain list so that the field builder is the only holder of the entries;
        // list-mode code paths check applicationGroupsBuilder_ first.
        applicationGroups_ = null;
      }
      return applicationGroupsBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse)
  private static final StreamApplicationGroupsResponse DEFAULT_INSTANCE;
  static {
    // Created with the no-arg constructor, so it has an empty list and no unknown fields.
    // getDefaultInstance, newBuilder and the mergeFrom shortcut all compare against or start from
    // it.
    DEFAULT_INSTANCE = new StreamApplicationGroupsResponse();
  }

  public static StreamApplicationGroupsResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<StreamApplicationGroupsResponse>
      PARSER = new com.google.protobuf.AbstractParser<StreamApplicationGroupsResponse>() {
    @Override
    public StreamApplicationGroupsResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // The stream constructor fills in everything; a failure reaches the caller as
        // InvalidProtocolBufferException carrying the partial message.
        return new StreamApplicationGroupsResponse(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<StreamApplicationGroupsResponse> parser() {
    // Same instance as getParserForType, for code that needs a parser without having a message
    // instance.
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<StreamApplicationGroupsResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public StreamApplicationGroupsResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
