/*
 * Holds one IPv4 matching rule as a protobuf message whose single oneof slot carries one of four
 * kinds of payload: an exact address, a subnet, an address range or a wildcard address. The
 * immutable message keeps which kind is active in valueCase_ and the payload itself in value_, and
 * every accessor, writeTo, getSerializedSize, equals and hashCode branch on valueCase_ before
 * casting value_. Bytes become a message through PARSER, which runs the stream-reading
 * constructor, and go back out through writeTo, whose length getSerializedSize computes and
 * caches. The nested Builder keeps its own copy of the case/value pair and can also hand out
 * nested field builders for editing a payload in place; buildPartial copies whichever form is
 * current into a new message.
 */
package com.melritix.analytics_api.custom_application_manager.v1;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;
import com.melritix.protobuf.net.v1.Ipv4Address;
import com.melritix.protobuf.net.v1.Ipv4AddressRange;
import com.melritix.protobuf.net.v1.Ipv4Subnet;
import com.melritix.protobuf.net.v1.Ipv4WildcardAddress;

import java.io.IOException;

/**
 * <pre>
 * Ipv4AddressMatcher matches an IPv4 address.
 * </pre>
 *
 * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher}
 */
@SuppressWarnings("serial")
public final class Ipv4AddressMatcher extends GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher)
    Ipv4AddressMatcherOrBuilder {
  /**
   * Fixed version id for Java serialization; changing it would make previously serialized
   * instances of this class fail to deserialize.
   */
  private static final long serialVersionUID = 0L;

  // Use Ipv4AddressMatcher.newBuilder() to construct.
  private Ipv4AddressMatcher(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Leaves valueCase_ at 0 and value_ null, which is the VALUE_NOT_SET state shared by
   * DEFAULT_INSTANCE, newInstance and the start of the parsing constructor.
   */
  private Ipv4AddressMatcher() {
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh empty message rather than DEFAULT_INSTANCE, so the protobuf runtime gets an
    // instance it may fill.
    return new Ipv4AddressMatcher();
  }

  @java.lang.Override
  public final UnknownFieldSet getUnknownFields() {
    // These are wire fields whose tags this type does not recognize; writeTo, getSerializedSize,
    // equals and hashCode all include them, so they survive a parse and re-serialize round trip.
    return this.unknownFields;
  }
  /**
   * Reads tag/value pairs until the stream ends or an end-group tag stops parseUnknownField. Each
   * known tag is (field number << 3) | 2, the length-delimited wire type, so 10 is field 1, 18 is
   * field 2, 26 is field 3 and 34 is field 4.
   */
  private Ipv4AddressMatcher(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Unknown fields are gathered in a local builder and attached in the finally block, so even a
    // partial message handed out through an exception carries what was read.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of the input, which ends the loop normally.
          case 0:
            done = true;
            break;
          // If an address is already active (the same field appears twice on the wire), the new
          // value is merged into the old one instead of replacing it. Example: a first address
          // entry setting one field and a second setting another yield one Ipv4Address with both
          // set, and a scalar present in both takes the later value.
          case 10: {
            Ipv4Address.Builder subBuilder = null;
            if (valueCase_ == 1) {
              subBuilder = ((Ipv4Address) value_).toBuilder();
            }
            // readMessage reads the length prefix and parses exactly that many bytes with the
            // nested type's own parser.
            value_ =
                input.readMessage(Ipv4Address.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((Ipv4Address) value_);
              value_ = subBuilder.buildPartial();
            }
            // The case is written after value_, so a later tag for a different member overwrites
            // both; the last member seen on the wire wins.
            valueCase_ = 1;
            break;
          }
          // When the previous member was not a subnet, subBuilder stays null and the freshly read
          // subnet simply replaces whatever value_ held.
          case 18: {
            Ipv4Subnet.Builder subBuilder = null;
            if (valueCase_ == 2) {
              subBuilder = ((Ipv4Subnet) value_).toBuilder();
            }
            value_ =
                input.readMessage(Ipv4Subnet.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((Ipv4Subnet) value_);
              value_ = subBuilder.buildPartial();
            }
            valueCase_ = 2;
            break;
          }
          // Same merge-or-replace rule as the other members, applied to address_range.
          case 26: {
            Ipv4AddressRange.Builder subBuilder = null;
            if (valueCase_ == 3) {
              subBuilder = ((Ipv4AddressRange) value_).toBuilder();
            }
            value_ =
                input.readMessage(Ipv4AddressRange.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((Ipv4AddressRange) value_);
              value_ = subBuilder.buildPartial();
            }
            valueCase_ = 3;
            break;
          }
          // Same merge-or-replace rule, applied to wildcard_address.
          case 34: {
            Ipv4WildcardAddress.Builder subBuilder = null;
            if (valueCase_ == 4) {
              subBuilder = ((Ipv4WildcardAddress) value_).toBuilder();
            }
            value_ =
                input.readMessage(Ipv4WildcardAddress.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((Ipv4WildcardAddress) value_);
              value_ = subBuilder.buildPartial();
            }
            valueCase_ = 4;
            break;
          }
          default: {
            // Unrecognized tags are kept in unknownFields; parseUnknownField returns false on an
            // end-group tag, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this half-built message lets a caller such as Builder.mergeFrom recover the
      // fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped, so callers see only InvalidProtocolBufferException from
      // this constructor.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so the unknown fields read so far are never lost.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // Message and Builder both return this same descriptor from the file-level proto class.
    return com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is initialized on first use with the message and builder classes;
    // reflective calls such as setField and clearField go through it.
    return com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher.class, com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher.Builder.class);
  }

  /**
   * 0 means no member is set and 1 to 4 equal the member field numbers; value_ must hold an
   * instance of the matching type, so the two fields are always updated together.
   */
  private int valueCase_ = 0;
  /**
   * Typed as Object because it holds one of four unrelated message types; each cast in this class
   * is guarded by a valueCase_ check.
   */
  private java.lang.Object value_;
  /**
   * Maps oneof case numbers to named constants; each constant's number equals the field number of
   * its member, with 0 for no member.
   */
  public enum ValueCase
      implements com.google.protobuf.Internal.EnumLite,
      com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
    ADDRESS(1),
    SUBNET(2),
    ADDRESS_RANGE(3),
    WILDCARD_ADDRESS(4),
    VALUE_NOT_SET(0);
    private final int value;
    private ValueCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ValueCase valueOf(int value) {
      // Kept for callers of the older name; it just forwards to forNumber.
      return forNumber(value);
    }

    /**
     * Returns null for any number outside 0 to 4, e.g. forNumber(7) is null; valueCase_ in this
     * class is only ever assigned 0 to 4, so getValueCase never sees null.
     */
    public static ValueCase forNumber(int value) {
      switch (value) {
        case 1: return ADDRESS;
        case 2: return SUBNET;
        case 3: return ADDRESS_RANGE;
        case 4: return WILDCARD_ADDRESS;
        case 0: return VALUE_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  public ValueCase
  getValueCase() {
    // Translates the stored int into the enum each time; callers can switch on the result instead
    // of calling the four has methods.
    return ValueCase.forNumber(
        valueCase_);
  }

  /**
   * Also feeds hashCode, so the active member's field number is part of the hash.
   */
  public static final int ADDRESS_FIELD_NUMBER = 1;
  /**
   * <pre>
   * Matches this exact IPv4 address.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
   * @return Whether the address field is set.
   */
  @java.lang.Override
  public boolean hasAddress() {
    // Presence is tracked by the case alone, so an address set to its default content still
    // reports true.
    return valueCase_ == 1;
  }
  /**
   * <pre>
   * Matches this exact IPv4 address.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
   * @return The address.
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4Address getAddress() {
    // Never returns null: with another member active or none set it returns the shared default
    // address, so use hasAddress to tell unset from empty.
    if (valueCase_ == 1) {
       return (com.melritix.protobuf.net.v1.Ipv4Address) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4Address.getDefaultInstance();
  }
  /**
   * <pre>
   * Matches this exact IPv4 address.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder getAddressOrBuilder() {
    // On the immutable message the OrBuilder view is just the message itself.
    if (valueCase_ == 1) {
       return (com.melritix.protobuf.net.v1.Ipv4Address) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4Address.getDefaultInstance();
  }

  public static final int SUBNET_FIELD_NUMBER = 2;
  /**
   * <pre>
   * Matches the network portion of this subnet with the network portion of
   * the IPv4 address.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
   * @return Whether the subnet field is set.
   */
  @java.lang.Override
  public boolean hasSubnet() {
    // True only while subnet is the active member; setting any other member through a builder
    // makes this false.
    return valueCase_ == 2;
  }
  /**
   * <pre>
   * Matches the network portion of this subnet with the network portion of
   * the IPv4 address.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
   * @return The subnet.
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4Subnet getSubnet() {
    // Same rule as getAddress: a wrong or empty case yields the shared default Ipv4Subnet rather
    // than null.
    if (valueCase_ == 2) {
       return (com.melritix.protobuf.net.v1.Ipv4Subnet) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4Subnet.getDefaultInstance();
  }
  /**
   * <pre>
   * Matches the network portion of this subnet with the network portion of
   * the IPv4 address.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4SubnetOrBuilder getSubnetOrBuilder() {
    if (valueCase_ == 2) {
       return (com.melritix.protobuf.net.v1.Ipv4Subnet) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4Subnet.getDefaultInstance();
  }

  public static final int ADDRESS_RANGE_FIELD_NUMBER = 3;
  /**
   * <pre>
   * Matches within this IPv4 range of addresses.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
   * @return Whether the addressRange field is set.
   */
  @java.lang.Override
  public boolean hasAddressRange() {
    // True only while address_range is the active member.
    return valueCase_ == 3;
  }
  /**
   * <pre>
   * Matches within this IPv4 range of addresses.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
   * @return The addressRange.
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4AddressRange getAddressRange() {
    // Returns the default Ipv4AddressRange unless case 3 is active, so an unset range and an empty
    // range look alike here.
    if (valueCase_ == 3) {
       return (com.melritix.protobuf.net.v1.Ipv4AddressRange) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4AddressRange.getDefaultInstance();
  }
  /**
   * <pre>
   * Matches within this IPv4 range of addresses.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4AddressRangeOrBuilder getAddressRangeOrBuilder() {
    if (valueCase_ == 3) {
       return (com.melritix.protobuf.net.v1.Ipv4AddressRange) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4AddressRange.getDefaultInstance();
  }

  public static final int WILDCARD_ADDRESS_FIELD_NUMBER = 4;
  /**
   * <pre>
   * Matches an IPv4 address based on a wildcard mask.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
   * @return Whether the wildcardAddress field is set.
   */
  @java.lang.Override
  public boolean hasWildcardAddress() {
    // True only while wildcard_address is the active member.
    return valueCase_ == 4;
  }
  /**
   * <pre>
   * Matches an IPv4 address based on a wildcard mask.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
   * @return The wildcardAddress.
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4WildcardAddress getWildcardAddress() {
    // Returns the default Ipv4WildcardAddress unless case 4 is active.
    if (valueCase_ == 4) {
       return (com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4WildcardAddress.getDefaultInstance();
  }
  /**
   * <pre>
   * Matches an IPv4 address based on a wildcard mask.
   * </pre>
   *
   * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
   */
  @java.lang.Override
  public com.melritix.protobuf.net.v1.Ipv4WildcardAddressOrBuilder getWildcardAddressOrBuilder() {
    if (valueCase_ == 4) {
       return (com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_;
    }
    return com.melritix.protobuf.net.v1.Ipv4WildcardAddress.getDefaultInstance();
  }

  /**
   * Cache of the initialization check: -1 not yet computed, 1 initialized, 0 not initialized.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // This type has no required fields to inspect, so the first call records 1 and later calls
    // return from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // At most one of these four branches writes, since valueCase_ holds a single number; field
    // order on the wire follows the ascending field numbers.
    if (valueCase_ == 1) {
      output.writeMessage(1, (com.melritix.protobuf.net.v1.Ipv4Address) value_);
    }
    if (valueCase_ == 2) {
      output.writeMessage(2, (com.melritix.protobuf.net.v1.Ipv4Subnet) value_);
    }
    if (valueCase_ == 3) {
      output.writeMessage(3, (com.melritix.protobuf.net.v1.Ipv4AddressRange) value_);
    }
    if (valueCase_ == 4) {
      output.writeMessage(4, (com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_);
    }
    // Unknown fields go last, after the known member.
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize of -1 means not yet computed; the cache holds because the message's fields do
    // not change after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (valueCase_ == 1) {
      // computeMessageSize counts the tag, the length prefix and the nested bytes; for example a
      // 6-byte nested address under field 1 costs 1 tag byte plus 1 length byte plus 6, giving 8.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, (com.melritix.protobuf.net.v1.Ipv4Address) value_);
    }
    if (valueCase_ == 2) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, (com.melritix.protobuf.net.v1.Ipv4Subnet) value_);
    }
    if (valueCase_ == 3) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, (com.melritix.protobuf.net.v1.Ipv4AddressRange) value_);
    }
    if (valueCase_ == 4) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(4, (com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_);
    }
    // Unknown fields are included so the total matches exactly what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of other types are handed to the superclass comparison.
    if (!(obj instanceof com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher)) {
      return super.equals(obj);
    }
    com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher other = (com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher) obj;

    // Cases must match first: an unset matcher and one holding a default address both return the
    // default from getAddress, yet they are unequal because their cases differ.
    if (!getValueCase().equals(other.getValueCase())) return false;
    // Only the active member is compared; the inactive getters would return defaults anyway.
    switch (valueCase_) {
      case 1:
        if (!getAddress()
            .equals(other.getAddress())) return false;
        break;
      case 2:
        if (!getSubnet()
            .equals(other.getSubnet())) return false;
        break;
      case 3:
        if (!getAddressRange()
            .equals(other.getAddressRange())) return false;
        break;
      case 4:
        if (!getWildcardAddress()
            .equals(other.getWildcardAddress())) return false;
        break;
      case 0:
      default:
    }
    // Two matchers with the same member still differ if their unknown fields differ.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // memoizedHashCode of 0 means not yet computed, so a hash that truly works out to 0 is
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then the active member's field number and hash, then unknown
    // fields; these are the same parts equals compares, so equal messages hash alike.
    hash = (19 * hash) + getDescriptor().hashCode();
    switch (valueCase_) {
      case 1:
        hash = (37 * hash) + ADDRESS_FIELD_NUMBER;
        hash = (53 * hash) + getAddress().hashCode();
        break;
      case 2:
        hash = (37 * hash) + SUBNET_FIELD_NUMBER;
        hash = (53 * hash) + getSubnet().hashCode();
        break;
      case 3:
        hash = (37 * hash) + ADDRESS_RANGE_FIELD_NUMBER;
        hash = (53 * hash) + getAddressRange().hashCode();
        break;
      case 4:
        hash = (37 * hash) + WILDCARD_ADDRESS_FIELD_NUMBER;
        hash = (53 * hash) + getWildcardAddress().hashCode();
        break;
      case 0:
      default:
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // All byte-based overloads delegate to PARSER and throw InvalidProtocolBufferException on
    // malformed or truncated data.
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads let a plain IOException from the stream pass through instead of
    // wrapping it.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read back to back from one stream; it returns null when the stream is already at its end.
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Going through DEFAULT_INSTANCE.toBuilder yields a fresh empty Builder each call.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher prototype) {
    // The prototype's active member and unknown fields are merged into an empty builder, so the
    // builder starts out equal to the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports its changes upward when this message is nested inside
    // another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Ipv4AddressMatcher matches an IPv4 address.
   * </pre>
   *
   * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher)
      com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcherOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Same descriptor the message class returns.
      return com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher.class, com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher.Builder.class);
    }

    // Construct using com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher.newBuilder()
    private Builder() {
      // Used by toBuilder and newBuilder; starts with no member set.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // The parent receives change notifications from this builder.
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    @java.lang.Override
    public Builder clear() {
      // The superclass resets the inherited state, including unknown fields, and then the oneof
      // pair is cleared so no member is set.
      super.clear();
      valueCase_ = 0;
      value_ = null;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      // Lets reflective code discover the message type from the builder alone.
      return com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_descriptor;
    }

    @java.lang.Override
    public com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher getDefaultInstanceForType() {
      return com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher.getDefaultInstance();
    }

    @java.lang.Override
    public com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher build() {
      // isInitialized for this type has no required fields to check, so the result of buildPartial
      // passes through.
      com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher buildPartial() {
      com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher result = new com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher(this);
      if (valueCase_ == 1) {
        if (addressBuilder_ == null) {
          result.value_ = value_;
        } else {
          result.value_ = addressBuilder_.build();
        }
      }
      if (valueCase_ == 2) {
        if (subnetBuilder_ == null) {
          result.value_ = value_;
        } else {
          result.value_ = subnetBuilder_.build();
        }
      }
      if (valueCase_ == 3) {
        if (addressRangeBuilder_ == null) {
          result.value_ = value_;
        } else {
          result.value_ = addressRangeBuilder_.build();
        }
      }
      if (valueCase_ == 4) {
        if (wildcardAddressBuilder_ == null) {
          result.value_ = value_;
        } else {
          result.value_ = wildcardAddressBuilder_.build();
        }
      }
      // The case is copied once after the payload, so the new message's pair stays consistent.
      result.valueCase_ = valueCase_;
      // Signals the library that a message has been produced from this builder's current state.
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      // This and the reflective overrides below only narrow the return type to Builder for
      // chaining; behavior is the superclass's, driven by the accessor table.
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
      // Messages of this exact type take the typed merge below; anything else goes through the
      // superclass's reflective merge.
      if (other instanceof com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher) {
        return mergeFrom((com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher other) {
      // Merging the default instance changes nothing, so it returns at once without calling
      // onChanged.
      if (other == com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher.getDefaultInstance()) return this;
      // Only the other message's active member is merged; if it differs from this builder's
      // member, the mergeX call replaces it. Example: this builder holds a subnet and other holds
      // an address, so the result holds only the address.
      switch (other.getValueCase()) {
        case ADDRESS: {
          mergeAddress(other.getAddress());
          break;
        }
        case SUBNET: {
          mergeSubnet(other.getSubnet());
          break;
        }
        case ADDRESS_RANGE: {
          mergeAddressRange(other.getAddressRange());
          break;
        }
        case WILDCARD_ADDRESS: {
          mergeWildcardAddress(other.getWildcardAddress());
          break;
        }
        case VALUE_NOT_SET: {
          break;
        }
      }
      // Unknown fields from other are added to this builder's own.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No required fields exist, so a builder in any state can be built.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher parsedMessage = null;
      try {
        // Parses into a separate message first and merges it only afterwards, so this builder is
        // touched only through mergeFrom.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On a parse error the partially read message is recovered and still merged in the finally
        // block, then the error is rethrown; unwrapIOException rethrows the underlying IOException
        // when one caused it.
        parsedMessage = (com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * The builder's own case/value pair; while a field builder for the active case exists, value_
     * is null and the payload is held by that field builder.
     */
    private int valueCase_ = 0;
    private java.lang.Object value_;
    public ValueCase
        getValueCase() {
      // Reflects the case even while a field builder owns the payload, since valueCase_ is kept
      // current on both paths.
      return ValueCase.forNumber(
          valueCase_);
    }

    public Builder clearValue() {
      // Resets the pair only; a nested field builder created earlier stays allocated, but every
      // getter checks the case first and so returns defaults.
      valueCase_ = 0;
      value_ = null;
      onChanged();
      return this;
    }


    /**
     * Created on demand by getAddressFieldBuilder; from then on set, merge and clear of the
     * address route through it instead of value_.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4Address, com.melritix.protobuf.net.v1.Ipv4Address.Builder, com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder> addressBuilder_;
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     * @return Whether the address field is set.
     */
    @java.lang.Override
    public boolean hasAddress() {
      return valueCase_ == 1;
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     * @return The address.
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4Address getAddress() {
      // Two storage modes: with no field builder the payload is value_, otherwise getMessage
      // builds it from the field builder; either way a wrong case yields the default address.
      if (addressBuilder_ == null) {
        if (valueCase_ == 1) {
          return (com.melritix.protobuf.net.v1.Ipv4Address) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4Address.getDefaultInstance();
      } else {
        if (valueCase_ == 1) {
          return addressBuilder_.getMessage();
        }
        return com.melritix.protobuf.net.v1.Ipv4Address.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     */
    public Builder setAddress(com.melritix.protobuf.net.v1.Ipv4Address value) {
      if (addressBuilder_ == null) {
        // Null is rejected on the direct path before any state changes.
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;
        onChanged();
      } else {
        // In field-builder mode the new value replaces the field builder's contents.
        addressBuilder_.setMessage(value);
      }
      // Setting the address makes it the active member, displacing any other member.
      valueCase_ = 1;
      return this;
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     */
    public Builder setAddress(
        com.melritix.protobuf.net.v1.Ipv4Address.Builder builderForValue) {
      if (addressBuilder_ == null) {
        // The given builder is built right away, so later edits to it do not reach this builder.
        value_ = builderForValue.build();
        onChanged();
      } else {
        addressBuilder_.setMessage(builderForValue.build());
      }
      valueCase_ = 1;
      return this;
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     */
    public Builder mergeAddress(com.melritix.protobuf.net.v1.Ipv4Address value) {
      if (addressBuilder_ == null) {
        // Merges field by field only when an address is already active and is not the shared
        // default instance; otherwise the incoming value simply replaces value_, including when
        // another member was active. Example: an existing address with one field set merged with a
        // value setting a second field keeps both.
        if (valueCase_ == 1 &&
            value_ != com.melritix.protobuf.net.v1.Ipv4Address.getDefaultInstance()) {
          value_ = com.melritix.protobuf.net.v1.Ipv4Address.newBuilder((com.melritix.protobuf.net.v1.Ipv4Address) value_)
              .mergeFrom(value).buildPartial();
        } else {
          value_ = value;
        }
        onChanged();
      } else {
        // With a field builder, an active address is merged in place; otherwise the field
        // builder's contents are replaced.
        if (valueCase_ == 1) {
          addressBuilder_.mergeFrom(value);
        } else {
          addressBuilder_.setMessage(value);
        }
      }
      valueCase_ = 1;
      return this;
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     */
    public Builder clearAddress() {
      if (addressBuilder_ == null) {
        // Only acts when address is the active member; clearing address while subnet is active
        // leaves the subnet untouched.
        if (valueCase_ == 1) {
          valueCase_ = 0;
          value_ = null;
          onChanged();
        }
      } else {
        if (valueCase_ == 1) {
          valueCase_ = 0;
          value_ = null;
        }
        // On this path the field builder's contents are discarded even when another member is
        // active.
        addressBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     */
    public com.melritix.protobuf.net.v1.Ipv4Address.Builder getAddressBuilder() {
      // Makes address the active member (creating the field builder if needed) and returns a
      // builder whose edits show up in getAddress and buildPartial.
      return getAddressFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder getAddressOrBuilder() {
      // Returns the live field builder's view when one exists for the active case, so reads see
      // edits not yet built.
      if ((valueCase_ == 1) && (addressBuilder_ != null)) {
        return addressBuilder_.getMessageOrBuilder();
      } else {
        if (valueCase_ == 1) {
          return (com.melritix.protobuf.net.v1.Ipv4Address) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4Address.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches this exact IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Address address = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4Address, com.melritix.protobuf.net.v1.Ipv4Address.Builder, com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder> 
        getAddressFieldBuilder() {
      // On first use the field builder is seeded with the current address, or with the default
      // address when another member was active, which drops that member's payload from value_.
      // value_ is then nulled because the field builder now owns the payload.
      if (addressBuilder_ == null) {
        if (!(valueCase_ == 1)) {
          value_ = com.melritix.protobuf.net.v1.Ipv4Address.getDefaultInstance();
        }
        addressBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.melritix.protobuf.net.v1.Ipv4Address, com.melritix.protobuf.net.v1.Ipv4Address.Builder, com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder>(
                (com.melritix.protobuf.net.v1.Ipv4Address) value_,
                getParentForChildren(),
                isClean());
        value_ = null;
      }
      // Runs on every call, so even a repeat call switches the active member to address.
      valueCase_ = 1;
      onChanged();;
      return addressBuilder_;
    }

    /**
     * Created on demand by getSubnetFieldBuilder; afterwards it holds the subnet payload while
     * case 2 is active.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4Subnet, com.melritix.protobuf.net.v1.Ipv4Subnet.Builder, com.melritix.protobuf.net.v1.Ipv4SubnetOrBuilder> subnetBuilder_;
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     * @return Whether the subnet field is set.
     */
    @java.lang.Override
    public boolean hasSubnet() {
      // Presence follows the case, as with the other members.
      return valueCase_ == 2;
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     * @return The subnet.
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4Subnet getSubnet() {
      // Same two storage modes as getAddress, reading from subnetBuilder_ once it exists.
      if (subnetBuilder_ == null) {
        if (valueCase_ == 2) {
          return (com.melritix.protobuf.net.v1.Ipv4Subnet) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4Subnet.getDefaultInstance();
      } else {
        if (valueCase_ == 2) {
          return subnetBuilder_.getMessage();
        }
        return com.melritix.protobuf.net.v1.Ipv4Subnet.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     */
    public Builder setSubnet(com.melritix.protobuf.net.v1.Ipv4Subnet value) {
      if (subnetBuilder_ == null) {
        // Null is rejected on the direct path.
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;
        onChanged();
      } else {
        subnetBuilder_.setMessage(value);
      }
      // Selecting subnet displaces whichever member was active.
      valueCase_ = 2;
      return this;
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     */
    public Builder setSubnet(
        com.melritix.protobuf.net.v1.Ipv4Subnet.Builder builderForValue) {
      if (subnetBuilder_ == null) {
        // Building immediately detaches this builder from later edits to builderForValue.
        value_ = builderForValue.build();
        onChanged();
      } else {
        subnetBuilder_.setMessage(builderForValue.build());
      }
      valueCase_ = 2;
      return this;
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     */
    public Builder mergeSubnet(com.melritix.protobuf.net.v1.Ipv4Subnet value) {
      if (subnetBuilder_ == null) {
        // A non-default active subnet is merged field by field; any other state is replaced by the
        // incoming subnet.
        if (valueCase_ == 2 &&
            value_ != com.melritix.protobuf.net.v1.Ipv4Subnet.getDefaultInstance()) {
          value_ = com.melritix.protobuf.net.v1.Ipv4Subnet.newBuilder((com.melritix.protobuf.net.v1.Ipv4Subnet) value_)
              .mergeFrom(value).buildPartial();
        } else {
          value_ = value;
        }
        onChanged();
      } else {
        // With a field builder, merge when subnet is active and replace otherwise.
        if (valueCase_ == 2) {
          subnetBuilder_.mergeFrom(value);
        } else {
          subnetBuilder_.setMessage(value);
        }
      }
      valueCase_ = 2;
      return this;
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     */
    public Builder clearSubnet() {
      if (subnetBuilder_ == null) {
        // Does nothing on the direct path unless subnet is the active member.
        if (valueCase_ == 2) {
          valueCase_ = 0;
          value_ = null;
          onChanged();
        }
      } else {
        if (valueCase_ == 2) {
          valueCase_ = 0;
          value_ = null;
        }
        // The field builder is cleared whether or not subnet was active.
        subnetBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     */
    public com.melritix.protobuf.net.v1.Ipv4Subnet.Builder getSubnetBuilder() {
      // Calling this switches the oneof to subnet, seeding it with the default subnet if another
      // member was set.
      return getSubnetFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4SubnetOrBuilder getSubnetOrBuilder() {
      // Prefers the live field builder's view while subnet is active.
      if ((valueCase_ == 2) && (subnetBuilder_ != null)) {
        return subnetBuilder_.getMessageOrBuilder();
      } else {
        if (valueCase_ == 2) {
          return (com.melritix.protobuf.net.v1.Ipv4Subnet) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4Subnet.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches the network portion of this subnet with the network portion of
     * the IPv4 address.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4Subnet subnet = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4Subnet, com.melritix.protobuf.net.v1.Ipv4Subnet.Builder, com.melritix.protobuf.net.v1.Ipv4SubnetOrBuilder> 
        getSubnetFieldBuilder() {
      // Seeds the field builder from the current subnet or the default, then moves ownership out
      // of value_.
      if (subnetBuilder_ == null) {
        if (!(valueCase_ == 2)) {
          value_ = com.melritix.protobuf.net.v1.Ipv4Subnet.getDefaultInstance();
        }
        subnetBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.melritix.protobuf.net.v1.Ipv4Subnet, com.melritix.protobuf.net.v1.Ipv4Subnet.Builder, com.melritix.protobuf.net.v1.Ipv4SubnetOrBuilder>(
                (com.melritix.protobuf.net.v1.Ipv4Subnet) value_,
                getParentForChildren(),
                isClean());
        value_ = null;
      }
      // Forces case 2 on every call, not only the first.
      valueCase_ = 2;
      onChanged();;
      return subnetBuilder_;
    }

    /**
     * Created on demand by getAddressRangeFieldBuilder and thereafter the owner of the range
     * payload.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4AddressRange, com.melritix.protobuf.net.v1.Ipv4AddressRange.Builder, com.melritix.protobuf.net.v1.Ipv4AddressRangeOrBuilder> addressRangeBuilder_;
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     * @return Whether the addressRange field is set.
     */
    @java.lang.Override
    public boolean hasAddressRange() {
      // True only while case 3 is active.
      return valueCase_ == 3;
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     * @return The addressRange.
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4AddressRange getAddressRange() {
      // Reads value_ directly or through the field builder, falling back to the default range for
      // any other case.
      if (addressRangeBuilder_ == null) {
        if (valueCase_ == 3) {
          return (com.melritix.protobuf.net.v1.Ipv4AddressRange) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4AddressRange.getDefaultInstance();
      } else {
        if (valueCase_ == 3) {
          return addressRangeBuilder_.getMessage();
        }
        return com.melritix.protobuf.net.v1.Ipv4AddressRange.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     */
    public Builder setAddressRange(com.melritix.protobuf.net.v1.Ipv4AddressRange value) {
      if (addressRangeBuilder_ == null) {
        // Null is rejected before value_ changes.
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;
        onChanged();
      } else {
        addressRangeBuilder_.setMessage(value);
      }
      // The range becomes the active member whichever path ran.
      valueCase_ = 3;
      return this;
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     */
    public Builder setAddressRange(
        com.melritix.protobuf.net.v1.Ipv4AddressRange.Builder builderForValue) {
      if (addressRangeBuilder_ == null) {
        // builderForValue is built at once; its later edits are not seen here.
        value_ = builderForValue.build();
        onChanged();
      } else {
        addressRangeBuilder_.setMessage(builderForValue.build());
      }
      valueCase_ = 3;
      return this;
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     */
    public Builder mergeAddressRange(com.melritix.protobuf.net.v1.Ipv4AddressRange value) {
      if (addressRangeBuilder_ == null) {
        // Field-by-field merge applies only to an active, non-default range; otherwise the
        // incoming range takes over.
        if (valueCase_ == 3 &&
            value_ != com.melritix.protobuf.net.v1.Ipv4AddressRange.getDefaultInstance()) {
          value_ = com.melritix.protobuf.net.v1.Ipv4AddressRange.newBuilder((com.melritix.protobuf.net.v1.Ipv4AddressRange) value_)
              .mergeFrom(value).buildPartial();
        } else {
          value_ = value;
        }
        onChanged();
      } else {
        // In field-builder mode the same merge-or-replace choice is made on the field builder.
        if (valueCase_ == 3) {
          addressRangeBuilder_.mergeFrom(value);
        } else {
          addressRangeBuilder_.setMessage(value);
        }
      }
      valueCase_ = 3;
      return this;
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     */
    public Builder clearAddressRange() {
      if (addressRangeBuilder_ == null) {
        // Clearing a range that is not active leaves the other member as is.
        if (valueCase_ == 3) {
          valueCase_ = 0;
          value_ = null;
          onChanged();
        }
      } else {
        if (valueCase_ == 3) {
          valueCase_ = 0;
          value_ = null;
        }
        // The range field builder is emptied unconditionally.
        addressRangeBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     */
    public com.melritix.protobuf.net.v1.Ipv4AddressRange.Builder getAddressRangeBuilder() {
      // Switches the oneof to address_range and returns an editable nested builder.
      return getAddressRangeFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4AddressRangeOrBuilder getAddressRangeOrBuilder() {
      // Reads through the field builder when it exists and the range is active.
      if ((valueCase_ == 3) && (addressRangeBuilder_ != null)) {
        return addressRangeBuilder_.getMessageOrBuilder();
      } else {
        if (valueCase_ == 3) {
          return (com.melritix.protobuf.net.v1.Ipv4AddressRange) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4AddressRange.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches within this IPv4 range of addresses.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4AddressRange address_range = 3;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4AddressRange, com.melritix.protobuf.net.v1.Ipv4AddressRange.Builder, com.melritix.protobuf.net.v1.Ipv4AddressRangeOrBuilder> 
        getAddressRangeFieldBuilder() {
      // The current range, or the default when another case was active, seeds the field builder
      // before value_ is nulled.
      if (addressRangeBuilder_ == null) {
        if (!(valueCase_ == 3)) {
          value_ = com.melritix.protobuf.net.v1.Ipv4AddressRange.getDefaultInstance();
        }
        addressRangeBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.melritix.protobuf.net.v1.Ipv4AddressRange, com.melritix.protobuf.net.v1.Ipv4AddressRange.Builder, com.melritix.protobuf.net.v1.Ipv4AddressRangeOrBuilder>(
                (com.melritix.protobuf.net.v1.Ipv4AddressRange) value_,
                getParentForChildren(),
                isClean());
        value_ = null;
      }
      // Every call re-asserts case 3 and notifies listeners.
      valueCase_ = 3;
      onChanged();;
      return addressRangeBuilder_;
    }

    /**
     * Created on demand by getWildcardAddressFieldBuilder; afterwards wildcard payload edits go
     * through it.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4WildcardAddress, com.melritix.protobuf.net.v1.Ipv4WildcardAddress.Builder, com.melritix.protobuf.net.v1.Ipv4WildcardAddressOrBuilder> wildcardAddressBuilder_;
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     * @return Whether the wildcardAddress field is set.
     */
    @java.lang.Override
    public boolean hasWildcardAddress() {
      // True only while case 4 is active.
      return valueCase_ == 4;
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     * @return The wildcardAddress.
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4WildcardAddress getWildcardAddress() {
      // Falls back to the default wildcard address unless case 4 is active, in either storage
      // mode.
      if (wildcardAddressBuilder_ == null) {
        if (valueCase_ == 4) {
          return (com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4WildcardAddress.getDefaultInstance();
      } else {
        if (valueCase_ == 4) {
          return wildcardAddressBuilder_.getMessage();
        }
        return com.melritix.protobuf.net.v1.Ipv4WildcardAddress.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     */
    public Builder setWildcardAddress(com.melritix.protobuf.net.v1.Ipv4WildcardAddress value) {
      if (wildcardAddressBuilder_ == null) {
        // Null is rejected on the direct path.
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;
        onChanged();
      } else {
        wildcardAddressBuilder_.setMessage(value);
      }
      // Selecting the wildcard address displaces any other member.
      valueCase_ = 4;
      return this;
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     */
    public Builder setWildcardAddress(
        com.melritix.protobuf.net.v1.Ipv4WildcardAddress.Builder builderForValue) {
      if (wildcardAddressBuilder_ == null) {
        // The passed builder is built immediately and then no longer linked.
        value_ = builderForValue.build();
        onChanged();
      } else {
        wildcardAddressBuilder_.setMessage(builderForValue.build());
      }
      valueCase_ = 4;
      return this;
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     */
    public Builder mergeWildcardAddress(com.melritix.protobuf.net.v1.Ipv4WildcardAddress value) {
      if (wildcardAddressBuilder_ == null) {
        // Merges into an active, non-default wildcard address; otherwise replaces value_ with the
        // incoming one.
        if (valueCase_ == 4 &&
            value_ != com.melritix.protobuf.net.v1.Ipv4WildcardAddress.getDefaultInstance()) {
          value_ = com.melritix.protobuf.net.v1.Ipv4WildcardAddress.newBuilder((com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_)
              .mergeFrom(value).buildPartial();
        } else {
          value_ = value;
        }
        onChanged();
      } else {
        // Field-builder mode applies the same rule through wildcardAddressBuilder_.
        if (valueCase_ == 4) {
          wildcardAddressBuilder_.mergeFrom(value);
        } else {
          wildcardAddressBuilder_.setMessage(value);
        }
      }
      valueCase_ = 4;
      return this;
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     */
    public Builder clearWildcardAddress() {
      if (wildcardAddressBuilder_ == null) {
        // Has no effect on the direct path unless case 4 is active.
        if (valueCase_ == 4) {
          valueCase_ = 0;
          value_ = null;
          onChanged();
        }
      } else {
        if (valueCase_ == 4) {
          valueCase_ = 0;
          value_ = null;
        }
        // The field builder is cleared regardless of the active case.
        wildcardAddressBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     */
    public com.melritix.protobuf.net.v1.Ipv4WildcardAddress.Builder getWildcardAddressBuilder() {
      // Switches the oneof to wildcard_address and returns an editable nested builder.
      return getWildcardAddressFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     */
    @java.lang.Override
    public com.melritix.protobuf.net.v1.Ipv4WildcardAddressOrBuilder getWildcardAddressOrBuilder() {
      // Uses the live field builder view while case 4 is active and one exists.
      if ((valueCase_ == 4) && (wildcardAddressBuilder_ != null)) {
        return wildcardAddressBuilder_.getMessageOrBuilder();
      } else {
        if (valueCase_ == 4) {
          return (com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_;
        }
        return com.melritix.protobuf.net.v1.Ipv4WildcardAddress.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Matches an IPv4 address based on a wildcard mask.
     * </pre>
     *
     * <code>.liveaction.net.v1.Ipv4WildcardAddress wildcard_address = 4;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.net.v1.Ipv4WildcardAddress, com.melritix.protobuf.net.v1.Ipv4WildcardAddress.Builder, com.melritix.protobuf.net.v1.Ipv4WildcardAddressOrBuilder> 
        getWildcardAddressFieldBuilder() {
      // Seeds the field builder from the current wildcard address or the default, then releases
      // value_.
      if (wildcardAddressBuilder_ == null) {
        if (!(valueCase_ == 4)) {
          value_ = com.melritix.protobuf.net.v1.Ipv4WildcardAddress.getDefaultInstance();
        }
        wildcardAddressBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.melritix.protobuf.net.v1.Ipv4WildcardAddress, com.melritix.protobuf.net.v1.Ipv4WildcardAddress.Builder, com.melritix.protobuf.net.v1.Ipv4WildcardAddressOrBuilder>(
                (com.melritix.protobuf.net.v1.Ipv4WildcardAddress) value_,
                getParentForChildren(),
                isClean());
        value_ = null;
      }
      // Re-asserts case 4 and notifies on every call.
      valueCase_ = 4;
      onChanged();;
      return wildcardAddressBuilder_;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces this builder's unknown fields as a whole, unlike mergeUnknownFields, which adds
      // to them.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Adds the given unknown fields to those already held; mergeFrom uses this to carry over
      // another message's unknown fields.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher)
  private static final com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher DEFAULT_INSTANCE;
  static {
    // The single empty instance; identity comparisons against it in toBuilder and
    // Builder.mergeFrom skip pointless copies.
    DEFAULT_INSTANCE = new com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher();
  }

  public static com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher getDefaultInstance() {
    // Returned by reference and never modified, so every caller shares this one empty matcher.
    return DEFAULT_INSTANCE;
  }

  /**
   * AbstractParser supplies the byte array, ByteString, buffer and stream entry points, and all of
   * them end up in parsePartialFrom.
   */
  private static final com.google.protobuf.Parser<Ipv4AddressMatcher>
      PARSER = new com.google.protobuf.AbstractParser<Ipv4AddressMatcher>() {
    @java.lang.Override
    public Ipv4AddressMatcher parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing runs entirely inside the constructor, which also attaches any partial result to
      // the exception it throws.
      return new Ipv4AddressMatcher(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<Ipv4AddressMatcher> parser() {
    // Static access to the parser, used by the parseFrom family and by containing messages.
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<Ipv4AddressMatcher> getParserForType() {
    // Instance access to the same parser for code that holds only a message reference.
    return PARSER;
  }

  @java.lang.Override
  public com.melritix.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher getDefaultInstanceForType() {
    // Instance form of getDefaultInstance for generic message code.
    return DEFAULT_INSTANCE;
  }

}
