/*
 * Holds a message with a repeated list of ApplicationGroupChange entries as field 1, an int32 ack
 * id as field 2, and any unrecognized wire fields, and converts it to and from the protocol
 * buffers wire format. Bytes enter through the static parseFrom methods, which hand off to PARSER
 * and then to the private stream constructor that decodes tags into fields. writeTo and
 * getSerializedSize walk the same fields back out in field-number order. The nested Builder keeps
 * the list either as a plain List or inside a RepeatedFieldBuilderV3, switching one way for good
 * once the field builder is created, and buildPartial freezes and hands over that list. Serialized
 * size and hash are cached in inherited fields, which holds up because a message's fields are only
 * assigned during construction or buildPartial.
 */
package com.melritix.analytics_api.application_group_manager.v1;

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

public final class ManageApplicationGroupsRequest extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.application_group_manager.v1.ManageApplicationGroupsRequest)
        ManageApplicationGroupsRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ManageApplicationGroupsRequest.newBuilder() to construct.
  private ManageApplicationGroupsRequest(GeneratedMessageV3.Builder<?> builder) {
    // Fields are left at Java defaults here and filled in afterwards by Builder.buildPartial.
    super(builder);
  }
  private ManageApplicationGroupsRequest() {
    // Starts from the shared immutable empty list so getters, writeTo and equals work on the
    // default instance and on a parse that never sees field 1; ackId_ stays 0.
    applicationGroupChanges_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the runtime a fresh empty message with the same defaults as the no-arg constructor.
    return new ManageApplicationGroupsRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // These are the tags the parsing constructor did not recognize, kept so writeTo can emit them
    // again.
    return this.unknownFields;
  }
  private ManageApplicationGroupsRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first so the list already holds a valid empty value before any
    // tag is read.
    this();
    // A null registry is rejected before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records that applicationGroupChanges_ has been swapped for a private ArrayList;
    // until then it is the immutable empty list and cannot be added to.
    int mutable_bitField0_ = 0;
    // Any tag the switch does not know is collected here rather than dropped.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which the first case turns into loop exit.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 shifted left by 3 with wire type 2 (length-delimited); each
          // occurrence decodes one ApplicationGroupChange and appends it, so entries keep their
          // wire order.
          case 10: {
            // Only the first occurrence allocates the ArrayList; later ones reuse it because the
            // bit is already set.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              applicationGroupChanges_ = new java.util.ArrayList<ApplicationGroupChange>();
              mutable_bitField0_ |= 0x00000001;
            }
            applicationGroupChanges_.add(
                input.readMessage(ApplicationGroupChange.parser(), extensionRegistry));
            break;
          }
          // Tag 16 is field 2 shifted left by 3 with wire type 0 (varint); if the tag appears
          // twice the later value overwrites the earlier, so the last one wins.
          case 16: {

            ackId_ = input.readInt32();
            break;
          }
          default: {
            // parseUnknownField stores the field and returns true, or returns false on an
            // end-group tag, which stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so a caller such as Builder.mergeFrom can still recover
      // the fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O failure is wrapped into the protobuf exception type with the same partial
      // message attached.
      throw new InvalidProtocolBufferException(
              e).setUnfinishedMessage(this);
    } finally {
      // The finally block runs on success and on failure, so even a partial message ends with a
      // list that callers cannot change through the getters; without the bit set the list is still
      // the immutable empty one and needs no wrapping.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        applicationGroupChanges_ = java.util.Collections.unmodifiableList(applicationGroupChanges_);
      }
      // Unknown fields are built even on failure so the unfinished message is complete enough to
      // merge.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor drives reflection-based access and is also mixed into hashCode.
    return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is bound to this class and its Builder on first use and reused
    // afterwards.
    return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ManageApplicationGroupsRequest.class, Builder.class);
  }

  /**
   * These constants match the tags in the parser: field 1 gives tag 10 and field 2 gives tag 16.
   */
  public static final int APPLICATION_GROUP_CHANGES_FIELD_NUMBER = 1;
  private List<ApplicationGroupChange> applicationGroupChanges_;
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
   */
  @Override
  public List<ApplicationGroupChange> getApplicationGroupChangesList() {
    // Returns the internal list itself, which is always immutable here: the empty list, an
    // unmodifiable wrapper, or a list built by a field builder.
    return applicationGroupChanges_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
   */
  @Override
  public List<? extends ApplicationGroupChangeOrBuilder>
      getApplicationGroupChangesOrBuilderList() {
    return applicationGroupChanges_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
   */
  @Override
  public int getApplicationGroupChangesCount() {
    return applicationGroupChanges_.size();
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
   */
  @Override
  public ApplicationGroupChange getApplicationGroupChanges(int index) {
    // Follows List.get, so an index outside 0 to count minus 1 throws IndexOutOfBoundsException.
    return applicationGroupChanges_.get(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
   */
  @Override
  public ApplicationGroupChangeOrBuilder getApplicationGroupChangesOrBuilder(
      int index) {
    return applicationGroupChanges_.get(index);
  }

  public static final int ACK_ID_FIELD_NUMBER = 2;
  private int ackId_;
  /**
   * <code>int32 ack_id = 2;</code>
   */
  @Override
  public int getAckId() {
    // Reads 0 when the field was absent on the wire, since 0 is never written.
    return ackId_;
  }

  /**
   * The value -1 means not yet checked and 1 means initialized; with no required fields the check
   * below ends at 1 on every call.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
 return true;
}
    if (isInitialized == 0) {
 return false;
}

    // No field of this message is required, so there is nothing to check before caching true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Writes each list entry in order as its own field 1 record, then field 2, then the unknown
    // fields, the same order getSerializedSize counts.
    for (int i = 0; i < applicationGroupChanges_.size(); i++) {
      output.writeMessage(1, applicationGroupChanges_.get(i));
    }
    // Zero is the default and is omitted, so parsing gives 0 back either way; ackId 5 writes tag
    // 16 then varint 5, two bytes in all.
    if (ackId_ != 0) {
      output.writeInt32(2, ackId_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A cached value of -1 means the size has not been computed yet.
    int size = memoizedSize;
    if (size != -1) {
 return size;
}

    size = 0;
    for (int i = 0; i < applicationGroupChanges_.size(); i++) {
      // computeMessageSize counts the tag, the varint length prefix and the entry's own bytes.
      size += CodedOutputStream
        .computeMessageSize(1, applicationGroupChanges_.get(i));
    }
    // Skips zero exactly as writeTo does so the size matches the bytes written; ackId 300 costs 1
    // tag byte plus 2 varint bytes, 3 bytes, and a negative value such as -1 is sign-extended to a
    // 10-byte varint, 11 bytes.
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
    // Identity is checked first; a different message class is left to the superclass comparison.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ManageApplicationGroupsRequest)) {
      return super.equals(obj);
    }
    ManageApplicationGroupsRequest other = (ManageApplicationGroupsRequest) obj;

    // List equality is element by element and order-sensitive, so the same changes in another
    // order make the messages unequal.
    if (!getApplicationGroupChangesList()
        .equals(other.getApplicationGroupChangesList())) {
      return false;
    }
    if (getAckId()
        != other.getAckId()) {
      return false;
    }
    // Unknown fields count too, so two messages with equal known fields but different unrecognized
    // data are not equal.
    if (!unknownFields.equals(other.unknownFields)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not computed; a hash that really comes out as 0 is simply recomputed each call
    // with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing, while ack id is always mixed in even when 0; equal messages
    // therefore still hash alike.
    if (getApplicationGroupChangesCount() > 0) {
      hash = (37 * hash) + APPLICATION_GROUP_CHANGES_FIELD_NUMBER;
      hash = (53 * hash) + getApplicationGroupChangesList().hashCode();
    }
    hash = (37 * hash) + ACK_ID_FIELD_NUMBER;
    hash = (53 * hash) + getAckId();
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All parseFrom overloads go through PARSER; the buffer, ByteString and byte array forms report
   * bad input as InvalidProtocolBufferException.
   */
  public static ManageApplicationGroupsRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageApplicationGroupsRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageApplicationGroupsRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageApplicationGroupsRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageApplicationGroupsRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageApplicationGroupsRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageApplicationGroupsRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream forms use parseWithIOException, so a failure of the stream itself surfaces as a
    // plain IOException rather than the wrapped protobuf one.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ManageApplicationGroupsRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, which lets several
   * messages share one stream.
   */
  public static ManageApplicationGroupsRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ManageApplicationGroupsRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ManageApplicationGroupsRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ManageApplicationGroupsRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }
  public static Builder newBuilder() {
    // The default instance's toBuilder gives an empty Builder, so this is the usual starting
    // point.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ManageApplicationGroupsRequest prototype) {
    // The prototype's list entries are appended and a nonzero ack id copied, following
    // Builder.mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance needs no merge because mergeFrom would return at once for it anyway.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent receives change notifications when this builder is nested inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.application_group_manager.v1.ManageApplicationGroupsRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.application_group_manager.v1.ManageApplicationGroupsRequest)
      ManageApplicationGroupsRequestOrBuilder {
    /**
     * The Builder reports the same descriptor and accessor table as the message, so reflection
     * works the same on both.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ManageApplicationGroupsRequest.class, Builder.class);
    }

    private Builder() {
      // When the inherited alwaysUseFieldBuilders flag is set, the list moves into the field
      // builder straight away instead of on first nested access.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (ManageApplicationGroupsRequest.alwaysUseFieldBuilders) {
        getApplicationGroupChangesFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // With no field builder, the list is reset to the empty list and the ownership bit cleared
      // so the next write copies; a live field builder is cleared in place and stays in use.
      super.clear();
      if (applicationGroupChangesBuilder_ == null) {
        applicationGroupChanges_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        applicationGroupChangesBuilder_.clear();
      }
      // Resetting ack id to 0 means it will not be written after build.
      ackId_ = 0;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ManageApplicationGroupsRequest_descriptor;
    }

    @Override
    public ManageApplicationGroupsRequest getDefaultInstanceForType() {
      return ManageApplicationGroupsRequest.getDefaultInstance();
    }

    @Override
    public ManageApplicationGroupsRequest build() {
      // isInitialized on this type always ends true, so the exception branch is not reached and
      // build behaves like buildPartial.
      ManageApplicationGroupsRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ManageApplicationGroupsRequest buildPartial() {
      // The builder's state goes to a new message through the private constructor, and fields are
      // then copied one by one.
      ManageApplicationGroupsRequest result = new ManageApplicationGroupsRequest(this);
      int from_bitField0_ = bitField0_;
      if (applicationGroupChangesBuilder_ == null) {
        // Freezing the list and clearing the bit hands ownership to the result: after add A and
        // buildPartial the result holds [A]; a later add B copies first, so the builder has [A, B]
        // and the result keeps [A].
        if (((bitField0_ & 0x00000001) != 0)) {
          applicationGroupChanges_ = java.util.Collections.unmodifiableList(applicationGroupChanges_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.applicationGroupChanges_ = applicationGroupChanges_;
      } else {
        // The field builder builds each nested entry and returns an immutable list of them.
        result.applicationGroupChanges_ = applicationGroupChangesBuilder_.build();
      }
      result.ackId_ = ackId_;
      // onBuilt tells the base builder its current state has been handed out.
      onBuilt();
      return result;
    }

    /**
     * These overrides only narrow the return type to Builder for call chaining; the behavior is
     * the superclass's.
     */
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
      // A message of this same type takes the field-by-field path below; any other message is
      // merged reflectively by the superclass.
      if (other instanceof ManageApplicationGroupsRequest) {
        return mergeFrom((ManageApplicationGroupsRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ManageApplicationGroupsRequest other) {
      // Compared by identity: the default instance carries nothing to merge.
      if (other == ManageApplicationGroupsRequest.getDefaultInstance()) {
        return this;
      }
      if (applicationGroupChangesBuilder_ == null) {
        if (!other.applicationGroupChanges_.isEmpty()) {
          // When this list is empty the other message's immutable list is shared rather than
          // copied, and clearing the bit makes the next write copy it first.
          if (applicationGroupChanges_.isEmpty()) {
            applicationGroupChanges_ = other.applicationGroupChanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise the list is made private and the other entries are appended after this
            // builder's own, keeping both orders.
            ensureApplicationGroupChangesIsMutable();
            applicationGroupChanges_.addAll(other.applicationGroupChanges_);
          }
          onChanged();
        }
      } else {
        if (!other.applicationGroupChanges_.isEmpty()) {
          // An empty field builder is thrown away so the other list can be adopted without
          // copying; it is recreated at once only when alwaysUseFieldBuilders is set.
          if (applicationGroupChangesBuilder_.isEmpty()) {
            applicationGroupChangesBuilder_.dispose();
            applicationGroupChangesBuilder_ = null;
            applicationGroupChanges_ = other.applicationGroupChanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
            applicationGroupChangesBuilder_ =
              ManageApplicationGroupsRequest.alwaysUseFieldBuilders ?
                 getApplicationGroupChangesFieldBuilder() : null;
          } else {
            applicationGroupChangesBuilder_.addAllMessages(other.applicationGroupChanges_);
          }
        }
      }
      // Only a nonzero ack id overrides, because 0 cannot be told apart from absent: this 7 merged
      // with other 0 stays 7, with other 3 becomes 3.
      if (other.getAckId() != 0) {
        setAckId(other.getAckId());
      }
      // Unknown fields from both sides are combined rather than replaced.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no required fields the builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      ManageApplicationGroupsRequest parsedMessage = null;
      try {
        // parsePartialFrom skips the initialization check; merging happens in the finally block
        // below.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the fields read before it are kept so the finally block can merge them
        // into this builder.
        parsedMessage = (ManageApplicationGroupsRequest) e.getUnfinishedMessage();
        // unwrapIOException rethrows the underlying IOException when a stream failure caused the
        // error.
        throw e.unwrapIOException();
      } finally {
        // The partial or complete result is merged before the method returns or the exception
        // escapes, so the builder holds everything decoded up to the error.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 set means applicationGroupChanges_ is an ArrayList owned by this builder; clear
     * means it may be shared or immutable and must be copied before any write.
     */
    private int bitField0_;

    private List<ApplicationGroupChange> applicationGroupChanges_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write step used by every list mutator before it changes the list.
     */
    private void ensureApplicationGroupChangesIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        applicationGroupChanges_ = new java.util.ArrayList<ApplicationGroupChange>(applicationGroupChanges_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Once created, the field builder holds the entries and applicationGroupChanges_ is null, so
     * every accessor below branches on which of the two is active.
     */
    private RepeatedFieldBuilderV3<
        ApplicationGroupChange, ApplicationGroupChange.Builder, ApplicationGroupChangeOrBuilder> applicationGroupChangesBuilder_;

    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public List<ApplicationGroupChange> getApplicationGroupChangesList() {
      if (applicationGroupChangesBuilder_ == null) {
        // An unmodifiable view stops callers from changing the list without passing through the
        // mutators and onChanged.
        return java.util.Collections.unmodifiableList(applicationGroupChanges_);
      } else {
        return applicationGroupChangesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public int getApplicationGroupChangesCount() {
      if (applicationGroupChangesBuilder_ == null) {
        return applicationGroupChanges_.size();
      } else {
        return applicationGroupChangesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public ApplicationGroupChange getApplicationGroupChanges(int index) {
      if (applicationGroupChangesBuilder_ == null) {
        return applicationGroupChanges_.get(index);
      } else {
        return applicationGroupChangesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder setApplicationGroupChanges(
        int index, ApplicationGroupChange value) {
      if (applicationGroupChangesBuilder_ == null) {
        // Null entries are refused before the list is touched, so the list never holds null.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupChangesIsMutable();
        // Replaces in place; the index must already exist, from 0 to count minus 1.
        applicationGroupChanges_.set(index, value);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder setApplicationGroupChanges(
        int index, ApplicationGroupChange.Builder builderForValue) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        // The nested builder is built now, so later edits to that builder do not reach this entry.
        applicationGroupChanges_.set(index, builderForValue.build());
        onChanged();
      } else {
        applicationGroupChangesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder addApplicationGroupChanges(ApplicationGroupChange value) {
      if (applicationGroupChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupChangesIsMutable();
        applicationGroupChanges_.add(value);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder addApplicationGroupChanges(
        int index, ApplicationGroupChange value) {
      if (applicationGroupChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupChangesIsMutable();
        // Inserting shifts the entry at index and those after it one place right; index may equal
        // the count to append.
        applicationGroupChanges_.add(index, value);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder addApplicationGroupChanges(
        ApplicationGroupChange.Builder builderForValue) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        applicationGroupChanges_.add(builderForValue.build());
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder addApplicationGroupChanges(
        int index, ApplicationGroupChange.Builder builderForValue) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        applicationGroupChanges_.add(index, builderForValue.build());
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder addAllApplicationGroupChanges(
        Iterable<? extends ApplicationGroupChange> values) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        // Each element of the iterable is appended to the now-private list, after the entries
        // already present.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, applicationGroupChanges_);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder clearApplicationGroupChanges() {
      if (applicationGroupChangesBuilder_ == null) {
        // The list is replaced by the empty list rather than cleared, so a list already handed to
        // a built message is left untouched.
        applicationGroupChanges_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public Builder removeApplicationGroupChanges(int index) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        applicationGroupChanges_.remove(index);
        onChanged();
      } else {
        // Removal shifts later entries one place left.
        applicationGroupChangesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public ApplicationGroupChange.Builder getApplicationGroupChangesBuilder(
        int index) {
      // This switches the field to the field builder for good, and edits made through the returned
      // builder change this entry directly.
      return getApplicationGroupChangesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public ApplicationGroupChangeOrBuilder getApplicationGroupChangesOrBuilder(
        int index) {
      if (applicationGroupChangesBuilder_ == null) {
        return applicationGroupChanges_.get(index);  } else {
        return applicationGroupChangesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public List<? extends ApplicationGroupChangeOrBuilder>
         getApplicationGroupChangesOrBuilderList() {
      if (applicationGroupChangesBuilder_ != null) {
        return applicationGroupChangesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(applicationGroupChanges_);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public ApplicationGroupChange.Builder addApplicationGroupChangesBuilder() {
      // Appends an entry that starts as the default ApplicationGroupChange and returns its builder
      // for in-place editing.
      return getApplicationGroupChangesFieldBuilder().addBuilder(
          ApplicationGroupChange.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public ApplicationGroupChange.Builder addApplicationGroupChangesBuilder(
        int index) {
      return getApplicationGroupChangesFieldBuilder().addBuilder(
          index, ApplicationGroupChange.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 1;</code>
     */
    public List<ApplicationGroupChange.Builder>
         getApplicationGroupChangesBuilderList() {
      // The returned builders are live, so changing them changes the entries of this field.
      return getApplicationGroupChangesFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ApplicationGroupChange, ApplicationGroupChange.Builder, ApplicationGroupChangeOrBuilder>
        getApplicationGroupChangesFieldBuilder() {
      if (applicationGroupChangesBuilder_ == null) {
        // The field builder takes over the current list, is told whether that list is owned and
        // mutable so it knows whether to copy, and reports changes through this builder's parent.
        applicationGroupChangesBuilder_ = new RepeatedFieldBuilderV3<ApplicationGroupChange, ApplicationGroupChange.Builder, ApplicationGroupChangeOrBuilder>(
                applicationGroupChanges_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Nulling the list leaves the field builder as the only holder of the entries from here
        // on.
        applicationGroupChanges_ = null;
      }
      return applicationGroupChangesBuilder_;
    }

    private int ackId_;
    /**
     * <code>int32 ack_id = 2;</code>
     */
    @Override
    public int getAckId() {
      return ackId_;
    }
    /**
     * <code>int32 ack_id = 2;</code>
     */
    public Builder setAckId(int value) {

      // Any int32 is accepted, negatives included; setting 0 has the same effect as clearAckId
      // because 0 is not serialized.
      ackId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 ack_id = 2;</code>
     */
    public Builder clearAckId() {

      // Back to the default, which writeTo omits.
      ackId_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Narrows the return type only; the superclass stores the set.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.application_group_manager.v1.ManageApplicationGroupsRequest)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.application_group_manager.v1.ManageApplicationGroupsRequest)
  private static final ManageApplicationGroupsRequest DEFAULT_INSTANCE;
  static {
    // A single empty instance with an empty list and ack id 0, shared by getDefaultInstance and
    // newBuilder and compared by identity in toBuilder and mergeFrom.
    DEFAULT_INSTANCE = new ManageApplicationGroupsRequest();
  }

  public static ManageApplicationGroupsRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ManageApplicationGroupsRequest>
      PARSER = new AbstractParser<ManageApplicationGroupsRequest>() {
    @Override
    public ManageApplicationGroupsRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse runs the stream constructor on a fresh object, so parsed messages share no
      // state with one another.
      return new ManageApplicationGroupsRequest(input, extensionRegistry);
    }
  };

  public static Parser<ManageApplicationGroupsRequest> parser() {
    // The same PARSER instance used by every parseFrom overload above.
    return PARSER;
  }

  @Override
  public Parser<ManageApplicationGroupsRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public ManageApplicationGroupsRequest getDefaultInstanceForType() {
    // Matches getDefaultInstance so generic code can reach the empty message from any instance.
    return DEFAULT_INSTANCE;
  }

}
