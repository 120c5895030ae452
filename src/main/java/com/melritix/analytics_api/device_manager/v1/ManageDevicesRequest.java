/*
 * Represents a request that carries an ordered list of DeviceChange messages (field 1) and an
 * int32 ack id (field 2), and converts it to and from the protobuf wire format. Parsing goes
 * through the static PARSER into the stream constructor, which reads tags until end of input and
 * freezes the collected list in a finally block. Serialization writes each change, then the ack id
 * when it is nonzero, then any unknown fields, and caches the byte size. Messages are never
 * changed after construction. The nested Builder keeps the list either as a plain list or, once a
 * nested builder is requested, in a RepeatedFieldBuilderV3, and buildPartial hands that list to a
 * new message. The shared DEFAULT_INSTANCE seeds newBuilder and getDefaultInstance.
 */
package com.melritix.analytics_api.device_manager.v1;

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
 * Protobuf type {@code liveaction.analytics_api.device_manager.v1.ManageDevicesRequest}
 */
public  final class ManageDevicesRequest extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.device_manager.v1.ManageDevicesRequest)
        ManageDevicesRequestOrBuilder {
private static final long serialVersionUID = 0L;
    // Use ManageDevicesRequest.newBuilder() to construct.
    private ManageDevicesRequest(GeneratedMessageV3.Builder<?> builder) {
        // Used only by Builder.buildPartial; the base class takes the builder's unknown fields
        // here, and buildPartial assigns the two declared fields afterwards.
        super(builder);
    }
    private ManageDevicesRequest() {
        // Starting from the shared empty list means the getters never see null, whether the
        // instance is the default instance, a reflective new instance, or a parse that finds no
        // field 1.
        deviceChanges_ = Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // The protobuf runtime calls this to create a blank instance reflectively; it matches the
        // no-argument constructor, so the list starts empty and ackId_ starts at 0.
        return new ManageDevicesRequest();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Parses one message from the stream, and is reached only through PARSER.parsePartialFrom.
     */
    private ManageDevicesRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected at once, before any byte is read, even though the registry
        // is only needed when nested DeviceChange messages are parsed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x1 records that deviceChanges_ has been swapped from the shared empty list to a
        // fresh ArrayList, so the first field-1 record allocates and later records append.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of the input, which is how the loop normally ends.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 with the length-delimited wire type: (1 << 3) | 2 = 10.
                    // Each occurrence adds one element, so three records give a list of three in
                    // stream order.
                    case 10: {
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            deviceChanges_ = new ArrayList<DeviceChange>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        deviceChanges_.add(
                                input.readMessage(DeviceChange.parser(), extensionRegistry));
                        break;
                    }
                    // Tag 16 is field 2 as a varint: (2 << 3) | 0 = 16. If the field appears
                    // twice, the later value overwrites the earlier one.
                    case 16: {

                        ackId_ = input.readInt32();
                        break;
                    }
                    default: {
                        // Unrecognised tags are kept in unknownFields so they are written back out
                        // by writeTo. A false return, for an end-group tag, stops the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching the half-built message lets Builder.mergeFrom recover whatever fields were
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped so that callers see one exception type, still carrying
            // the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // This runs on failure too, so even a partial message holds a read-only list. The wrap
            // happens only if a list was allocated, because the empty list is already immutable.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor for this type is held in DeviceManagerProto and shared by the message and
        // the Builder.
        return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Reflection-based access such as getField and setField goes through this table.
        // ensureFieldAccessorsInitialized binds it to this class and its Builder on first use.
        return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.class, com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.Builder.class);
    }

    public static final int DEVICE_CHANGES_FIELD_NUMBER = 1;
    /**
     * Never null. It may be the same list object that a Builder or another message holds, which is
     * acceptable because it is never modified once assigned.
     */
    private List<DeviceChange> deviceChanges_;
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
     */
    @Override
    public List<DeviceChange> getDeviceChangesList() {
        // The internal list is returned as is, without copying; callers get the same read-only
        // list on each call.
        return deviceChanges_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
     */
    @Override
    public List<? extends DeviceChangeOrBuilder>
    getDeviceChangesOrBuilderList() {
        return deviceChanges_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
     */
    @Override
    public int getDeviceChangesCount() {
        return deviceChanges_.size();
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
     */
    @Override
    public DeviceChange getDeviceChanges(int index) {
        // An index outside 0..count-1 throws IndexOutOfBoundsException from List.get.
        return deviceChanges_.get(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
     */
    @Override
    public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
            int index) {
        return deviceChanges_.get(index);
    }

    public static final int ACK_ID_FIELD_NUMBER = 2;
    /**
     * Defaults to 0. Because writeTo skips a 0, a value of 0 that was set explicitly cannot be
     * told apart from one that was never set.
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
     * Cache for isInitialized: -1 means not yet checked, 1 means true, 0 means false. With no
     * required fields to check, the first call stores 1 and every call returns true.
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
            throws IOException {
        // Fields are written in field-number order. Each list element becomes its own tagged,
        // length-prefixed record, which is the same layout the parser loop reads back.
        for (int i = 0; i < deviceChanges_.size(); i++) {
            output.writeMessage(1, deviceChanges_.get(i));
        }
        // A zero ack id is omitted from the output, so the value read back is 0 again.
        if (ackId_ != 0) {
            output.writeInt32(2, ackId_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        // -1 marks the size as not yet computed. Since the message cannot change, the first result
        // is cached and returned from then on.
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < deviceChanges_.size(); i++) {
            // computeMessageSize counts the tag, the length prefix and the nested message bytes
            // for each element.
            size += CodedOutputStream
                    .computeMessageSize(1, deviceChanges_.get(i));
        }
        if (ackId_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(2, ackId_);
        }
        // Unknown fields count too, matching the final step of writeTo, so the size reported
        // equals the bytes written.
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
            // Any other type is passed to the base class comparison.
            return super.equals(obj);
        }
        ManageDevicesRequest other = (ManageDevicesRequest) obj;

        // List equality compares element by element in order, so the same changes in a different
        // order make two requests unequal.
        if (!getDeviceChangesList()
                .equals(other.getDeviceChangesList())) return false;
        if (getAckId()
                != other.getAckId()) return false;
        // Unknown fields take part, so two requests with equal known fields but different unknown
        // data are not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means the hash has not been computed yet. If the computed hash happens to be 0, it is
        // recomputed on each call, with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor keeps messages of other types with equal field values from
        // hashing alike.
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing, whereas the ack id is always mixed in, even when it is 0.
        // This stays consistent with equals, since the same fields are compared there.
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

    public static ManageDevicesRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Each byte-based overload delegates to PARSER, and malformed input surfaces as
        // InvalidProtocolBufferException.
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
        // The stream overloads go through parseWithIOException, which lets underlying I/O failures
        // reach the caller as IOException.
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
        // Reads a varint length prefix first and then exactly that many bytes, so several messages
        // can be read in turn from one stream. At end of stream it returns null rather than
        // throwing.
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
        // The default instance is equal to this class's blank state, so its toBuilder takes the
        // short path and returns an empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ManageDevicesRequest prototype) {
        // Merging applies only the prototype's non-default parts: its changes are appended, and
        // its ack id is copied only if nonzero.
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
        // The parent is notified through onChanged when this builder is edited while it is nested
        // inside an outer builder.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code liveaction.analytics_api.device_manager.v1.ManageDevicesRequest}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.device_manager.v1.ManageDevicesRequest)
            ManageDevicesRequestOrBuilder {
        /**
         * Returns the same descriptor as the message class's getDescriptor.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.class, com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.Builder.class);
        }

        // Construct using com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.newBuilder()
        private Builder() {
            // Builders start in plain-list mode unless the runtime's alwaysUseFieldBuilders flag
            // forces the nested field builder to exist at once.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When this flag is set, the field builder is created at construction, so every list
            // operation takes the field-builder branch.
            if (com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.alwaysUseFieldBuilders) {
                getDeviceChangesFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // The base class clears unknown fields; each declared field is then reset in whichever
            // storage mode is active.
            super.clear();
            if (deviceChangesBuilder_ == null) {
                deviceChanges_ = Collections.emptyList();
                // Clearing the ownership bit means the next mutation copies into a fresh ArrayList
                // instead of writing into the shared empty list.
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
            return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_descriptor;
        }

        @Override
        public com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest getDefaultInstanceForType() {
            return com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.getDefaultInstance();
        }

        @Override
        public com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest build() {
            // isInitialized on this type always returns true, so this call never throws and
            // behaves the same as buildPartial.
            com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest buildPartial() {
            // Moves the current field values into a new message. The builder stays usable
            // afterwards.
            com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest result = new com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest(this);
            int from_bitField0_ = bitField0_;
            if (deviceChangesBuilder_ == null) {
                // If the builder owns a mutable list, it is wrapped read-only and ownership is
                // dropped. The message can then keep the list, and any later edit through this
                // builder copies it first instead of changing the built message.
                if (((bitField0_ & 0x00000001) != 0)) {
                    deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                // The list is shared rather than copied. This is safe only because of the
                // ownership handoff just above.
                result.deviceChanges_ = deviceChanges_;
            } else {
                // In field-builder mode the field builder produces the list, building any nested
                // DeviceChange builders that are still open.
                result.deviceChanges_ = deviceChangesBuilder_.build();
            }
            result.ackId_ = ackId_;
            // onBuilt lets the base class know a message was built, so a later edit notifies the
            // parent again.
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
            // Same-type messages take the field-by-field merge below; any other message goes to
            // the reflective merge in the base class.
            if (other instanceof com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest) {
                return mergeFrom((com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest other) {
            // Merging the default instance cannot change anything, so it returns early, skipping
            // even the onChanged call.
            if (other == com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.getDefaultInstance()) return this;
            if (deviceChangesBuilder_ == null) {
                if (!other.deviceChanges_.isEmpty()) {
                    if (deviceChanges_.isEmpty()) {
                        // An empty builder adopts the other message's read-only list without
                        // copying. The cleared bit makes a later add copy it first. For example,
                        // after adopting three changes, a fourth addDeviceChanges copies the three
                        // into a new ArrayList and then appends.
                        deviceChanges_ = other.deviceChanges_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // Otherwise the other list is appended after this builder's elements, so
                        // the result holds this builder's changes first, then the other's.
                        ensureDeviceChangesIsMutable();
                        deviceChanges_.addAll(other.deviceChanges_);
                    }
                    onChanged();
                }
            } else {
                if (!other.deviceChanges_.isEmpty()) {
                    if (deviceChangesBuilder_.isEmpty()) {
                        // An empty field builder is thrown away so that the other list can be
                        // adopted without copying. A new field builder is created only if the
                        // runtime flag demands it.
                        deviceChangesBuilder_.dispose();
                        deviceChangesBuilder_ = null;
                        deviceChanges_ = other.deviceChanges_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        deviceChangesBuilder_ =
                                com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.alwaysUseFieldBuilders ?
                                        getDeviceChangesFieldBuilder() : null;
                    } else {
                        // A non-empty field builder appends the other message's elements after its
                        // own.
                        deviceChangesBuilder_.addAllMessages(other.deviceChanges_);
                    }
                }
            }
            // A zero ack id in the other message never clears a value here. If this builder holds
            // 7, merging 0 keeps 7, while merging 5 gives 5.
            if (other.getAckId() != 0) {
                setAckId(other.getAckId());
            }
            // Unknown fields from both messages are combined, keeping data this code does not
            // recognise.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // This type has no required fields, so a builder is always ready to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest parsedMessage = null;
            try {
                // The whole message is parsed first and only then merged into this builder, so a
                // successful parse changes the builder in one step.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the partial message attached to the exception is recovered.
                // The finally block merges it before the exception is rethrown, so the builder
                // keeps the fields read before the failure.
                parsedMessage = (com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Bit 0x1 records that deviceChanges_ is an ArrayList owned by this builder and can be
         * changed in place.
         */
        private int bitField0_;

        private List<DeviceChange> deviceChanges_ =
                Collections.emptyList();
        /**
         * Copy-on-write: the list is copied into a new ArrayList the first time it is mutated
         * while it is shared. Later calls find the bit set and do nothing.
         */
        private void ensureDeviceChangesIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                deviceChanges_ = new ArrayList<DeviceChange>(deviceChanges_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null until a nested builder is requested. Once it is created, deviceChanges_ is set to
         * null and every list operation goes through this object for the rest of the builder's
         * life.
         */
        private RepeatedFieldBuilderV3<
                DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder> deviceChangesBuilder_;

        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        @Override
        public List<DeviceChange> getDeviceChangesList() {
            if (deviceChangesBuilder_ == null) {
                // Gives a read-only view, so callers cannot change the builder's list around the
                // ownership bit.
                return Collections.unmodifiableList(deviceChanges_);
            } else {
                return deviceChangesBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        @Override
        public int getDeviceChangesCount() {
            if (deviceChangesBuilder_ == null) {
                return deviceChanges_.size();
            } else {
                return deviceChangesBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        @Override
        public DeviceChange getDeviceChanges(int index) {
            if (deviceChangesBuilder_ == null) {
                return deviceChanges_.get(index);
            } else {
                return deviceChangesBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public Builder setDeviceChanges(
                int index, DeviceChange value) {
            if (deviceChangesBuilder_ == null) {
                // In plain-list mode nulls are rejected here, before the list is copied or
                // changed.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDeviceChangesIsMutable();
                // Replaces the element at an existing index. An index outside 0..count-1 throws
                // IndexOutOfBoundsException, and the list has already been copied by then.
                deviceChanges_.set(index, value);
                onChanged();
            } else {
                deviceChangesBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public Builder setDeviceChanges(
                int index, DeviceChange.Builder builderForValue) {
            if (deviceChangesBuilder_ == null) {
                ensureDeviceChangesIsMutable();
                // The builder's value is built once, at the time of this call. Later edits to that
                // builder are not reflected in this list.
                deviceChanges_.set(index, builderForValue.build());
                onChanged();
            } else {
                deviceChangesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public Builder addDeviceChanges(DeviceChange value) {
            if (deviceChangesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDeviceChangesIsMutable();
                // Appends at the end of the list, after any elements that were already there.
                deviceChanges_.add(value);
                onChanged();
            } else {
                deviceChangesBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public Builder addDeviceChanges(
                int index, DeviceChange value) {
            if (deviceChangesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDeviceChangesIsMutable();
                // Inserts at the index and shifts later elements right. An index equal to the
                // count appends.
                deviceChanges_.add(index, value);
                onChanged();
            } else {
                deviceChangesBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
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
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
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
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public Builder addAllDeviceChanges(
                Iterable<? extends DeviceChange> values) {
            if (deviceChangesBuilder_ == null) {
                ensureDeviceChangesIsMutable();
                // Appends every element of the iterable in iteration order after the existing
                // ones.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, deviceChanges_);
                onChanged();
            } else {
                deviceChangesBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public Builder clearDeviceChanges() {
            if (deviceChangesBuilder_ == null) {
                // Dropping to the shared empty list, rather than clearing in place, keeps any list
                // that an earlier built message still holds from being changed.
                deviceChanges_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                deviceChangesBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public Builder removeDeviceChanges(int index) {
            if (deviceChangesBuilder_ == null) {
                ensureDeviceChangesIsMutable();
                // Removes the element at the index and shifts later elements left. An invalid
                // index throws after the copy-on-write step.
                deviceChanges_.remove(index);
                onChanged();
            } else {
                deviceChangesBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public DeviceChange.Builder getDeviceChangesBuilder(
                int index) {
            // Switches this builder to field-builder mode for good. Edits made through the
            // returned builder show up in this builder's list and in later builds.
            return getDeviceChangesFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        @Override
        public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
                int index) {
            if (deviceChangesBuilder_ == null) {
                return deviceChanges_.get(index);  } else {
                return deviceChangesBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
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
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public DeviceChange.Builder addDeviceChangesBuilder() {
            // Appends a DeviceChange with default values and returns its builder, so the caller
            // can fill it in place.
            return getDeviceChangesFieldBuilder().addBuilder(
                    DeviceChange.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public DeviceChange.Builder addDeviceChangesBuilder(
                int index) {
            return getDeviceChangesFieldBuilder().addBuilder(
                    index, DeviceChange.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 1;</code>
         */
        public List<DeviceChange.Builder>
        getDeviceChangesBuilderList() {
            // Forces field-builder mode. The returned list reflects the nested builders in their
            // current order.
            return getDeviceChangesFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>
        getDeviceChangesFieldBuilder() {
            if (deviceChangesBuilder_ == null) {
                // Takes over the current list along with its ownership flag. When the flag is
                // clear, the field builder must copy the list before changing it, which protects a
                // list shared with a built message. isClean tells it whether the parent needs a
                // change notification.
                deviceChangesBuilder_ = new RepeatedFieldBuilderV3<
                        DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>(
                        deviceChanges_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                // Nulling the plain list makes any branch that tests deviceChangesBuilder_ == null
                // the only path that touches it, so the two storage modes can never both be live.
                deviceChanges_ = null;
            }
            return deviceChangesBuilder_;
        }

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
            
            // Any int is accepted, including 0 and negatives. Setting 0 has the same effect on the
            // output as clearAckId, because writeTo omits a zero.
            ackId_ = value;
            // Marks the builder as changed and notifies a parent builder, if there is one.
            onChanged();
            return this;
        }
        /**
         * <code>int32 ack_id = 2;</code>
         */
        public Builder clearAckId() {
            
            // Restores the default of 0, so the field is not written by writeTo.
            ackId_ = 0;
            onChanged();
            return this;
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

        // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.device_manager.v1.ManageDevicesRequest)
    }

    // @@protoc_insertion_point(class_scope:liveaction.analytics_api.device_manager.v1.ManageDevicesRequest)
    private static final com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest DEFAULT_INSTANCE;
    static {
        // The default instance holds an empty list and an ack id of 0, and is shared by every
        // caller.
        DEFAULT_INSTANCE = new com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest();
    }

    public static com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<ManageDevicesRequest>
            PARSER = new AbstractParser<ManageDevicesRequest>() {
        @Override
        public ManageDevicesRequest parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new ManageDevicesRequest(input, extensionRegistry);
        }
    };

    public static Parser<ManageDevicesRequest> parser() {
        // Exposes the same single parser that the static parseFrom methods and Builder.mergeFrom
        // use.
        return PARSER;
    }

    @Override
    public Parser<ManageDevicesRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
