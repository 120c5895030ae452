/*
 * Holds one watch response: the application groups that already exist (field 1), a flag saying
 * whether more existing groups follow (field 2), and the changes seen on groups (field 3). It
 * converts between that data and the Protocol Buffers wire format. Parsing runs through PARSER
 * into the private stream constructor, which fills the lists and freezes them. The nested Builder
 * builds or edits a message, either from its own copy-on-write lists or through lazily created
 * field builders, and buildPartial hands its lists to a new immutable message. Serialized size and
 * hash code are cached in the message, which is safe only because it never changes once built.
 */
package com.melritix.analytics_api.application_group_manager.v1;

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
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * <pre>
 * The response returned when watching for application groups.
 * </pre>
 *
 * Protobuf type {@code liveaction.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse}
 */
public  final class WatchApplicationGroupsResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse)
    WatchApplicationGroupsResponseOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use WatchApplicationGroupsResponse.newBuilder() to construct.
  private WatchApplicationGroupsResponse(GeneratedMessageV3.Builder<?> builder) {
    // Used only by Builder.buildPartial, which sets every field on the new instance right after
    // this returns; the base constructor takes the builder's unknown fields.
    super(builder);
  }
  /**
   * Starts both repeated fields as the shared immutable empty list, so the list getters never
   * return null. DEFAULT_INSTANCE and the parsing constructor both begin here.
   */
  private WatchApplicationGroupsResponse() {
    existingApplicationGroups_ = java.util.Collections.emptyList();
    applicationGroupChanges_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // The base class calls this when it needs a fresh, empty message of this exact type.
    return new WatchApplicationGroupsResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Fields whose tags the parser did not recognise are kept here, and writeTo writes them back,
    // so they survive a parse and re-serialize round trip.
    return this.unknownFields;
  }
  private WatchApplicationGroupsResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first so both lists hold the empty list until a matching tag
    // appears.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records that field 1 now has its own ArrayList, and bit 0x2 does the same for field
    // 3. The finally block uses these bits to decide which lists to freeze.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (number << 3) | type. readTag returns 0 at
        // the end of input, which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10. Each
          // occurrence appends one ApplicationGroup, so repeated entries keep the order they had
          // on the wire.
          case 10: {
            // The list is allocated on the first entry only, so a message without field 1 keeps
            // the shared empty list and allocates nothing.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              existingApplicationGroups_ = new java.util.ArrayList<ApplicationGroup>();
              mutable_bitField0_ |= 0x00000001;
            }
            existingApplicationGroups_.add(
                input.readMessage(ApplicationGroup.parser(), extensionRegistry));
            break;
          }
          // Tag 16 is field 2 with wire type 0 (varint): (2 << 3) | 0 = 16. If the field shows up
          // more than once, the last value read wins.
          case 16: {

            hasMoreExistingApplicationGroups_ = input.readBool();
            break;
          }
          // Tag 26 is field 3, length-delimited: (3 << 3) | 2 = 26. Each entry is appended as an
          // ApplicationGroupChange, in wire order.
          case 26: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              applicationGroupChanges_ = new java.util.ArrayList<ApplicationGroupChange>();
              mutable_bitField0_ |= 0x00000002;
            }
            applicationGroupChanges_.add(
                input.readMessage(ApplicationGroupChange.parser(), extensionRegistry));
            break;
          }
          default: {
            // Any other tag is copied into the unknown-field set. A false return means an
            // end-group tag was read, so parsing of this message stops there.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the half-built message to the exception, so Builder.mergeFrom can still merge
      // whatever was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O failure is wrapped in the protobuf exception type, and the partial message
      // is attached in the same way.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message exposes only unmodifiable lists.
      // Lists that were never allocated are already the immutable empty list and need no wrapping.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        existingApplicationGroups_ = java.util.Collections.unmodifiableList(existingApplicationGroups_);
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        applicationGroupChanges_ = java.util.Collections.unmodifiableList(applicationGroupChanges_);
      }
      // Freezes the collected unknown fields into the message. This also happens on failure, so
      // the partial message is complete in form.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from the file-level class ApplicationGroupManagerProto. Reflection and
    // hashCode use it.
    return com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Field reflection is set up lazily on first use and binds this class and its Builder to the
    // descriptor's fields.
    return com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse.class, com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse.Builder.class);
  }

  /**
   * Field numbers are fixed by the schema and match the tags used in parsing and writeTo. hashCode
   * mixes them in so that equal contents in different fields hash differently.
   */
  public static final int EXISTING_APPLICATION_GROUPS_FIELD_NUMBER = 1;
  private List<ApplicationGroup> existingApplicationGroups_;
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
   */
  public List<ApplicationGroup> getExistingApplicationGroupsList() {
    // Returns the stored list itself, not a copy. That list is either the immutable empty list or
    // a list frozen at parse or build time, so callers cannot change the message through it.
    return existingApplicationGroups_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
   */
  public List<? extends ApplicationGroupOrBuilder>
      getExistingApplicationGroupsOrBuilderList() {
    // The same list as above under a wider element type. The message's entries are already
    // immutable, so no builders are involved here.
    return existingApplicationGroups_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
   */
  public int getExistingApplicationGroupsCount() {
    return existingApplicationGroups_.size();
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
   */
  public ApplicationGroup getExistingApplicationGroups(int index) {
    // The index must lie in [0, count). Any other index makes List.get throw
    // IndexOutOfBoundsException.
    return existingApplicationGroups_.get(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
   */
  public ApplicationGroupOrBuilder getExistingApplicationGroupsOrBuilder(
      int index) {
    return existingApplicationGroups_.get(index);
  }

  public static final int HAS_MORE_EXISTING_APPLICATION_GROUPS_FIELD_NUMBER = 2;
  /**
   * Defaults to false, the proto3 default for a bool, when the field is missing from the input.
   */
  private boolean hasMoreExistingApplicationGroups_;
  /**
   * <code>bool has_more_existing_application_groups = 2;</code>
   */
  public boolean getHasMoreExistingApplicationGroups() {
    // Returns false both when the field was sent as false and when it was not sent at all. The
    // wire format cannot tell these two cases apart.
    return hasMoreExistingApplicationGroups_;
  }

  public static final int APPLICATION_GROUP_CHANGES_FIELD_NUMBER = 3;
  private List<ApplicationGroupChange> applicationGroupChanges_;
  /**
   * <pre>
   * The changes occured on application groups.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
   */
  public List<ApplicationGroupChange> getApplicationGroupChangesList() {
    // Returns the frozen or empty list directly. It holds changes in the order they were parsed or
    // added.
    return applicationGroupChanges_;
  }
  /**
   * <pre>
   * The changes occured on application groups.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
   */
  public List<? extends ApplicationGroupChangeOrBuilder>
      getApplicationGroupChangesOrBuilderList() {
    return applicationGroupChanges_;
  }
  /**
   * <pre>
   * The changes occured on application groups.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
   */
  public int getApplicationGroupChangesCount() {
    // Returns 0 when no changes were present, never a null list size.
    return applicationGroupChanges_.size();
  }
  /**
   * <pre>
   * The changes occured on application groups.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
   */
  public ApplicationGroupChange getApplicationGroupChanges(int index) {
    // Valid indices run from 0 to count minus 1. Any other index throws IndexOutOfBoundsException.
    return applicationGroupChanges_.get(index);
  }
  /**
   * <pre>
   * The changes occured on application groups.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
   */
  public ApplicationGroupChangeOrBuilder getApplicationGroupChangesOrBuilder(
      int index) {
    return applicationGroupChanges_.get(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 1 means initialized and 0 means not. The
   * shown code only ever stores 1, because this message has no required fields to check.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // With no required fields there is nothing to check, so the first call records success and
    // every later call returns at the cached check.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Writes fields in number order: every field-1 entry, then the flag, then every field-3 entry,
    // then the unknown fields as they were kept. Each entry gets its own tag and length prefix.
    for (int i = 0; i < existingApplicationGroups_.size(); i++) {
      output.writeMessage(1, existingApplicationGroups_.get(i));
    }
    // A false flag is skipped, since false is the proto3 default and readers assume it when the
    // field is missing.
    if (hasMoreExistingApplicationGroups_) {
      output.writeBool(2, hasMoreExistingApplicationGroups_);
    }
    for (int i = 0; i < applicationGroupChanges_.size(); i++) {
      output.writeMessage(3, applicationGroupChanges_.get(i));
    }
    // Unknown fields go last, so data this class does not understand is passed on unchanged.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed. Caching is valid only because the message cannot
    // change after it is built.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < existingApplicationGroups_.size(); i++) {
      // Each entry costs one tag byte plus a varint length plus its body. For example, a 5-byte
      // group adds 1 + 1 + 5 = 7 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, existingApplicationGroups_.get(i));
    }
    if (hasMoreExistingApplicationGroups_) {
      // A true flag costs 2 bytes: one tag byte (16) and one varint byte (1). A false flag costs
      // nothing, matching writeTo.
      size += CodedOutputStream
        .computeBoolSize(2, hasMoreExistingApplicationGroups_);
    }
    for (int i = 0; i < applicationGroupChanges_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(3, applicationGroupChanges_.get(i));
    }
    // Adds the exact size the unknown fields take when written, so the total matches what writeTo
    // emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // An identity match returns at once without comparing any fields.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse)) {
      // Objects of another type are compared by the base class's descriptor-based equality instead
      // of the field-by-field check below.
      return super.equals(obj);
    }
    com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse other = (com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse) obj;

    // List equality compares element by element in order, so the same groups in a different order
    // make the messages unequal.
    if (!getExistingApplicationGroupsList()
        .equals(other.getExistingApplicationGroupsList())) return false;
    if (getHasMoreExistingApplicationGroups()
        != other.getHasMoreExistingApplicationGroups()) return false;
    if (!getApplicationGroupChangesList()
        .equals(other.getApplicationGroupChangesList())) return false;
    // Unknown fields count too: two messages with equal known fields but different unrecognised
    // data are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed. A hash that happens to work out to 0 is recomputed on each call,
    // but the result is the same.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts at 41 and mixes in the descriptor, so messages of other types with similar contents
    // tend to get different hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Empty lists are skipped, so a message with no groups hashes the same as if the field had
    // never been touched, in line with equals treating both lists as empty.
    if (getExistingApplicationGroupsCount() > 0) {
      hash = (37 * hash) + EXISTING_APPLICATION_GROUPS_FIELD_NUMBER;
      hash = (53 * hash) + getExistingApplicationGroupsList().hashCode();
    }
    // The flag is always mixed in, false included. Internal.hashBoolean maps it to a fixed int.
    hash = (37 * hash) + HAS_MORE_EXISTING_APPLICATION_GROUPS_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getHasMoreExistingApplicationGroups());
    if (getApplicationGroupChangesCount() > 0) {
      hash = (37 * hash) + APPLICATION_GROUP_CHANGES_FIELD_NUMBER;
      hash = (53 * hash) + getApplicationGroupChangesList().hashCode();
    }
    // Unknown fields are mixed in last, matching their role in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER, which builds a new message through the stream
    // constructor and throws InvalidProtocolBufferException on malformed data.
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // The registry is passed down to nested message parsing. The stream constructor throws
    // NullPointerException if it is null.
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(InputStream input)
      throws IOException {
    // parseWithIOException rethrows the underlying IOException from the stream rather than leaving
    // it wrapped in InvalidProtocolBufferException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read in sequence from one stream. It returns null if the stream ends before the prefix.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    // Reads from an existing CodedInputStream. Callers that wrap their own stream can reuse its
    // buffering and limits.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance takes the short path and returns a plain empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse prototype) {
    // Starts empty and merges the prototype, so the new builder begins with copies of the
    // prototype's list contents and flag.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so merging is skipped for it. Any other message
    // is merged into a fresh Builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent link lets this builder tell an enclosing builder when it changes, which happens
    // when this message is edited as a nested field.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * The response returned when watching for application groups.
   * </pre>
   *
   * Protobuf type {@code liveaction.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse)
      com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Returns the same descriptor as the message class, because a builder describes the same
      // type.
      return com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Uses the same accessor table as the message, so reflective get and set work the same on
      // both.
      return com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse.class, com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse.Builder.class);
    }

    // Construct using com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse.newBuilder()
    private Builder() {
      // Each repeated field in the builder is held in one of two forms: a plain list with an
      // ownership bit in bitField0_, or a RepeatedFieldBuilderV3 once one is requested. The plain
      // list is used until a field builder exists.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      // A builder with a parent is created by an enclosing builder editing a nested field; its
      // changes are reported back through that parent.
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library's alwaysUseFieldBuilders flag is set, both field builders are created up
      // front, so every edit goes through the builder form from the start.
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getExistingApplicationGroupsFieldBuilder();
        getApplicationGroupChangesFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // The base clear resets unknown fields first. Then each field is reset in whichever of its
      // two forms is active.
      super.clear();
      if (existingApplicationGroupsBuilder_ == null) {
        // Replaces the list rather than clearing it in place, because the old list may be shared
        // with a message built earlier. Clearing bit 0x1 makes the next edit copy again.
        existingApplicationGroups_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        // In builder form the field builder stays in place and only its contents are dropped.
        existingApplicationGroupsBuilder_.clear();
      }
      // Resets the flag to the proto3 default.
      hasMoreExistingApplicationGroups_ = false;

      if (applicationGroupChangesBuilder_ == null) {
        applicationGroupChanges_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        applicationGroupChangesBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_WatchApplicationGroupsResponse_descriptor;
    }

    @Override
    public com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse getDefaultInstanceForType() {
      return com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse.getDefaultInstance();
    }

    @Override
    public com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse build() {
      // isInitialized in this Builder returns true, so the exception branch below is not reached
      // for this type and build gives the same result as buildPartial.
      com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse buildPartial() {
      // The new message takes over this builder's current lists. The steps below make sure the
      // builder cannot change them afterwards.
      com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse result = new com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse(this);
      // Holds a copy of the ownership bits as they were at the start of the build. Nothing below
      // reads it again.
      int from_bitField0_ = bitField0_;
      if (existingApplicationGroupsBuilder_ == null) {
        // If the builder owns a mutable ArrayList, it is wrapped as unmodifiable and the bit is
        // cleared. The message now shares that list, so the builder's next edit copies it instead
        // of changing the message.
        if (((bitField0_ & 0x00000001) != 0)) {
          existingApplicationGroups_ = java.util.Collections.unmodifiableList(existingApplicationGroups_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        // When the bit was already clear, the list is the empty list or one taken from another
        // message, and both can be shared as they are.
        result.existingApplicationGroups_ = existingApplicationGroups_;
      } else {
        // In builder form the field builder produces the message's list from its current entries.
        result.existingApplicationGroups_ = existingApplicationGroupsBuilder_.build();
      }
      // A bool is copied by value, so there is no sharing to guard against.
      result.hasMoreExistingApplicationGroups_ = hasMoreExistingApplicationGroups_;
      if (applicationGroupChangesBuilder_ == null) {
        // The same freeze-then-share step as for field 1, applied to the changes list with bit
        // 0x2.
        if (((bitField0_ & 0x00000002) != 0)) {
          applicationGroupChanges_ = java.util.Collections.unmodifiableList(applicationGroupChanges_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.applicationGroupChanges_ = applicationGroupChanges_;
      } else {
        result.applicationGroupChanges_ = applicationGroupChangesBuilder_.build();
      }
      // Marks the builder as built, so the next change is reported to any parent again.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      // This override and the reflective ones below only narrow the return type to Builder. All of
      // the work happens in the base class.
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
      // A message of this exact type takes the typed, field-aware path. Any other Message is
      // merged reflectively by the base class, field by field using descriptors.
      if (other instanceof com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse) {
        return mergeFrom((com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse other) {
      // Merging the default instance adds nothing, so it returns at once, before any onChanged
      // call.
      if (other == com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse.getDefaultInstance()) return this;
      if (existingApplicationGroupsBuilder_ == null) {
        // Repeated fields are joined, not replaced. For example, a builder with [a] merged with
        // [b, c] ends up with [a, b, c].
        if (!other.existingApplicationGroups_.isEmpty()) {
          if (existingApplicationGroups_.isEmpty()) {
            // When this side is empty, the other message's immutable list is shared rather than
            // copied. The bit is cleared so that a later edit copies it first.
            existingApplicationGroups_ = other.existingApplicationGroups_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureExistingApplicationGroupsIsMutable();
            existingApplicationGroups_.addAll(other.existingApplicationGroups_);
          }
          // Tells any parent builder about the change. An empty other list skips this and leaves
          // the builder untouched.
          onChanged();
        }
      } else {
        if (!other.existingApplicationGroups_.isEmpty()) {
          if (existingApplicationGroupsBuilder_.isEmpty()) {
            // An empty field builder is discarded so the other list can be shared with no copying.
            // A new builder is created again only when alwaysUseFieldBuilders requires it.
            existingApplicationGroupsBuilder_.dispose();
            existingApplicationGroupsBuilder_ = null;
            existingApplicationGroups_ = other.existingApplicationGroups_;
            bitField0_ = (bitField0_ & ~0x00000001);
            existingApplicationGroupsBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getExistingApplicationGroupsFieldBuilder() : null;
          } else {
            // A non-empty field builder appends the other's entries after its own, keeping their
            // order.
            existingApplicationGroupsBuilder_.addAllMessages(other.existingApplicationGroups_);
          }
        }
      }
      // The flag is merged only when the other side holds true, so a false there cannot clear a
      // true already set here. For example, true merged with false stays true.
      if (other.getHasMoreExistingApplicationGroups() != false) {
        setHasMoreExistingApplicationGroups(other.getHasMoreExistingApplicationGroups());
      }
      if (applicationGroupChangesBuilder_ == null) {
        if (!other.applicationGroupChanges_.isEmpty()) {
          if (applicationGroupChanges_.isEmpty()) {
            // Same sharing rule as field 1: adopt the other's list when this side is empty, and
            // clear bit 0x2 so the first edit copies.
            applicationGroupChanges_ = other.applicationGroupChanges_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureApplicationGroupChangesIsMutable();
            applicationGroupChanges_.addAll(other.applicationGroupChanges_);
          }
          onChanged();
        }
      } else {
        if (!other.applicationGroupChanges_.isEmpty()) {
          if (applicationGroupChangesBuilder_.isEmpty()) {
            // Same swap from an empty field builder to the shared list, here for the changes
            // field.
            applicationGroupChangesBuilder_.dispose();
            applicationGroupChangesBuilder_ = null;
            applicationGroupChanges_ = other.applicationGroupChanges_;
            bitField0_ = (bitField0_ & ~0x00000002);
            applicationGroupChangesBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getApplicationGroupChangesFieldBuilder() : null;
          } else {
            applicationGroupChangesBuilder_.addAllMessages(other.applicationGroupChanges_);
          }
        }
      }
      // Unknown fields from the other message are added to this builder's set, so unrecognised
      // data from both sides is kept.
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
        throws IOException {
      // Parses a whole message first and then merges it, so a stream that holds only some fields
      // adds to the builder instead of replacing it.
      com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the part read before the failure is taken from the exception and still
        // merged in the finally block.
        parsedMessage = (com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse) e.getUnfinishedMessage();
        // Throws the original IOException if one caused the error; otherwise it throws the
        // protobuf exception itself.
        throw e.unwrapIOException();
      } finally {
        // The check is needed because a failure can leave no partial message at all, and then
        // nothing is merged.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 means existingApplicationGroups_ is an ArrayList this builder alone owns, and bit
     * 0x2 means the same for applicationGroupChanges_. A clear bit means the list may be shared
     * and must be copied before any edit.
     */
    private int bitField0_;

    /**
     * Starts as the shared immutable empty list, so reads work before anything is added. It
     * becomes null once the field builder takes over.
     */
    private List<ApplicationGroup> existingApplicationGroups_ =
      java.util.Collections.emptyList();
    private void ensureExistingApplicationGroupsIsMutable() {
      // Copy-on-write: the first edit after a share, clear or build copies the list into a new
      // ArrayList and claims it. Later edits change that copy in place.
      if (!((bitField0_ & 0x00000001) != 0)) {
        existingApplicationGroups_ = new java.util.ArrayList<ApplicationGroup>(existingApplicationGroups_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Null until a nested-builder method asks for it. Once created, it holds field 1 instead of
     * the plain list.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder> existingApplicationGroupsBuilder_;

    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public List<ApplicationGroup> getExistingApplicationGroupsList() {
      if (existingApplicationGroupsBuilder_ == null) {
        // Returns a read-only view, so callers cannot change the builder's list by editing the
        // returned list.
        return java.util.Collections.unmodifiableList(existingApplicationGroups_);
      } else {
        return existingApplicationGroupsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public int getExistingApplicationGroupsCount() {
      if (existingApplicationGroupsBuilder_ == null) {
        // Each read goes to whichever form currently holds the field, so the count stays correct
        // across the switch to builder form.
        return existingApplicationGroups_.size();
      } else {
        return existingApplicationGroupsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public ApplicationGroup getExistingApplicationGroups(int index) {
      if (existingApplicationGroupsBuilder_ == null) {
        return existingApplicationGroups_.get(index);
      } else {
        return existingApplicationGroupsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder setExistingApplicationGroups(
        int index, ApplicationGroup value) {
      if (existingApplicationGroupsBuilder_ == null) {
        // In list form a null element is rejected before any copy is made, so a failed call leaves
        // the list unchanged.
        if (value == null) {
          throw new NullPointerException();
        }
        // Copies the list first if it is shared, so the message built earlier keeps its old entry
        // at this index.
        ensureExistingApplicationGroupsIsMutable();
        existingApplicationGroups_.set(index, value);
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder setExistingApplicationGroups(
        int index, ApplicationGroup.Builder builderForValue) {
      if (existingApplicationGroupsBuilder_ == null) {
        ensureExistingApplicationGroupsIsMutable();
        // The builder is built at call time, so later edits to builderForValue do not reach this
        // list.
        existingApplicationGroups_.set(index, builderForValue.build());
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder addExistingApplicationGroups(ApplicationGroup value) {
      if (existingApplicationGroupsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureExistingApplicationGroupsIsMutable();
        // Appends at the end, so entries keep the order in which they were added.
        existingApplicationGroups_.add(value);
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder addExistingApplicationGroups(
        int index, ApplicationGroup value) {
      if (existingApplicationGroupsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureExistingApplicationGroupsIsMutable();
        // Inserts at index and shifts later entries up. The index may equal count, which appends.
        existingApplicationGroups_.add(index, value);
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder addExistingApplicationGroups(
        ApplicationGroup.Builder builderForValue) {
      if (existingApplicationGroupsBuilder_ == null) {
        ensureExistingApplicationGroupsIsMutable();
        existingApplicationGroups_.add(builderForValue.build());
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder addExistingApplicationGroups(
        int index, ApplicationGroup.Builder builderForValue) {
      if (existingApplicationGroupsBuilder_ == null) {
        ensureExistingApplicationGroupsIsMutable();
        existingApplicationGroups_.add(index, builderForValue.build());
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder addAllExistingApplicationGroups(
        Iterable<? extends ApplicationGroup> values) {
      if (existingApplicationGroupsBuilder_ == null) {
        ensureExistingApplicationGroupsIsMutable();
        // The library helper copies every element of values into the owned list, which is why the
        // list is made mutable first.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, existingApplicationGroups_);
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder clearExistingApplicationGroups() {
      if (existingApplicationGroupsBuilder_ == null) {
        // Points at the shared empty list instead of clearing in place, because the old list may
        // be shared with a built message. Clearing the bit keeps later edits copy-on-write.
        existingApplicationGroups_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public Builder removeExistingApplicationGroups(int index) {
      if (existingApplicationGroupsBuilder_ == null) {
        ensureExistingApplicationGroupsIsMutable();
        // Removes the entry at index and shifts later entries down. The index must be below count.
        existingApplicationGroups_.remove(index);
        onChanged();
      } else {
        existingApplicationGroupsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public ApplicationGroup.Builder getExistingApplicationGroupsBuilder(
        int index) {
      // Switches this field to builder form for good. The returned builder edits the entry in
      // place, and the edits appear in this builder.
      return getExistingApplicationGroupsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public ApplicationGroupOrBuilder getExistingApplicationGroupsOrBuilder(
        int index) {
      if (existingApplicationGroupsBuilder_ == null) {
        // Without a field builder, the entries are built messages, and those already serve as
        // their own read-only view.
        return existingApplicationGroups_.get(index);  } else {
        return existingApplicationGroupsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public List<? extends ApplicationGroupOrBuilder>
         getExistingApplicationGroupsOrBuilderList() {
      if (existingApplicationGroupsBuilder_ != null) {
        return existingApplicationGroupsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(existingApplicationGroups_);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public ApplicationGroup.Builder addExistingApplicationGroupsBuilder() {
      // Appends an entry seeded from ApplicationGroup's default instance and returns its builder.
      // The entry's final value is whatever that builder holds when this message is built.
      return getExistingApplicationGroupsFieldBuilder().addBuilder(
          ApplicationGroup.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public ApplicationGroup.Builder addExistingApplicationGroupsBuilder(
        int index) {
      return getExistingApplicationGroupsFieldBuilder().addBuilder(
          index, ApplicationGroup.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup existing_application_groups = 1;</code>
     */
    public List<ApplicationGroup.Builder>
         getExistingApplicationGroupsBuilderList() {
      // Creates the field builder if needed, then returns a builder for every entry. Changes
      // through any of them show up in this message's build.
      return getExistingApplicationGroupsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder>
        getExistingApplicationGroupsFieldBuilder() {
      if (existingApplicationGroupsBuilder_ == null) {
        // Hands the current list to the field builder, together with whether this builder owns it.
        // A shared list is marked as not owned, so it gets copied before any change.
        existingApplicationGroupsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder>(
                existingApplicationGroups_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // The plain list is dropped so that all later access goes through the field builder. From
        // here on every method takes its builder branch for this field.
        existingApplicationGroups_ = null;
      }
      return existingApplicationGroupsBuilder_;
    }

    private boolean hasMoreExistingApplicationGroups_ ;
    /**
     * <code>bool has_more_existing_application_groups = 2;</code>
     */
    public boolean getHasMoreExistingApplicationGroups() {
      // Reads the flag set by a set, clear or merge call; it is false until one of them sets it.
      return hasMoreExistingApplicationGroups_;
    }
    /**
     * <code>bool has_more_existing_application_groups = 2;</code>
     */
    public Builder setHasMoreExistingApplicationGroups(boolean value) {
      
      // A plain assignment is enough here, since a boolean has no list or sharing to handle.
      // onChanged then notifies any parent.
      hasMoreExistingApplicationGroups_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool has_more_existing_application_groups = 2;</code>
     */
    public Builder clearHasMoreExistingApplicationGroups() {
      
      // Sets the flag back to false, the proto3 default, which writeTo does not write out.
      hasMoreExistingApplicationGroups_ = false;
      onChanged();
      return this;
    }

    /**
     * Plain-list form of field 3. It becomes null once applicationGroupChangesBuilder_ takes over,
     * exactly as with field 1.
     */
    private List<ApplicationGroupChange> applicationGroupChanges_ =
      java.util.Collections.emptyList();
    private void ensureApplicationGroupChangesIsMutable() {
      // The same copy-on-write step as for field 1, here guarded by bit 0x2.
      if (!((bitField0_ & 0x00000002) != 0)) {
        applicationGroupChanges_ = new java.util.ArrayList<ApplicationGroupChange>(applicationGroupChanges_);
        bitField0_ |= 0x00000002;
       }
    }

    private com.google.protobuf.RepeatedFieldBuilderV3<
        ApplicationGroupChange, ApplicationGroupChange.Builder, ApplicationGroupChangeOrBuilder> applicationGroupChangesBuilder_;

    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public List<ApplicationGroupChange> getApplicationGroupChangesList() {
      if (applicationGroupChangesBuilder_ == null) {
        // Read-only view of the list currently in use, so callers cannot change the builder's
        // changes through it.
        return java.util.Collections.unmodifiableList(applicationGroupChanges_);
      } else {
        return applicationGroupChangesBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public int getApplicationGroupChangesCount() {
      if (applicationGroupChangesBuilder_ == null) {
        return applicationGroupChanges_.size();
      } else {
        return applicationGroupChangesBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public ApplicationGroupChange getApplicationGroupChanges(int index) {
      if (applicationGroupChangesBuilder_ == null) {
        return applicationGroupChanges_.get(index);
      } else {
        return applicationGroupChangesBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder setApplicationGroupChanges(
        int index, ApplicationGroupChange value) {
      if (applicationGroupChangesBuilder_ == null) {
        // In list form a null change is rejected before the shared list is copied.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupChangesIsMutable();
        // Replaces the entry in this builder's own copy. A message built earlier keeps its old
        // entry.
        applicationGroupChanges_.set(index, value);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder setApplicationGroupChanges(
        int index, ApplicationGroupChange.Builder builderForValue) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        // Builds the given builder now, so the stored change is fixed as of this call.
        applicationGroupChanges_.set(index, builderForValue.build());
        onChanged();
      } else {
        applicationGroupChangesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder addApplicationGroupChanges(ApplicationGroupChange value) {
      if (applicationGroupChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupChangesIsMutable();
        // Appends after the existing changes, keeping the order of calls.
        applicationGroupChanges_.add(value);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder addApplicationGroupChanges(
        int index, ApplicationGroupChange value) {
      if (applicationGroupChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureApplicationGroupChangesIsMutable();
        // Inserts at index and shifts later changes up. An index equal to count appends.
        applicationGroupChanges_.add(index, value);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder addApplicationGroupChanges(
        ApplicationGroupChange.Builder builderForValue) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        // Snapshots builderForValue as of this call and appends the built message.
        applicationGroupChanges_.add(builderForValue.build());
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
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
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder addAllApplicationGroupChanges(
        Iterable<? extends ApplicationGroupChange> values) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        // Copies every element of values into the owned changes list, which has just been made
        // mutable.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, applicationGroupChanges_);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder clearApplicationGroupChanges() {
      if (applicationGroupChangesBuilder_ == null) {
        // Points at the shared empty list, leaving untouched any list already handed to a built
        // message.
        applicationGroupChanges_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public Builder removeApplicationGroupChanges(int index) {
      if (applicationGroupChangesBuilder_ == null) {
        ensureApplicationGroupChangesIsMutable();
        // Takes out the change at index. Later changes move down by one position.
        applicationGroupChanges_.remove(index);
        onChanged();
      } else {
        applicationGroupChangesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public ApplicationGroupChange.Builder getApplicationGroupChangesBuilder(
        int index) {
      // Switches the changes field to builder form for good and returns a live builder for one
      // entry.
      return getApplicationGroupChangesFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public ApplicationGroupChangeOrBuilder getApplicationGroupChangesOrBuilder(
        int index) {
      if (applicationGroupChangesBuilder_ == null) {
        // In list form the stored message itself serves as the read-only view.
        return applicationGroupChanges_.get(index);  } else {
        return applicationGroupChangesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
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
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public ApplicationGroupChange.Builder addApplicationGroupChangesBuilder() {
      // Appends an empty change backed by a builder. Its content is fixed only when this message
      // is built.
      return getApplicationGroupChangesFieldBuilder().addBuilder(
          ApplicationGroupChange.getDefaultInstance());
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public ApplicationGroupChange.Builder addApplicationGroupChangesBuilder(
        int index) {
      // Inserts an empty change at index and returns its builder. Later entries shift up.
      return getApplicationGroupChangesFieldBuilder().addBuilder(
          index, ApplicationGroupChange.getDefaultInstance());
    }
    /**
     * <pre>
     * The changes occured on application groups.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroupChange application_group_changes = 3;</code>
     */
    public List<ApplicationGroupChange.Builder>
         getApplicationGroupChangesBuilderList() {
      // Returns live builders for every change, creating the field builder first if needed.
      return getApplicationGroupChangesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        ApplicationGroupChange, ApplicationGroupChange.Builder, ApplicationGroupChangeOrBuilder>
        getApplicationGroupChangesFieldBuilder() {
      if (applicationGroupChangesBuilder_ == null) {
        // Gives the current list to the new field builder along with whether this builder owns it,
        // so a shared list is not changed in place.
        applicationGroupChangesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            ApplicationGroupChange, ApplicationGroupChange.Builder, ApplicationGroupChangeOrBuilder>(
                applicationGroupChanges_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        // From here on the changes are reached only through applicationGroupChangesBuilder_.
        applicationGroupChanges_ = null;
      }
      return applicationGroupChangesBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the builder's unknown fields as a whole, while merging adds to them. Both only
      // narrow the return type.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse)
  private static final com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse DEFAULT_INSTANCE;
  static {
    // Built through the no-arg constructor, so both lists are empty and the flag is false. Several
    // shortcuts compare against this exact instance.
    DEFAULT_INSTANCE = new com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse();
  }

  public static com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse getDefaultInstance() {
    // Returns the single shared empty message. It is immutable, so every caller can share it.
    return DEFAULT_INSTANCE;
  }

  private static final Parser<WatchApplicationGroupsResponse>
      PARSER = new com.google.protobuf.AbstractParser<WatchApplicationGroupsResponse>() {
    @Override
    public WatchApplicationGroupsResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse builds a new message through the stream constructor. When an error happens,
      // that constructor attaches the partial result to the exception.
      return new WatchApplicationGroupsResponse(input, extensionRegistry);
    }
  };

  public static Parser<WatchApplicationGroupsResponse> parser() {
    // Other messages that contain this type use this parser to read it from their own streams.
    return PARSER;
  }

  @Override
  public Parser<WatchApplicationGroupsResponse> getParserForType() {
    // Returns the same shared parser through the instance API, so generic code can parse this type
    // without a static reference.
    return PARSER;
  }

  @Override
  public com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
