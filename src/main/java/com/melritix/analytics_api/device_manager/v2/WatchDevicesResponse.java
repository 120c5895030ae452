/*
 * Holds a protocol buffers message with a list of Device messages (field 1), a boolean flag (field
 * 2) and a list of DeviceChange messages (field 3). Bytes come in through the static parseFrom
 * methods, which pass through PARSER to the private stream constructor. In memory, the nested
 * Builder collects values and buildPartial moves them into a new message. The message and the
 * Builder use the same bit scheme: a set bit means the list is a private ArrayList that may be
 * changed in place, and a clear bit means it may be shared and must be copied first. The message
 * caches its serialized size and hash code after first use.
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
import com.google.protobuf.Internal;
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
 * Callers read values through the getters of WatchDevicesResponseOrBuilder. The Builder implements
 * the same interface, so code written against it can read a built message or an unfinished
 * builder.
 */
public final class WatchDevicesResponse extends GeneratedMessageV3 implements WatchDevicesResponseOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Field numbers are used by writeTo, getSerializedSize and hashCode, and must match the tags
     * handled in the stream constructor.
     */
    public static final int EXISTING_DEVICES_FIELD_NUMBER = 1;
    /**
     * After parsing or building, this holds an unmodifiable list, the shared empty list, or the
     * list produced by the Builder's field builder, so the getters return it without copying.
     */
    private List<Device> existingDevices_;

    public static final int HAS_MORE_EXISTING_DEVICES_FIELD_NUMBER = 2;
    /**
     * Defaults to false, and writeTo writes it only when it is true.
     */
    private boolean hasMoreExistingDevices_;

    public static final int DEVICE_CHANGES_FIELD_NUMBER = 3;
    private List<DeviceChange> deviceChanges_;

    /**
     * buildPartial uses this constructor and then assigns all three fields directly on the result.
     */
    private WatchDevicesResponse(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Both lists start empty rather than null, for the default instance and for a message about to
     * be parsed.
     */
    private WatchDevicesResponse() {
        existingDevices_ = Collections.emptyList();
        deviceChanges_ = Collections.emptyList();
    }

    /**
     * Lets the base class create a fresh empty instance. The parameter only selects this overload
     * and is not read.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new WatchDevicesResponse();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads tags until readTag returns 0 at the end of input, or until parseUnknownField refuses a
     * tag. Repeated entries of the same field are appended in the order they appear on the wire.
     */
    private WatchDevicesResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x1 records that existingDevices_ has been swapped for a fresh ArrayList during this
        // parse, and bit 0x2 records the same for deviceChanges_.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // A tag is the field number shifted left by 3, OR'd with the wire type. So 10
                    // = (1 << 3) | 2 is field 1 with the length-delimited wire type, which carries
                    // an embedded Device.
                    case 10: {
                        // The first field-1 entry replaces the shared empty list, which cannot be
                        // added to, with an ArrayList. Later entries append, so three entries on
                        // the wire give a list of three in the same order.
                        if ((mutable_bitField0_ & 0x00000001) == 0) {
                            existingDevices_ = new ArrayList<Device>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        existingDevices_.add(
                                input.readMessage(Device.parser(), extensionRegistry));
                        break;
                    }
                    // 16 = (2 << 3) | 0 is field 2 as a varint. If the field appears twice, the
                    // later value overwrites the earlier one.
                    case 16: {

                        hasMoreExistingDevices_ = input.readBool();
                        break;
                    }
                    // 26 = (3 << 3) | 2 is field 3, length-delimited, carrying an embedded
                    // DeviceChange.
                    case 26: {
                        if ((mutable_bitField0_ & 0x00000002) == 0) {
                            deviceChanges_ = new ArrayList<DeviceChange>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        deviceChanges_.add(
                                input.readMessage(DeviceChange.parser(), extensionRegistry));
                        break;
                    }
                    // Unrecognized tags are kept in unknownFields, so writeTo emits them again. A
                    // false return, as for an end-group tag, ends the loop.
                    default: {
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception, so Builder.mergeFrom can still
            // merge what was read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O failure is wrapped so callers only see InvalidProtocolBufferException,
            // with the partial message attached.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // This finally block runs on success and on failure alike. Either way the message
            // leaves with read-only lists and with its unknown fields set.
            if ((mutable_bitField0_ & 0x00000001) != 0) {
                existingDevices_ = Collections.unmodifiableList(existingDevices_);
            }
            if ((mutable_bitField0_ & 0x00000002) != 0) {
                deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Returns the schema descriptor kept in DeviceManagerProto. hashCode mixes it in, and
     * reflection-based field access relies on it.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflective field accessors to this class and its Builder on first use, and
        // returns the same table after that.
        return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        WatchDevicesResponse.class, Builder.class);
    }

    /**
     * Returns the stored list itself. The parse path and the plain-list path of buildPartial store
     * it unmodifiable.
     */
    @Override
    public List<Device> getExistingDevicesList() {
        return existingDevices_;
    }

    /**
     * The same list serves as the OrBuilder view, because each Device is also a DeviceOrBuilder.
     */
    @Override
    public List<? extends DeviceOrBuilder>
    getExistingDevicesOrBuilderList() {
        return existingDevices_;
    }

    @Override
    public int getExistingDevicesCount() {
        return existingDevices_.size();
    }

    /**
     * The index must lie in 0..count-1. Otherwise List.get throws IndexOutOfBoundsException.
     */
    @Override
    public Device getExistingDevices(int index) {
        return existingDevices_.get(index);
    }

    @Override
    public DeviceOrBuilder getExistingDevicesOrBuilder(
            int index) {
        return existingDevices_.get(index);
    }

    @Override
    public boolean getHasMoreExistingDevices() {
        return hasMoreExistingDevices_;
    }

    @Override
    public List<DeviceChange> getDeviceChangesList() {
        return deviceChanges_;
    }

    @Override
    public List<? extends DeviceChangeOrBuilder>
    getDeviceChangesOrBuilderList() {
        return deviceChanges_;
    }

    @Override
    public int getDeviceChangesCount() {
        return deviceChanges_.size();
    }

    @Override
    public DeviceChange getDeviceChanges(int index) {
        return deviceChanges_.get(index);
    }

    @Override
    public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
            int index) {
        return deviceChanges_.get(index);
    }

    /**
     * Caches the result of isInitialized: -1 means not yet computed, 1 means true and 0 means
     * false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is checked, so the first call caches 1 and every later call returns true from
        // the cache.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes field 1 entries, then field 2, then field 3 entries, then unknown fields.
     * getSerializedSize must count exactly these pieces in the same way.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        for (int i = 0; i < existingDevices_.size(); i++) {
            output.writeMessage(1, existingDevices_.get(i));
        }
        // A false flag is left out. A reader that finds no field 2 keeps its default of false, so
        // the value survives a round trip.
        if (hasMoreExistingDevices_ != false) {
            output.writeBool(2, hasMoreExistingDevices_);
        }
        for (int i = 0; i < deviceChanges_.size(); i++) {
            output.writeMessage(3, deviceChanges_.get(i));
        }
        unknownFields.writeTo(output);
    }

    /**
     * A memoizedSize of -1 means not yet computed. The cached value is reused afterwards, so
     * fields must not change once the message is constructed.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < existingDevices_.size(); i++) {
            // computeMessageSize counts the tag, the length prefix and the body. For example, one
            // Device whose body is 5 bytes adds 1 + 1 + 5 = 7.
            size += CodedOutputStream
                    .computeMessageSize(1, existingDevices_.get(i));
        }
        if (hasMoreExistingDevices_ != false) {
            // A true flag adds 2 bytes: one tag byte for field 2 and one varint byte for the
            // value.
            size += CodedOutputStream
                    .computeBoolSize(2, hasMoreExistingDevices_);
        }
        for (int i = 0; i < deviceChanges_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, deviceChanges_.get(i));
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Two messages of this type are equal only if both lists are equal element by element, the
     * flags match and the unknown fields match. Other object types are handed to the base equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WatchDevicesResponse)) {
            return super.equals(obj);
        }
        WatchDevicesResponse other = (WatchDevicesResponse) obj;

        if (!getExistingDevicesList()
                .equals(other.getExistingDevicesList())) return false;
        if (getHasMoreExistingDevices()
                != other.getHasMoreExistingDevices()) return false;
        if (!getDeviceChangesList()
                .equals(other.getDeviceChangesList())) return false;
        // Unknown fields count too, so two messages that differ only in unrecognized data are not
        // equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    /**
     * A memoizedHashCode of 0 means not yet computed. If the hash itself works out to 0, it is
     * recomputed on every call.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing to the hash, while the flag is always mixed in. Messages that
        // are equal under equals therefore get the same hash.
        if (getExistingDevicesCount() > 0) {
            hash = (37 * hash) + EXISTING_DEVICES_FIELD_NUMBER;
            hash = (53 * hash) + getExistingDevicesList().hashCode();
        }
        hash = (37 * hash) + HAS_MORE_EXISTING_DEVICES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getHasMoreExistingDevices());
        if (getDeviceChangesCount() > 0) {
            hash = (37 * hash) + DEVICE_CHANGES_FIELD_NUMBER;
            hash = (53 * hash) + getDeviceChangesList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload hands off to PARSER. The byte, ByteBuffer and ByteString forms
     * throw InvalidProtocolBufferException on malformed input.
     */
    public static WatchDevicesResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchDevicesResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static WatchDevicesResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchDevicesResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static WatchDevicesResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchDevicesResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream forms go through parseWithIOException, which lets a plain I/O failure reach the
     * caller as IOException.
     */
    public static WatchDevicesResponse parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static WatchDevicesResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow one another on one stream.
     */
    public static WatchDevicesResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static WatchDevicesResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static WatchDevicesResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static WatchDevicesResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * DEFAULT_INSTANCE.toBuilder() takes the branch that returns an empty new Builder.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Merges the prototype into an empty builder. Its lists are borrowed rather than copied until
     * the builder first changes them.
     */
    public static Builder newBuilder(WatchDevicesResponse prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Merging the default instance would change nothing, so an empty Builder is returned
        // directly.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * The parent lets a nested builder report its changes to the enclosing message's builder.
     */
    @Override
    protected Builder
    newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Each repeated field lives either in a plain list, whose ownership is tracked by bitField0_,
     * or in a RepeatedFieldBuilderV3 once nested builders are asked for. Every accessor checks
     * which of the two forms is active.
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            WatchDevicesResponseOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            WatchDevicesResponse.class, Builder.class);
        }

        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        /**
         * alwaysUseFieldBuilders is a library flag. When it is set, both field builders are
         * created up front instead of on first need.
         */
        private void maybeForceBuilderInitialization() {
            if (WatchDevicesResponse.alwaysUseFieldBuilders) {
                getExistingDevicesFieldBuilder();
                getDeviceChangesFieldBuilder();
            }
        }

        /**
         * Clearing the bits marks the new empty list as shared. The next add then copies it into
         * an ArrayList instead of failing on the immutable empty list.
         */
        @Override
        public Builder clear() {
            super.clear();
            if (existingDevicesBuilder_ == null) {
                existingDevices_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                existingDevicesBuilder_.clear();
            }
            hasMoreExistingDevices_ = false;

            if (deviceChangesBuilder_ == null) {
                deviceChanges_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                deviceChangesBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_descriptor;
        }

        @Override
        public WatchDevicesResponse getDefaultInstanceForType() {
            return WatchDevicesResponse.getDefaultInstance();
        }

        /**
         * isInitialized on the message returns true in every case, so build returns whatever
         * buildPartial returns.
         */
        @Override
        public WatchDevicesResponse build() {
            WatchDevicesResponse result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Passes the builder's list to the result and clears the ownership bit. For example, after
         * two adds (bit set), buildPartial wraps the list for the result. A later
         * addExistingDevices then copies into a new ArrayList, so the built message still holds
         * two entries.
         */
        @Override
        public WatchDevicesResponse buildPartial() {
            WatchDevicesResponse result = new WatchDevicesResponse(this);
            int from_bitField0_ = bitField0_;
            if (existingDevicesBuilder_ == null) {
                if (((bitField0_ & 0x00000001) != 0)) {
                    existingDevices_ = Collections.unmodifiableList(existingDevices_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.existingDevices_ = existingDevices_;
            } else {
                // In the field-builder form, the field builder itself produces the list for the
                // result.
                result.existingDevices_ = existingDevicesBuilder_.build();
            }
            result.hasMoreExistingDevices_ = hasMoreExistingDevices_;
            if (deviceChangesBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)) {
                    deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.deviceChanges_ = deviceChanges_;
            } else {
                result.deviceChanges_ = deviceChangesBuilder_.build();
            }
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }

        /**
         * These overrides only narrow the return type to Builder, so calls can be chained.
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
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        /**
         * A message of this same type takes the typed merge below. Any other message goes through
         * the base class's descriptor-based merge.
         */
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof WatchDevicesResponse) {
                return mergeFrom((WatchDevicesResponse) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Lists are appended to the existing entries. The flag is copied only when it is true, so
         * if this builder holds true and other holds false, it stays true. Unknown fields are
         * merged last.
         */
        public Builder mergeFrom(WatchDevicesResponse other) {
            if (other == WatchDevicesResponse.getDefaultInstance()) return this;
            if (existingDevicesBuilder_ == null) {
                if (!other.existingDevices_.isEmpty()) {
                    // When this list is empty, other's list is borrowed instead of copied, and the
                    // bit is cleared to mark it as shared.
                    if (existingDevices_.isEmpty()) {
                        existingDevices_ = other.existingDevices_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureExistingDevicesIsMutable();
                        existingDevices_.addAll(other.existingDevices_);
                    }
                    onChanged();
                }
            } else {
                if (!other.existingDevices_.isEmpty()) {
                    // An empty field builder is dropped and replaced by other's list, rather than
                    // adding the entries one by one. It is recreated only if
                    // alwaysUseFieldBuilders is set.
                    if (existingDevicesBuilder_.isEmpty()) {
                        existingDevicesBuilder_.dispose();
                        existingDevicesBuilder_ = null;
                        existingDevices_ = other.existingDevices_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        existingDevicesBuilder_ =
                                WatchDevicesResponse.alwaysUseFieldBuilders ?
                                        getExistingDevicesFieldBuilder() : null;
                    } else {
                        existingDevicesBuilder_.addAllMessages(other.existingDevices_);
                    }
                }
            }
            if (other.getHasMoreExistingDevices() != false) {
                setHasMoreExistingDevices(other.getHasMoreExistingDevices());
            }
            // Same merge rules as for field 1, using bit 0x2 and the DeviceChange field builder.
            if (deviceChangesBuilder_ == null) {
                if (!other.deviceChanges_.isEmpty()) {
                    if (deviceChanges_.isEmpty()) {
                        deviceChanges_ = other.deviceChanges_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureDeviceChangesIsMutable();
                        deviceChanges_.addAll(other.deviceChanges_);
                    }
                    onChanged();
                }
            } else {
                if (!other.deviceChanges_.isEmpty()) {
                    if (deviceChangesBuilder_.isEmpty()) {
                        deviceChangesBuilder_.dispose();
                        deviceChangesBuilder_ = null;
                        deviceChanges_ = other.deviceChanges_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        deviceChangesBuilder_ =
                                WatchDevicesResponse.alwaysUseFieldBuilders ?
                                        getDeviceChangesFieldBuilder() : null;
                    } else {
                        deviceChangesBuilder_.addAllMessages(other.deviceChanges_);
                    }
                }
            }
            // Unknown fields from other are added to this builder's own unknown fields.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        /**
         * The Builder has no fields to check, so it always reports itself complete.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses into a temporary message and merges it in. On failure, the finally block still
         * merges the partial message taken from the exception, so fields read before the error
         * stay in this builder.
         */
        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            WatchDevicesResponse parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (WatchDevicesResponse) e.getUnfinishedMessage();
                // unwrapIOException restores the underlying IOException if the parse error wrapped
                // one. Otherwise it returns the same exception.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Bit 0x1 means existingDevices_ is an ArrayList owned by this builder, and bit 0x2 means
         * the same for deviceChanges_. A clear bit means the list may be shared with a message.
         */
        private int bitField0_;

        private List<Device> existingDevices_ =
                Collections.emptyList();

        /**
         * Copy-on-write: a shared list is copied into a new ArrayList once, and the bit is set so
         * later changes happen in place.
         */
        private void ensureExistingDevicesIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                existingDevices_ = new ArrayList<Device>(existingDevices_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Stays null until a nested Device builder is requested. While it is set, it alone holds
         * the entries and existingDevices_ is null.
         */
        private RepeatedFieldBuilderV3<
                Device, Device.Builder, DeviceOrBuilder> existingDevicesBuilder_;

        /**
         * The list is wrapped so that callers cannot change it without going through methods that
         * call onChanged.
         */
        @Override
        public List<Device> getExistingDevicesList() {
            if (existingDevicesBuilder_ == null) {
                return Collections.unmodifiableList(existingDevices_);
            } else {
                return existingDevicesBuilder_.getMessageList();
            }
        }

        @Override
        public int getExistingDevicesCount() {
            if (existingDevicesBuilder_ == null) {
                return existingDevices_.size();
            } else {
                return existingDevicesBuilder_.getCount();
            }
        }

        @Override
        public Device getExistingDevices(int index) {
            if (existingDevicesBuilder_ == null) {
                return existingDevices_.get(index);
            } else {
                return existingDevicesBuilder_.getMessage(index);
            }
        }

        /**
         * Replaces the entry at an index in 0..count-1. A null value is rejected on the plain-list
         * path before the list is touched.
         */
        public Builder setExistingDevices(
                int index, Device value) {
            if (existingDevicesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingDevicesIsMutable();
                existingDevices_.set(index, value);
                onChanged();
            } else {
                existingDevicesBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * builderForValue.build() runs at this moment, so later edits to that builder do not reach
         * this list.
         */
        public Builder setExistingDevices(
                int index, Device.Builder builderForValue) {
            if (existingDevicesBuilder_ == null) {
                ensureExistingDevicesIsMutable();
                existingDevices_.set(index, builderForValue.build());
                onChanged();
            } else {
                existingDevicesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        public Builder addExistingDevices(Device value) {
            if (existingDevicesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingDevicesIsMutable();
                existingDevices_.add(value);
                onChanged();
            } else {
                existingDevicesBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * The index may be 0..count inclusive. Entries at and after it shift up by one.
         */
        public Builder addExistingDevices(
                int index, Device value) {
            if (existingDevicesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingDevicesIsMutable();
                existingDevices_.add(index, value);
                onChanged();
            } else {
                existingDevicesBuilder_.addMessage(index, value);
            }
            return this;
        }

        public Builder addExistingDevices(
                Device.Builder builderForValue) {
            if (existingDevicesBuilder_ == null) {
                ensureExistingDevicesIsMutable();
                existingDevices_.add(builderForValue.build());
                onChanged();
            } else {
                existingDevicesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        public Builder addExistingDevices(
                int index, Device.Builder builderForValue) {
            if (existingDevicesBuilder_ == null) {
                ensureExistingDevicesIsMutable();
                existingDevices_.add(index, builderForValue.build());
                onChanged();
            } else {
                existingDevicesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * Makes sure the list is owned, then appends the values in iteration order.
         */
        public Builder addAllExistingDevices(
                Iterable<? extends Device> values) {
            if (existingDevicesBuilder_ == null) {
                ensureExistingDevicesIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, existingDevices_);
                onChanged();
            } else {
                existingDevicesBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * The bit is cleared because the shared empty list is not owned by this builder.
         */
        public Builder clearExistingDevices() {
            if (existingDevicesBuilder_ == null) {
                existingDevices_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                existingDevicesBuilder_.clear();
            }
            return this;
        }

        /**
         * Entries after the index shift down by one.
         */
        public Builder removeExistingDevices(int index) {
            if (existingDevicesBuilder_ == null) {
                ensureExistingDevicesIsMutable();
                existingDevices_.remove(index);
                onChanged();
            } else {
                existingDevicesBuilder_.remove(index);
            }
            return this;
        }

        /**
         * Switches the field to builder form. The returned nested builder writes its changes back
         * into this builder.
         */
        public Device.Builder getExistingDevicesBuilder(
                int index) {
            return getExistingDevicesFieldBuilder().getBuilder(index);
        }

        @Override
        public DeviceOrBuilder getExistingDevicesOrBuilder(
                int index) {
            if (existingDevicesBuilder_ == null) {
                return existingDevices_.get(index);
            } else {
                return existingDevicesBuilder_.getMessageOrBuilder(index);
            }
        }

        @Override
        public List<? extends DeviceOrBuilder>
        getExistingDevicesOrBuilderList() {
            if (existingDevicesBuilder_ != null) {
                return existingDevicesBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(existingDevices_);
            }
        }

        /**
         * Appends a default Device and returns its builder, so the new entry can be filled in
         * place.
         */
        public Device.Builder addExistingDevicesBuilder() {
            return getExistingDevicesFieldBuilder().addBuilder(
                    Device.getDefaultInstance());
        }

        public Device.Builder addExistingDevicesBuilder(
                int index) {
            return getExistingDevicesFieldBuilder().addBuilder(
                    index, Device.getDefaultInstance());
        }

        public List<Device.Builder>
        getExistingDevicesBuilderList() {
            return getExistingDevicesFieldBuilder().getBuilderList();
        }

        /**
         * Creates the field builder from the current list. It passes the ownership bit so the
         * field builder knows whether it may change that list in place. Then it nulls the plain
         * list, so only one form holds the data.
         */
        private RepeatedFieldBuilderV3<
                Device, Device.Builder, DeviceOrBuilder>
        getExistingDevicesFieldBuilder() {
            if (existingDevicesBuilder_ == null) {
                existingDevicesBuilder_ = new RepeatedFieldBuilderV3<
                        Device, Device.Builder, DeviceOrBuilder>(
                        existingDevices_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                existingDevices_ = null;
            }
            return existingDevicesBuilder_;
        }

        private boolean hasMoreExistingDevices_;

        @Override
        public boolean getHasMoreExistingDevices() {
            return hasMoreExistingDevices_;
        }

        /**
         * onChanged tells any parent builder that this builder changed.
         */
        public Builder setHasMoreExistingDevices(boolean value) {

            hasMoreExistingDevices_ = value;
            onChanged();
            return this;
        }

        public Builder clearHasMoreExistingDevices() {

            hasMoreExistingDevices_ = false;
            onChanged();
            return this;
        }

        /**
         * Same scheme as existingDevices_, with ownership tracked by bit 0x2.
         */
        private List<DeviceChange> deviceChanges_ =
                Collections.emptyList();

        /**
         * Copy-on-write for field 3: a shared list is copied once and bit 0x2 is set.
         */
        private void ensureDeviceChangesIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                deviceChanges_ = new ArrayList<DeviceChange>(deviceChanges_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Null until a nested DeviceChange builder is requested. While set, deviceChanges_ is
         * null.
         */
        private RepeatedFieldBuilderV3<
                DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder> deviceChangesBuilder_;

        @Override
        public List<DeviceChange> getDeviceChangesList() {
            if (deviceChangesBuilder_ == null) {
                return Collections.unmodifiableList(deviceChanges_);
            } else {
                return deviceChangesBuilder_.getMessageList();
            }
        }

        @Override
        public int getDeviceChangesCount() {
            if (deviceChangesBuilder_ == null) {
                return deviceChanges_.size();
            } else {
                return deviceChangesBuilder_.getCount();
            }
        }

        @Override
        public DeviceChange getDeviceChanges(int index) {
            if (deviceChangesBuilder_ == null) {
                return deviceChanges_.get(index);
            } else {
                return deviceChangesBuilder_.getMessage(index);
            }
        }

        /**
         * Replaces the entry at an index in 0..count-1. A null value is rejected on the plain-list
         * path.
         */
        public Builder setDeviceChanges(
                int index, DeviceChange value) {
            if (deviceChangesBuilder_ == null) {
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

        public Builder setDeviceChanges(
                int index, DeviceChange.Builder builderForValue) {
            if (deviceChangesBuilder_ == null) {
                ensureDeviceChangesIsMutable();
                deviceChanges_.set(index, builderForValue.build());
                onChanged();
            } else {
                deviceChangesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * Appends to the end. A null value is rejected on the plain-list path.
         */
        public Builder addDeviceChanges(DeviceChange value) {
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
         * The index may be 0..count inclusive.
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
         * Appends each value in iteration order after making sure the list is owned.
         */
        public Builder addAllDeviceChanges(
                Iterable<? extends DeviceChange> values) {
            if (deviceChangesBuilder_ == null) {
                ensureDeviceChangesIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, deviceChanges_);
                onChanged();
            } else {
                deviceChangesBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * Goes back to the shared empty list and clears bit 0x2.
         */
        public Builder clearDeviceChanges() {
            if (deviceChangesBuilder_ == null) {
                deviceChanges_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                deviceChangesBuilder_.clear();
            }
            return this;
        }

        public Builder removeDeviceChanges(int index) {
            if (deviceChangesBuilder_ == null) {
                ensureDeviceChangesIsMutable();
                deviceChanges_.remove(index);
                onChanged();
            } else {
                deviceChangesBuilder_.remove(index);
            }
            return this;
        }

        /**
         * Switches field 3 to builder form and returns the nested builder at that index.
         */
        public DeviceChange.Builder getDeviceChangesBuilder(
                int index) {
            return getDeviceChangesFieldBuilder().getBuilder(index);
        }

        @Override
        public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
                int index) {
            if (deviceChangesBuilder_ == null) {
                return deviceChanges_.get(index);
            } else {
                return deviceChangesBuilder_.getMessageOrBuilder(index);
            }
        }

        @Override
        public List<? extends DeviceChangeOrBuilder>
        getDeviceChangesOrBuilderList() {
            if (deviceChangesBuilder_ != null) {
                return deviceChangesBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(deviceChanges_);
            }
        }

        /**
         * Appends a default DeviceChange and returns its builder to fill in.
         */
        public DeviceChange.Builder addDeviceChangesBuilder() {
            return getDeviceChangesFieldBuilder().addBuilder(
                    DeviceChange.getDefaultInstance());
        }

        public DeviceChange.Builder addDeviceChangesBuilder(
                int index) {
            return getDeviceChangesFieldBuilder().addBuilder(
                    index, DeviceChange.getDefaultInstance());
        }

        public List<DeviceChange.Builder>
        getDeviceChangesBuilderList() {
            return getDeviceChangesFieldBuilder().getBuilderList();
        }

        /**
         * Moves the current list and its ownership bit into a new field builder, then nulls the
         * plain list so the two forms never hold data at the same time.
         */
        private RepeatedFieldBuilderV3<
                DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>
        getDeviceChangesFieldBuilder() {
            if (deviceChangesBuilder_ == null) {
                deviceChangesBuilder_ = new RepeatedFieldBuilderV3<
                        DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>(
                        deviceChanges_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                deviceChanges_ = null;
            }
            return deviceChangesBuilder_;
        }

        /**
         * Only narrows the return type to Builder. Both methods are final, so subclasses cannot
         * change how unknown fields are handled.
         */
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
     * A single empty message shared by newBuilder, getDefaultInstance and the mergeFrom short-cut,
     * which compares against it by identity.
     */
    private static final WatchDevicesResponse DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new WatchDevicesResponse();
    }

    public static WatchDevicesResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every parse path ends in the private stream constructor, which builds a new message for each
     * call.
     */
    private static final Parser<WatchDevicesResponse>
            PARSER = new AbstractParser<WatchDevicesResponse>() {
        @Override
        public WatchDevicesResponse parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new WatchDevicesResponse(input, extensionRegistry);
        }
    };

    /**
     * Device and DeviceChange expose the same kind of accessor, which the stream constructor uses
     * to read embedded messages.
     */
    public static Parser<WatchDevicesResponse> parser() {
        return PARSER;
    }

    @Override
    public Parser<WatchDevicesResponse> getParserForType() {
        return PARSER;
    }

    /**
     * Returns the same shared empty instance as getDefaultInstance.
     */
    @Override
    public WatchDevicesResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
