/*
 * Holds one immutable protobuf record with five fields: an optional 32-bit wrapped index, an IPv4
 * address message, two optional 64-bit wrapped capacities and a plain boolean flag. Bytes come in
 * through the static PARSER, which calls the private stream constructor. That constructor reads
 * tags one by one, fills the matching field and keeps unmatched tags in unknownFields. Output goes
 * through writeTo and getSerializedSize, which skip unset message fields and a false flag. The
 * nested Builder keeps mutable copies of the same fields, each message field optionally owned by a
 * lazily created SingleFieldBuilderV3, and buildPartial copies them into a fresh instance whose
 * size and hash are cached after first use.
 */
package com.melritix.analytics_api.device_manager.v2;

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
import com.google.protobuf.UnknownFieldSet;
import com.melritix.protobuf.net.v1.Ipv4Address;
import com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder;

/**
 * Protobuf type {@code liveaction.analytics_api.device_manager.v2.Interface}
 */
public  final class Interface extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.device_manager.v2.Interface)
    InterfaceOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use Interface.newBuilder() to construct.
  private Interface(GeneratedMessageV3.Builder<?> builder) {
    // The base constructor takes the builder's unknown field set, so buildPartial only has to copy
    // the five declared fields afterwards.
    super(builder);
  }
  /**
   * Leaves every message field null and the flag false; this empty state backs DEFAULT_INSTANCE
   * and is the starting point for the parsing constructor.
   */
  private Interface() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Called by the protobuf runtime when it needs a fresh empty instance reflectively; it gives
    // the same state as the no-argument constructor.
    return new Interface();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    // Returns the set built in the parsing constructor's finally block, or the one taken from a
    // builder, so unrecognized fields survive a read and write round trip.
    return this.unknownFields;
  }
  private Interface(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starting from the empty state means any field whose tag never appears keeps its unset value
    // (null or false).
    this();
    // A null registry is rejected before any byte is read, so no partial message exists in that
    // case.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Collects every tag that matches no case below; it is frozen into this.unknownFields in the
    // finally block whether or not parsing succeeds.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is the field number shifted left by three bits, ORed with the wire type;
        // readTag returns 0 once the input is exhausted.
        int tag = input.readTag();
        switch (tag) {
          // Tag 0 means the end of input, so the loop stops normally.
          case 0:
            done = true;
            break;
          // parseUnknownField stores the field and returns true, or returns false when it meets a
          // group-end tag, which also ends this message.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (1 * 8 + 2), a length-delimited embedded message.
          case 10: {
            com.google.protobuf.Int32Value.Builder subBuilder = null;
            // If the same field appears twice in the input, the earlier value is turned into a
            // builder and the new one is merged into it rather than replacing it, as protobuf
            // requires for repeated occurrences of a message field.
            if (interfaceIndex_ != null) {
              subBuilder = interfaceIndex_.toBuilder();
            }
            interfaceIndex_ = input.readMessage(com.google.protobuf.Int32Value.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(interfaceIndex_);
              interfaceIndex_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 18 is field 2 with wire type 2 (2 * 8 + 2); repeated occurrences are merged in the
          // same way as for field 1.
          case 18: {
            com.melritix.protobuf.net.v1.Ipv4Address.Builder subBuilder = null;
            if (interfaceAddress_ != null) {
              subBuilder = interfaceAddress_.toBuilder();
            }
            interfaceAddress_ = input.readMessage(com.melritix.protobuf.net.v1.Ipv4Address.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(interfaceAddress_);
              interfaceAddress_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 26 is field 3 with wire type 2 (3 * 8 + 2), holding the input capacity wrapper.
          case 26: {
            com.google.protobuf.Int64Value.Builder subBuilder = null;
            if (inputCapacityBps_ != null) {
              subBuilder = inputCapacityBps_.toBuilder();
            }
            inputCapacityBps_ = input.readMessage(com.google.protobuf.Int64Value.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(inputCapacityBps_);
              inputCapacityBps_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 34 is field 4 with wire type 2 (4 * 8 + 2), holding the output capacity wrapper.
          case 34: {
            com.google.protobuf.Int64Value.Builder subBuilder = null;
            if (outputCapacityBps_ != null) {
              subBuilder = outputCapacityBps_.toBuilder();
            }
            outputCapacityBps_ = input.readMessage(com.google.protobuf.Int64Value.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(outputCapacityBps_);
              outputCapacityBps_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 40 is field 5 with wire type 0 (5 * 8 + 0), a varint-encoded boolean.
          case 40: {

            // A scalar has no merge, so if the tag appears several times the last value read wins.
            enableProcessing_ = input.readBool();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so callers such as
      // Builder.mergeFrom can keep what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O failure is wrapped so this constructor only ever throws
      // InvalidProtocolBufferException, still carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even the partial message attached to an exception
      // has its unknown fields set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor lives in the DeviceManagerProto holder class and is shared by this class and
    // its Builder.
    return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_Interface_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is bound to this class and Builder on first use and then reused for
    // reflective field access.
    return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_Interface_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Interface.class, Builder.class);
  }

  /**
   * These field-number constants match the tags in the parsing switch and the numbers passed to
   * writeTo and hashCode.
   */
  public static final int INTERFACE_INDEX_FIELD_NUMBER = 1;
  /**
   * Null means the field is absent, which is distinct from a present wrapper holding 0.
   */
  private com.google.protobuf.Int32Value interfaceIndex_;
  /**
   * <code>.google.protobuf.Int32Value interface_index = 1;</code>
   * @return Whether the interfaceIndex field is set.
   */
  @Override
  public boolean hasInterfaceIndex() {
    // Presence is decided only by the null check, not by the wrapped value.
    return interfaceIndex_ != null;
  }
  /**
   * <code>.google.protobuf.Int32Value interface_index = 1;</code>
   * @return The interfaceIndex.
   */
  @Override
  public com.google.protobuf.Int32Value getInterfaceIndex() {
    // Never returns null: an absent field yields the default wrapper, whose value is 0, so only
    // hasInterfaceIndex tells an absent field from an explicit 0.
    return interfaceIndex_ == null ? com.google.protobuf.Int32Value.getDefaultInstance() : interfaceIndex_;
  }
  /**
   * <code>.google.protobuf.Int32Value interface_index = 1;</code>
   */
  @Override
  public com.google.protobuf.Int32ValueOrBuilder getInterfaceIndexOrBuilder() {
    // The message is immutable, so the read-only view is simply the same object the getter
    // returns.
    return getInterfaceIndex();
  }

  public static final int INTERFACE_ADDRESS_FIELD_NUMBER = 2;
  /**
   * Null means no address is present; the getter below substitutes the Ipv4Address default
   * instance.
   */
  private Ipv4Address interfaceAddress_;
  /**
   * <code>Ipv4Address interface_address = 2;</code>
   * @return Whether the interfaceAddress field is set.
   */
  @Override
  public boolean hasInterfaceAddress() {
    return interfaceAddress_ != null;
  }
  /**
   * <code>Ipv4Address interface_address = 2;</code>
   * @return The interfaceAddress.
   */
  @Override
  public Ipv4Address getInterfaceAddress() {
    // Unset gives Ipv4Address.getDefaultInstance() rather than null, so callers must use
    // hasInterfaceAddress to detect absence.
    return interfaceAddress_ == null ? Ipv4Address.getDefaultInstance() : interfaceAddress_;
  }
  /**
   * <code>Ipv4Address interface_address = 2;</code>
   */
  @Override
  public Ipv4AddressOrBuilder getInterfaceAddressOrBuilder() {
    return getInterfaceAddress();
  }

  public static final int INPUT_CAPACITY_BPS_FIELD_NUMBER = 3;
  /**
   * Null means the input capacity is absent; a present wrapper may still hold 0.
   */
  private com.google.protobuf.Int64Value inputCapacityBps_;
  /**
   * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
   * @return Whether the inputCapacityBps field is set.
   */
  @Override
  public boolean hasInputCapacityBps() {
    return inputCapacityBps_ != null;
  }
  /**
   * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
   * @return The inputCapacityBps.
   */
  @Override
  public com.google.protobuf.Int64Value getInputCapacityBps() {
    // Absent yields an Int64Value default whose value is 0, the same value a present zero wrapper
    // reports.
    return inputCapacityBps_ == null ? com.google.protobuf.Int64Value.getDefaultInstance() : inputCapacityBps_;
  }
  /**
   * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
   */
  @Override
  public com.google.protobuf.Int64ValueOrBuilder getInputCapacityBpsOrBuilder() {
    return getInputCapacityBps();
  }

  public static final int OUTPUT_CAPACITY_BPS_FIELD_NUMBER = 4;
  /**
   * Null means the output capacity is absent; it follows the same presence rules as the input
   * capacity.
   */
  private com.google.protobuf.Int64Value outputCapacityBps_;
  /**
   * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
   * @return Whether the outputCapacityBps field is set.
   */
  @Override
  public boolean hasOutputCapacityBps() {
    return outputCapacityBps_ != null;
  }
  /**
   * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
   * @return The outputCapacityBps.
   */
  @Override
  public com.google.protobuf.Int64Value getOutputCapacityBps() {
    // Absent yields the Int64Value default, so hasOutputCapacityBps is the only presence check.
    return outputCapacityBps_ == null ? com.google.protobuf.Int64Value.getDefaultInstance() : outputCapacityBps_;
  }
  /**
   * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
   */
  @Override
  public com.google.protobuf.Int64ValueOrBuilder getOutputCapacityBpsOrBuilder() {
    return getOutputCapacityBps();
  }

  public static final int ENABLE_PROCESSING_FIELD_NUMBER = 5;
  /**
   * A plain boolean has no presence tracking, so false means both unset and explicitly false.
   */
  private boolean enableProcessing_;
  /**
   * <code>bool enable_processing = 5;</code>
   * @return The enableProcessing.
   */
  @Override
  public boolean getEnableProcessing() {
    return enableProcessing_;
  }

  /**
   * Caches the result of isInitialized: -1 not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The type has no required fields, so the first call stores true and every later call returns
    // it at once.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Fields are written in field-number order, and each message field is written only when it is
    // non-null.
    if (interfaceIndex_ != null) {
      output.writeMessage(1, getInterfaceIndex());
    }
    if (interfaceAddress_ != null) {
      output.writeMessage(2, getInterfaceAddress());
    }
    if (inputCapacityBps_ != null) {
      output.writeMessage(3, getInputCapacityBps());
    }
    if (outputCapacityBps_ != null) {
      output.writeMessage(4, getOutputCapacityBps());
    }
    // A false flag is not written at all, so a decoder sees it as the default false.
    if (enableProcessing_ != false) {
      output.writeBool(5, enableProcessing_);
    }
    // Unknown fields are written after the known ones, so data from newer senders is passed
    // through unchanged.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation; afterwards the cached value is returned,
    // which holds because instances never change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (interfaceIndex_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, getInterfaceIndex());
    }
    if (interfaceAddress_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, getInterfaceAddress());
    }
    if (inputCapacityBps_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, getInputCapacityBps());
    }
    if (outputCapacityBps_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(4, getOutputCapacityBps());
    }
    // For example, with only the flag set to true, computeBoolSize(5, true) gives 2: one byte for
    // tag 40 and one byte for the value.
    if (enableProcessing_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(5, enableProcessing_);
    }
    // Unknown fields count toward the size because writeTo emits them too.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // An identity check avoids comparing fields with itself.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Interface)) {
      // Non-Interface arguments go to the base class comparison instead of returning false
      // directly.
      return super.equals(obj);
    }
    Interface other = (Interface) obj;

    // Presence must match before values are compared, so an absent field and a present default
    // wrapper make two messages unequal.
    if (hasInterfaceIndex() != other.hasInterfaceIndex()) return false;
    if (hasInterfaceIndex()) {
      if (!getInterfaceIndex()
          .equals(other.getInterfaceIndex())) return false;
    }
    if (hasInterfaceAddress() != other.hasInterfaceAddress()) return false;
    if (hasInterfaceAddress()) {
      if (!getInterfaceAddress()
          .equals(other.getInterfaceAddress())) return false;
    }
    if (hasInputCapacityBps() != other.hasInputCapacityBps()) return false;
    if (hasInputCapacityBps()) {
      if (!getInputCapacityBps()
          .equals(other.getInputCapacityBps())) return false;
    }
    if (hasOutputCapacityBps() != other.hasOutputCapacityBps()) return false;
    if (hasOutputCapacityBps()) {
      if (!getOutputCapacityBps()
          .equals(other.getOutputCapacityBps())) return false;
    }
    // The flag is compared directly because it has no presence bit.
    if (getEnableProcessing()
        != other.getEnableProcessing()) return false;
    // Two messages that differ only in unknown fields are still unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks "not yet computed", so a hash that really works out to 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Seed 41 is mixed with the descriptor's hash; each present message field then mixes in its
    // number times 37 and its value times 53.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasInterfaceIndex()) {
      hash = (37 * hash) + INTERFACE_INDEX_FIELD_NUMBER;
      hash = (53 * hash) + getInterfaceIndex().hashCode();
    }
    if (hasInterfaceAddress()) {
      hash = (37 * hash) + INTERFACE_ADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getInterfaceAddress().hashCode();
    }
    if (hasInputCapacityBps()) {
      hash = (37 * hash) + INPUT_CAPACITY_BPS_FIELD_NUMBER;
      hash = (53 * hash) + getInputCapacityBps().hashCode();
    }
    if (hasOutputCapacityBps()) {
      hash = (37 * hash) + OUTPUT_CAPACITY_BPS_FIELD_NUMBER;
      hash = (53 * hash) + getOutputCapacityBps().hashCode();
    }
    // Unlike the message fields, the flag is mixed in unconditionally, matching equals, which
    // always compares it.
    hash = (37 * hash) + ENABLE_PROCESSING_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getEnableProcessing());
    // Unknown fields are mixed in last so hashCode agrees with equals, which also compares them.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static Interface parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each byte-based overload hands the whole input to PARSER as one message; malformed input
    // raises InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static Interface parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Interface parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Interface parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Interface parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Interface parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Interface parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads use parseWithIOException, which rethrows an underlying IOException
    // directly instead of leaving it wrapped.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Interface parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static Interface parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Delimited reads first take a varint length prefix, so several messages can be read one after
    // another from a single stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static Interface parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Interface parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    // Reads from a CodedInputStream the caller already has, without adding another buffering
    // layer.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Interface parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder takes the shortcut that returns an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Interface prototype) {
    // Only the fields that are present in the prototype, plus its true flag and unknown fields,
    // are copied into the fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so a merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent lets a builder nested inside another message's builder pass changes upward
    // through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.device_manager.v2.Interface}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.device_manager.v2.Interface)
      InterfaceOrBuilder {
    /**
     * The Builder shares the message's descriptor and accessor table so that reflective setField
     * and getField calls reach its typed fields.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_Interface_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_Interface_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Interface.class, Builder.class);
    }

    // Construct using com.melritix.analytics_api.device_manager.v2.Interface.newBuilder()
    private Builder() {
      // Nested field builders are created lazily by the get...FieldBuilder methods rather than in
      // this constructor.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (Interface.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // The base clear resets unknown fields; each message field below is then set to null and its
      // field builder is dropped.
      super.clear();
      // Dropping the field builder detaches any Builder previously returned by
      // getInterfaceIndexBuilder, so later edits through it no longer reach this builder.
      if (interfaceIndexBuilder_ == null) {
        interfaceIndex_ = null;
      } else {
        interfaceIndex_ = null;
        interfaceIndexBuilder_ = null;
      }
      if (interfaceAddressBuilder_ == null) {
        interfaceAddress_ = null;
      } else {
        interfaceAddress_ = null;
        interfaceAddressBuilder_ = null;
      }
      if (inputCapacityBpsBuilder_ == null) {
        inputCapacityBps_ = null;
      } else {
        inputCapacityBps_ = null;
        inputCapacityBpsBuilder_ = null;
      }
      if (outputCapacityBpsBuilder_ == null) {
        outputCapacityBps_ = null;
      } else {
        outputCapacityBps_ = null;
        outputCapacityBpsBuilder_ = null;
      }
      // Resets the flag to false, the same state as a freshly created builder.
      enableProcessing_ = false;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_Interface_descriptor;
    }

    @Override
    public Interface getDefaultInstanceForType() {
      return Interface.getDefaultInstance();
    }

    @Override
    public Interface build() {
      // isInitialized on the result always returns true for this type, so build never throws here
      // and matches buildPartial.
      Interface result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Interface buildPartial() {
      // The new instance takes this builder's unknown fields through the base constructor.
      Interface result = new Interface(this);
      // When a field builder owns the value, its build() gives the current state; otherwise the
      // plain field, possibly null for absent, is copied as is.
      if (interfaceIndexBuilder_ == null) {
        result.interfaceIndex_ = interfaceIndex_;
      } else {
        result.interfaceIndex_ = interfaceIndexBuilder_.build();
      }
      if (interfaceAddressBuilder_ == null) {
        result.interfaceAddress_ = interfaceAddress_;
      } else {
        result.interfaceAddress_ = interfaceAddressBuilder_.build();
      }
      if (inputCapacityBpsBuilder_ == null) {
        result.inputCapacityBps_ = inputCapacityBps_;
      } else {
        result.inputCapacityBps_ = inputCapacityBpsBuilder_.build();
      }
      if (outputCapacityBpsBuilder_ == null) {
        result.outputCapacityBps_ = outputCapacityBps_;
      } else {
        result.outputCapacityBps_ = outputCapacityBpsBuilder_.build();
      }
      result.enableProcessing_ = enableProcessing_;
      // onBuilt tells the base builder that a message has been produced from its current state.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      // These overrides only delegate to the base class and narrow the return type to Builder for
      // call chaining.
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
      // A typed Interface takes the field-by-field path below; any other message type goes through
      // the base class's reflective merge.
      if (other instanceof Interface) {
        return mergeFrom((Interface)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Interface other) {
      // Merging the default instance would change nothing, so it returns at once.
      if (other == Interface.getDefaultInstance()) return this;
      // Present message fields are merged into existing values through the merge methods rather
      // than replacing them.
      if (other.hasInterfaceIndex()) {
        mergeInterfaceIndex(other.getInterfaceIndex());
      }
      if (other.hasInterfaceAddress()) {
        mergeInterfaceAddress(other.getInterfaceAddress());
      }
      if (other.hasInputCapacityBps()) {
        mergeInputCapacityBps(other.getInputCapacityBps());
      }
      if (other.hasOutputCapacityBps()) {
        mergeOutputCapacityBps(other.getOutputCapacityBps());
      }
      // Only a true flag is copied, so a merge can turn the flag on but never off; for example,
      // this builder true merged with other false stays true.
      if (other.getEnableProcessing() != false) {
        setEnableProcessing(other.getEnableProcessing());
      }
      // Unknown fields from other are merged into this builder's set rather than replacing it.
      this.mergeUnknownFields(other.unknownFields);
      // Notifies any parent builder that this builder's content changed.
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no required fields, the builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Interface parsedMessage = null;
      try {
        // Parses a whole message from the stream first, then merges it into this builder in the
        // finally block.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure the partial message carried by the exception is kept, and unwrapIOException
        // rethrows the underlying IOException if there is one.
        parsedMessage = (Interface) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Runs for both outcomes, so fields read before an error are still merged into this
        // builder.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * At most one of interfaceIndex_ and interfaceIndexBuilder_ holds the value: once the field
     * builder exists, interfaceIndex_ is set to null and the builder owns the value.
     */
    private com.google.protobuf.Int32Value interfaceIndex_;
    private com.google.protobuf.SingleFieldBuilderV3<
        com.google.protobuf.Int32Value, com.google.protobuf.Int32Value.Builder, com.google.protobuf.Int32ValueOrBuilder> interfaceIndexBuilder_;
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     * @return Whether the interfaceIndex field is set.
     */
    public boolean hasInterfaceIndex() {
      // An existing field builder counts as present even if nothing was ever set on it.
      return interfaceIndexBuilder_ != null || interfaceIndex_ != null;
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     * @return The interfaceIndex.
     */
    public com.google.protobuf.Int32Value getInterfaceIndex() {
      // Reads from whichever side currently owns the value, falling back to the default wrapper
      // when neither does.
      if (interfaceIndexBuilder_ == null) {
        return interfaceIndex_ == null ? com.google.protobuf.Int32Value.getDefaultInstance() : interfaceIndex_;
      } else {
        return interfaceIndexBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     */
    public Builder setInterfaceIndex(com.google.protobuf.Int32Value value) {
      // On the plain path a null value is rejected here; on the field-builder path the value is
      // handed to setMessage.
      if (interfaceIndexBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        interfaceIndex_ = value;
        onChanged();
      } else {
        interfaceIndexBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     */
    public Builder setInterfaceIndex(
        com.google.protobuf.Int32Value.Builder builderForValue) {
      // builderForValue is built at once, so later changes to that builder do not reach this one.
      if (interfaceIndexBuilder_ == null) {
        interfaceIndex_ = builderForValue.build();
        onChanged();
      } else {
        interfaceIndexBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     */
    public Builder mergeInterfaceIndex(com.google.protobuf.Int32Value value) {
      // When a value already exists it is merged field by field; for a wrapper that means a
      // nonzero incoming value replaces the old one, while an incoming 0 leaves it, for example 5
      // merged with 0 stays 5.
      if (interfaceIndexBuilder_ == null) {
        if (interfaceIndex_ != null) {
          interfaceIndex_ =
            com.google.protobuf.Int32Value.newBuilder(interfaceIndex_).mergeFrom(value).buildPartial();
        } else {
          // With nothing present, the incoming immutable message is stored as is.
          interfaceIndex_ = value;
        }
        onChanged();
      } else {
        interfaceIndexBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     */
    public Builder clearInterfaceIndex() {
      // Both branches end with the field absent; the second also drops the field builder, so
      // builders handed out earlier are detached.
      if (interfaceIndexBuilder_ == null) {
        interfaceIndex_ = null;
        onChanged();
      } else {
        interfaceIndex_ = null;
        interfaceIndexBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     */
    public com.google.protobuf.Int32Value.Builder getInterfaceIndexBuilder() {

      // Switches the field to builder mode, so hasInterfaceIndex becomes true even if the caller
      // never sets anything on the returned builder.
      onChanged();
      return getInterfaceIndexFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     */
    public com.google.protobuf.Int32ValueOrBuilder getInterfaceIndexOrBuilder() {
      // While a field builder exists it gives a live view that reflects edits made through
      // getInterfaceIndexBuilder.
      if (interfaceIndexBuilder_ != null) {
        return interfaceIndexBuilder_.getMessageOrBuilder();
      } else {
        return interfaceIndex_ == null ?
            com.google.protobuf.Int32Value.getDefaultInstance() : interfaceIndex_;
      }
    }
    /**
     * <code>.google.protobuf.Int32Value interface_index = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.google.protobuf.Int32Value, com.google.protobuf.Int32Value.Builder, com.google.protobuf.Int32ValueOrBuilder>
        getInterfaceIndexFieldBuilder() {
      // Creates the field builder once, seeded with the current value or the default, and nulls
      // the plain field so only the field builder holds the value from then on.
      if (interfaceIndexBuilder_ == null) {
        interfaceIndexBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.google.protobuf.Int32Value, com.google.protobuf.Int32Value.Builder, com.google.protobuf.Int32ValueOrBuilder>(
                getInterfaceIndex(),
                getParentForChildren(),
                isClean());
        interfaceIndex_ = null;
      }
      return interfaceIndexBuilder_;
    }

    /**
     * Same ownership rule as interface_index: either interfaceAddress_ or interfaceAddressBuilder_
     * holds the value, never both.
     */
    private Ipv4Address interfaceAddress_;
    private com.google.protobuf.SingleFieldBuilderV3<
        Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder> interfaceAddressBuilder_;
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     * @return Whether the interfaceAddress field is set.
     */
    public boolean hasInterfaceAddress() {
      // Present if a field builder exists or a plain value is stored.
      return interfaceAddressBuilder_ != null || interfaceAddress_ != null;
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     * @return The interfaceAddress.
     */
    public Ipv4Address getInterfaceAddress() {
      if (interfaceAddressBuilder_ == null) {
        return interfaceAddress_ == null ? Ipv4Address.getDefaultInstance() : interfaceAddress_;
      } else {
        return interfaceAddressBuilder_.getMessage();
      }
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     */
    public Builder setInterfaceAddress(Ipv4Address value) {
      // The plain path rejects null; the field-builder path passes the value to setMessage.
      if (interfaceAddressBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        interfaceAddress_ = value;
        onChanged();
      } else {
        interfaceAddressBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     */
    public Builder setInterfaceAddress(
        Ipv4Address.Builder builderForValue) {
      if (interfaceAddressBuilder_ == null) {
        interfaceAddress_ = builderForValue.build();
        onChanged();
      } else {
        interfaceAddressBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     */
    public Builder mergeInterfaceAddress(Ipv4Address value) {
      // An existing address is merged field by field with the incoming one; otherwise the incoming
      // message is stored directly.
      if (interfaceAddressBuilder_ == null) {
        if (interfaceAddress_ != null) {
          interfaceAddress_ =
            Ipv4Address.newBuilder(interfaceAddress_).mergeFrom(value).buildPartial();
        } else {
          interfaceAddress_ = value;
        }
        onChanged();
      } else {
        interfaceAddressBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     */
    public Builder clearInterfaceAddress() {
      // Clearing also drops the field builder, detaching any Ipv4Address.Builder handed out
      // before.
      if (interfaceAddressBuilder_ == null) {
        interfaceAddress_ = null;
        onChanged();
      } else {
        interfaceAddress_ = null;
        interfaceAddressBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     */
    public Ipv4Address.Builder getInterfaceAddressBuilder() {

      // Calling this marks the address as present, because the field builder is created even if
      // the caller never edits it.
      onChanged();
      return getInterfaceAddressFieldBuilder().getBuilder();
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     */
    public Ipv4AddressOrBuilder getInterfaceAddressOrBuilder() {
      if (interfaceAddressBuilder_ != null) {
        return interfaceAddressBuilder_.getMessageOrBuilder();
      } else {
        return interfaceAddress_ == null ?
            Ipv4Address.getDefaultInstance() : interfaceAddress_;
      }
    }
    /**
     * <code>Ipv4Address interface_address = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder>
        getInterfaceAddressFieldBuilder() {
      // The field builder is seeded with the current address or the default one, and the plain
      // field is then set to null.
      if (interfaceAddressBuilder_ == null) {
        interfaceAddressBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder>(
                getInterfaceAddress(),
                getParentForChildren(),
                isClean());
        interfaceAddress_ = null;
      }
      return interfaceAddressBuilder_;
    }

    /**
     * Same dual storage as the other message fields: inputCapacityBps_ or
     * inputCapacityBpsBuilder_, never both.
     */
    private com.google.protobuf.Int64Value inputCapacityBps_;
    private com.google.protobuf.SingleFieldBuilderV3<
        com.google.protobuf.Int64Value, com.google.protobuf.Int64Value.Builder, com.google.protobuf.Int64ValueOrBuilder> inputCapacityBpsBuilder_;
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     * @return Whether the inputCapacityBps field is set.
     */
    public boolean hasInputCapacityBps() {
      return inputCapacityBpsBuilder_ != null || inputCapacityBps_ != null;
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     * @return The inputCapacityBps.
     */
    public com.google.protobuf.Int64Value getInputCapacityBps() {
      if (inputCapacityBpsBuilder_ == null) {
        return inputCapacityBps_ == null ? com.google.protobuf.Int64Value.getDefaultInstance() : inputCapacityBps_;
      } else {
        return inputCapacityBpsBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     */
    public Builder setInputCapacityBps(com.google.protobuf.Int64Value value) {
      // A null value is rejected on the plain path before the field is changed.
      if (inputCapacityBpsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        inputCapacityBps_ = value;
        onChanged();
      } else {
        inputCapacityBpsBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     */
    public Builder setInputCapacityBps(
        com.google.protobuf.Int64Value.Builder builderForValue) {
      if (inputCapacityBpsBuilder_ == null) {
        inputCapacityBps_ = builderForValue.build();
        onChanged();
      } else {
        inputCapacityBpsBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     */
    public Builder mergeInputCapacityBps(com.google.protobuf.Int64Value value) {
      // Merging wrappers keeps the old value unless the incoming one is nonzero; for example 1000
      // merged with 0 stays 1000, and merged with 2000 becomes 2000.
      if (inputCapacityBpsBuilder_ == null) {
        if (inputCapacityBps_ != null) {
          inputCapacityBps_ =
            com.google.protobuf.Int64Value.newBuilder(inputCapacityBps_).mergeFrom(value).buildPartial();
        } else {
          inputCapacityBps_ = value;
        }
        onChanged();
      } else {
        inputCapacityBpsBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     */
    public Builder clearInputCapacityBps() {
      // Clearing leaves the field absent and drops the field builder if one existed.
      if (inputCapacityBpsBuilder_ == null) {
        inputCapacityBps_ = null;
        onChanged();
      } else {
        inputCapacityBps_ = null;
        inputCapacityBpsBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     */
    public com.google.protobuf.Int64Value.Builder getInputCapacityBpsBuilder() {

      // Returns a mutable builder backed by the field builder and marks the field as present.
      onChanged();
      return getInputCapacityBpsFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     */
    public com.google.protobuf.Int64ValueOrBuilder getInputCapacityBpsOrBuilder() {
      if (inputCapacityBpsBuilder_ != null) {
        return inputCapacityBpsBuilder_.getMessageOrBuilder();
      } else {
        return inputCapacityBps_ == null ?
            com.google.protobuf.Int64Value.getDefaultInstance() : inputCapacityBps_;
      }
    }
    /**
     * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.google.protobuf.Int64Value, com.google.protobuf.Int64Value.Builder, com.google.protobuf.Int64ValueOrBuilder>
        getInputCapacityBpsFieldBuilder() {
      // Created lazily on first need; isClean() lets the field builder know whether this builder
      // has already reported a change to its parent.
      if (inputCapacityBpsBuilder_ == null) {
        inputCapacityBpsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.google.protobuf.Int64Value, com.google.protobuf.Int64Value.Builder, com.google.protobuf.Int64ValueOrBuilder>(
                getInputCapacityBps(),
                getParentForChildren(),
                isClean());
        inputCapacityBps_ = null;
      }
      return inputCapacityBpsBuilder_;
    }

    /**
     * Dual storage again: outputCapacityBps_ or outputCapacityBpsBuilder_ holds the value.
     */
    private com.google.protobuf.Int64Value outputCapacityBps_;
    private com.google.protobuf.SingleFieldBuilderV3<
        com.google.protobuf.Int64Value, com.google.protobuf.Int64Value.Builder, com.google.protobuf.Int64ValueOrBuilder> outputCapacityBpsBuilder_;
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     * @return Whether the outputCapacityBps field is set.
     */
    public boolean hasOutputCapacityBps() {
      return outputCapacityBpsBuilder_ != null || outputCapacityBps_ != null;
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     * @return The outputCapacityBps.
     */
    public com.google.protobuf.Int64Value getOutputCapacityBps() {
      if (outputCapacityBpsBuilder_ == null) {
        return outputCapacityBps_ == null ? com.google.protobuf.Int64Value.getDefaultInstance() : outputCapacityBps_;
      } else {
        return outputCapacityBpsBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     */
    public Builder setOutputCapacityBps(com.google.protobuf.Int64Value value) {
      // A null value is rejected on the plain path, so the field can only be unset through
      // clearOutputCapacityBps.
      if (outputCapacityBpsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        outputCapacityBps_ = value;
        onChanged();
      } else {
        outputCapacityBpsBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     */
    public Builder setOutputCapacityBps(
        com.google.protobuf.Int64Value.Builder builderForValue) {
      if (outputCapacityBpsBuilder_ == null) {
        outputCapacityBps_ = builderForValue.build();
        onChanged();
      } else {
        outputCapacityBpsBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     */
    public Builder mergeOutputCapacityBps(com.google.protobuf.Int64Value value) {
      // The existing wrapper is merged with the incoming one, so an incoming 0 keeps the current
      // capacity.
      if (outputCapacityBpsBuilder_ == null) {
        if (outputCapacityBps_ != null) {
          outputCapacityBps_ =
            com.google.protobuf.Int64Value.newBuilder(outputCapacityBps_).mergeFrom(value).buildPartial();
        } else {
          outputCapacityBps_ = value;
        }
        onChanged();
      } else {
        outputCapacityBpsBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     */
    public Builder clearOutputCapacityBps() {
      // Both branches end with the field absent and any field builder released.
      if (outputCapacityBpsBuilder_ == null) {
        outputCapacityBps_ = null;
        onChanged();
      } else {
        outputCapacityBps_ = null;
        outputCapacityBpsBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     */
    public com.google.protobuf.Int64Value.Builder getOutputCapacityBpsBuilder() {

      // After this call hasOutputCapacityBps reports true even when the returned builder is left
      // untouched.
      onChanged();
      return getOutputCapacityBpsFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     */
    public com.google.protobuf.Int64ValueOrBuilder getOutputCapacityBpsOrBuilder() {
      if (outputCapacityBpsBuilder_ != null) {
        return outputCapacityBpsBuilder_.getMessageOrBuilder();
      } else {
        return outputCapacityBps_ == null ?
            com.google.protobuf.Int64Value.getDefaultInstance() : outputCapacityBps_;
      }
    }
    /**
     * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.google.protobuf.Int64Value, com.google.protobuf.Int64Value.Builder, com.google.protobuf.Int64ValueOrBuilder>
        getOutputCapacityBpsFieldBuilder() {
      // The field builder is seeded with the current value or the default and becomes the only
      // owner of the field.
      if (outputCapacityBpsBuilder_ == null) {
        outputCapacityBpsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.google.protobuf.Int64Value, com.google.protobuf.Int64Value.Builder, com.google.protobuf.Int64ValueOrBuilder>(
                getOutputCapacityBps(),
                getParentForChildren(),
                isClean());
        outputCapacityBps_ = null;
      }
      return outputCapacityBpsBuilder_;
    }

    /**
     * The builder's flag mirrors the message field: false is both its default and its unset state.
     */
    private boolean enableProcessing_ ;
    /**
     * <code>bool enable_processing = 5;</code>
     * @return The enableProcessing.
     */
    @Override
    public boolean getEnableProcessing() {
      return enableProcessing_;
    }
    /**
     * <code>bool enable_processing = 5;</code>
     * @param value The enableProcessing to set.
     * @return This builder for chaining.
     */
    public Builder setEnableProcessing(boolean value) {

      // Stored directly and the parent is notified; setting false is indistinguishable from never
      // setting it.
      enableProcessing_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool enable_processing = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearEnableProcessing() {

      // Restores false, which the message then omits from its encoding.
      enableProcessing_ = false;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Both overrides only delegate to the base builder and narrow the return type for call
      // chaining.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.device_manager.v2.Interface)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.device_manager.v2.Interface)
  private static final Interface DEFAULT_INSTANCE;
  static {
    // The shared empty instance is created once at class load; newBuilder, toBuilder and mergeFrom
    // compare against it by identity.
    DEFAULT_INSTANCE = new Interface();
  }

  public static Interface getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Interface>
      PARSER = new AbstractParser<Interface>() {
    @Override
    public Interface parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse builds a new instance through the stream constructor, whose exceptions carry
      // the partly read message.
      return new Interface(input, extensionRegistry);
    }
  };

  public static Parser<Interface> parser() {
    // Returns the single shared parser, so callers outside this class can parse without the static
    // parseFrom helpers.
    return PARSER;
  }

  @Override
  public Parser<Interface> getParserForType() {
    // Returns the same shared parser as parser(), for code that holds only a message instance.
    return PARSER;
  }

  @Override
  public Interface getDefaultInstanceForType() {
    // Returns the shared empty instance, the same object getDefaultInstance gives.
    return DEFAULT_INSTANCE;
  }

}
