/*
 * Holds a device filter as a protobuf message: a UTF-8 device serial plus a oneof named interfaces
 * that carries either a raw enum collection number or a nested DeviceInterfaces message, and
 * converts it to and from the protobuf binary wire format. Parsing flows from the static parseFrom
 * methods through PARSER into the private stream constructor, which fills fields tag by tag, while
 * writeTo and getSerializedSize walk the same fields in field-number order. Both the immutable
 * message and its Builder keep the oneof as a case number (0, 2 or 3) paired with one Object slot,
 * and the accessors check that case before casting the slot. Messages are built with newBuilder or
 * toBuilder followed by build or buildPartial, and mergeFrom combines messages field by field.
 */
package com.melritix.analytics_api.request_handler.v3;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code liveaction.analytics_api.request_handler.v3.DeviceFilter}
 */
public final class DeviceFilter extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.request_handler.v3.DeviceFilter)
    DeviceFilterOrBuilder {
private static final long serialVersionUID = 0L;
  // Use DeviceFilter.newBuilder() to construct.
  private DeviceFilter(GeneratedMessageV3.Builder<?> builder) {
    // Only buildPartial calls this constructor. It leaves deviceSerial_ null, and buildPartial
    // copies the builder's values in right afterwards.
    super(builder);
  }
  /**
   * Gives the empty state used by DEFAULT_INSTANCE, newInstance and the parsing constructor: an
   * empty serial and, through the field initializer, interfaces case 0.
   */
  private DeviceFilter() {
    deviceSerial_ = "";
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    // Lets the protobuf runtime create a blank instance reflectively, with the same empty state as
    // the no-argument constructor.
    return new DeviceFilter();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses one message from the stream by reading tags until the end of input or an end-group tag.
   * The protobuf tag is the field number shifted left by three, ORed with the wire type.
   */
  private DeviceFilter(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the empty state so that fields missing from the input keep their defaults.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Unknown fields are collected locally and attached in the finally block, so they survive on
    // both success and failure.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which case 0 turns into the end of the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), the length-delimited device_serial.
          // readStringRequireUtf8 fails on invalid UTF-8, and a later occurrence overwrites an
          // earlier one.
          case 10: {
            java.lang.String s = input.readStringRequireUtf8();
            deviceSerial_ = s;
            break;
          }
          // Tag 16 is field 2 with wire type 0 (2 << 3 | 0). The varint is stored as a raw boxed
          // int without being checked against the enum's constants, so a number with no constant
          // is kept and written back out unchanged. Because both members share the slot, it also
          // replaces any device_interfaces read before it.
          case 16: {
            int rawValue = input.readEnum();
            interfacesCase_ = 2;
            interfaces_ = rawValue;
            break;
          }
          // Tag 26 is field 3 with wire type 2 (3 << 3 | 2). If the slot already holds a
          // DeviceInterfaces from an earlier occurrence, the new one is merged into it field by
          // field rather than replacing it. A collection number read before is simply overwritten.
          case 26: {
            DeviceInterfaces.Builder subBuilder = null;
            if (interfacesCase_ == 3) {
              subBuilder = ((DeviceInterfaces) interfaces_).toBuilder();
            }
            interfaces_ =
                input.readMessage(DeviceInterfaces.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((DeviceInterfaces) interfaces_);
              interfaces_ = subBuilder.buildPartial();
            }
            // The case is set only after readMessage returns, so a failed nested read leaves the
            // previous case and slot as they were.
            interfacesCase_ = 3;
            break;
          }
          default: {
            // Any other tag goes to parseUnknownField, which keeps the field in unknownFields. It
            // returns false on an end-group tag, and that ends the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled instance so that Builder.mergeFrom can still merge whatever was
      // read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O errors are wrapped so that every failure reaches callers as
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on failure as well, so the unfinished message attached to the exception also carries
      // its unknown fields.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.melritix.analytics_api.request_handler.v3.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_descriptor;
  }

  @java.lang.Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors for this class and its
    // Builder on first use. Descriptor-based calls such as setField rely on it.
    return com.melritix.analytics_api.request_handler.v3.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.melritix.analytics_api.request_handler.v3.DeviceFilter.class, com.melritix.analytics_api.request_handler.v3.DeviceFilter.Builder.class);
  }

  /**
   * Holds the active oneof member: 0 none, 2 collection, 3 device_interfaces. interfaces_ holds an
   * Integer for case 2 and a DeviceInterfaces for case 3, so the two fields must always change
   * together.
   */
  private int interfacesCase_ = 0;
  private Object interfaces_;
  /**
   * Maps the case numbers held in interfacesCase_ to named constants for callers.
   */
  public enum InterfacesCase
      implements Internal.EnumLite,
          AbstractMessageLite.InternalOneOfEnum {
    COLLECTION(2),
    DEVICE_INTERFACES(3),
    INTERFACES_NOT_SET(0);
    private final int value;
    private InterfacesCase(int value) {
      this.value = value;
    }
    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static InterfacesCase valueOf(int value) {
      return forNumber(value);
    }

    public static InterfacesCase forNumber(int value) {
      // Any number other than 2, 3 or 0 maps to null. The code shown only ever assigns those three
      // numbers to the case fields.
      switch (value) {
        case 2: return COLLECTION;
        case 3: return DEVICE_INTERFACES;
        case 0: return INTERFACES_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  public InterfacesCase
  getInterfacesCase() {
    return InterfacesCase.forNumber(
        interfacesCase_);
  }

  public static final int DEVICE_SERIAL_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a UTF-8 ByteString. Each getter below swaps in the form it was asked
   * for, so repeated calls to the same getter convert only once.
   */
  private volatile Object deviceSerial_;
  /**
   * <code>string device_serial = 1;</code>
   * @return The deviceSerial.
   */
  public String getDeviceSerial() {
    Object ref = deviceSerial_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs =
          (com.google.protobuf.ByteString) ref;
      // The decoded String replaces the bytes, so the next getDeviceSerial call returns it without
      // decoding again.
      String s = bs.toStringUtf8();
      deviceSerial_ = s;
      return s;
    }
  }
  /**
   * <code>string device_serial = 1;</code>
   * @return The bytes for deviceSerial.
   */
  public com.google.protobuf.ByteString
      getDeviceSerialBytes() {
    Object ref = deviceSerial_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8((String) ref);
      // writeTo and getSerializedSize call this method, so serializing a message leaves the bytes
      // form cached here.
      deviceSerial_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int COLLECTION_FIELD_NUMBER = 2;
  /**
   * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaceCollection collection = 2;</code>
   * @return The enum numeric value on the wire for collection.
   */
  @Override public int getCollectionValue() {
    // Returns 0 both when the collection is unset and when it is set to 0. Only getInterfacesCase
    // tells the two apart.
    if (interfacesCase_ == 2) {
      return (Integer) interfaces_;
    }
    return 0;
  }
  /**
   * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaceCollection collection = 2;</code>
   * @return The collection.
   */
  @Override public DeviceInterfaceCollection getCollection() {
    if (interfacesCase_ == 2) {
      @SuppressWarnings("deprecation")
      DeviceInterfaceCollection result = DeviceInterfaceCollection.valueOf(
          (Integer) interfaces_);
      // valueOf returns null for a number that has no constant, and that number is reported as
      // UNRECOGNIZED. When the collection is unset, the result is the UNSPECIFIED constant
      // instead.
      return result == null ? DeviceInterfaceCollection.UNRECOGNIZED : result;
    }
    return DeviceInterfaceCollection.DEVICE_INTERFACE_COLLECTION_UNSPECIFIED;
  }

  public static final int DEVICE_INTERFACES_FIELD_NUMBER = 3;
  /**
   * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
   * @return Whether the deviceInterfaces field is set.
   */
  @Override
  public boolean hasDeviceInterfaces() {
    return interfacesCase_ == 3;
  }
  /**
   * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
   * @return The deviceInterfaces.
   */
  @Override
  public DeviceInterfaces getDeviceInterfaces() {
    if (interfacesCase_ == 3) {
       return (DeviceInterfaces) interfaces_;
    }
    // Never returns null: the shared empty DeviceInterfaces stands in when another member or no
    // member is set.
    return DeviceInterfaces.getDefaultInstance();
  }
  /**
   * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
   */
  @Override
  public DeviceInterfacesOrBuilder getDeviceInterfacesOrBuilder() {
    if (interfacesCase_ == 3) {
       // The message itself serves as the read-only view, because it cannot change.
       return (DeviceInterfaces) interfaces_;
    }
    return DeviceInterfaces.getDefaultInstance();
  }

  /**
   * Takes -1 when not yet computed, 0 for false and 1 for true. This message has no required
   * fields, so the first call stores 1 and every call returns true.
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
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // An empty serial is the proto3 default and is not written. For example, "ab" is written as
    // tag byte 10, length byte 2 and the two characters, which is 4 bytes.
    if (!getDeviceSerialBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 1, deviceSerial_);
    }
    // The collection is written whenever case 2 is active, even if its value is 0, so oneof
    // presence survives a round trip.
    if (interfacesCase_ == 2) {
      output.writeEnum(2, (Integer) interfaces_);
    }
    if (interfacesCase_ == 3) {
      output.writeMessage(3, (DeviceInterfaces) interfaces_);
    }
    // Unknown fields kept from parsing are written after the known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // memoizedSize starts at -1. The result can be cached because the message does not change
    // after it is constructed.
    if (size != -1) return size;

    size = 0;
    // Each branch must match the corresponding branch in writeTo, or callers that size a buffer
    // first would see a mismatch. For example, collection 1 adds one tag byte and one varint byte,
    // which is 2 bytes.
    if (!getDeviceSerialBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(1, deviceSerial_);
    }
    if (interfacesCase_ == 2) {
      size += CodedOutputStream
        .computeEnumSize(2, (Integer) interfaces_);
    }
    if (interfacesCase_ == 3) {
      size += CodedOutputStream
        .computeMessageSize(3, (DeviceInterfaces) interfaces_);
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
    if (!(obj instanceof com.melritix.analytics_api.request_handler.v3.DeviceFilter)) {
      // Objects of any other type are compared by the superclass's descriptor-based equality.
      return super.equals(obj);
    }
    com.melritix.analytics_api.request_handler.v3.DeviceFilter other = (com.melritix.analytics_api.request_handler.v3.DeviceFilter) obj;

    if (!getDeviceSerial()
        .equals(other.getDeviceSerial())) return false;
    // Compares the case first, so an unset oneof and a collection set to 0 are unequal even though
    // getCollectionValue returns 0 for both.
    if (!getInterfacesCase().equals(other.getInterfacesCase())) return false;
    switch (interfacesCase_) {
      case 2:
        if (getCollectionValue()
            != other.getCollectionValue()) return false;
        break;
      case 3:
        if (!getDeviceInterfaces()
            .equals(other.getDeviceInterfaces())) return false;
        break;
      case 0:
      default:
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A stored 0 means not yet computed, so a hash that happens to be 0 is computed again on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, then the field number and value of the serial and of the active oneof
    // member, then the unknown fields. Equal messages therefore hash alike.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + DEVICE_SERIAL_FIELD_NUMBER;
    hash = (53 * hash) + getDeviceSerial().hashCode();
    switch (interfacesCase_) {
      case 2:
        hash = (37 * hash) + COLLECTION_FIELD_NUMBER;
        hash = (53 * hash) + getCollectionValue();
        break;
      case 3:
        hash = (37 * hash) + DEVICE_INTERFACES_FIELD_NUMBER;
        hash = (53 * hash) + getDeviceInterfaces().hashCode();
        break;
      case 0:
      default:
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER, which runs the stream constructor and rejects
    // messages that are not initialized.
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads declare IOException, so read errors from the stream reach the caller as
    // I/O failures.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then that many bytes, which lets several messages share one
    // stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on DEFAULT_INSTANCE returns a fresh Builder without merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.melritix.analytics_api.request_handler.v3.DeviceFilter prototype) {
    // The prototype is merged into an empty builder, so its set fields and unknown fields are
    // copied.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance is skipped because merging it would copy nothing.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // A builder with a parent notifies that parent when it changes, so a message builder that
    // contains this one sees edits made through a nested builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.request_handler.v3.DeviceFilter}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.request_handler.v3.DeviceFilter)
      com.melritix.analytics_api.request_handler.v3.DeviceFilterOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.melritix.analytics_api.request_handler.v3.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.melritix.analytics_api.request_handler.v3.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.melritix.analytics_api.request_handler.v3.DeviceFilter.class, com.melritix.analytics_api.request_handler.v3.DeviceFilter.Builder.class);
    }

    // Construct using com.melritix.analytics_api.request_handler.v3.DeviceFilter.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        GeneratedMessageV3.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets to the same values that the message's no-argument constructor sets.
      super.clear();
      deviceSerial_ = "";

      interfacesCase_ = 0;
      interfaces_ = null;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.melritix.analytics_api.request_handler.v3.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_descriptor;
    }

    @Override
    public com.melritix.analytics_api.request_handler.v3.DeviceFilter getDefaultInstanceForType() {
      return com.melritix.analytics_api.request_handler.v3.DeviceFilter.getDefaultInstance();
    }

    @Override
    public com.melritix.analytics_api.request_handler.v3.DeviceFilter build() {
      com.melritix.analytics_api.request_handler.v3.DeviceFilter result = buildPartial();
      // isInitialized on this message always returns true, so build never throws here.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.melritix.analytics_api.request_handler.v3.DeviceFilter buildPartial() {
      // Copies the builder state into a new message. For case 0 the result's slot stays null. For
      // case 3 the value comes from the nested builder when one exists.
      com.melritix.analytics_api.request_handler.v3.DeviceFilter result = new com.melritix.analytics_api.request_handler.v3.DeviceFilter(this);
      result.deviceSerial_ = deviceSerial_;
      if (interfacesCase_ == 2) {
        result.interfaces_ = interfaces_;
      }
      if (interfacesCase_ == 3) {
        if (deviceInterfacesBuilder_ == null) {
          result.interfaces_ = interfaces_;
        } else {
          result.interfaces_ = deviceInterfacesBuilder_.build();
        }
      }
      // The case is copied after the slot so that both stay paired in the result.
      result.interfacesCase_ = interfacesCase_;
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
      if (other instanceof com.melritix.analytics_api.request_handler.v3.DeviceFilter) {
        // A message of the same type takes the typed merge. Any other message goes through the
        // superclass's reflective field-by-field merge.
        return mergeFrom((com.melritix.analytics_api.request_handler.v3.DeviceFilter)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.melritix.analytics_api.request_handler.v3.DeviceFilter other) {
      // An identity check against the default instance skips a merge that would change nothing.
      if (other == com.melritix.analytics_api.request_handler.v3.DeviceFilter.getDefaultInstance()) return this;
      // An empty serial in other never overwrites, so merging cannot clear a serial that is
      // already set here.
      if (!other.getDeviceSerial().isEmpty()) {
        deviceSerial_ = other.deviceSerial_;
        onChanged();
      }
      // The other message's active member wins. A collection replaces whatever member is set here,
      // while device_interfaces merges into an existing device_interfaces.
      switch (other.getInterfacesCase()) {
        case COLLECTION: {
          setCollectionValue(other.getCollectionValue());
          break;
        }
        case DEVICE_INTERFACES: {
          mergeDeviceInterfaces(other.getDeviceInterfaces());
          break;
        }
        case INTERFACES_NOT_SET: {
          break;
        }
      }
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
      com.melritix.analytics_api.request_handler.v3.DeviceFilter parsedMessage = null;
      try {
        // The finally block merges any partial message even when parsing throws, so after an
        // exception the builder holds everything read before the error.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (com.melritix.analytics_api.request_handler.v3.DeviceFilter) e.getUnfinishedMessage();
        // unwrapIOException rethrows the underlying I/O error when there is one, instead of the
        // wrapper.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder's own copy of the oneof state. For case 3 the value lives either in interfaces_ or,
     * once getDeviceInterfacesFieldBuilder has run, in deviceInterfacesBuilder_, with interfaces_
     * left null.
     */
    private int interfacesCase_ = 0;
    private Object interfaces_;
    public InterfacesCase
        getInterfacesCase() {
      return InterfacesCase.forNumber(
          interfacesCase_);
    }

    public Builder clearInterfaces() {
      interfacesCase_ = 0;
      interfaces_ = null;
      onChanged();
      return this;
    }


    /**
     * Holds a String or a ByteString, just like the message field, and is copied into the built
     * message as it stands.
     */
    private Object deviceSerial_ = "";
    /**
     * <code>string device_serial = 1;</code>
     * @return The deviceSerial.
     */
    public String getDeviceSerial() {
      Object ref = deviceSerial_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        deviceSerial_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string device_serial = 1;</code>
     * @return The bytes for deviceSerial.
     */
    public com.google.protobuf.ByteString
        getDeviceSerialBytes() {
      Object ref = deviceSerial_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        deviceSerial_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string device_serial = 1;</code>
     * @param value The deviceSerial to set.
     * @return This builder for chaining.
     */
    public Builder setDeviceSerial(
        String value) {
      // null is rejected; clearDeviceSerial resets the serial to empty instead.
      if (value == null) {
    throw new NullPointerException();
  }
  
      deviceSerial_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string device_serial = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearDeviceSerial() {
      
      // The default instance's serial is the empty string set by the message's no-argument
      // constructor.
      deviceSerial_ = getDefaultInstance().getDeviceSerial();
      onChanged();
      return this;
    }
    /**
     * <code>string device_serial = 1;</code>
     * @param value The bytes for deviceSerial to set.
     * @return This builder for chaining.
     */
    public Builder setDeviceSerialBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // checkByteStringIsUtf8 rejects bytes that are not valid UTF-8, so the string field always
  // decodes cleanly.
  checkByteStringIsUtf8(value);
      
      deviceSerial_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaceCollection collection = 2;</code>
     * @return The enum numeric value on the wire for collection.
     */
    public int getCollectionValue() {
      if (interfacesCase_ == 2) {
        return (Integer) interfaces_;
      }
      return 0;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaceCollection collection = 2;</code>
     * @param value The enum numeric value on the wire for collection to set.
     * @return This builder for chaining.
     */
    public Builder setCollectionValue(int value) {
      // Accepts any int without checking it against the enum. getCollection reports UNRECOGNIZED
      // for a number that has no constant. Setting the collection replaces a device_interfaces
      // that was stored in the slot.
      interfacesCase_ = 2;
      interfaces_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaceCollection collection = 2;</code>
     * @return The collection.
     */
    @Override
    public DeviceInterfaceCollection getCollection() {
      if (interfacesCase_ == 2) {
        @SuppressWarnings("deprecation")
        DeviceInterfaceCollection result = DeviceInterfaceCollection.valueOf(
            (Integer) interfaces_);
        return result == null ? DeviceInterfaceCollection.UNRECOGNIZED : result;
      }
      return DeviceInterfaceCollection.DEVICE_INTERFACE_COLLECTION_UNSPECIFIED;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaceCollection collection = 2;</code>
     * @param value The collection to set.
     * @return This builder for chaining.
     */
    public Builder setCollection(DeviceInterfaceCollection value) {
      if (value == null) {
        throw new NullPointerException();
      }
      interfacesCase_ = 2;
      // Stores the constant's wire number, so the slot always holds an Integer for case 2.
      interfaces_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaceCollection collection = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCollection() {
      // Acts only when the collection is the active member, so a set device_interfaces is left
      // untouched.
      if (interfacesCase_ == 2) {
        interfacesCase_ = 0;
        interfaces_ = null;
        onChanged();
      }
      return this;
    }

    /**
     * Stays null until getDeviceInterfacesFieldBuilder creates it. After that, the
     * device_interfaces getters and setters go through it rather than through interfaces_.
     */
    private SingleFieldBuilderV3<
        DeviceInterfaces, DeviceInterfaces.Builder, DeviceInterfacesOrBuilder> deviceInterfacesBuilder_;
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     * @return Whether the deviceInterfaces field is set.
     */
    @Override
    public boolean hasDeviceInterfaces() {
      return interfacesCase_ == 3;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     * @return The deviceInterfaces.
     */
    @Override
    public DeviceInterfaces getDeviceInterfaces() {
      if (deviceInterfacesBuilder_ == null) {
        if (interfacesCase_ == 3) {
          return (DeviceInterfaces) interfaces_;
        }
        return DeviceInterfaces.getDefaultInstance();
      } else {
        if (interfacesCase_ == 3) {
          // getMessage reflects any edits made so far through the nested builder.
          return deviceInterfacesBuilder_.getMessage();
        }
        return DeviceInterfaces.getDefaultInstance();
      }
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     */
    public Builder setDeviceInterfaces(DeviceInterfaces value) {
      if (deviceInterfacesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Without a nested builder the message is stored directly in the slot, replacing a
        // collection number if one was set.
        interfaces_ = value;
        onChanged();
      } else {
        deviceInterfacesBuilder_.setMessage(value);
      }
      interfacesCase_ = 3;
      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     */
    public Builder setDeviceInterfaces(
        DeviceInterfaces.Builder builderForValue) {
      if (deviceInterfacesBuilder_ == null) {
        // The given builder is built immediately, so later changes to it do not reach this
        // builder.
        interfaces_ = builderForValue.build();
        onChanged();
      } else {
        deviceInterfacesBuilder_.setMessage(builderForValue.build());
      }
      interfacesCase_ = 3;
      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     */
    public Builder mergeDeviceInterfaces(DeviceInterfaces value) {
      if (deviceInterfacesBuilder_ == null) {
        // Merging into the shared empty instance would give the same result as the value itself,
        // so in that case, and when another member is active, value is stored as it is.
        if (interfacesCase_ == 3 &&
            interfaces_ != DeviceInterfaces.getDefaultInstance()) {
          interfaces_ = DeviceInterfaces.newBuilder((DeviceInterfaces) interfaces_)
              .mergeFrom(value).buildPartial();
        } else {
          interfaces_ = value;
        }
        onChanged();
      } else {
        // With a nested builder, the value is merged only when device_interfaces is already
        // active. Otherwise it replaces the builder's content.
        if (interfacesCase_ == 3) {
          deviceInterfacesBuilder_.mergeFrom(value);
        } else {
          deviceInterfacesBuilder_.setMessage(value);
        }
      }
      interfacesCase_ = 3;
      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     */
    public Builder clearDeviceInterfaces() {
      if (deviceInterfacesBuilder_ == null) {
        if (interfacesCase_ == 3) {
          interfacesCase_ = 0;
          interfaces_ = null;
          onChanged();
        }
      } else {
        if (interfacesCase_ == 3) {
          interfacesCase_ = 0;
          interfaces_ = null;
        }
        // The nested builder is cleared even when another member is active.
        deviceInterfacesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     */
    public DeviceInterfaces.Builder getDeviceInterfacesBuilder() {
      // Makes device_interfaces the active member. A collection set before is dropped, and the
      // nested builder starts from the empty DeviceInterfaces.
      return getDeviceInterfacesFieldBuilder().getBuilder();
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     */
    @Override
    public DeviceInterfacesOrBuilder getDeviceInterfacesOrBuilder() {
      // Returns the live nested builder as the view when one exists, so the caller sees later
      // edits.
      if ((interfacesCase_ == 3) && (deviceInterfacesBuilder_ != null)) {
        return deviceInterfacesBuilder_.getMessageOrBuilder();
      } else {
        if (interfacesCase_ == 3) {
          return (DeviceInterfaces) interfaces_;
        }
        return DeviceInterfaces.getDefaultInstance();
      }
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v3.DeviceInterfaces device_interfaces = 3;</code>
     */
    private SingleFieldBuilderV3<
        DeviceInterfaces, DeviceInterfaces.Builder, DeviceInterfacesOrBuilder> 
        getDeviceInterfacesFieldBuilder() {
      if (deviceInterfacesBuilder_ == null) {
        // When another member is active, the nested builder is seeded with the empty instance
        // rather than with the Integer held in the slot.
        if (!(interfacesCase_ == 3)) {
          interfaces_ = DeviceInterfaces.getDefaultInstance();
        }
        deviceInterfacesBuilder_ = new SingleFieldBuilderV3<
            DeviceInterfaces, DeviceInterfaces.Builder, DeviceInterfacesOrBuilder>(
                (DeviceInterfaces) interfaces_,
                getParentForChildren(),
                isClean());
        // interfaces_ is cleared because the nested builder now owns the value.
        interfaces_ = null;
      }
      // Calling this always switches the case to 3, even if the nested builder already existed.
      interfacesCase_ = 3;
      onChanged();
      return deviceInterfacesBuilder_;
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


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.request_handler.v3.DeviceFilter)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.request_handler.v3.DeviceFilter)
  private static final com.melritix.analytics_api.request_handler.v3.DeviceFilter DEFAULT_INSTANCE;
  static {
    // The shared empty instance, with an empty serial and no oneof member set. getDefaultInstance,
    // newBuilder and the identity checks in mergeFrom all use it.
    DEFAULT_INSTANCE = new com.melritix.analytics_api.request_handler.v3.DeviceFilter();
  }

  public static com.melritix.analytics_api.request_handler.v3.DeviceFilter getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<DeviceFilter>
      PARSER = new AbstractParser<DeviceFilter>() {
    @Override
    public DeviceFilter parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse builds a new instance through the stream constructor, which fills it from the
      // input.
      return new DeviceFilter(input, extensionRegistry);
    }
  };

  public static Parser<DeviceFilter> parser() {
    return PARSER;
  }

  @Override
  public Parser<DeviceFilter> getParserForType() {
    return PARSER;
  }

  @Override
  public com.melritix.analytics_api.request_handler.v3.DeviceFilter getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
