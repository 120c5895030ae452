/*
 * Immutable protobuf message with two repeated message fields, existing_custom_applications (1)
 * and custom_application_changes (3), and one bool, has_more_existing_custom_applications (2),
 * plus a Builder that assembles it. Every static parseFrom overload goes through PARSER to the
 * private stream constructor, which reads tags in a loop, while writeTo and getSerializedSize emit
 * and measure the same fields in field-number order. The Builder keeps each list either as a
 * copy-on-write list guarded by a bit in bitField0_ or, once a nested builder is requested, inside
 * a RepeatedFieldBuilderV3. buildPartial then hands the current lists to a new message.
 * DEFAULT_INSTANCE, holding empty lists and false, seeds every newBuilder call.
 */
package com.melritix.analytics_api.custom_application_manager.v1;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse}
 */
public final class WatchCustomApplicationsResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse)
        WatchCustomApplicationsResponseOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use WatchCustomApplicationsResponse.newBuilder() to construct.
    private WatchCustomApplicationsResponse(GeneratedMessageV3.Builder<?> builder) {
        // The base constructor takes the builder's unknown fields. buildPartial then assigns the
        // three field values straight onto the new object, so this constructor sets none of them
        // itself.
        super(builder);
    }
    private WatchCustomApplicationsResponse() {
        // Both lists start as the shared immutable empty list, so the default instance and a
        // message parsed from zero bytes report a count of 0 instead of holding null.
        existingCustomApplications_ = Collections.emptyList();
        customApplicationChanges_ = Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // The protobuf runtime calls this when it needs a fresh empty message of this type. The
        // returned object has the same empty lists and false flag as DEFAULT_INSTANCE.
        return new WatchCustomApplicationsResponse();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Holds fields read from the wire whose tags this type does not know. writeTo writes them
        // back unchanged, so they survive a parse and reserialize round trip.
        return this.unknownFields;
    }
    private WatchCustomApplicationsResponse(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Running the no-argument constructor first gives both lists their empty default, which
        // stays in place unless a matching tag is read.
        this();
        // A null registry is rejected before any input is consumed. Callers without extensions
        // pass an empty registry instead.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x1 records that existingCustomApplications_ has been replaced by a fresh ArrayList
        // and bit 0x2 does the same for customApplicationChanges_. The finally block uses these
        // bits to know which lists to freeze.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 once the input is exhausted, which ends the loop. Each nonzero
                // tag packs the field number and wire type as number * 8 + type.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 with wire type 2 (1 * 8 + 2), meaning a length-prefixed
                    // CustomApplication. Each occurrence appends one element, so repeated entries
                    // keep their wire order.
                    case 10: {
                        // The ArrayList is allocated only on the first element. A message with no
                        // field-1 entries keeps the shared empty list and allocates nothing.
                        if (((mutable_bitField0_ & 0x00000001) == 0)) {
                            existingCustomApplications_ = new ArrayList<CustomApplication>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        existingCustomApplications_.add(
                                input.readMessage(CustomApplication.parser(), extensionRegistry));
                        break;
                    }
                    case 16: {

                        // Tag 16 is field 2 with wire type 0 (2 * 8 + 0), a varint bool. If the
                        // field appears more than once, the last value read wins.
                        hasMoreExistingCustomApplications_ = input.readBool();
                        break;
                    }
                    // Tag 26 is field 3 with wire type 2 (3 * 8 + 2), a length-prefixed
                    // CustomApplicationChange, appended in the same way as field 1.
                    case 26: {
                        if (((mutable_bitField0_ & 0x00000002) == 0)) {
                            customApplicationChanges_ = new ArrayList<CustomApplicationChange>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        customApplicationChanges_.add(
                                input.readMessage(CustomApplicationChange.parser(), extensionRegistry));
                        break;
                    }
                    default: {
                        // Any other tag is stored in unknownFields. parseUnknownField returns
                        // false on an end-group tag, which also stops the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception, so a caller such as
            // Builder.mergeFrom can still merge whatever was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped into the protobuf exception type so every caller
            // handles one exception kind, again carrying the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // This runs on success and on failure alike, so even a partial message never exposes a
            // mutable list. Lists that were never allocated are already immutable and are left
            // alone.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                existingCustomApplications_ = Collections.unmodifiableList(existingCustomApplications_);
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                customApplicationChanges_ = Collections.unmodifiableList(customApplicationChanges_);
            }
            // The collected unknown fields are fixed into an immutable set at the same point, so
            // the object is complete before it escapes through either path.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        // Returns the schema descriptor for this message type, held by
        // CustomApplicationManagerProto. Reflection and the accessor table rely on it.
        return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The accessor table lets reflective calls such as setField and getField reach the typed
        // accessors below. ensureFieldAccessorsInitialized binds it to this class and its Builder
        // on first use.
        return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        WatchCustomApplicationsResponse.class, WatchCustomApplicationsResponse.Builder.class);
    }

    /**
     * The field-number constants match the tags handled in the parsing loop and are mixed into
     * hashCode to tell fields apart.
     */
    public static final int EXISTING_CUSTOM_APPLICATIONS_FIELD_NUMBER = 1;
    /**
     * Never null in a message. It is either an empty list, a list frozen by the parser or
     * buildPartial, or a list shared from another message, so it is read-only.
     */
    private List<CustomApplication> existingCustomApplications_;
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
     */
    @Override
    public List<CustomApplication> getExistingCustomApplicationsList() {
        // Returns the internal list itself without copying. Callers cannot modify it because it is
        // read-only.
        return existingCustomApplications_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
     */
    @Override
    public List<? extends CustomApplicationOrBuilder>
    getExistingCustomApplicationsOrBuilderList() {
        // The same list object serves as the OrBuilder view, since each element is a built message
        // and also implements CustomApplicationOrBuilder.
        return existingCustomApplications_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
     */
    @Override
    public int getExistingCustomApplicationsCount() {
        return existingCustomApplications_.size();
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
     */
    @Override
    public CustomApplication getExistingCustomApplications(int index) {
        // get throws IndexOutOfBoundsException for an index outside 0 to count minus 1. There is
        // no default value for a missing index.
        return existingCustomApplications_.get(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
     */
    @Override
    public CustomApplicationOrBuilder getExistingCustomApplicationsOrBuilder(
            int index) {
        return existingCustomApplications_.get(index);
    }

    public static final int HAS_MORE_EXISTING_CUSTOM_APPLICATIONS_FIELD_NUMBER = 2;
    /**
     * Defaults to false, and false is never written to the wire, so an absent field and an
     * explicit false read back the same.
     */
    private boolean hasMoreExistingCustomApplications_;
    /**
     * <code>bool has_more_existing_custom_applications = 2;</code>
     */
    @Override
    public boolean getHasMoreExistingCustomApplications() {
        return hasMoreExistingCustomApplications_;
    }

    public static final int CUSTOM_APPLICATION_CHANGES_FIELD_NUMBER = 3;
    /**
     * Same ownership rules as existingCustomApplications_: never null and read-only once the
     * message exists.
     */
    private List<CustomApplicationChange> customApplicationChanges_;
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
     */
    @Override
    public List<CustomApplicationChange> getCustomApplicationChangesList() {
        return customApplicationChanges_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
     */
    @Override
    public List<? extends CustomApplicationChangeOrBuilder>
    getCustomApplicationChangesOrBuilderList() {
        return customApplicationChanges_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
     */
    @Override
    public int getCustomApplicationChangesCount() {
        return customApplicationChanges_.size();
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
     */
    @Override
    public CustomApplicationChange getCustomApplicationChanges(int index) {
        return customApplicationChanges_.get(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
     */
    @Override
    public CustomApplicationChangeOrBuilder getCustomApplicationChangesOrBuilder(
            int index) {
        return customApplicationChanges_.get(index);
    }

    /**
     * Caches the result of isInitialized. The value -1 means not yet computed, 1 means initialized
     * and 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // This type has nothing to verify, so the first call stores 1 and every later call returns
        // true through the cached branch.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in number order: every field-1 element, then the bool, then every
        // field-3 element, each element as a length-prefixed submessage.
        for (int i = 0; i < existingCustomApplications_.size(); i++) {
            output.writeMessage(1, existingCustomApplications_.get(i));
        }
        // Only true is written, so a message whose bool is false and whose lists are empty
        // serializes to no bytes apart from any unknown fields.
        if (hasMoreExistingCustomApplications_ != false) {
            output.writeBool(2, hasMoreExistingCustomApplications_);
        }
        for (int i = 0; i < customApplicationChanges_.size(); i++) {
            output.writeMessage(3, customApplicationChanges_.get(i));
        }
        // Unknown fields go last, in the same form they were read, so the output keeps them after
        // a round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call. The message cannot change after construction,
        // so the cached total stays valid.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < existingCustomApplications_.size(); i++) {
            // Each element costs its tag, a varint length prefix and its body. For example, a
            // 5-byte CustomApplication adds 1 + 1 + 5 = 7 bytes.
            size += CodedOutputStream
                    .computeMessageSize(1, existingCustomApplications_.get(i));
        }
        if (hasMoreExistingCustomApplications_ != false) {
            // A true bool adds 2 bytes: one byte for tag 16 and one byte for the value.
            size += CodedOutputStream
                    .computeBoolSize(2, hasMoreExistingCustomApplications_);
        }
        for (int i = 0; i < customApplicationChanges_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, customApplicationChanges_.get(i));
        }
        // The size of the unknown fields is added so the total matches exactly what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity is checked first as a cheap path before comparing each field.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WatchCustomApplicationsResponse)) {
            // Objects that are not this class are compared by the base message equality, which
            // works from descriptors and field values.
            return super.equals(obj);
        }
        WatchCustomApplicationsResponse other = (WatchCustomApplicationsResponse) obj;

        // List equality compares element by element in order, so the same elements in a different
        // order make the messages unequal.
        if (!getExistingCustomApplicationsList()
                .equals(other.getExistingCustomApplicationsList())) return false;
        if (getHasMoreExistingCustomApplications()
                != other.getHasMoreExistingCustomApplications()) return false;
        if (!getCustomApplicationChangesList()
                .equals(other.getCustomApplicationChangesList())) return false;
        // Unknown fields count toward equality, so two messages with equal known fields but
        // different unrecognized data are not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A stored 0 means the hash has not been computed yet. The message is immutable, so a
        // computed value can be reused.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor hash is mixed in first, so messages of different types with the same
        // field values are unlikely to collide.
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing. A non-empty one mixes in its field number with multiplier 37
        // and then the list hash with multiplier 53, which keeps equal lists in different fields
        // apart.
        if (getExistingCustomApplicationsCount() > 0) {
            hash = (37 * hash) + EXISTING_CUSTOM_APPLICATIONS_FIELD_NUMBER;
            hash = (53 * hash) + getExistingCustomApplicationsList().hashCode();
        }
        // The bool is always mixed in, empty or not. Internal.hashBoolean gives fixed distinct
        // values for true and false.
        hash = (37 * hash) + HAS_MORE_EXISTING_CUSTOM_APPLICATIONS_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getHasMoreExistingCustomApplications());
        if (getCustomApplicationChangesCount() > 0) {
            hash = (37 * hash) + CUSTOM_APPLICATION_CHANGES_FIELD_NUMBER;
            hash = (53 * hash) + getCustomApplicationChangesList().hashCode();
        }
        // Unknown fields are mixed in last, matching their part in equals, so equal messages
        // always hash equally.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static WatchCustomApplicationsResponse parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        // The in-memory overloads for ByteBuffer, ByteString and byte[] all go through PARSER to
        // the stream constructor. Malformed data raises InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
    }
    public static WatchCustomApplicationsResponse parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static WatchCustomApplicationsResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static WatchCustomApplicationsResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static WatchCustomApplicationsResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static WatchCustomApplicationsResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static WatchCustomApplicationsResponse parseFrom(InputStream input)
            throws IOException {
        // The stream overloads use parseWithIOException, which passes plain I/O errors out as
        // IOException instead of the wrapped protobuf exception.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static WatchCustomApplicationsResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static WatchCustomApplicationsResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        // The delimited form first reads a varint byte count and then parses exactly that many
        // bytes. This allows several messages to be read in turn from one stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static WatchCustomApplicationsResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static WatchCustomApplicationsResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        // A CodedInputStream is parsed from its current position, with the same I/O error handling
        // as the InputStream overloads.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static WatchCustomApplicationsResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Returns an empty builder, the same as newBuilder.
     */
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // Starting from DEFAULT_INSTANCE takes the toBuilder shortcut below and gives an empty
        // Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(WatchCustomApplicationsResponse prototype) {
        // Copies the prototype's fields into a fresh builder through mergeFrom, so later edits to
        // the builder do not affect the prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so a bare Builder is returned. Any other
        // message is merged in, and its lists are shared until the builder first modifies them.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder made with a parent reports its changes through onChanged to that enclosing
        // builder, which is how nested message fields stay in sync.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse)
            WatchCustomApplicationsResponseOrBuilder {
        /**
         * Same descriptor as the message's. The Builder keeps every list either as a plain list or
         * inside a field builder, and each accessor below checks which of the two is in use.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the shared accessor table to both classes, so reflective edits on the Builder
            // reach these typed setters.
            return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            WatchCustomApplicationsResponse.class, WatchCustomApplicationsResponse.Builder.class);
        }

        // Construct using com.melritix.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse.newBuilder()
        private Builder() {
            // Field builders are normally created lazily. The global alwaysUseFieldBuilders flag
            // switches to creating them eagerly.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // The parent is stored by the base class and later passed to each field builder
            // through getParentForChildren.
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the flag is set, both lists are moved into field builders at once, so every
            // accessor takes the field-builder branch.
            if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                getExistingCustomApplicationsFieldBuilder();
                getCustomApplicationChangesFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // The base clear resets unknown fields. Each list is then reset in whichever storage
            // mode it is in, and the bool returns to false.
            super.clear();
            // In plain-list mode the list goes back to the shared empty list and bit 0x1 is
            // cleared, so the next write makes a new private copy.
            if (existingCustomApplicationsBuilder_ == null) {
                existingCustomApplications_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                // In field-builder mode the builder object is kept and emptied, so nested builders
                // handed out earlier belong to a cleared list.
                existingCustomApplicationsBuilder_.clear();
            }
            hasMoreExistingCustomApplications_ = false;

            if (customApplicationChangesBuilder_ == null) {
                customApplicationChanges_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                customApplicationChangesBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_descriptor;
        }

        @Override
        public WatchCustomApplicationsResponse getDefaultInstanceForType() {
            // The default instance is the empty message of this type, used by the runtime as a
            // template.
            return WatchCustomApplicationsResponse.getDefaultInstance();
        }

        @Override
        public WatchCustomApplicationsResponse build() {
            // build differs from buildPartial only by the isInitialized check, which always passes
            // for this type, so build never throws here.
            WatchCustomApplicationsResponse result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public WatchCustomApplicationsResponse buildPartial() {
            // The builder constructor copies unknown fields. Each field is then moved across by
            // hand.
            WatchCustomApplicationsResponse result = new WatchCustomApplicationsResponse(this);
            int from_bitField0_ = bitField0_;
            if (existingCustomApplicationsBuilder_ == null) {
                // If the builder owns a mutable list, it is frozen and its ownership bit cleared
                // before being shared with the result. A later edit to the builder therefore
                // copies first instead of changing the built message.
                if (((bitField0_ & 0x00000001) != 0)) {
                    existingCustomApplications_ = Collections.unmodifiableList(existingCustomApplications_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.existingCustomApplications_ = existingCustomApplications_;
            } else {
                // In field-builder mode the field builder produces the list of built elements for
                // the result.
                result.existingCustomApplications_ = existingCustomApplicationsBuilder_.build();
            }
            // The bool is a plain value and is copied across directly.
            result.hasMoreExistingCustomApplications_ = hasMoreExistingCustomApplications_;
            if (customApplicationChangesBuilder_ == null) {
                // Same freeze-and-release step for field 3, under bit 0x2.
                if (((bitField0_ & 0x00000002) != 0)) {
                    customApplicationChanges_ = Collections.unmodifiableList(customApplicationChanges_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.customApplicationChanges_ = customApplicationChanges_;
            } else {
                result.customApplicationChanges_ = customApplicationChangesBuilder_.build();
            }
            // onBuilt tells the base builder that a message was produced, which affects how it
            // reports later changes to a parent.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // The base clone copies the builder's state. The cast only narrows the return type to
            // this Builder.
            return (Builder) super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // The reflective setters and clearers delegate to the base class, which finds the
            // typed accessor through the field accessor table. The cast only narrows the return
            // type for chaining.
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
            // A message of this exact type takes the typed merge. Any other message is merged
            // reflectively by the base class.
            if (other instanceof WatchCustomApplicationsResponse) {
                return mergeFrom((WatchCustomApplicationsResponse)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(WatchCustomApplicationsResponse other) {
            // Merging the default instance is a no-op, since it has no fields set.
            if (other == WatchCustomApplicationsResponse.getDefaultInstance()) return this;
            if (existingCustomApplicationsBuilder_ == null) {
                // An empty incoming list changes nothing, so repeated fields are appended rather
                // than replaced.
                if (!other.existingCustomApplications_.isEmpty()) {
                    if (existingCustomApplications_.isEmpty()) {
                        // When this builder's list is empty, the other message's read-only list is
                        // shared instead of copied. Clearing bit 0x1 makes the next edit take a
                        // private copy.
                        existingCustomApplications_ = other.existingCustomApplications_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // Otherwise a private mutable copy is ensured first, and the incoming
                        // elements are appended after the existing ones. For example, 2 existing
                        // plus 3 incoming gives 5 elements in that order.
                        ensureExistingCustomApplicationsIsMutable();
                        existingCustomApplications_.addAll(other.existingCustomApplications_);
                    }
                    onChanged();
                }
            } else {
                if (!other.existingCustomApplications_.isEmpty()) {
                    // An empty field builder is thrown away so the incoming list can be shared
                    // without copying. The field builder is rebuilt only when the global flag
                    // demands it.
                    if (existingCustomApplicationsBuilder_.isEmpty()) {
                        existingCustomApplicationsBuilder_.dispose();
                        existingCustomApplicationsBuilder_ = null;
                        existingCustomApplications_ = other.existingCustomApplications_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        existingCustomApplicationsBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders ?
                                        getExistingCustomApplicationsFieldBuilder() : null;
                    } else {
                        // A non-empty field builder appends the incoming messages after its
                        // current ones.
                        existingCustomApplicationsBuilder_.addAllMessages(other.existingCustomApplications_);
                    }
                }
            }
            // A false incoming bool is skipped, so merging can set the flag to true but never
            // clears a true already present.
            if (other.getHasMoreExistingCustomApplications() != false) {
                setHasMoreExistingCustomApplications(other.getHasMoreExistingCustomApplications());
            }
            // Field 3 is merged with the same share-or-append rules as field 1, under bit 0x2.
            if (customApplicationChangesBuilder_ == null) {
                if (!other.customApplicationChanges_.isEmpty()) {
                    if (customApplicationChanges_.isEmpty()) {
                        customApplicationChanges_ = other.customApplicationChanges_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureCustomApplicationChangesIsMutable();
                        customApplicationChanges_.addAll(other.customApplicationChanges_);
                    }
                    onChanged();
                }
            } else {
                if (!other.customApplicationChanges_.isEmpty()) {
                    if (customApplicationChangesBuilder_.isEmpty()) {
                        customApplicationChangesBuilder_.dispose();
                        customApplicationChangesBuilder_ = null;
                        customApplicationChanges_ = other.customApplicationChanges_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        customApplicationChangesBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders ?
                                        getCustomApplicationChangesFieldBuilder() : null;
                    } else {
                        customApplicationChangesBuilder_.addAllMessages(other.customApplicationChanges_);
                    }
                }
            }
            // Unknown fields are merged after the known ones. The final onChanged notifies a
            // parent even if only unknown fields changed.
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
            WatchCustomApplicationsResponse parsedMessage = null;
            try {
                // Parses a whole separate message first instead of writing into this builder field
                // by field.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, whatever was read before the failure is taken from the
                // exception. unwrapIOException rethrows the original IOException if one caused it.
                parsedMessage = (WatchCustomApplicationsResponse) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                // The finally block merges the parsed or partial message in both cases, so data
                // read before an error is kept even though the exception still propagates.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Bit 0x1 set means existingCustomApplications_ is a private ArrayList this builder may
         * modify. Bit 0x2 means the same for customApplicationChanges_. A cleared bit means the
         * list may be shared and must be copied before any write.
         */
        private int bitField0_;

        private List<CustomApplication> existingCustomApplications_ =
                Collections.emptyList();
        /**
         * Copy-on-write: a shared or empty list is copied into a new ArrayList only once, and
         * later edits reuse the copy until the bit is cleared again.
         */
        private void ensureExistingCustomApplicationsIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                existingCustomApplications_ = new ArrayList<CustomApplication>(existingCustomApplications_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null until a nested builder is requested. Once set, it holds the elements and
         * existingCustomApplications_ is null, so every accessor must check this field first.
         */
        private RepeatedFieldBuilderV3<
                CustomApplication, CustomApplication.Builder, CustomApplicationOrBuilder> existingCustomApplicationsBuilder_;

        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        @Override
        public List<CustomApplication> getExistingCustomApplicationsList() {
            if (existingCustomApplicationsBuilder_ == null) {
                // A read-only view is returned so callers cannot change the builder's list without
                // going through the setters.
                return Collections.unmodifiableList(existingCustomApplications_);
            } else {
                // In field-builder mode the list comes from the field builder, which builds any
                // elements still being edited through nested builders.
                return existingCustomApplicationsBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        @Override
        public int getExistingCustomApplicationsCount() {
            if (existingCustomApplicationsBuilder_ == null) {
                return existingCustomApplications_.size();
            } else {
                return existingCustomApplicationsBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        @Override
        public CustomApplication getExistingCustomApplications(int index) {
            if (existingCustomApplicationsBuilder_ == null) {
                // get throws IndexOutOfBoundsException for an index outside the current count in
                // either mode.
                return existingCustomApplications_.get(index);
            } else {
                return existingCustomApplicationsBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder setExistingCustomApplications(
                int index, CustomApplication value) {
            if (existingCustomApplicationsBuilder_ == null) {
                // Null elements are refused in plain-list mode before the list is copied, so a
                // rejected call leaves the builder unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingCustomApplicationsIsMutable();
                // set replaces the element at an index that already exists and does not grow the
                // list.
                existingCustomApplications_.set(index, value);
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder setExistingCustomApplications(
                int index, CustomApplication.Builder builderForValue) {
            if (existingCustomApplicationsBuilder_ == null) {
                ensureExistingCustomApplicationsIsMutable();
                // The supplied builder is built once at call time, so later edits to that builder
                // do not reach this list.
                existingCustomApplications_.set(index, builderForValue.build());
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder addExistingCustomApplications(CustomApplication value) {
            if (existingCustomApplicationsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingCustomApplicationsIsMutable();
                // Appends to the end of the private copy. onChanged then notifies any parent
                // builder.
                existingCustomApplications_.add(value);
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder addExistingCustomApplications(
                int index, CustomApplication value) {
            if (existingCustomApplicationsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingCustomApplicationsIsMutable();
                // Inserting at an index shifts the element there and all later ones one place to
                // the right. For example, inserting at 0 into [a, b] gives [new, a, b].
                existingCustomApplications_.add(index, value);
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder addExistingCustomApplications(
                CustomApplication.Builder builderForValue) {
            if (existingCustomApplicationsBuilder_ == null) {
                ensureExistingCustomApplicationsIsMutable();
                // The builder argument is built at call time, the same snapshot rule as the set
                // overload.
                existingCustomApplications_.add(builderForValue.build());
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder addExistingCustomApplications(
                int index, CustomApplication.Builder builderForValue) {
            if (existingCustomApplicationsBuilder_ == null) {
                ensureExistingCustomApplicationsIsMutable();
                existingCustomApplications_.add(index, builderForValue.build());
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder addAllExistingCustomApplications(
                Iterable<? extends CustomApplication> values) {
            if (existingCustomApplicationsBuilder_ == null) {
                ensureExistingCustomApplicationsIsMutable();
                // The library helper appends every element of values to the private copy in
                // iteration order.
                AbstractMessageLite.Builder.addAll(
                        values, existingCustomApplications_);
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder clearExistingCustomApplications() {
            if (existingCustomApplicationsBuilder_ == null) {
                // Clearing swaps in the shared empty list and drops the ownership bit, instead of
                // emptying a list that might be shared.
                existingCustomApplications_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public Builder removeExistingCustomApplications(int index) {
            if (existingCustomApplicationsBuilder_ == null) {
                ensureExistingCustomApplicationsIsMutable();
                // Removing shifts later elements one place left. An index outside the current
                // count throws IndexOutOfBoundsException.
                existingCustomApplications_.remove(index);
                onChanged();
            } else {
                existingCustomApplicationsBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public CustomApplication.Builder getExistingCustomApplicationsBuilder(
                int index) {
            // Asking for a nested builder switches this field into field-builder mode for good.
            // Edits made through the returned builder show up in the list this builder produces.
            return getExistingCustomApplicationsFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        @Override
        public CustomApplicationOrBuilder getExistingCustomApplicationsOrBuilder(
                int index) {
            if (existingCustomApplicationsBuilder_ == null) {
                // Plain-list elements are built messages and serve as their own OrBuilder views.
                // In field-builder mode an element may still be a live nested builder.
                return existingCustomApplications_.get(index);  } else {
                return existingCustomApplicationsBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        @Override
        public List<? extends CustomApplicationOrBuilder>
        getExistingCustomApplicationsOrBuilderList() {
            if (existingCustomApplicationsBuilder_ != null) {
                // The field builder's view reflects elements that are still being edited, not only
                // built messages.
                return existingCustomApplicationsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(existingCustomApplications_);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public CustomApplication.Builder addExistingCustomApplicationsBuilder() {
            // Appends a new default CustomApplication and returns its builder for editing in
            // place.
            return getExistingCustomApplicationsFieldBuilder().addBuilder(
                    CustomApplication.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public CustomApplication.Builder addExistingCustomApplicationsBuilder(
                int index) {
            // Inserts a default element at the index, shifting later elements right, and returns
            // its builder.
            return getExistingCustomApplicationsFieldBuilder().addBuilder(
                    index, CustomApplication.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplication existing_custom_applications = 1;</code>
         */
        public List<CustomApplication.Builder>
        getExistingCustomApplicationsBuilderList() {
            // Switches to field-builder mode and returns one nested builder per element.
            return getExistingCustomApplicationsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                CustomApplication, CustomApplication.Builder, CustomApplicationOrBuilder>
        getExistingCustomApplicationsFieldBuilder() {
            if (existingCustomApplicationsBuilder_ == null) {
                // The current list moves into the new field builder. The bit tells it whether it
                // owns the list or must copy before writing, and the parent and isClean values let
                // it report changes upward.
                existingCustomApplicationsBuilder_ = new RepeatedFieldBuilderV3<
                        CustomApplication, CustomApplication.Builder, CustomApplicationOrBuilder>(
                        existingCustomApplications_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                // The plain list is dropped after the hand-over, so the field builder is the only
                // holder of the elements from then on.
                existingCustomApplications_ = null;
            }
            return existingCustomApplicationsBuilder_;
        }

        private boolean hasMoreExistingCustomApplications_;
        /**
         * <code>bool has_more_existing_custom_applications = 2;</code>
         */
        @Override
        public boolean getHasMoreExistingCustomApplications() {
            // The bool is a plain field in both modes. Only the lists have two storage forms.
            return hasMoreExistingCustomApplications_;
        }
        /**
         * <code>bool has_more_existing_custom_applications = 2;</code>
         */
        public Builder setHasMoreExistingCustomApplications(boolean value) {

            // Any value is accepted. onChanged lets an enclosing builder see the edit.
            hasMoreExistingCustomApplications_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>bool has_more_existing_custom_applications = 2;</code>
         */
        public Builder clearHasMoreExistingCustomApplications() {

            // Resets to false, the value that writeTo leaves off the wire.
            hasMoreExistingCustomApplications_ = false;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared empty list. Bit 0x2 of bitField0_ tells whether this builder owns a
         * private copy.
         */
        private List<CustomApplicationChange> customApplicationChanges_ =
                Collections.emptyList();
        /**
         * Same copy-on-write rule as field 1, keyed on bit 0x2.
         */
        private void ensureCustomApplicationChangesIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                customApplicationChanges_ = new ArrayList<CustomApplicationChange>(customApplicationChanges_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Null until a nested builder for field 3 is requested. Once set,
         * customApplicationChanges_ is null and all accessors go through it.
         */
        private RepeatedFieldBuilderV3<
                CustomApplicationChange, CustomApplicationChange.Builder, CustomApplicationChangeOrBuilder> customApplicationChangesBuilder_;

        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        @Override
        public List<CustomApplicationChange> getCustomApplicationChangesList() {
            if (customApplicationChangesBuilder_ == null) {
                // Returns a read-only view of the plain list. In field-builder mode the field
                // builder supplies the list instead.
                return Collections.unmodifiableList(customApplicationChanges_);
            } else {
                return customApplicationChangesBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        @Override
        public int getCustomApplicationChangesCount() {
            if (customApplicationChangesBuilder_ == null) {
                return customApplicationChanges_.size();
            } else {
                return customApplicationChangesBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        @Override
        public CustomApplicationChange getCustomApplicationChanges(int index) {
            if (customApplicationChangesBuilder_ == null) {
                // Index rules match field 1: an index outside the current count throws.
                return customApplicationChanges_.get(index);
            } else {
                return customApplicationChangesBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder setCustomApplicationChanges(
                int index, CustomApplicationChange value) {
            if (customApplicationChangesBuilder_ == null) {
                // A null element is rejected before the copy is taken, so a failed call leaves the
                // builder unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCustomApplicationChangesIsMutable();
                customApplicationChanges_.set(index, value);
                onChanged();
            } else {
                customApplicationChangesBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder setCustomApplicationChanges(
                int index, CustomApplicationChange.Builder builderForValue) {
            if (customApplicationChangesBuilder_ == null) {
                ensureCustomApplicationChangesIsMutable();
                // The builder argument is built once when called, and later edits to it are not
                // seen here.
                customApplicationChanges_.set(index, builderForValue.build());
                onChanged();
            } else {
                customApplicationChangesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder addCustomApplicationChanges(CustomApplicationChange value) {
            if (customApplicationChangesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCustomApplicationChangesIsMutable();
                // Appends to the private copy of the field-3 list and notifies any parent.
                customApplicationChanges_.add(value);
                onChanged();
            } else {
                customApplicationChangesBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder addCustomApplicationChanges(
                int index, CustomApplicationChange value) {
            if (customApplicationChangesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCustomApplicationChangesIsMutable();
                // Inserting shifts the element at the index and all later ones right by one.
                customApplicationChanges_.add(index, value);
                onChanged();
            } else {
                customApplicationChangesBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder addCustomApplicationChanges(
                CustomApplicationChange.Builder builderForValue) {
            if (customApplicationChangesBuilder_ == null) {
                ensureCustomApplicationChangesIsMutable();
                customApplicationChanges_.add(builderForValue.build());
                onChanged();
            } else {
                customApplicationChangesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder addCustomApplicationChanges(
                int index, CustomApplicationChange.Builder builderForValue) {
            if (customApplicationChangesBuilder_ == null) {
                ensureCustomApplicationChangesIsMutable();
                customApplicationChanges_.add(index, builderForValue.build());
                onChanged();
            } else {
                customApplicationChangesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder addAllCustomApplicationChanges(
                Iterable<? extends CustomApplicationChange> values) {
            if (customApplicationChangesBuilder_ == null) {
                ensureCustomApplicationChangesIsMutable();
                // Every element of values is appended to the private copy in iteration order.
                AbstractMessageLite.Builder.addAll(
                        values, customApplicationChanges_);
                onChanged();
            } else {
                customApplicationChangesBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder clearCustomApplicationChanges() {
            if (customApplicationChangesBuilder_ == null) {
                // Resets to the shared empty list and clears bit 0x2, so a later edit copies
                // again.
                customApplicationChanges_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                customApplicationChangesBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public Builder removeCustomApplicationChanges(int index) {
            if (customApplicationChangesBuilder_ == null) {
                ensureCustomApplicationChangesIsMutable();
                // Removal shifts later elements left, and an out-of-range index throws.
                customApplicationChanges_.remove(index);
                onChanged();
            } else {
                customApplicationChangesBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public CustomApplicationChange.Builder getCustomApplicationChangesBuilder(
                int index) {
            // Moves field 3 into field-builder mode permanently and returns a live builder for the
            // element.
            return getCustomApplicationChangesFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        @Override
        public CustomApplicationChangeOrBuilder getCustomApplicationChangesOrBuilder(
                int index) {
            if (customApplicationChangesBuilder_ == null) {
                // Returns either a built element or the live nested builder, depending on the
                // storage mode.
                return customApplicationChanges_.get(index);  } else {
                return customApplicationChangesBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        @Override
        public List<? extends CustomApplicationChangeOrBuilder>
        getCustomApplicationChangesOrBuilderList() {
            if (customApplicationChangesBuilder_ != null) {
                return customApplicationChangesBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(customApplicationChanges_);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public CustomApplicationChange.Builder addCustomApplicationChangesBuilder() {
            // Appends a default CustomApplicationChange and returns its builder for editing in
            // place.
            return getCustomApplicationChangesFieldBuilder().addBuilder(
                    CustomApplicationChange.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public CustomApplicationChange.Builder addCustomApplicationChangesBuilder(
                int index) {
            // Inserts a default element at the index and returns its builder.
            return getCustomApplicationChangesFieldBuilder().addBuilder(
                    index, CustomApplicationChange.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.CustomApplicationChange custom_application_changes = 3;</code>
         */
        public List<CustomApplicationChange.Builder>
        getCustomApplicationChangesBuilderList() {
            // Returns one nested builder per element of field 3, forcing field-builder mode.
            return getCustomApplicationChangesFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                CustomApplicationChange, CustomApplicationChange.Builder, CustomApplicationChangeOrBuilder>
        getCustomApplicationChangesFieldBuilder() {
            if (customApplicationChangesBuilder_ == null) {
                // The current field-3 list and its ownership bit pass to the new field builder,
                // and the plain list is set to null right after.
                customApplicationChangesBuilder_ = new RepeatedFieldBuilderV3<
                        CustomApplicationChange, CustomApplicationChange.Builder, CustomApplicationChangeOrBuilder>(
                        customApplicationChanges_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                customApplicationChanges_ = null;
            }
            return customApplicationChangesBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Overridden only to give the final Builder return type. The base class replaces the
            // whole unknown-field set.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // The base class merges the given unknown fields into the ones already held instead of
            // replacing them.
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse)
    }

    // @@protoc_insertion_point(class_scope:liveaction.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse)
    private static final WatchCustomApplicationsResponse DEFAULT_INSTANCE;
    static {
        // Built with the no-argument constructor, so it has empty lists and a false flag.
        // newBuilder, toBuilder and mergeFrom all compare against this instance.
        DEFAULT_INSTANCE = new WatchCustomApplicationsResponse();
    }

    /**
     * Every call returns the same shared instance.
     */
    public static WatchCustomApplicationsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<WatchCustomApplicationsResponse>
            PARSER = new AbstractParser<WatchCustomApplicationsResponse>() {
        @Override
        public WatchCustomApplicationsResponse parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Every parse goes through the stream constructor, which throws with the partial
            // message attached when the input is malformed.
            return new WatchCustomApplicationsResponse(input, extensionRegistry);
        }
    };

    public static Parser<WatchCustomApplicationsResponse> parser() {
        // The same PARSER instance is returned on every call and can be used to read this type
        // from outside the class.
        return PARSER;
    }

    @Override
    public Parser<WatchCustomApplicationsResponse> getParserForType() {
        // The instance method returns the shared PARSER, so reflective code can parse without
        // naming this class.
        return PARSER;
    }

    @Override
    public WatchCustomApplicationsResponse getDefaultInstanceForType() {
        // Returns the shared empty instance, the same object that getDefaultInstance returns.
        return DEFAULT_INSTANCE;
    }

}
