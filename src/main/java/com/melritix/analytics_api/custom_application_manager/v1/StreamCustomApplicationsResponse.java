/*
 * Immutable protobuf message that carries one repeated field, a list of CustomApplication entries
 * under field number 1, together with a mutable Builder and a static PARSER. Parsing goes from the
 * parseFrom helpers to PARSER and then to the private stream constructor. That constructor
 * collects every field-1 entry in wire order, keeps any other tag in unknownFields, and freezes
 * the list. The Builder holds the entries either in a plain list with a copy-on-write bit or, once
 * nested builders are asked for, in a RepeatedFieldBuilderV3, and buildPartial hands that list to
 * a new message. Serialized size and hash code are computed once and cached, which relies on the
 * message never changing after construction.
 */
package com.melritix.analytics_api.custom_application_manager.v1;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse}
 */
public final class StreamCustomApplicationsResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse)
    StreamCustomApplicationsResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use StreamCustomApplicationsResponse.newBuilder() to construct.
  private StreamCustomApplicationsResponse(GeneratedMessageV3.Builder<?> builder) {
    // Used by buildPartial, which assigns customApplications_ on the new instance right after this
    // returns; the base constructor takes the unknown fields from the builder.
    super(builder);
  }
  private StreamCustomApplicationsResponse() {
    // Starts from the shared immutable empty list, so the default instance and a parse that never
    // sees field 1 both hold an empty list, never null.
    customApplications_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the runtime a fresh empty message; the marker parameter only keeps outside code from
    // calling this overload.
    return new StreamCustomApplicationsResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Holds every tag other than field 1 met while parsing; writeTo emits them again, so fields
    // this type does not know survive a parse-and-write round trip.
    return this.unknownFields;
  }
  private StreamCustomApplicationsResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Chaining to the no-arg constructor guarantees customApplications_ is the empty list before
    // any tag is read.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records that this parse has already replaced the shared empty list with its own
    // ArrayList, so later entries append to it and the finally block knows to freeze it.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field number 1 shifted left by three bits, combined with wire type 2 for
          // length-delimited data: (1 << 3) | 2 = 10.
          case 10: {
            // Only the first field-1 entry allocates a list, because the starting empty list is
            // immutable and cannot be added to.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              customApplications_ = new ArrayList<>();
              mutable_bitField0_ |= 0x00000001;
            }
            // Each occurrence appends one message, so three field-1 records in the input yield a
            // list of three entries in the same order.
            customApplications_.add(
                input.readMessage(CustomApplication.parser(), extensionRegistry));
            break;
          }
          default: {
            // Any other tag is stored in unknownFields; a false return, such as on an end-group
            // tag, stops the loop without error.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly filled message lets Builder.mergeFrom keep the entries read before
      // the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped so callers see a single exception type that still carries
      // the unfinished message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message ends with a read-only list; when
      // no entry was read the shared empty list is left in place.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        customApplications_ = java.util.Collections.unmodifiableList(customApplications_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from the holder class for the whole proto file and is shared by the
    // message and its Builder.
    return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflective field access goes through this table; ensureFieldAccessorsInitialized binds it to
    // this class and its Builder on first use.
    return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            StreamCustomApplicationsResponse.class, StreamCustomApplicationsResponse.Builder.class);
  }

  /**
   * Field number 1 is the same number encoded in tag 10 and mixed into hashCode.
   */
  public static final int CUSTOM_APPLICATIONS_FIELD_NUMBER = 1;
  /**
   * Never null in a message: it is either the shared empty list or a list wrapped read-only by the
   * parse or by buildPartial.
   */
  private List<CustomApplication> customApplications_;
  /**
   * <pre>
   * A list of custom applications found.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
   */
  @Override
  public List<CustomApplication> getCustomApplicationsList() {
    // Returns the internal list itself, not a copy; callers must treat it as read-only.
    return customApplications_;
  }
  /**
   * <pre>
   * A list of custom applications found.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
   */
  @Override
  public List<? extends CustomApplicationOrBuilder>
      getCustomApplicationsOrBuilderList() {
    // Same list object as getCustomApplicationsList, seen through the read-only OrBuilder
    // interface.
    return customApplications_;
  }
  /**
   * <pre>
   * A list of custom applications found.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
   */
  @Override
  public int getCustomApplicationsCount() {
    // Zero for a message that never received field 1.
    return customApplications_.size();
  }
  /**
   * <pre>
   * A list of custom applications found.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
   */
  @Override
  public CustomApplication getCustomApplications(int index) {
    // An index outside 0 to count minus one throws IndexOutOfBoundsException from the list.
    return customApplications_.get(index);
  }
  /**
   * <pre>
   * A list of custom applications found.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
   */
  @Override
  public CustomApplicationOrBuilder getCustomApplicationsOrBuilder(
      int index) {
    return customApplications_.get(index);
  }

  /**
   * Cache with three states: -1 not yet checked, 1 initialized, 0 not initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // This type has no required fields, so the first check always caches 1 and returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Entries are written in list order, each as field 1, and the unknown fields follow, so
    // retained unknown data ends up after the known entries.
    for (int i = 0; i < customApplications_.size(); i++) {
      output.writeMessage(1, customApplications_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; caching is valid only because the message cannot
    // change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < customApplications_.size(); i++) {
      // Each entry costs its tag, its length prefix and its body; an entry whose body is 5 bytes
      // adds 1 + 1 + 5 = 7 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, customApplications_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // An identical reference is equal without comparing fields.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof StreamCustomApplicationsResponse)) {
      // An object of another class goes to the base comparison instead of being rejected here.
      return super.equals(obj);
    }
    StreamCustomApplicationsResponse other = (StreamCustomApplicationsResponse) obj;

    // List equality compares element by element in order, so the same entries in a different order
    // are not equal.
    if (!getCustomApplicationsList()
        .equals(other.getCustomApplicationsList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means the hash is not cached yet, so a hash that happens to equal 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Seeding with the descriptor hash keeps messages of other types with equal content from
    // sharing a hash.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // The field number and list hash are mixed in only when the list is non-empty, so an empty
    // list hashes the same as one that was never set.
    if (getCustomApplicationsCount() > 0) {
      hash = (37 * hash) + CUSTOM_APPLICATIONS_FIELD_NUMBER;
      hash = (53 * hash) + getCustomApplicationsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static StreamCustomApplicationsResponse parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-buffer, ByteString and byte-array forms throw InvalidProtocolBufferException for
    // malformed input; each overload delegates to PARSER.
    return PARSER.parseFrom(data);
  }
  public static StreamCustomApplicationsResponse parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StreamCustomApplicationsResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StreamCustomApplicationsResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StreamCustomApplicationsResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StreamCustomApplicationsResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StreamCustomApplicationsResponse parseFrom(InputStream input)
      throws IOException {
    // The stream forms go through parseWithIOException, which reports a failure to read the stream
    // as an IOException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static StreamCustomApplicationsResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static StreamCustomApplicationsResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // sit back to back on one stream; it returns null when the stream is already at its end.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static StreamCustomApplicationsResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static StreamCustomApplicationsResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static StreamCustomApplicationsResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, whose toBuilder returns an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(StreamCustomApplicationsResponse prototype) {
    // Copies every entry and unknown field of the prototype into a fresh Builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging it is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent receives change notifications when this message is edited as a nested field of
    // another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse)
      StreamCustomApplicationsResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              StreamCustomApplicationsResponse.class, StreamCustomApplicationsResponse.Builder.class);
    }

    // Construct using com.melritix.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse.newBuilder()
    private Builder() {
      // A Builder begins in plain-list mode unless the runtime flag below forces field-builder
      // mode.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // With alwaysUseFieldBuilders set, the field builder is created at once, so every accessor
      // takes the field-builder branch.
      if (StreamCustomApplicationsResponse.alwaysUseFieldBuilders) {
        getCustomApplicationsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // The field is stored in one of two ways, and clear must reset whichever one is active.
      if (customApplicationsBuilder_ == null) {
        customApplications_ = java.util.Collections.emptyList();
        // Clearing bit 0 marks the shared empty list as not owned, so the next edit copies it
        // instead of writing into it.
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        customApplicationsBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_descriptor;
    }

    @Override
    public StreamCustomApplicationsResponse getDefaultInstanceForType() {
      return StreamCustomApplicationsResponse.getDefaultInstance();
    }

    @Override
    public StreamCustomApplicationsResponse build() {
      // isInitialized is always true for this type, so build behaves like buildPartial and never
      // throws.
      StreamCustomApplicationsResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public StreamCustomApplicationsResponse buildPartial() {
      // The base constructor takes the unknown fields, and the branches below supply the list.
      StreamCustomApplicationsResponse result = new StreamCustomApplicationsResponse(this);
      int from_bitField0_ = bitField0_;
      // In plain-list mode the builder's own list is handed to the message after being wrapped
      // read-only.
      if (customApplicationsBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          customApplications_ = java.util.Collections.unmodifiableList(customApplications_);
          // Clearing bit 0 gives the list to the message: if the builder adds entry A, builds a
          // message and then adds B, ensureCustomApplicationsIsMutable copies the list first, so
          // the message keeps [A] and the builder holds [A, B].
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.customApplications_ = customApplications_;
      } else {
        // In field-builder mode the field builder produces the immutable list of built entries.
        result.customApplications_ = customApplicationsBuilder_.build();
      }
      // Tells the base builder that a message was built from the current state.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * The reflective setters and clearers use the accessor table through the base class, and each
     * returns this Builder for chaining.
     */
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
      if (other instanceof StreamCustomApplicationsResponse) {
        // A message of this type takes the typed merge below; any other message goes to the
        // reflective merge in the base class.
        return mergeFrom((StreamCustomApplicationsResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(StreamCustomApplicationsResponse other) {
      // The default instance has no entries or unknown fields, so there is nothing to merge.
      if (other == StreamCustomApplicationsResponse.getDefaultInstance()) return this;
      if (customApplicationsBuilder_ == null) {
        if (!other.customApplications_.isEmpty()) {
          // When this builder's list is empty it takes the other message's read-only list without
          // copying; bit 0 is cleared so that list is copied before any later edit.
          if (customApplications_.isEmpty()) {
            customApplications_ = other.customApplications_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureCustomApplicationsIsMutable();
            // Otherwise the other entries are appended after the existing ones: [A] merged with
            // [B, C] gives [A, B, C].
            customApplications_.addAll(other.customApplications_);
          }
          onChanged();
        }
      } else {
        if (!other.customApplications_.isEmpty()) {
          // An empty field builder is dropped and the builder returns to plain-list mode to share
          // the other list without copying; the field builder is recreated only when the runtime
          // flag demands it.
          if (customApplicationsBuilder_.isEmpty()) {
            customApplicationsBuilder_.dispose();
            customApplicationsBuilder_ = null;
            customApplications_ = other.customApplications_;
            bitField0_ = (bitField0_ & ~0x00000001);
            customApplicationsBuilder_ =
              StreamCustomApplicationsResponse.alwaysUseFieldBuilders ?
                 getCustomApplicationsFieldBuilder() : null;
          } else {
            // A non-empty field builder appends the other entries after its own.
            customApplicationsBuilder_.addAllMessages(other.customApplications_);
          }
        }
      }
      // Unknown fields of the other message are merged as well, so they are not lost.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No required fields exist anywhere in this message, so a builder is always complete.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      StreamCustomApplicationsResponse parsedMessage = null;
      try {
        // The parse result is merged in the finally block, so on failure the entries read before
        // the error still reach this builder before the cause is rethrown.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The unfinished message carried by the exception supplies those partial entries.
        parsedMessage = (StreamCustomApplicationsResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means customApplications_ is a private ArrayList this builder may change in place;
     * clear means it may be shared with a built message or be the immutable empty list.
     */
    private int bitField0_;

    private List<CustomApplication> customApplications_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: the first edit after a share copies the list and sets bit 0, and later edits
     * change the copy directly.
     */
    private void ensureCustomApplicationsIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        customApplications_ = new ArrayList<>(customApplications_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Once this is non-null it owns the entries and customApplications_ is null, so every accessor
     * checks this field first.
     */
    private RepeatedFieldBuilderV3<
        CustomApplication, CustomApplication.Builder, CustomApplicationOrBuilder> customApplicationsBuilder_;

    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public List<CustomApplication> getCustomApplicationsList() {
      if (customApplicationsBuilder_ == null) {
        // Returns a read-only view of the builder's list, not a copy.
        return java.util.Collections.unmodifiableList(customApplications_);
      } else {
        return customApplicationsBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public int getCustomApplicationsCount() {
      if (customApplicationsBuilder_ == null) {
        return customApplications_.size();
      } else {
        return customApplicationsBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public CustomApplication getCustomApplications(int index) {
      if (customApplicationsBuilder_ == null) {
        return customApplications_.get(index);
      } else {
        return customApplicationsBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder setCustomApplications(
        int index, CustomApplication value) {
      // In plain-list mode a null value is rejected before the list is copied or changed; in
      // field-builder mode the value goes straight to the field builder.
      if (customApplicationsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomApplicationsIsMutable();
        customApplications_.set(index, value);
        onChanged();
      } else {
        customApplicationsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder setCustomApplications(
        int index, CustomApplication.Builder builderForValue) {
      if (customApplicationsBuilder_ == null) {
        ensureCustomApplicationsIsMutable();
        // build() takes a snapshot, so later edits to builderForValue do not change the stored
        // entry.
        customApplications_.set(index, builderForValue.build());
        onChanged();
      } else {
        customApplicationsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder addCustomApplications(CustomApplication value) {
      if (customApplicationsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomApplicationsIsMutable();
        customApplications_.add(value);
        onChanged();
      } else {
        customApplicationsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder addCustomApplications(
        int index, CustomApplication value) {
      if (customApplicationsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCustomApplicationsIsMutable();
        // Inserting at an index moves later entries up by one; the index must lie between 0 and
        // the current count.
        customApplications_.add(index, value);
        onChanged();
      } else {
        customApplicationsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder addCustomApplications(
        CustomApplication.Builder builderForValue) {
      if (customApplicationsBuilder_ == null) {
        ensureCustomApplicationsIsMutable();
        customApplications_.add(builderForValue.build());
        onChanged();
      } else {
        customApplicationsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder addCustomApplications(
        int index, CustomApplication.Builder builderForValue) {
      if (customApplicationsBuilder_ == null) {
        ensureCustomApplicationsIsMutable();
        customApplications_.add(index, builderForValue.build());
        onChanged();
      } else {
        customApplicationsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder addAllCustomApplications(
        Iterable<? extends CustomApplication> values) {
      if (customApplicationsBuilder_ == null) {
        ensureCustomApplicationsIsMutable();
        // Every element of values is appended in iteration order; a null element is rejected.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, customApplications_);
        onChanged();
      } else {
        customApplicationsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder clearCustomApplications() {
      if (customApplicationsBuilder_ == null) {
        // The list is replaced rather than cleared in place, because the current list may be
        // shared with a message already built.
        customApplications_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        customApplicationsBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public Builder removeCustomApplications(int index) {
      if (customApplicationsBuilder_ == null) {
        ensureCustomApplicationsIsMutable();
        // Removing an entry moves later entries down by one, so indexes held by callers shift.
        customApplications_.remove(index);
        onChanged();
      } else {
        customApplicationsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public CustomApplication.Builder getCustomApplicationsBuilder(
        int index) {
      // Switches this builder to field-builder mode, which then lasts until an empty-builder merge
      // resets it; edits made through the returned builder show up when the message is built.
      return getCustomApplicationsFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public CustomApplicationOrBuilder getCustomApplicationsOrBuilder(
        int index) {
      if (customApplicationsBuilder_ == null) {
        return customApplications_.get(index);  } else {
        // In field-builder mode the entry may be a live nested builder rather than a built
        // message.
        return customApplicationsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public List<? extends CustomApplicationOrBuilder>
         getCustomApplicationsOrBuilderList() {
      if (customApplicationsBuilder_ != null) {
        return customApplicationsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(customApplications_);
      }
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public CustomApplication.Builder addCustomApplicationsBuilder() {
      // Appends a default CustomApplication and returns its builder, so the new entry can be
      // filled in place.
      return getCustomApplicationsFieldBuilder().addBuilder(
          CustomApplication.getDefaultInstance());
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public CustomApplication.Builder addCustomApplicationsBuilder(
        int index) {
      // Inserts the default entry at the given index and moves later entries up by one.
      return getCustomApplicationsFieldBuilder().addBuilder(
          index, CustomApplication.getDefaultInstance());
    }
    /**
     * <pre>
     * A list of custom applications found.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication custom_applications = 1;</code>
     */
    public List<CustomApplication.Builder>
         getCustomApplicationsBuilderList() {
      // The list shows nested builders for all entries, so editing one changes the matching entry.
      return getCustomApplicationsFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        CustomApplication, CustomApplication.Builder, CustomApplicationOrBuilder>
        getCustomApplicationsFieldBuilder() {
      if (customApplicationsBuilder_ == null) {
        // The field builder receives the current list and bit 0, so it knows whether it may change
        // that list or has to copy it first; getParentForChildren routes nested edits back to this
        // builder.
        customApplicationsBuilder_ = new RepeatedFieldBuilderV3<>(
            customApplications_,
            ((bitField0_ & 0x00000001) != 0),
            getParentForChildren(),
            isClean());
        // The plain list is set to null so no plain-list code path can keep using stale data once
        // the field builder owns the entries.
        customApplications_ = null;
      }
      return customApplicationsBuilder_;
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


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse)
  private static final StreamCustomApplicationsResponse DEFAULT_INSTANCE;
  static {
    // The single empty instance serves newBuilder, the shortcut in toBuilder, the early return in
    // mergeFrom, and getDefaultInstance.
    DEFAULT_INSTANCE = new StreamCustomApplicationsResponse();
  }

  public static StreamCustomApplicationsResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<StreamCustomApplicationsResponse>
      PARSER = new AbstractParser<StreamCustomApplicationsResponse>() {
    @Override
    public StreamCustomApplicationsResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse goes through the private stream constructor, which fills a new immutable
      // message from the input.
      return new StreamCustomApplicationsResponse(input, extensionRegistry);
    }
  };

  public static Parser<StreamCustomApplicationsResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<StreamCustomApplicationsResponse> getParserForType() {
    // Returns the same shared PARSER that the static parser() method hands out.
    return PARSER;
  }

  @Override
  public StreamCustomApplicationsResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
