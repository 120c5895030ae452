/*
 * Holds one immutable request message made of an ordered list of CustomApplicationChange entries
 * (field 1) and an int acknowledge ID (field 2), and converts it to and from the protocol buffer
 * wire format. Bytes come in through the static parseFrom methods, which all go through PARSER to
 * the private stream constructor; that constructor reads tags until the input ends and then
 * freezes the list. Messages go out through writeTo and getSerializedSize, which skip an
 * acknowledge ID of zero. The nested Builder is the only way to assemble a message by hand. It
 * keeps the list either as a plain copy-on-write list or, once a nested builder is requested,
 * inside a RepeatedFieldBuilderV3, and buildPartial hands the current state to a new message.
 */
package com.melritix.analytics_api.custom_application_manager.v1;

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

import java.util.List;

/**
 * <pre>
 * A request to update custom applications.
 * </pre>
 *
 * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest}
 */
public final class ManageCustomApplicationsRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest)
    ManageCustomApplicationsRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ManageCustomApplicationsRequest.newBuilder() to construct.
  private ManageCustomApplicationsRequest(GeneratedMessageV3.Builder<?> builder) {
    // Only the base state is set up here; buildPartial assigns the list and acknowledge ID to the
    // new message directly after this constructor returns.
    super(builder);
  }
  private ManageCustomApplicationsRequest() {
    // Starts with the shared immutable empty list, so the default instance and any message without
    // field 1 need no allocation of their own.
    customApplicationChanges_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ManageCustomApplicationsRequest();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  private ManageCustomApplicationsRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Running the no-argument constructor first means a stream that never carries field 1 leaves
    // the list empty rather than null.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether this parse has already replaced the shared empty list with its own
    // ArrayList: the first field 1 record allocates it, and later records only append.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 once the input is exhausted, which the case below treats as the end of
        // the message.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited nested message.
          // Each repeated entry arrives as its own record and is appended in stream order, so
          // three such records produce a three-element list.
          case 10: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              customApplicationChanges_ = new java.util.ArrayList<CustomApplicationChange>();
              mutable_bitField0_ |= 0x00000001;
            }
            customApplicationChanges_.add(
                input.readMessage(CustomApplicationChange.parser(), extensionRegistry));
            break;
          }
          // Tag 16 is field 2 with wire type 0 (2 << 3 | 0), a varint. If the field occurs more
          // than once, each read overwrites the last, so the final value in the stream wins.
          case 16: {

            ackId_ = input.readInt32();
            break;
          }
          // Tags this message does not recognise are kept in unknownFields so that writing the
          // message again reproduces them. parseUnknownField returns false on an end-group tag,
          // and that also ends this message.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly read message is attached to the exception so that a caller such as
      // Builder.mergeFrom can still recover the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O failures are wrapped in the same exception type and carry the unfinished message
      // in the same way.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure alike, so even an unfinished message exposes an
      // unmodifiable list. It only wraps when a list was allocated, because the empty default is
      // already immutable.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        customApplicationChanges_ = java.util.Collections.unmodifiableList(customApplicationChanges_);
      }
      // The collected unknown fields are frozen into an immutable set at this point, matching the
      // list frozen just above.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors for both the message and its Builder before the table
    // is returned; the base class uses it for descriptor-driven access.
    return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ManageCustomApplicationsRequest.class, Builder.class);
  }

  public static final int CUSTOM_APPLICATION_CHANGES_FIELD_NUMBER = 1;
  /**
   * Never modified after construction: it holds the shared empty list, a list wrapped unmodifiable
   * by the parser or buildPartial, or the list built by the field builder.
   */
  private List<CustomApplicationChange> customApplicationChanges_;
  /**
   * <pre>
   * The custom application changes to make (can be a list of one element)
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
   */
  @Override
  public List<CustomApplicationChange> getCustomApplicationChangesList() {
    // Returns the stored list itself without copying it, so repeated calls hand out the same
    // object.
    return customApplicationChanges_;
  }
  /**
   * <pre>
   * The custom application changes to make (can be a list of one element)
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
   */
  @Override
  public List<? extends CustomApplicationChangeOrBuilder>
      getCustomApplicationChangesOrBuilderList() {
    return customApplicationChanges_;
  }
  /**
   * <pre>
   * The custom application changes to make (can be a list of one element)
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
   */
  @Override
  public int getCustomApplicationChangesCount() {
    // Zero for a message that never received field 1.
    return customApplicationChanges_.size();
  }
  /**
   * <pre>
   * The custom application changes to make (can be a list of one element)
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
   */
  @Override
  public CustomApplicationChange getCustomApplicationChanges(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
    return customApplicationChanges_.get(index);
  }
  /**
   * <pre>
   * The custom application changes to make (can be a list of one element)
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
   */
  @Override
  public CustomApplicationChangeOrBuilder getCustomApplicationChangesOrBuilder(
      int index) {
    return customApplicationChanges_.get(index);
  }

  public static final int ACK_ID_FIELD_NUMBER = 2;
  /**
   * Zero is the default value for this field: writeTo omits it, and a reader that finds no field 2
   * yields zero, so the value survives a round trip either way.
   */
  private int ackId_;
  /**
   * <pre>
   * Acknowledge ID
   * </pre>
   *
   * <code>int32 ack_id = 2;</code>
   */
  @Override
  public int getAckId() {
    return ackId_;
  }

  /**
   * Cache of the isInitialized result: -1 means not yet computed, 1 means true, 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields to check, so the first call caches true and every later
    // call returns it from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Each element is written as its own length-prefixed field 1 record, in list order, so a
    // parser rebuilds the list in the same order.
    for (int i = 0; i < customApplicationChanges_.size(); i++) {
      output.writeMessage(1, customApplicationChanges_.get(i));
    }
    // A zero acknowledge ID is left out of the output. The reader defaults the missing field to
    // zero, so nothing is lost.
    if (ackId_ != 0) {
      output.writeInt32(2, ackId_);
    }
    // Fields kept from parsing that this message does not recognise are written after the known
    // fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation. Because the message cannot change
    // afterwards, the cached size stays valid for later calls.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < customApplicationChanges_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(1, customApplicationChanges_.get(i));
    }
    // Mirrors the skip in writeTo so that size and output agree. For example, an acknowledge ID of
    // 5 costs one tag byte plus one varint byte, 2 bytes in all. A negative value is sign-extended
    // to a ten-byte varint, giving 11 bytes.
    if (ackId_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, ackId_);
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
    // Objects of any other type are handed to the base class comparison rather than rejected here.
    if (!(obj instanceof ManageCustomApplicationsRequest)) {
      return super.equals(obj);
    }
    ManageCustomApplicationsRequest other = (ManageCustomApplicationsRequest) obj;

    // List equality compares elements pairwise in order, so two requests with the same changes in
    // a different order are not equal.
    if (!getCustomApplicationChangesList()
        .equals(other.getCustomApplicationChangesList())) return false;
    if (getAckId()
        != other.getAckId()) return false;
    // Unrecognised fields kept from parsing take part in equality, so two messages that differ
    // only there compare unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means the hash is not cached yet. A hash that really comes out as zero is recomputed on
    // each call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor separates this type's hashes from those of other message types with
    // similar field values.
    hash = (19 * hash) + getDescriptor().hashCode();
    // The list contributes only when it is non-empty, while the acknowledge ID is always mixed in,
    // even at zero. Both choices agree with equals, because equal messages take the same branches.
    if (getCustomApplicationChangesCount() > 0) {
      hash = (37 * hash) + CUSTOM_APPLICATION_CHANGES_FIELD_NUMBER;
      hash = (53 * hash) + getCustomApplicationChangesList().hashCode();
    }
    hash = (37 * hash) + ACK_ID_FIELD_NUMBER;
    hash = (53 * hash) + getAckId();
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload hands off to PARSER, which ends in the stream constructor. The
   * in-memory variants report bad input as InvalidProtocolBufferException, and the stream variants
   * declare IOException.
   */
  public static ManageCustomApplicationsRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageCustomApplicationsRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageCustomApplicationsRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageCustomApplicationsRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageCustomApplicationsRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageCustomApplicationsRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageCustomApplicationsRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3      .parseWithIOException(PARSER, input);
  }
  public static ManageCustomApplicationsRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix before the message body, so several messages written with their
   * lengths can be read one after another from one stream.
   */
  public static ManageCustomApplicationsRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3    .parseDelimitedWithIOException(PARSER, input);
  }
  public static ManageCustomApplicationsRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ManageCustomApplicationsRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3      .parseWithIOException(PARSER, input);
  }
  public static ManageCustomApplicationsRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder takes the branch that returns a fresh empty Builder without
    // merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ManageCustomApplicationsRequest prototype) {
    // Copies the prototype through mergeFrom, so a prototype whose acknowledge ID is zero leaves
    // the new builder's ID at zero as well.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance holds nothing to copy, so it skips the merge; any other message is
    // merged into a new builder field by field.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder created with a parent reports its changes to that parent through onChanged, which
    // keeps an enclosing builder's cached state in step.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * A request to update custom applications.
   * </pre>
   *
   * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest)
      ManageCustomApplicationsRequestOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ManageCustomApplicationsRequest.class, Builder.class);
    }

    // Construct using com.melritix.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest.newBuilder()
    private Builder() {
      // The private constructors are reached through newBuilder, toBuilder and newBuilderForType,
      // never directly from outside the class.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the base class flag is set, the nested field builder is created at once; otherwise it
      // is created lazily, the first time a nested builder is requested.
      if (ManageCustomApplicationsRequest.alwaysUseFieldBuilders) {
        getCustomApplicationChangesFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Clearing follows whichever storage mode is active, so the builder stays in field-builder
      // mode if it was already there.
      if (customApplicationChangesBuilder_ == null) {
        customApplicationChanges_ = java.util.Collections.emptyList();
        // Clearing the ownership bit makes the next add copy the list before writing, instead of
        // mutating the shared immutable empty list.
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        customApplicationChangesBuilder_.clear();
      }
      ackId_ = 0;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_descriptor;
    }

    @Override
    public ManageCustomApplicationsRequest getDefaultInstanceForType() {
      return ManageCustomApplicationsRequest.getDefaultInstance();
    }

    @Override
    public ManageCustomApplicationsRequest build() {
      ManageCustomApplicationsRequest result = buildPartial();
      // isInitialized always returns true for this type, so in practice build returns the same
      // result as buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ManageCustomApplicationsRequest buildPartial() {
      ManageCustomApplicationsRequest result = new ManageCustomApplicationsRequest(this);
      int from_bitField0_ = bitField0_;
      if (customApplicationChangesBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          // The list is frozen and the ownership bit cleared, so the message and the builder share
          // one unmodifiable list. The builder's next change copies it first, and the built
          // message never sees that change.
          customApplicationChanges_ = java.util.Collections.unmodifiableList(customApplicationChanges_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.customApplicationChanges_ = customApplicationChanges_;
      } else {
        // In field-builder mode, each nested builder is built and the resulting messages are
        // collected into the list handed to the message.
        result.customApplicationChanges_ = customApplicationChangesBuilder_.build();
      }
      result.ackId_ = ackId_;
      // onBuilt tells the base class a message was produced, so it can track the builder's clean
      // state for change notifications to a parent.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return (Builder) super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A message of this exact type takes the typed merge below; any other message goes through
      // the base class's descriptor-driven merge.
      if (other instanceof ManageCustomApplicationsRequest) {
        return mergeFrom((ManageCustomApplicationsRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ManageCustomApplicationsRequest other) {
      // The default instance carries no values, so merging it is a no-op and returns early by
      // identity.
      if (other == ManageCustomApplicationsRequest.getDefaultInstance()) return this;
      if (customApplicationChangesBuilder_ == null) {
        if (!other.customApplicationChanges_.isEmpty()) {
          if (customApplicationChanges_.isEmpty()) {
            // When this builder has no elements yet, it takes the other message's immutable list
            // by reference instead of copying it. The cleared bit forces a copy before any later
            // mutation.
            customApplicationChanges_ = other.customApplicationChanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise the list is made private and the other message's elements are appended
            // after the existing ones: merging [c] into [a, b] gives [a, b, c].
            ensureCustomApplicationChangesIsMutable();
            customApplicationChanges_.addAll(other.customApplicationChanges_);
          }
          onChanged();
        }
      } else {
        if (!other.customApplicationChanges_.isEmpty()) {
          if (customApplicationChangesBuilder_.isEmpty()) {
            // An empty field builder is discarded and replaced by the other message's list, which
            // avoids wrapping each element. A new field builder is created only when the base
            // class flag requires it.
            customApplicationChangesBuilder_.dispose();
            customApplicationChangesBuilder_ = null;
            customApplicationChanges_ = other.customApplicationChanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
            customApplicationChangesBuilder_ =
              ManageCustomApplicationsRequest.alwaysUseFieldBuilders ?
                 getCustomApplicationChangesFieldBuilder() : null;
          } else {
            // A non-empty field builder keeps its current entries and appends the other message's
            // entries after them.
            customApplicationChangesBuilder_.addAllMessages(other.customApplicationChanges_);
          }
        }
      }
      // A zero acknowledge ID is not copied, so merging cannot reset the value to zero: 7 merged
      // with 0 stays 7, while 7 merged with 9 becomes 9.
      if (other.getAckId() != 0) {
        setAckId(other.getAckId());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The message has no required fields, so a builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      ManageCustomApplicationsRequest parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the partly read message is taken from the exception and the underlying
        // IOException is rethrown in place of the wrapper.
        parsedMessage = (ManageCustomApplicationsRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          // Runs before the exception leaves the method, so the builder keeps every field that was
          // read before the error.
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 is set only while customApplicationChanges_ is an ArrayList that this builder owns
     * and may mutate in place.
     */
    private int bitField0_;

    /**
     * Used only while no field builder exists. It is set to null when
     * getCustomApplicationChangesFieldBuilder takes over.
     */
    private List<CustomApplicationChange> customApplicationChanges_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: the first mutation after sharing copies the list into a new ArrayList, and
     * later mutations reuse that copy until buildPartial or clear shares or replaces it again.
     */
    private void ensureCustomApplicationChangesIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        customApplicationChanges_ = new java.util.ArrayList<CustomApplicationChange>(customApplicationChanges_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Once non-null, this field builder holds all elements and the plain list is null. Every
     * accessor checks it first for that reason.
     */
    private RepeatedFieldBuilderV3<
        CustomApplicationChange, CustomApplicationChange.Builder, CustomApplicationChangeOrBuilder> customApplicationChangesBuilder_;

    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public List<CustomApplicationChange> getCustomApplicationChangesList() {
      if (customApplicationChangesBuilder_ == null) {
        // Returns a read-only view of the current list rather than a copy.
        return java.util.Collections.unmodifiableList(customApplicationChanges_);
      } else {
        return customApplicationChangesBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public int getCustomApplicationChangesCount() {
      if (customApplicationChangesBuilder_ == null) {
        return customApplicationChanges_.size();
      } else {
        return customApplicationChangesBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public CustomApplicationChange getCustomApplicationChanges(int index) {
      if (customApplicationChangesBuilder_ == null) {
        // Throws IndexOutOfBoundsException for an index outside the current list.
        return customApplicationChanges_.get(index);
      } else {
        return customApplicationChangesBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder setCustomApplicationChanges(
        int index, CustomApplicationChange value) {
      if (customApplicationChangesBuilder_ == null) {
        // In list mode, a null element is rejected here, before the list is copied or changed.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomApplicationChangesIsMutable();
        // Replaces the element in place. The index must already exist, because set does not grow
        // the list.
        customApplicationChanges_.set(index, value);
        onChanged();
      } else {
        customApplicationChangesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder setCustomApplicationChanges(
        int index, CustomApplicationChange.Builder builderForValue) {
      if (customApplicationChangesBuilder_ == null) {
        ensureCustomApplicationChangesIsMutable();
        // The given builder is built at call time, so later edits to builderForValue do not reach
        // the stored element.
        customApplicationChanges_.set(index, builderForValue.build());
        onChanged();
      } else {
        customApplicationChangesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder addCustomApplicationChanges(CustomApplicationChange value) {
      if (customApplicationChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomApplicationChangesIsMutable();
        // Appends to the end, after copying the list if it was shared.
        customApplicationChanges_.add(value);
        onChanged();
      } else {
        customApplicationChangesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder addCustomApplicationChanges(
        int index, CustomApplicationChange value) {
      if (customApplicationChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomApplicationChangesIsMutable();
        // Inserts at the index and shifts later elements one place right. An index equal to the
        // count appends.
        customApplicationChanges_.add(index, value);
        onChanged();
      } else {
        customApplicationChangesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder addCustomApplicationChanges(
        CustomApplicationChange.Builder builderForValue) {
      if (customApplicationChangesBuilder_ == null) {
        ensureCustomApplicationChangesIsMutable();
        // Stores a snapshot built now. Edits made to the builder afterwards are not reflected.
        customApplicationChanges_.add(builderForValue.build());
        onChanged();
      } else {
        customApplicationChangesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder addCustomApplicationChanges(
        int index, CustomApplicationChange.Builder builderForValue) {
      if (customApplicationChangesBuilder_ == null) {
        ensureCustomApplicationChangesIsMutable();
        customApplicationChanges_.add(index, builderForValue.build());
        onChanged();
      } else {
        customApplicationChangesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder addAllCustomApplicationChanges(
        Iterable<? extends CustomApplicationChange> values) {
      if (customApplicationChangesBuilder_ == null) {
        ensureCustomApplicationChangesIsMutable();
        // Appends the values in iteration order after the existing elements, into the list just
        // made private.
        AbstractMessageLite.Builder.addAll(
            values, customApplicationChanges_);
        onChanged();
      } else {
        customApplicationChangesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder clearCustomApplicationChanges() {
      if (customApplicationChangesBuilder_ == null) {
        // Reverts to the shared immutable empty list and clears ownership, so the next add
        // allocates a fresh ArrayList.
        customApplicationChanges_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        customApplicationChangesBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public Builder removeCustomApplicationChanges(int index) {
      if (customApplicationChangesBuilder_ == null) {
        ensureCustomApplicationChangesIsMutable();
        // Removes the element at the index and shifts later elements one place left.
        customApplicationChanges_.remove(index);
        onChanged();
      } else {
        customApplicationChangesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public CustomApplicationChange.Builder getCustomApplicationChangesBuilder(
        int index) {
      // Calling this switches the builder to field-builder mode for the rest of its life. Edits
      // made through the returned builder appear in the next build.
      return getCustomApplicationChangesFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public CustomApplicationChangeOrBuilder getCustomApplicationChangesOrBuilder(
        int index) {
      if (customApplicationChangesBuilder_ == null) {
        // In field-builder mode, this may return a live nested builder rather than a finished
        // message.
        return customApplicationChanges_.get(index);  } else {
        return customApplicationChangesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public List<? extends CustomApplicationChangeOrBuilder>
         getCustomApplicationChangesOrBuilderList() {
      if (customApplicationChangesBuilder_ != null) {
        // Elements in this list may be nested builders or messages, depending on which ones were
        // opened for editing.
        return customApplicationChangesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(customApplicationChanges_);
      }
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public CustomApplicationChange.Builder addCustomApplicationChangesBuilder() {
      // Appends a new nested builder that starts from the default CustomApplicationChange and
      // returns it for editing; it also forces field-builder mode.
      return getCustomApplicationChangesFieldBuilder().addBuilder(
          CustomApplicationChange.getDefaultInstance());
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public CustomApplicationChange.Builder addCustomApplicationChangesBuilder(
        int index) {
      return getCustomApplicationChangesFieldBuilder().addBuilder(
          index, CustomApplicationChange.getDefaultInstance());
    }
    /**
     * <pre>
     * The custom application changes to make (can be a list of one element)
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 1;</code>
     */
    public List<CustomApplicationChange.Builder>
         getCustomApplicationChangesBuilderList() {
      // Returns nested builders for every element, which forces field-builder mode.
      return getCustomApplicationChangesFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        CustomApplicationChange, CustomApplicationChange.Builder, CustomApplicationChangeOrBuilder>
        getCustomApplicationChangesFieldBuilder() {
      if (customApplicationChangesBuilder_ == null) {
        // The field builder receives the current list, whether this builder owns it (bit 0x1), the
        // parent for change notification, and whether the builder is currently clean.
        customApplicationChangesBuilder_ = new RepeatedFieldBuilderV3<
            CustomApplicationChange, CustomApplicationChange.Builder, CustomApplicationChangeOrBuilder>(
                customApplicationChanges_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // The list is dropped so that no path reads stale elements; from now on, the field builder
        // is the only store for them.
        customApplicationChanges_ = null;
      }
      return customApplicationChangesBuilder_;
    }

    /**
     * Holds the acknowledge ID until buildPartial copies it into the message. Zero means unset.
     */
    private int ackId_ ;
    /**
     * <pre>
     * Acknowledge ID
     * </pre>
     *
     * <code>int32 ack_id = 2;</code>
     */
    @Override
    public int getAckId() {
      return ackId_;
    }
    /**
     * <pre>
     * Acknowledge ID
     * </pre>
     *
     * <code>int32 ack_id = 2;</code>
     */
    public Builder setAckId(int value) {

      // Any int is accepted. Setting zero has the same effect as clearAckId, because zero is not
      // serialized.
      ackId_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Acknowledge ID
     * </pre>
     *
     * <code>int32 ack_id = 2;</code>
     */
    public Builder clearAckId() {

      ackId_ = 0;
      onChanged();
      return this;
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


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest)
  private static final ManageCustomApplicationsRequest DEFAULT_INSTANCE;
  static {
    // Created once, during class initialization, with an empty list and an acknowledge ID of zero.
    // toBuilder and the typed mergeFrom recognise it by identity.
    DEFAULT_INSTANCE = new ManageCustomApplicationsRequest();
  }

  public static ManageCustomApplicationsRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ManageCustomApplicationsRequest>
      PARSER = new AbstractParser<ManageCustomApplicationsRequest>() {
    @Override
    public ManageCustomApplicationsRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse constructs a new message through the stream constructor; any partial result
      // travels inside the exception.
      return new ManageCustomApplicationsRequest(input, extensionRegistry);
    }
  };

  public static Parser<ManageCustomApplicationsRequest> parser() {
    // The same parser instance is shared by every caller.
    return PARSER;
  }

  @Override
  public Parser<ManageCustomApplicationsRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public ManageCustomApplicationsRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
