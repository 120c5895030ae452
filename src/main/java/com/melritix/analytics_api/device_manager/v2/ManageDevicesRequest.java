/*
 * Immutable protobuf message that carries a repeated list of DeviceChange messages (field 1) and
 * an int32 ack id (field 2), with a nested Builder for construction and a static PARSER for
 * decoding. Bytes go through PARSER into the private stream constructor, which reads tag after tag
 * into the fields and then freezes the list. A Builder keeps the changes either in a plain list or
 * in a lazily created RepeatedFieldBuilderV3, never both, and buildPartial hands that list to a
 * new message. In the Builder, bit 0x1 of the bit field marks that the plain list is a private
 * ArrayList it may change in place. Once built, the message caches its serialized size and hash
 * code, which holds because its fields no longer change.
 */
package com.melritix.analytics_api.device_manager.v2;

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
 * Protobuf type {@code liveaction.analytics_api.device_manager.v2.ManageDevicesRequest}
 */
public final class ManageDevicesRequest extends GeneratedMessageV3 implements ManageDevicesRequestOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use ManageDevicesRequest.newBuilder() to construct.
  private ManageDevicesRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Starting state for DEFAULT_INSTANCE and for parsing: the list is the shared immutable empty
   * list and the ack id keeps its int default of 0.
   */
  private ManageDevicesRequest() {
    deviceChanges_ = Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Called by the protobuf runtime when it needs a fresh empty instance reflectively.
    return new ManageDevicesRequest();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Decodes one message from the stream. Each tag is (field number << 3) | wire type, so 10 = (1
   * << 3) | 2 is a length-delimited device change and 16 = (2 << 3) | 0 is the varint ack id.
   */
  private ManageDevicesRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records that a private ArrayList has replaced the shared empty list, so the first
    // field-1 entry allocates it and later ones reuse it.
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
          // Each occurrence appends one DeviceChange, so entries keep wire order and duplicates
          // are kept.
          case 10: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              deviceChanges_ = new ArrayList<DeviceChange>();
              mutable_bitField0_ |= 0x00000001;
            }
            deviceChanges_.add(
                input.readMessage(DeviceChange.parser(), extensionRegistry));
            break;
          }
          case 16: {

            // A repeated ack id tag overwrites the earlier value, so the last one on the wire
            // wins.
            ackId_ = input.readInt32();
            break;
          }
          default: {
            // Unrecognised tags are stored in unknownFields so writeTo can emit them again; a
            // false result (an end-group tag) stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The exception carries the partly decoded message; the finally block below still freezes
      // its list and sets its unknown fields first.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped so that callers only see InvalidProtocolBufferException,
      // still carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Only a list this constructor allocated needs wrapping; otherwise the field still holds the
      // immutable empty list.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // Schema descriptor used by reflection-based access and by hashCode below.
    return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is set up on first use and lets the superclass read and write fields by
    // descriptor, for both the message and its Builder.
    return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ManageDevicesRequest.class, Builder.class);
  }

  public static final int DEVICE_CHANGES_FIELD_NUMBER = 1;
  /**
   * Never changed after construction; it is the empty list, an unmodifiable wrapper or a list
   * handed over by a Builder.
   */
  private List<DeviceChange> deviceChanges_;
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
   */
  @Override
  public List<DeviceChange> getDeviceChangesList() {
    // Returns the stored list itself with no copy; the OrBuilder variant below returns the same
    // object.
    return deviceChanges_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
   */
  @Override
  public List<? extends DeviceChangeOrBuilder>
      getDeviceChangesOrBuilderList() {
    return deviceChanges_;
  }
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
   */
  @Override
  public int getDeviceChangesCount() {
    return deviceChanges_.size();
  }
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
   */
  @Override
  public DeviceChange getDeviceChanges(int index) {
    // Index out of range throws IndexOutOfBoundsException per the List contract.
    return deviceChanges_.get(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
   */
  @Override
  public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
      int index) {
    return deviceChanges_.get(index);
  }

  public static final int ACK_ID_FIELD_NUMBER = 2;
  /**
   * Zero both when the value was 0 and when it was absent from the input, since writeTo skips 0.
   */
  private int ackId_;
  /**
   * <code>int32 ack_id = 2;</code>
   */
  @Override
  public int getAckId() {
    return ackId_;
  }

  /**
   * -1 means not yet computed, 1 means initialized; no field is checked here, so the first call
   * stores 1 and every call returns true.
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

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Each change is written as a length-delimited field 1 in list order; an ack id of 0 is
    // omitted, then unknown fields are appended so they round-trip.
    for (int i = 0; i < deviceChanges_.size(); i++) {
      output.writeMessage(1, deviceChanges_.get(i));
    }
    if (ackId_ != 0) {
      output.writeInt32(2, ackId_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    for (int i = 0; i < deviceChanges_.size(); i++) {
      // Each entry counts its tag, its length prefix and the nested message bytes.
      size += CodedOutputStream
        .computeMessageSize(1, deviceChanges_.get(i));
    }
    if (ackId_ != 0) {
      // For example ack id 5 costs 1 tag byte plus 1 varint byte = 2; a negative int32 is
      // sign-extended to a 10-byte varint, so -1 costs 11.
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
    if (!(obj instanceof ManageDevicesRequest)) {
      // Objects of other types are left to the superclass comparison.
      return super.equals(obj);
    }
    ManageDevicesRequest other = (ManageDevicesRequest) obj;

    // List.equals compares the changes element by element in order, so the same changes in a
    // different order are not equal.
    if (!getDeviceChangesList()
        .equals(other.getDeviceChangesList())) return false;
    if (getAckId()
        != other.getAckId()) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 doubles as not yet computed, so a hash that really comes out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing to the hash while the ack id is always mixed in; equal messages
    // still get equal hashes because equals compares the same parts.
    if (getDeviceChangesCount() > 0) {
      hash = (37 * hash) + DEVICE_CHANGES_FIELD_NUMBER;
      hash = (53 * hash) + getDeviceChangesList().hashCode();
    }
    hash = (37 * hash) + ACK_ID_FIELD_NUMBER;
    hash = (53 * hash) + getAckId();
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every in-memory parseFrom overload delegates to PARSER and throws
   * InvalidProtocolBufferException on malformed data.
   */
  public static ManageDevicesRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageDevicesRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageDevicesRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageDevicesRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageDevicesRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ManageDevicesRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ManageDevicesRequest parseFrom(InputStream input)
      throws IOException {
    // The stream overloads go through parseWithIOException, which rethrows a wrapped stream
    // failure as the underlying IOException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ManageDevicesRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ManageDevicesRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read one after another from one stream; it returns null when the stream is already at its
    // end.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ManageDevicesRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ManageDevicesRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ManageDevicesRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder yields a fresh empty Builder without merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ManageDevicesRequest prototype) {
    // Starts empty and merges the prototype, so its list is adopted or appended and its ack id is
    // taken only if non-zero.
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
    // The parent is notified through onChanged when this builder changes, which matters when the
    // message sits inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.device_manager.v2.ManageDevicesRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      ManageDevicesRequestOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ManageDevicesRequest.class, Builder.class);
    }

    // Construct using com.melritix.analytics_api.device_manager.v2.ManageDevicesRequest.newBuilder()
    private Builder() {
      // Creates the field builder eagerly only when the runtime's alwaysUseFieldBuilders flag is
      // set; otherwise the plain list is used until a nested builder is requested.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (ManageDevicesRequest.alwaysUseFieldBuilders) {
        getDeviceChangesFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets whichever list representation is active and the ack id; clearing bit 0x1 makes the
      // next change copy the shared empty list.
      super.clear();
      if (deviceChangesBuilder_ == null) {
        deviceChanges_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        deviceChangesBuilder_.clear();
      }
      ackId_ = 0;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_descriptor;
    }

    @Override
    public ManageDevicesRequest getDefaultInstanceForType() {
      return ManageDevicesRequest.getDefaultInstance();
    }

    @Override
    public ManageDevicesRequest build() {
      // The check cannot fail here because the message's isInitialized always returns true.
      ManageDevicesRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ManageDevicesRequest buildPartial() {
      // Hands the current list to the new message and never copies it element by element.
      ManageDevicesRequest result = new ManageDevicesRequest(this);
      int from_bitField0_ = bitField0_;
      if (deviceChangesBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          // After freezing, bit 0x1 is cleared, so any later change to this Builder copies the
          // list first and the message just built never sees it.
          deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.deviceChanges_ = deviceChanges_;
      } else {
        // With a field builder active, the list comes from its build call.
        result.deviceChanges_ = deviceChangesBuilder_.build();
      }
      result.ackId_ = ackId_;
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
      // Same-type messages take the typed path below; any other Message is merged reflectively by
      // descriptor.
      if (other instanceof ManageDevicesRequest) {
        return mergeFrom((ManageDevicesRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ManageDevicesRequest other) {
      // Merging the default instance changes nothing, so it returns at once without calling
      // onChanged.
      if (other == ManageDevicesRequest.getDefaultInstance()) return this;
      if (deviceChangesBuilder_ == null) {
        // An empty local list adopts the other message's immutable list without copying and clears
        // bit 0x1 so the next change copies it; otherwise entries are appended, e.g. [a] merged
        // with [b, c] gives [a, b, c].
        if (!other.deviceChanges_.isEmpty()) {
          if (deviceChanges_.isEmpty()) {
            deviceChanges_ = other.deviceChanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureDeviceChangesIsMutable();
            deviceChanges_.addAll(other.deviceChanges_);
          }
          onChanged();
        }
      } else {
        if (!other.deviceChanges_.isEmpty()) {
          // An empty field builder is dropped in favour of the adopted list, and a new one is made
          // only when the flag forces it; a non-empty one appends copies of the other's messages.
          if (deviceChangesBuilder_.isEmpty()) {
            deviceChangesBuilder_.dispose();
            deviceChangesBuilder_ = null;
            deviceChanges_ = other.deviceChanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
            deviceChangesBuilder_ =
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getDeviceChangesFieldBuilder() : null;
          } else {
            deviceChangesBuilder_.addAllMessages(other.deviceChanges_);
          }
        }
      }
      // Only a non-zero ack id overwrites: with 7 here, merging 0 keeps 7 while merging 3 gives 3.
      if (other.getAckId() != 0) {
        setAckId(other.getAckId());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No field is required, so a Builder is always initialized.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ManageDevicesRequest parsedMessage = null;
      try {
        // Parses a whole message first and merges it afterwards, so fields from the stream are
        // combined with what the Builder already holds.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure the partly decoded message is still merged by the finally block before the
        // underlying IOException is rethrown, so fields read before the error stay in the Builder.
        parsedMessage = (ManageDevicesRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Only bit 0x1 is used: set while deviceChanges_ is a private ArrayList this Builder may
     * change in place.
     */
    private int bitField0_;

    /**
     * Starts as the shared immutable empty list; null while a field builder holds the entries.
     */
    private List<DeviceChange> deviceChanges_ =
      Collections.emptyList();
    /**
     * Copy-on-write: the first change after adopting a shared or frozen list copies it into a new
     * ArrayList and sets bit 0x1.
     */
    private void ensureDeviceChangesIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        deviceChanges_ = new ArrayList<DeviceChange>(deviceChanges_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * When non-null it owns the entries and deviceChanges_ is null; every accessor below branches
     * on which representation is active.
     */
    private RepeatedFieldBuilderV3<
        DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder> deviceChangesBuilder_;

    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public List<DeviceChange> getDeviceChangesList() {
      if (deviceChangesBuilder_ == null) {
        // An unmodifiable view of the current list; callers must change entries through the
        // Builder methods.
        return Collections.unmodifiableList(deviceChanges_);
      } else {
        return deviceChangesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public int getDeviceChangesCount() {
      if (deviceChangesBuilder_ == null) {
        return deviceChanges_.size();
      } else {
        return deviceChangesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public DeviceChange getDeviceChanges(int index) {
      if (deviceChangesBuilder_ == null) {
        return deviceChanges_.get(index);
      } else {
        return deviceChangesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder setDeviceChanges(
        int index, DeviceChange value) {
      if (deviceChangesBuilder_ == null) {
        // Null is rejected with NullPointerException before the list is copied or changed.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDeviceChangesIsMutable();
        deviceChanges_.set(index, value);
        onChanged();
      } else {
        deviceChangesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder setDeviceChanges(
        int index, DeviceChange.Builder builderForValue) {
      if (deviceChangesBuilder_ == null) {
        ensureDeviceChangesIsMutable();
        // The given builder is built at once, so later edits to it do not reach this list.
        deviceChanges_.set(index, builderForValue.build());
        onChanged();
      } else {
        deviceChangesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder addDeviceChanges(DeviceChange value) {
      // Appends at the end; the indexed overloads insert at a position and shift later entries up.
      if (deviceChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDeviceChangesIsMutable();
        deviceChanges_.add(value);
        onChanged();
      } else {
        deviceChangesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder addDeviceChanges(
        int index, DeviceChange value) {
      if (deviceChangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDeviceChangesIsMutable();
        deviceChanges_.add(index, value);
        onChanged();
      } else {
        deviceChangesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder addDeviceChanges(
        DeviceChange.Builder builderForValue) {
      if (deviceChangesBuilder_ == null) {
        ensureDeviceChangesIsMutable();
        deviceChanges_.add(builderForValue.build());
        onChanged();
      } else {
        deviceChangesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder addDeviceChanges(
        int index, DeviceChange.Builder builderForValue) {
      if (deviceChangesBuilder_ == null) {
        ensureDeviceChangesIsMutable();
        deviceChanges_.add(index, builderForValue.build());
        onChanged();
      } else {
        deviceChangesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder addAllDeviceChanges(
        Iterable<? extends DeviceChange> values) {
      if (deviceChangesBuilder_ == null) {
        ensureDeviceChangesIsMutable();
        // Each value is added in iteration order; a null element is rejected with
        // NullPointerException.
        AbstractMessageLite.Builder.addAll(
            values, deviceChanges_);
        onChanged();
      } else {
        deviceChangesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder clearDeviceChanges() {
      if (deviceChangesBuilder_ == null) {
        // Returns to the shared empty list instead of clearing a possibly shared list in place.
        deviceChanges_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        deviceChangesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public Builder removeDeviceChanges(int index) {
      if (deviceChangesBuilder_ == null) {
        ensureDeviceChangesIsMutable();
        // The list is copied first if shared, then the entry is removed and later ones shift down;
        // a bad index throws IndexOutOfBoundsException.
        deviceChanges_.remove(index);
        onChanged();
      } else {
        deviceChangesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public DeviceChange.Builder getDeviceChangesBuilder(
        int index) {
      // Switches this Builder to field-builder mode for the rest of its life, so the returned
      // nested builder stays linked to the list.
      return getDeviceChangesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
        int index) {
      if (deviceChangesBuilder_ == null) {
        return deviceChanges_.get(index);  } else {
        return deviceChangesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public List<? extends DeviceChangeOrBuilder>
         getDeviceChangesOrBuilderList() {
      if (deviceChangesBuilder_ != null) {
        return deviceChangesBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(deviceChanges_);
      }
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public DeviceChange.Builder addDeviceChangesBuilder() {
      // Adds a default DeviceChange at the end and returns its builder; edits to that builder show
      // up in this list and in later builds.
      return getDeviceChangesFieldBuilder().addBuilder(
          DeviceChange.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public DeviceChange.Builder addDeviceChangesBuilder(
        int index) {
      return getDeviceChangesFieldBuilder().addBuilder(
          index, DeviceChange.getDefaultInstance());
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v2.DeviceChange device_changes = 1;</code>
     */
    public List<DeviceChange.Builder>
         getDeviceChangesBuilderList() {
      // Also forces field-builder mode; each returned builder edits its own entry in place.
      return getDeviceChangesFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>
        getDeviceChangesFieldBuilder() {
      if (deviceChangesBuilder_ == null) {
        // Builds the field builder from the current list; the bit tells it whether the list is
        // already private, and isClean whether the parent still needs change notices.
        deviceChangesBuilder_ = new RepeatedFieldBuilderV3<
            DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>(
                deviceChanges_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // From here on the field builder is the only holder of the entries.
        deviceChanges_ = null;
      }
      return deviceChangesBuilder_;
    }

    /**
     * Kept as set by setAckId, including 0, which writeTo then omits.
     */
    private int ackId_ ;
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

      // Any int is accepted; onChanged passes the change on to a parent builder if there is one.
      ackId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 ack_id = 2;</code>
     */
    public Builder clearAckId() {

      // Resets to 0, the same value as an ack id never set.
      ackId_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Passes through to the superclass; declared final so subclasses cannot change how unknown
      // fields are handled.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  /**
   * Empty list and ack id 0; shared by getDefaultInstance and newBuilder, and compared by identity
   * in toBuilder and mergeFrom.
   */
  private static final ManageDevicesRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ManageDevicesRequest();
  }

  public static ManageDevicesRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ManageDevicesRequest>
      PARSER = new AbstractParser<ManageDevicesRequest>() {
    // Delegates to the stream constructor; the parseFrom helpers inherited from AbstractParser
    // also check isInitialized, which always passes here.
    @Override
    public ManageDevicesRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new ManageDevicesRequest(input, extensionRegistry);
    }
  };

  public static Parser<ManageDevicesRequest> parser() {
    // Same PARSER object that getParserForType returns, so both parse paths behave the same.
    return PARSER;
  }

  @Override
  public Parser<ManageDevicesRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public ManageDevicesRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
