/*
 * Holds one IP protocol number together with an ordered list of PortRange messages, and converts
 * it to and from the protocol buffer wire format. A message is filled in one of two ways: the
 * private parsing constructor, which every static parseFrom overload reaches through PARSER, or
 * Builder.buildPartial, which copies the builder's fields into a new instance. Builder stores the
 * repeated field in one of two forms. It starts as a plain list protected by a copy-on-write bit,
 * and once a nested builder is requested it moves into a RepeatedFieldBuilderV3; each list method
 * checks which form is active. Serialization writes only non-default values plus any unknown
 * fields kept from parsing, and the size and hash are cached after their first computation.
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

/**
 * <pre>
 * Message that defines a list of port ranges for a protocol.
 * </pre>
 *
 * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges}
 */
public  final class ProtocolAndPortRanges extends
        GeneratedMessageV3 implements
        ProtocolAndPortRangesOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ProtocolAndPortRanges.newBuilder() to construct.
  private ProtocolAndPortRanges(GeneratedMessageV3.Builder<?> builder) {
    // Fields keep their Java defaults here; Builder.buildPartial assigns protocolNumber_ and
    // portRanges_ right after this constructor returns.
    super(builder);
  }
  private ProtocolAndPortRanges() {
    // Proto3 defaults: zero and a shared empty list. Both the parsing constructor, through this(),
    // and DEFAULT_INSTANCE rely on starting from these values, so a field absent from the input
    // stays at its default.
    protocolNumber_ = 0;
    portRanges_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ProtocolAndPortRanges();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Holds fields whose tags the parse switch did not recognize, so writeTo can emit them again
    // and a round trip does not lose data.
    return this.unknownFields;
  }
  private ProtocolAndPortRanges(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The null registry is rejected before any byte is read, because nested PortRange reads pass
    // it on.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records that portRanges_ has been replaced by a private ArrayList during this parse;
    // the finally block checks it to freeze exactly that list.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which the first case turns into loop exit.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 with varint wire type (1 << 3 | 0). If the field appears twice, the
          // later value overwrites the earlier one, so the last value wins.
          case 8: {

            protocolNumber_ = input.readInt32();
            break;
          }
          // Tag 18 is field 2 with length-delimited wire type (2 << 3 | 2). The first occurrence
          // swaps the shared empty list for an ArrayList, and each later occurrence appends; three
          // encoded ranges give a list of size three in wire order.
          case 18: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              portRanges_ = new java.util.ArrayList<PortRange>();
              mutable_bitField0_ |= 0x00000001;
            }
            portRanges_.add(
                input.readMessage(PortRange.parser(), extensionRegistry));
            break;
          }
          // parseUnknownField stores the field in unknownFields and returns false on an end-group
          // tag, which also stops the loop.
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
      // Attaches this partially filled object, so Builder.mergeFrom can still merge the fields
      // read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped, so callers only see InvalidProtocolBufferException,
      // again with the partial message attached.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure alike, so even the partial message carried by an
      // exception has an unmodifiable list and built unknown fields.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        portRanges_ = java.util.Collections.unmodifiableList(portRanges_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from the file-level class and feeds reflection and hashCode; both
    // static and builder versions return the same object.
    return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors for this class and its
    // Builder on first use.
    return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ProtocolAndPortRanges.class, Builder.class);
  }

  /**
   * Field numbers match the wire tags: 1 shifted left by three bits is the 8 read by the parsing
   * constructor.
   */
  public static final int PROTOCOL_NUMBER_FIELD_NUMBER = 1;
  /**
   * Zero doubles as unset: writeTo and getSerializedSize skip it, so an explicit 0 and an absent
   * field serialize identically.
   */
  private int protocolNumber_;
  /**
   * <pre>
   * An IP protocol number.
   * </pre>
   *
   * <code>int32 protocol_number = 1;</code>
   * @return The protocolNumber.
   */
  @Override
  public int getProtocolNumber() {
    return protocolNumber_;
  }

  public static final int PORT_RANGES_FIELD_NUMBER = 2;
  /**
   * Set to the shared empty list, to an unmodifiable wrapper by the parsing constructor or
   * buildPartial, or to a list taken from a builder. Getters hand it out directly.
   */
  private java.util.List<PortRange> portRanges_;
  /**
   * <pre>
   * The port ranges belonging to this protocol number.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
   */
  @Override
  public java.util.List<PortRange> getPortRangesList() {
    // Returns the internal list itself, with no copy, so callers see the same instance on every
    // call.
    return portRanges_;
  }
  /**
   * <pre>
   * The port ranges belonging to this protocol number.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
   */
  @Override
  public java.util.List<? extends PortRangeOrBuilder>
      getPortRangesOrBuilderList() {
    // The same list, typed as a read-only view, because every PortRange also implements
    // PortRangeOrBuilder.
    return portRanges_;
  }
  /**
   * <pre>
   * The port ranges belonging to this protocol number.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
   */
  @Override
  public int getPortRangesCount() {
    return portRanges_.size();
  }
  /**
   * <pre>
   * The port ranges belonging to this protocol number.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
   */
  @Override
  public PortRange getPortRanges(int index) {
    // An index outside 0..count-1 throws IndexOutOfBoundsException from List.get.
    return portRanges_.get(index);
  }
  /**
   * <pre>
   * The port ranges belonging to this protocol number.
   * </pre>
   *
   * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
   */
  @Override
  public PortRangeOrBuilder getPortRangesOrBuilder(
      int index) {
    return portRanges_.get(index);
  }

  /**
   * Tri-state cache: -1 not yet checked, 1 initialized, 0 not initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the check always passes and caches 1; the 0 branch
    // above is never reached from this code.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Proto3 rule: a zero protocol number is not written at all.
    if (protocolNumber_ != 0) {
      output.writeInt32(1, protocolNumber_);
    }
    // Each range is written as its own length-delimited field 2 entry, in list order, which the
    // parser reads back in the same order.
    for (int i = 0; i < portRanges_.size(); i++) {
      output.writeMessage(2, portRanges_.get(i));
    }
    // Unknown fields go last, preserving anything the parser did not understand.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not computed yet. Caching is sound because the message does not change after
    // construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (protocolNumber_ != 0) {
      // The size includes the one tag byte. For example, protocol 6 costs 2 bytes (tag plus a
      // one-byte varint), while a negative int32 is sign-extended to a 10-byte varint, 11 bytes in
      // total.
      size += CodedOutputStream
        .computeInt32Size(1, protocolNumber_);
    }
    for (int i = 0; i < portRanges_.size(); i++) {
      // computeMessageSize counts the tag, the length prefix and the nested PortRange's own
      // serialized size.
      size += CodedOutputStream
        .computeMessageSize(2, portRanges_.get(i));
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
    // Objects of another type fall back to the superclass comparison instead of returning false
    // here.
    if (!(obj instanceof ProtocolAndPortRanges)) {
      return super.equals(obj);
    }
    ProtocolAndPortRanges other = (ProtocolAndPortRanges) obj;

    // Lists compare element by element in order, so the same ranges in a different order make two
    // messages unequal.
    if (getProtocolNumber()
        != other.getProtocolNumber()) return false;
    if (!getPortRangesList()
        .equals(other.getPortRangesList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not computed. A hash that happens to equal 0 is recomputed on every call, which is
    // slower but still correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, each field number and each value with distinct primes. Port ranges are
    // included only when the list is non-empty, which stays consistent with equals because any two
    // empty lists are equal.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + PROTOCOL_NUMBER_FIELD_NUMBER;
    hash = (53 * hash) + getProtocolNumber();
    if (getPortRangesCount() > 0) {
      hash = (37 * hash) + PORT_RANGES_FIELD_NUMBER;
      hash = (53 * hash) + getPortRangesList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The ByteBuffer, ByteString and byte-array overloads all delegate to PARSER, which runs the
   * parsing constructor and reports malformed input as InvalidProtocolBufferException.
   */
  public static ProtocolAndPortRanges parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProtocolAndPortRanges parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ProtocolAndPortRanges parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProtocolAndPortRanges parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ProtocolAndPortRanges parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProtocolAndPortRanges parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, so a read failure surfaces as
   * IOException rather than a wrapped protocol exception.
   */
  public static ProtocolAndPortRanges parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ProtocolAndPortRanges parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, which lets several
   * messages share one stream.
   */
  public static ProtocolAndPortRanges parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ProtocolAndPortRanges parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ProtocolAndPortRanges parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ProtocolAndPortRanges parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance; toBuilder recognizes it and returns an empty Builder
    // without merging.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ProtocolAndPortRanges prototype) {
    // Copies the prototype by merging it into a fresh builder, following mergeFrom's rules for
    // zero and empty fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Any non-default instance is copied through mergeFrom(this), which shares its immutable port
    // range list instead of copying it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Produces a builder tied to a parent builder, so edits made here mark the enclosing message's
    // builder as changed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Message that defines a list of port ranges for a protocol.
   * </pre>
   *
   * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      ProtocolAndPortRangesOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ProtocolAndPortRanges.class, Builder.class);
    }

    // Construct using com.melritix.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // alwaysUseFieldBuilders is a static GeneratedMessageV3 switch; when it is set, the nested
      // RepeatedFieldBuilderV3 is created immediately instead of on first demand.
      if (ProtocolAndPortRanges
              .alwaysUseFieldBuilders) {
        getPortRangesFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // super.clear resets the unknown fields; the lines below reset this message's own fields.
      super.clear();
      protocolNumber_ = 0;

      // Resets whichever storage is active. Clearing bit 0 makes the next edit copy instead of
      // writing into the shared immutable empty list.
      if (portRangesBuilder_ == null) {
        portRanges_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        portRangesBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_descriptor;
    }

    @Override
    public ProtocolAndPortRanges getDefaultInstanceForType() {
      return ProtocolAndPortRanges.getDefaultInstance();
    }

    @Override
    public ProtocolAndPortRanges build() {
      // isInitialized always returns true for this type, so the exception branch is not taken
      // here.
      ProtocolAndPortRanges result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ProtocolAndPortRanges buildPartial() {
      ProtocolAndPortRanges result = new ProtocolAndPortRanges(this);
      int from_bitField0_ = bitField0_;
      result.protocolNumber_ = protocolNumber_;
      if (portRangesBuilder_ == null) {
        // When bit 0 is set, the builder owns a mutable ArrayList. Wrapping it and clearing the
        // bit hands the list to the message, and the next builder edit copies it first, so the
        // built message never sees later changes.
        if (((bitField0_ & 0x00000001) != 0)) {
          portRanges_ = java.util.Collections.unmodifiableList(portRanges_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.portRanges_ = portRanges_;
      } else {
        // In nested-builder mode, the RepeatedFieldBuilderV3 produces the list from its current
        // messages and builders.
        result.portRanges_ = portRangesBuilder_.build();
      }
      // onBuilt lets the superclass track that a message has been produced from this builder's
      // current state.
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
      // These reflective overrides pass straight to the superclass, which uses the accessor table
      // from internalGetFieldAccessorTable.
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
      // A ProtocolAndPortRanges is merged field by field through the typed overload; any other
      // Message goes through the superclass's descriptor-based merge.
      if (other instanceof ProtocolAndPortRanges) {
        return mergeFrom((ProtocolAndPortRanges)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ProtocolAndPortRanges other) {
      // Merging the default instance changes nothing, so it returns early.
      if (other == ProtocolAndPortRanges.getDefaultInstance()) return this;
      // Only a non-zero protocol number overrides the current value; merging a message with 0
      // keeps the existing one.
      if (other.getProtocolNumber() != 0) {
        setProtocolNumber(other.getProtocolNumber());
      }
      if (portRangesBuilder_ == null) {
        if (!other.portRanges_.isEmpty()) {
          // If this builder's list is empty, it shares the other message's immutable list without
          // copying and clears the bit, so a later edit copies it. Otherwise the other list is
          // appended: merging [a, b] into [c] gives [c, a, b].
          if (portRanges_.isEmpty()) {
            portRanges_ = other.portRanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensurePortRangesIsMutable();
            portRanges_.addAll(other.portRanges_);
          }
          onChanged();
        }
      } else {
        if (!other.portRanges_.isEmpty()) {
          // An empty nested builder is discarded and the other list shared as above; the nested
          // builder is recreated only if alwaysUseFieldBuilders forces it.
          if (portRangesBuilder_.isEmpty()) {
            portRangesBuilder_.dispose();
            portRangesBuilder_ = null;
            portRanges_ = other.portRanges_;
            bitField0_ = (bitField0_ & ~0x00000001);
            portRangesBuilder_ =
              ProtocolAndPortRanges.alwaysUseFieldBuilders ?
                 getPortRangesFieldBuilder() : null;
          } else {
            portRangesBuilder_.addAllMessages(other.portRanges_);
          }
        }
      }
      // Unknown fields from the other message are merged as well, so they survive the merge.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The builder also has no required fields to check.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ProtocolAndPortRanges parsedMessage = null;
      try {
        // On a parse error the partially read message is still merged in the finally block before
        // the underlying IOException propagates, so fields read before the failure end up in this
        // builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (ProtocolAndPortRanges) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means portRanges_ is a private ArrayList this builder may modify in place.
     */
    private int bitField0_;

    private int protocolNumber_ ;
    /**
     * <pre>
     * An IP protocol number.
     * </pre>
     *
     * <code>int32 protocol_number = 1;</code>
     * @return The protocolNumber.
     */
    @Override
    public int getProtocolNumber() {
      return protocolNumber_;
    }
    /**
     * <pre>
     * An IP protocol number.
     * </pre>
     *
     * <code>int32 protocol_number = 1;</code>
     * @param value The protocolNumber to set.
     * @return This builder for chaining.
     */
    public Builder setProtocolNumber(int value) {

      // Any int32 is stored as given, including negative values; a value of 0 will not be
      // serialized.
      protocolNumber_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * An IP protocol number.
     * </pre>
     *
     * <code>int32 protocol_number = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearProtocolNumber() {

      protocolNumber_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list; ensurePortRangesIsMutable must run before any
     * in-place change.
     */
    private java.util.List<PortRange> portRanges_ =
      java.util.Collections.emptyList();
    private void ensurePortRangesIsMutable() {
      // Copy-on-write: the first edit after construction, clear, buildPartial or a shared merge
      // copies the current list into a new ArrayList and sets the ownership bit.
      if (!((bitField0_ & 0x00000001) != 0)) {
        portRanges_ = new java.util.ArrayList<PortRange>(portRanges_);
        bitField0_ |= 0x00000001;
       }
    }

    private RepeatedFieldBuilderV3<
        PortRange, PortRange.Builder, PortRangeOrBuilder> portRangesBuilder_;

    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public java.util.List<PortRange> getPortRangesList() {
      // The plain list is wrapped so callers cannot change it behind the bit tracking.
      if (portRangesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(portRanges_);
      } else {
        return portRangesBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public int getPortRangesCount() {
      if (portRangesBuilder_ == null) {
        return portRanges_.size();
      } else {
        return portRangesBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public PortRange getPortRanges(int index) {
      if (portRangesBuilder_ == null) {
        return portRanges_.get(index);
      } else {
        return portRangesBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder setPortRanges(
        int index, PortRange value) {
      // The null check here covers only the plain-list path; in nested-builder mode the value goes
      // straight to RepeatedFieldBuilderV3.
      if (portRangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePortRangesIsMutable();
        portRanges_.set(index, value);
        onChanged();
      } else {
        portRangesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder setPortRanges(
        int index, PortRange.Builder builderForValue) {
      if (portRangesBuilder_ == null) {
        ensurePortRangesIsMutable();
        // The given builder is built immediately, so later edits to builderForValue are not
        // reflected in this list.
        portRanges_.set(index, builderForValue.build());
        onChanged();
      } else {
        portRangesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder addPortRanges(PortRange value) {
      if (portRangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePortRangesIsMutable();
        portRanges_.add(value);
        onChanged();
      } else {
        portRangesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder addPortRanges(
        int index, PortRange value) {
      if (portRangesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePortRangesIsMutable();
        // Inserts at index and shifts later elements right; index may equal the current count,
        // which appends.
        portRanges_.add(index, value);
        onChanged();
      } else {
        portRangesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder addPortRanges(
        PortRange.Builder builderForValue) {
      if (portRangesBuilder_ == null) {
        ensurePortRangesIsMutable();
        portRanges_.add(builderForValue.build());
        onChanged();
      } else {
        portRangesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder addPortRanges(
        int index, PortRange.Builder builderForValue) {
      if (portRangesBuilder_ == null) {
        ensurePortRangesIsMutable();
        portRanges_.add(index, builderForValue.build());
        onChanged();
      } else {
        portRangesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder addAllPortRanges(
        Iterable<? extends PortRange> values) {
      if (portRangesBuilder_ == null) {
        ensurePortRangesIsMutable();
        // The library helper appends every element of values to the now privately owned list.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
                values, portRanges_);
        onChanged();
      } else {
        portRangesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder clearPortRanges() {
      if (portRangesBuilder_ == null) {
        // Goes back to the shared empty list instead of emptying an ArrayList, and clears the bit
        // accordingly.
        portRanges_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        portRangesBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public Builder removePortRanges(int index) {
      if (portRangesBuilder_ == null) {
        ensurePortRangesIsMutable();
        // Removes the element and shifts later elements left; an invalid index throws from
        // List.remove.
        portRanges_.remove(index);
        onChanged();
      } else {
        portRangesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public PortRange.Builder getPortRangesBuilder(
        int index) {
      // Calling this switches the field into nested-builder mode for the rest of this builder's
      // life.
      return getPortRangesFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public PortRangeOrBuilder getPortRangesOrBuilder(
        int index) {
      if (portRangesBuilder_ == null) {
        return portRanges_.get(index);
      } else {
        return portRangesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public java.util.List<? extends PortRangeOrBuilder>
         getPortRangesOrBuilderList() {
      if (portRangesBuilder_ != null) {
        return portRangesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(portRanges_);
      }
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public PortRange.Builder addPortRangesBuilder() {
      // Appends a default PortRange and returns its builder; edits made through it appear in the
      // list when the message is built.
      return getPortRangesFieldBuilder().addBuilder(
          PortRange.getDefaultInstance());
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public PortRange.Builder addPortRangesBuilder(
        int index) {
      // Inserts a default PortRange at index and returns its builder.
      return getPortRangesFieldBuilder().addBuilder(
          index, PortRange.getDefaultInstance());
    }
    /**
     * <pre>
     * The port ranges belonging to this protocol number.
     * </pre>
     *
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.PortRange port_ranges = 2;</code>
     */
    public java.util.List<PortRange.Builder>
         getPortRangesBuilderList() {
      return getPortRangesFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        PortRange, PortRange.Builder, PortRangeOrBuilder>
        getPortRangesFieldBuilder() {
      // Lazy switch: hands the current list and its ownership bit to RepeatedFieldBuilderV3, then
      // nulls portRanges_. From then on every list method must go through portRangesBuilder_,
      // which is why each one checks it first. isClean tells the new field builder whether to
      // notify this builder of changes.
      if (portRangesBuilder_ == null) {
        portRangesBuilder_ = new RepeatedFieldBuilderV3<
                PortRange, PortRange.Builder, PortRangeOrBuilder>(
                portRanges_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        portRanges_ = null;
      }
      return portRangesBuilder_;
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

  }

  /**
   * One shared all-default instance; newBuilder and getDefaultInstanceForType return it, and
   * mergeFrom compares against it by identity.
   */
  private static final ProtocolAndPortRanges DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ProtocolAndPortRanges();
  }

  public static ProtocolAndPortRanges getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ProtocolAndPortRanges>
      PARSER = new AbstractParser<ProtocolAndPortRanges>() {
    @Override
    public ProtocolAndPortRanges parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses without an initialization check; the parsing constructor attaches partial results
      // to any exception it throws.
      return new ProtocolAndPortRanges(input, extensionRegistry);
    }
  };

  /**
   * Exposes the same PARSER, which a containing message would use to read this type as a nested
   * field, as this class does with PortRange.parser().
   */
  public static Parser<ProtocolAndPortRanges> parser() {
    return PARSER;
  }

  @Override
  public Parser<ProtocolAndPortRanges> getParserForType() {
    return PARSER;
  }

  @Override
  public ProtocolAndPortRanges getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
