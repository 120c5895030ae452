/*
 * Represents an immutable range of IPv4 addresses as two optional Ipv4Address sub-messages, a
 * lower bound and an upper bound, and handles its binary encoding, parsing, equality and hashing.
 * Parsing goes through the shared PARSER, which runs the stream constructor; that constructor
 * reads tagged fields until end of input and keeps tags it does not recognise as unknown fields.
 * The nested Builder holds each bound either as a plain message or as a lazily created field
 * builder, and buildPartial copies whichever one is active into a new message. A null field means
 * the bound is absent, and getters then return the Ipv4Address default instance.
 */
package com.melritix.protobuf.net.v1;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * Specifies an IPv4 address range
 * </pre>
 *
 * Protobuf type {@code liveaction.protobuf.net.v1.Ipv4AddressRange}
 */
public final class Ipv4AddressRange extends GeneratedMessageV3 implements Ipv4AddressRangeOrBuilder {
  private static final long serialVersionUID = 0L;

  /**
   * Takes only the builder's unknown fields through the superclass; buildPartial assigns the two
   * bounds afterwards.
   */
  private Ipv4AddressRange(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Leaves both bounds null, meaning unset; DEFAULT_INSTANCE is made this way, and the parsing
   * constructor starts here before reading.
   */
  private Ipv4AddressRange() {}

  @Override
  protected Object newInstance(UnusedPrivateParameter unused) {
    return new Ipv4AddressRange();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Fills the fields straight from the wire. Each loop pass handles one tag, and the loop stops on
   * tag 0 or when parseUnknownField returns false.
   */
  private Ipv4AddressRange(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input, and the loop treats that as normal completion.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 shifted left by three bits, combined with wire type 2
          // (length-delimited): (1 << 3) | 2 = 10.
          case 10: {
            Ipv4Address.Builder subBuilder = null;
            // If from_address appears more than once in the input, the new occurrence is merged
            // over the earlier one field by field, rather than replacing it.
            if (fromAddress_ != null) {
              subBuilder = fromAddress_.toBuilder();
            }
            fromAddress_ = input.readMessage(Ipv4Address.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(fromAddress_);
              fromAddress_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 18 is field 2 with wire type 2: (2 << 3) | 2 = 18. Repeated occurrences merge the
          // same way as in the from_address case.
          case 18: {
            Ipv4Address.Builder subBuilder = null;
            if (toAddress_ != null) {
              subBuilder = toAddress_.toBuilder();
            }
            toAddress_ = input.readMessage(Ipv4Address.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(toAddress_);
              toAddress_ = subBuilder.buildPartial();
            }

            break;
          }
          default:
            // Unrecognised fields are kept so that re-serialising does not drop them; a false
            // return ends parsing.
            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so callers such as Builder.mergeFrom can keep the
      // fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // A plain I/O failure is wrapped so that every parse error leaves as
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message carries the unknown fields
      // gathered so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return NetProto.internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return NetProto.internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Ipv4AddressRange.class, Ipv4AddressRange.Builder.class);
  }

  public static final int FROM_ADDRESS_FIELD_NUMBER = 1;
  /**
   * Null means the lower bound was never set; it is distinct from a bound that was set to the
   * default address.
   */
  private Ipv4Address fromAddress_;
  /**
   * <pre>
   * Range lower bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
   */
  @Override
  public boolean hasFromAddress() {
    return fromAddress_ != null;
  }
  /**
   * <pre>
   * Range lower bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
   */
  @Override
  public Ipv4Address getFromAddress() {
    // Never returns null. An absent bound reads as the Ipv4Address default instance, so use
    // hasFromAddress to tell absence apart from a default value.
    return fromAddress_ == null ? Ipv4Address.getDefaultInstance() : fromAddress_;
  }
  /**
   * <pre>
   * Range lower bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
   */
  @Override
  public Ipv4AddressOrBuilder getFromAddressOrBuilder() {
    // On the immutable message the message itself serves as the OrBuilder view.
    return getFromAddress();
  }

  public static final int TO_ADDRESS_FIELD_NUMBER = 2;
  /**
   * Null means the upper bound is absent, just as for fromAddress_.
   */
  private Ipv4Address toAddress_;
  /**
   * <pre>
   * Range upper bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
   */
  @Override
  public boolean hasToAddress() {
    return toAddress_ != null;
  }
  /**
   * <pre>
   * Range upper bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
   */
  @Override
  public Ipv4Address getToAddress() {
    // Falls back to the default address when unset, so callers never see null.
    return toAddress_ == null ? Ipv4Address.getDefaultInstance() : toAddress_;
  }
  /**
   * <pre>
   * Range upper bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
   */
  @Override
  public Ipv4AddressOrBuilder getToAddressOrBuilder() {
    return getToAddress();
  }

  /**
   * Cache of the validity check: -1 means not computed, 0 false and 1 true. This type stores only
   * 1, because the check has nothing that can fail.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Writes field 1 and then field 2, skipping absent bounds, then appends the preserved unknown
    // fields. getSerializedSize must count exactly these same parts.
    if (fromAddress_ != null) {
      output.writeMessage(1, getFromAddress());
    }
    if (toAddress_ != null) {
      output.writeMessage(2, getToAddress());
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // memoizedSize is -1 until the first call, and the result is cached after that, which is valid
    // because the message is immutable.
    if (size != -1) return size;

    size = 0;
    if (fromAddress_ != null) {
      // Each bound counts as tag bytes plus a length prefix plus its body; for example, a 6-byte
      // address body in field 1 adds 1 + 1 + 6 = 8 bytes.
      size += CodedOutputStream.computeMessageSize(1, getFromAddress());
    }
    if (toAddress_ != null) {
      size += CodedOutputStream.computeMessageSize(2, getToAddress());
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
    if (!(obj instanceof Ipv4AddressRange)) {
      // Objects of another type go to the superclass comparison instead of returning false
      // outright.
      return super.equals(obj);
    }
    Ipv4AddressRange other = (Ipv4AddressRange) obj;

    // Presence is compared before values, so an absent bound never equals a bound set to the
    // default address.
    if (hasFromAddress() != other.hasFromAddress()) return false;
    if (hasFromAddress()) {
      if (!getFromAddress()
          .equals(other.getFromAddress())) return false;
    }
    if (hasToAddress() != other.hasToAddress()) return false;
    if (hasToAddress()) {
      if (!getToAddress()
          .equals(other.getToAddress())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks "not yet computed", so a hash that happens to come out as 0 is recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor and, for each present field, its field number and value, so the same
    // address in from versus to position hashes differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasFromAddress()) {
      hash = (37 * hash) + FROM_ADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getFromAddress().hashCode();
    }
    if (hasToAddress()) {
      hash = (37 * hash) + TO_ADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getToAddress().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static Ipv4AddressRange parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom variant delegates to PARSER. Byte-based inputs throw
    // InvalidProtocolBufferException, while stream-based inputs below may also throw IOException.
    return PARSER.parseFrom(data);
  }
  public static Ipv4AddressRange parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Ipv4AddressRange parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Ipv4AddressRange parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Ipv4AddressRange parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Ipv4AddressRange parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Ipv4AddressRange parseFrom(InputStream input)
      throws IOException {
    // The wrapper reports a cause that is an underlying stream IOException as that IOException,
    // rather than as a protocol error.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static Ipv4AddressRange parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static Ipv4AddressRange parseDelimitedFrom(InputStream input)
      throws IOException {
    // The delimited form first reads a varint length and then parses exactly that many bytes, so
    // several messages can be read in turn from one stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static Ipv4AddressRange parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Ipv4AddressRange parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static Ipv4AddressRange parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the empty default, giving a builder with both bounds unset.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Ipv4AddressRange prototype) {
    // Copies the prototype's set fields and unknown fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so it skips the mergeFrom pass.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is told of changes, so an enclosing builder's cached state stays current when
    // this builder is nested.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Specifies an IPv4 address range
   * </pre>
   *
   * Protobuf type {@code liveaction.protobuf.net.v1.Ipv4AddressRange}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.protobuf.net.v1.Ipv4AddressRange)
      Ipv4AddressRangeOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return NetProto.internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return NetProto.internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Ipv4AddressRange.class, Ipv4AddressRange.Builder.class);
    }

    // Construct using com.melritix.protobuf.net.v1.Ipv4AddressRange.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (Ipv4AddressRange.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets both bounds to absent. Discarding the field builders also means that any
      // Ipv4Address.Builder handed out earlier no longer affects this builder.
      super.clear();
      if (fromAddressBuilder_ == null) {
        fromAddress_ = null;
      } else {
        fromAddress_ = null;
        fromAddressBuilder_ = null;
      }
      if (toAddressBuilder_ == null) {
        toAddress_ = null;
      } else {
        toAddress_ = null;
        toAddressBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return NetProto.internal_static_liveaction_protobuf_net_v1_Ipv4AddressRange_descriptor;
    }

    @Override
    public Ipv4AddressRange getDefaultInstanceForType() {
      return Ipv4AddressRange.getDefaultInstance();
    }

    @Override
    public Ipv4AddressRange build() {
      // The check cannot fail for this type, because isInitialized on the message always ends up
      // true.
      Ipv4AddressRange result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Ipv4AddressRange buildPartial() {
      // Copies the active representation of each bound, either the plain message or the field
      // builder's built result, into a new message that no longer depends on this builder.
      Ipv4AddressRange result = new Ipv4AddressRange(this);
      if (fromAddressBuilder_ == null) {
        result.fromAddress_ = fromAddress_;
      } else {
        result.fromAddress_ = fromAddressBuilder_.build();
      }
      if (toAddressBuilder_ == null) {
        result.toAddress_ = toAddress_;
      } else {
        result.toAddress_ = toAddressBuilder_.build();
      }
      // Tells the base builder that a message was built, so that later changes are reported to any
      // parent again.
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
      // Same-type messages take the typed field-by-field path; any other message goes through the
      // reflective merge in the superclass.
      if (other instanceof Ipv4AddressRange) {
        return mergeFrom((Ipv4AddressRange)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Ipv4AddressRange other) {
      // Merging the default instance would change nothing, so it returns early.
      if (other == Ipv4AddressRange.getDefaultInstance()) return this;
      // Only bounds that are set in other are merged, so a bound absent there leaves this
      // builder's value as it was.
      if (other.hasFromAddress()) {
        mergeFromAddress(other.getFromAddress());
      }
      if (other.hasToAddress()) {
        mergeToAddress(other.getToAddress());
      }
      mergeUnknownFields(other.unknownFields);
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
      Ipv4AddressRange parsedMessage = null;
      try {
        // Parses a complete message first and then merges it, instead of writing into this builder
        // while reading.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On error the partly parsed message is kept, and the underlying IOException is rethrown
        // when one was the cause.
        parsedMessage = (Ipv4AddressRange) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Runs even when the parse failed, so the fields decoded before the error still end up in
        // this builder.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Holds the lower bound while no field builder exists; once fromAddressBuilder_ is created it
     * owns the value, and this field is set to null.
     */
    private Ipv4Address fromAddress_;
    private SingleFieldBuilderV3<Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder> fromAddressBuilder_;
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    @Override
    public boolean hasFromAddress() {
      // True as soon as a field builder exists, even when getFromAddressBuilder was called without
      // any setter being used.
      return fromAddressBuilder_ != null || fromAddress_ != null;
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    @Override
    public Ipv4Address getFromAddress() {
      if (fromAddressBuilder_ == null) {
        return fromAddress_ == null ? Ipv4Address.getDefaultInstance() : fromAddress_;
      } else {
        // In field-builder mode the value is read from the builder, which builds it from its
        // current contents.
        return fromAddressBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    public Builder setFromAddress(Ipv4Address value) {
      // In plain mode a null value throws at once; otherwise the value goes to the existing field
      // builder.
      if (fromAddressBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        fromAddress_ = value;
        onChanged();
      } else {
        fromAddressBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    public Builder setFromAddress(
        Ipv4Address.Builder builderForValue) {
      if (fromAddressBuilder_ == null) {
        // Builds the supplied builder at call time, so later edits to that builder do not reach
        // this field.
        fromAddress_ = builderForValue.build();
        onChanged();
      } else {
        fromAddressBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    public Builder mergeFromAddress(Ipv4Address value) {
      // If a lower bound already exists, the incoming value's set fields are overlaid on it to
      // make a new message; if none exists, the value is adopted as it is.
      if (fromAddressBuilder_ == null) {
        if (fromAddress_ != null) {
          fromAddress_ =
            Ipv4Address.newBuilder(fromAddress_).mergeFrom(value).buildPartial();
        } else {
          fromAddress_ = value;
        }
        onChanged();
      } else {
        fromAddressBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    public Builder clearFromAddress() {
      // Dropping the field builder puts the field back in plain mode with no value, so
      // hasFromAddress then returns false.
      if (fromAddressBuilder_ == null) {
        fromAddress_ = null;
        onChanged();
      } else {
        fromAddress_ = null;
        fromAddressBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    public Ipv4Address.Builder getFromAddressBuilder() {
      
      // Switches the field to builder mode permanently, which marks the field as present; edits
      // made through the returned builder show up in later builds.
      onChanged();
      return getFromAddressFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    @Override
    public Ipv4AddressOrBuilder getFromAddressOrBuilder() {
      // Returns the live builder view while one exists, and otherwise the stored message or the
      // default.
      if (fromAddressBuilder_ != null) {
        return fromAddressBuilder_.getMessageOrBuilder();
      } else {
        return fromAddress_ == null ?
            Ipv4Address.getDefaultInstance() : fromAddress_;
      }
    }
    /**
     * <pre>
     * Range lower bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
     */
    private SingleFieldBuilderV3<
        Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder> 
        getFromAddressFieldBuilder() {
      // Created lazily from the current value, and linked to this builder as parent so that nested
      // edits are reported back. fromAddress_ is then set to null so that only one copy of the
      // value exists.
      if (fromAddressBuilder_ == null) {
        fromAddressBuilder_ = new SingleFieldBuilderV3<
            Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder>(
                getFromAddress(),
                getParentForChildren(),
                isClean());
        fromAddress_ = null;
      }
      return fromAddressBuilder_;
    }

    /**
     * Holds the upper bound until toAddressBuilder_ takes ownership of it, following the same
     * two-mode rule as the lower bound.
     */
    private Ipv4Address toAddress_;
    private SingleFieldBuilderV3<Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder> toAddressBuilder_;
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    @Override
    public boolean hasToAddress() {
      // Also true when only a field builder exists, with no value ever set.
      return toAddressBuilder_ != null || toAddress_ != null;
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    @Override
    public Ipv4Address getToAddress() {
      if (toAddressBuilder_ == null) {
        return toAddress_ == null ? Ipv4Address.getDefaultInstance() : toAddress_;
      } else {
        // In builder mode the value is always taken from the field builder, never from toAddress_.
        return toAddressBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    public Builder setToAddress(Ipv4Address value) {
      // In plain mode a null value is rejected with NullPointerException before any state changes.
      if (toAddressBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        toAddress_ = value;
        onChanged();
      } else {
        toAddressBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    public Builder setToAddress(
        Ipv4Address.Builder builderForValue) {
      if (toAddressBuilder_ == null) {
        // The builder argument is built immediately, and the resulting message is stored.
        toAddress_ = builderForValue.build();
        onChanged();
      } else {
        toAddressBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    public Builder mergeToAddress(Ipv4Address value) {
      // Merges into an existing upper bound field by field; with no bound present, it stores value
      // directly.
      if (toAddressBuilder_ == null) {
        if (toAddress_ != null) {
          toAddress_ =
            Ipv4Address.newBuilder(toAddress_).mergeFrom(value).buildPartial();
        } else {
          toAddress_ = value;
        }
        onChanged();
      } else {
        toAddressBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    public Builder clearToAddress() {
      // Leaves the upper bound absent and returns the field to plain mode.
      if (toAddressBuilder_ == null) {
        toAddress_ = null;
        onChanged();
      } else {
        toAddress_ = null;
        toAddressBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    public Ipv4Address.Builder getToAddressBuilder() {
      
      // Calling this makes hasToAddress true from now on, because the field builder now exists.
      onChanged();
      return getToAddressFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    @Override
    public Ipv4AddressOrBuilder getToAddressOrBuilder() {
      // Prefers the live field builder's view, so a caller sees edits that have not yet been
      // built.
      if (toAddressBuilder_ != null) {
        return toAddressBuilder_.getMessageOrBuilder();
      } else {
        return toAddress_ == null ?
            Ipv4Address.getDefaultInstance() : toAddress_;
      }
    }
    /**
     * <pre>
     * Range upper bound
     * </pre>
     *
     * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
     */
    private SingleFieldBuilderV3<
        Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder> 
        getToAddressFieldBuilder() {
      // Seeds the new field builder from the current upper bound, or from the default when none is
      // set, and nulls toAddress_ to hand ownership over to it.
      if (toAddressBuilder_ == null) {
        toAddressBuilder_ = new SingleFieldBuilderV3<
            Ipv4Address, Ipv4Address.Builder, Ipv4AddressOrBuilder>(
                getToAddress(),
                getParentForChildren(),
                isClean());
        toAddress_ = null;
      }
      return toAddressBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Overridden only to narrow the return type, so that chained calls stay typed as this
      // Builder.
      return (Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Combines the given unknown fields with those already held, instead of replacing them.
      return (Builder) super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.protobuf.net.v1.Ipv4AddressRange)
  }

  // @@protoc_insertion_point(class_scope:liveaction.protobuf.net.v1.Ipv4AddressRange)
  private static final Ipv4AddressRange DEFAULT_INSTANCE;
  static {
    // Both bounds are left null here, so the shared default reports each of them as absent.
    DEFAULT_INSTANCE = new Ipv4AddressRange();
  }

  public static Ipv4AddressRange getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Ipv4AddressRange>
      PARSER = new AbstractParser<Ipv4AddressRange>() {
    @Override
    public Ipv4AddressRange parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each call decodes into a new message through the stream constructor, which may leave the
      // message partly filled if the input is malformed.
      return new Ipv4AddressRange(input, extensionRegistry);
    }
  };

  public static Parser<Ipv4AddressRange> parser() {
    // Exposed so that containing messages can parse this type as a nested field.
    return PARSER;
  }

  @Override
  public Parser<Ipv4AddressRange> getParserForType() {
    return PARSER;
  }

  @Override
  public Ipv4AddressRange getDefaultInstanceForType() {
    // The default instance is immutable, so one shared object can serve as the type's prototype.
    return DEFAULT_INSTANCE;
  }

}
