/*
 * Holds one request with two scalar settings, a flag saying whether already existing report tasks
 * should be sent and a page size giving how many of them to send, and converts it to and from the
 * Protocol Buffers wire format. Bytes enter through the static parseFrom and parseDelimitedFrom
 * methods. These all go through the shared PARSER into the stream-reading constructor, and writeTo
 * and getSerializedSize turn an instance back into bytes. Instances are immutable once built, so
 * values are set on the nested Builder and then fixed into a new message by build or buildPartial.
 * Serialized size, hash code and the initialization check are each computed once and then cached
 * in fields.
 */
package com.melritix.analytics_api.request_handler.v1;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * Request for the WatchReportTasks RPC that defines whether the already
 * existing report tasks should be sent and the number of existing report
 * tasks to send.
 * </pre>
 * <p>
 * <p>
 * Protobuf type {@code liveaction.analytics_api.request_handler.v1.WatchReportTasksRequest}
 */
public final class WatchReportTasksRequest extends GeneratedMessageV3 implements WatchReportTasksRequestOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Shared empty message with the flag false and the page size 0, returned by getDefaultInstance
     * and used as the starting point for newBuilder.
     */
    private static final WatchReportTasksRequest DEFAULT_INSTANCE = new WatchReportTasksRequest();
    /**
     * Single parser shared by every static parse method; each parse builds a fresh message through
     * the stream-reading constructor.
     */
    private static final Parser<WatchReportTasksRequest> PARSER = new AbstractParser<WatchReportTasksRequest>() {
        public WatchReportTasksRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new WatchReportTasksRequest(input, extensionRegistry);
        }
    };
    /**
     * Wire field numbers; they appear in the tags read by the parsing constructor and written by
     * writeTo, and they are also mixed into hashCode.
     */
    public static final int INCLUDE_EXISTING_TASKS_FIELD_NUMBER = 1;
    public static final int PAGE_SIZE_FIELD_NUMBER = 2;
    private boolean includeExistingTasks_;
    private int pageSize_;
    /**
     * Caches the result of isInitialized: -1 means not yet computed, 1 means initialized and 0
     * means not initialized.
     */
    private byte memoizedIsInitialized;

    // Use WatchReportTasksRequest.newBuilder() to construct.
    private WatchReportTasksRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
        // Marks the initialization check as not yet computed, so the first isInitialized call
        // works it out.
        this.memoizedIsInitialized = -1;
    }

    private WatchReportTasksRequest() {
        this.memoizedIsInitialized = -1;
    }

    /**
     * Reads tags until the end of input, assigning known fields and keeping every other field as
     * an unknown field, so a message from a newer schema round-trips without losing data.
     */
    private WatchReportTasksRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // An extension registry is required even though this message declares no extensions; a
        // null one fails before any input is consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Unknown fields are gathered in a local builder and attached to the message only in the
        // finally block, which also happens when parsing fails.
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 once the input is exhausted, which ends the loop through case
                // 0.
                final int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 8 is field 1 with varint wire type (1 << 3 | 0); a later occurrence of
                    // the same field overwrites an earlier one.
                    case 8:
                        this.includeExistingTasks_ = input.readBool();
                        break;
                    // Tag 16 is field 2 with varint wire type (2 << 3 | 0), read as a signed
                    // 32-bit value.
                    case 16:
                        this.pageSize_ = input.readInt32();
                        break;
                    default:
                        // parseUnknownField returns false on an end-group tag, which also stops
                        // the loop.
                        if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception, so callers such as
            // Builder.mergeFrom can still merge whatever was read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure, so an unfinished message handed out through the
            // exception still has its unknown fields set.
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }
    }

    @java.lang.Override
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
        // Lets the base class create an empty instance through reflection-free construction, with
        // the initialization cache still unset.
        return new WatchReportTasksRequest();
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_descriptor;
    }

    /**
     * Array, buffer, ByteString and CodedInputStream parsing all delegate to PARSER; the stream
     * variants rethrow wire errors as IOException through parseWithIOException.
     */
    public static WatchReportTasksRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchReportTasksRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static WatchReportTasksRequest parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static WatchReportTasksRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can be
     * read one after another from one stream.
     */
    public static WatchReportTasksRequest parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static WatchReportTasksRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static WatchReportTasksRequest parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static WatchReportTasksRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static WatchReportTasksRequest getDefaultInstance() {
        return WatchReportTasksRequest.DEFAULT_INSTANCE;
    }

    public static Parser<WatchReportTasksRequest> parser() {
        return WatchReportTasksRequest.PARSER;
    }

    public static WatchReportTasksRequest.Builder newBuilder() {
        // Starting from the default instance makes toBuilder return a fresh, empty Builder without
        // merging anything.
        return WatchReportTasksRequest.DEFAULT_INSTANCE.toBuilder();
    }

    public static WatchReportTasksRequest.Builder newBuilder(WatchReportTasksRequest prototype) {
        // Copies only the non-default values of prototype, following the merge rules in
        // Builder.mergeFrom.
        return WatchReportTasksRequest.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @java.lang.Override
    public Parser<WatchReportTasksRequest> getParserForType() {
        return WatchReportTasksRequest.PARSER;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(WatchReportTasksRequest.class, WatchReportTasksRequest.Builder.class);
    }

    /**
     * <pre>
     * Indicates whether the already existing report tasks are to be sent.
     * </pre>
     * <p>
     * <p>
     * <code>bool include_existing_tasks = 1;</code>
     */
    public boolean getIncludeExistingTasks() {
        return this.includeExistingTasks_;
    }

    /**
     * <pre>
     * The number of existing report tasks to send.
     * </pre>
     * <p>
     * <p>
     * <code>int32 page_size = 2;</code>
     */
    public int getPageSize() {
        return this.pageSize_;
    }

    @java.lang.Override
    public final boolean isInitialized() {
        // With no required fields, the first call always stores 1 and returns true, and later
        // calls return that cached value.
        final byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        this.memoizedIsInitialized = 1;
        return true;
    }

    @java.lang.Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields equal to their default (false, 0) are not written at all, so a request with both
        // fields at default and no unknown fields serializes to zero bytes.
        if (this.includeExistingTasks_) {
            output.writeBool(1, this.includeExistingTasks_);
        }
        if (this.pageSize_ != 0) {
            output.writeInt32(2, this.pageSize_);
        }
        this.unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 and the computed size is cached after the first call; this is
        // valid because the message never changes after it is built.
        int size = this.memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (this.includeExistingTasks_) {
            size += CodedOutputStream.computeBoolSize(1, this.includeExistingTasks_);
        }
        if (this.pageSize_ != 0) {
            // For example, a flag of true and a page size of 50 give 2 bytes for field 1 (1 tag
            // byte + 1 value byte) and 2 for field 2, 4 in total; a negative page size takes 11
            // bytes, because a negative int32 is encoded as a 10-byte varint.
            size += CodedOutputStream.computeInt32Size(2, this.pageSize_);
        }
        size += this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    @java.lang.Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // For objects of other types, defers to the base class comparison; for this type, the two
        // fields and the unknown fields must all match.
        if (!(obj instanceof WatchReportTasksRequest)) {
            return super.equals(obj);
        }
        final WatchReportTasksRequest other = (WatchReportTasksRequest) obj;

        if (this.getIncludeExistingTasks() != other.getIncludeExistingTasks()) return false;
        if (this.getPageSize() != other.getPageSize()) return false;
        if (!this.unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @java.lang.Override
    public int hashCode() {
        // A stored 0 means not yet computed, so a hash that happens to come out as 0 is recomputed
        // on every call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        int hash = 41;
        // Mixes in the descriptor, then each field number followed by its value, then the unknown
        // fields, so equal messages always produce the same hash, as equals requires.
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + INCLUDE_EXISTING_TASKS_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(this.getIncludeExistingTasks());
        hash = (37 * hash) + PAGE_SIZE_FIELD_NUMBER;
        hash = (53 * hash) + this.getPageSize();
        hash = (29 * hash) + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    public static WatchReportTasksRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchReportTasksRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static WatchReportTasksRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchReportTasksRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    @java.lang.Override
    public WatchReportTasksRequest.Builder newBuilderForType() {
        return newBuilder();
    }

    @java.lang.Override
    public WatchReportTasksRequest.Builder toBuilder() {
        // The default instance holds nothing to copy, so it gets an empty Builder; any other
        // instance is merged into a new Builder field by field.
        return this == WatchReportTasksRequest.DEFAULT_INSTANCE ?
                new WatchReportTasksRequest.Builder() : new WatchReportTasksRequest.Builder().mergeFrom(this);
    }

    @Override
    protected WatchReportTasksRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        // Builder attached to a parent builder, which is told of changes through onChanged.
        final WatchReportTasksRequest.Builder builder = new WatchReportTasksRequest.Builder(parent);
        return builder;
    }

    @java.lang.Override
    public WatchReportTasksRequest getDefaultInstanceForType() {
        return WatchReportTasksRequest.DEFAULT_INSTANCE;
    }

    /**
     * <pre>
     * Request for the WatchReportTasks RPC that defines whether the already
     * existing report tasks should be sent and the number of existing report
     * tasks to send.
     * </pre>
     * <p>
     * <p>
     * Protobuf type {@code liveaction.analytics_api.request_handler.v1.WatchReportTasksRequest}
     */
    public static final class Builder extends GeneratedMessageV3.Builder<WatchReportTasksRequest.Builder> implements WatchReportTasksRequestOrBuilder {
        /**
         * Mutable copies of the message fields, copied into a new message by buildPartial; the
         * Builder can be reused and changed again after building.
         */
        private boolean includeExistingTasks_;
        private int pageSize_;

        // Construct using com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest.newBuilder()
        private Builder() {
            this.maybeForceBuilderInitialization();
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(WatchReportTasksRequest.class, WatchReportTasksRequest.Builder.class);
        }

        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3.alwaysUseFieldBuilders) {
            }
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder clear() {
            // Resets both fields to their defaults; super.clear also drops the collected unknown
            // fields.
            super.clear();
            this.includeExistingTasks_ = false;
            this.pageSize_ = 0;
            return this;
        }

        @java.lang.Override
        public Descriptors.Descriptor getDescriptorForType() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_descriptor;
        }

        @java.lang.Override
        public WatchReportTasksRequest getDefaultInstanceForType() {
            return WatchReportTasksRequest.getDefaultInstance();
        }

        @java.lang.Override
        public WatchReportTasksRequest build() {
            // With no required fields, the check never fails, so build behaves the same as
            // buildPartial.
            final WatchReportTasksRequest result = this.buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @java.lang.Override
        public WatchReportTasksRequest buildPartial() {
            // Copies the current field values into a new immutable message, after which further
            // Builder changes do not affect that message; onBuilt tells the base class that a
            // message has been built.
            final WatchReportTasksRequest result = new WatchReportTasksRequest(this);
            result.includeExistingTasks_ = this.includeExistingTasks_;
            result.pageSize_ = this.pageSize_;
            this.onBuilt();
            return result;
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder clone() {
            return (WatchReportTasksRequest.Builder) super.clone();
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (WatchReportTasksRequest.Builder) super.setField(field, value);
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder clearField(Descriptors.FieldDescriptor field) {
            return (WatchReportTasksRequest.Builder) super.clearField(field);
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (WatchReportTasksRequest.Builder) super.clearOneof(oneof);
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (WatchReportTasksRequest.Builder) super.setRepeatedField(field, index, value);
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (WatchReportTasksRequest.Builder) super.addRepeatedField(field, value);
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder mergeFrom(Message other) {
            // A message of this exact type takes the typed merge below; any other message is
            // merged field by field through descriptors in the base class.
            if (other instanceof WatchReportTasksRequest) {
                return this.mergeFrom((WatchReportTasksRequest) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public WatchReportTasksRequest.Builder mergeFrom(WatchReportTasksRequest other) {
            // Merging the default instance changes nothing, so it returns at once.
            if (other == WatchReportTasksRequest.getDefaultInstance()) return this;
            // Only non-default values overwrite; for example, a builder holding page size 20 keeps
            // 20 when merged with a message whose page size is 0, so merging can never reset a
            // field to false or 0.
            if (other.getIncludeExistingTasks()) {
                this.setIncludeExistingTasks(other.getIncludeExistingTasks());
            }
            if (other.getPageSize() != 0) {
                this.setPageSize(other.getPageSize());
            }
            // Unknown fields from both sides are combined rather than replaced.
            this.mergeUnknownFields(other.unknownFields);
            this.onChanged();
            return this;
        }

        @java.lang.Override
        public final boolean isInitialized() {
            // The Builder has no required fields, so it always counts as initialized.
            return true;
        }

        @java.lang.Override
        public WatchReportTasksRequest.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            WatchReportTasksRequest parsedMessage = null;
            try {
                // Parsing into a separate message and then merging keeps this Builder's existing
                // values wherever the input leaves fields at their defaults.
                parsedMessage = WatchReportTasksRequest.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (WatchReportTasksRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                // Runs on failure too, so fields read before a parse error are still merged in
                // before the exception is thrown.
                if (parsedMessage != null) {
                    this.mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * <pre>
         * Indicates whether the already existing report tasks are to be sent.
         * </pre>
         * <p>
         * <p>
         * <code>bool include_existing_tasks = 1;</code>
         */
        public boolean getIncludeExistingTasks() {
            return this.includeExistingTasks_;
        }

        /**
         * <pre>
         * Indicates whether the already existing report tasks are to be sent.
         * </pre>
         * <p>
         * <p>
         * <code>bool include_existing_tasks = 1;</code>
         */
        public WatchReportTasksRequest.Builder setIncludeExistingTasks(boolean value) {

            // Any boolean is accepted; onChanged notifies a parent builder, if there is one, that
            // the value changed.
            this.includeExistingTasks_ = value;
            this.onChanged();
            return this;
        }

        /**
         * <pre>
         * Indicates whether the already existing report tasks are to be sent.
         * </pre>
         * <p>
         * <p>
         * <code>bool include_existing_tasks = 1;</code>
         */
        public WatchReportTasksRequest.Builder clearIncludeExistingTasks() {

            this.includeExistingTasks_ = false;
            this.onChanged();
            return this;
        }

        /**
         * <pre>
         * The number of existing report tasks to send.
         * </pre>
         * <p>
         * <p>
         * <code>int32 page_size = 2;</code>
         */
        public int getPageSize() {
            return this.pageSize_;
        }

        /**
         * <pre>
         * The number of existing report tasks to send.
         * </pre>
         * <p>
         * <p>
         * <code>int32 page_size = 2;</code>
         */
        public WatchReportTasksRequest.Builder setPageSize(int value) {

            // Any int32 is stored as given, including 0 and negative values; 0 is the default, so
            // it is left out of the serialized output.
            this.pageSize_ = value;
            this.onChanged();
            return this;
        }

        /**
         * <pre>
         * The number of existing report tasks to send.
         * </pre>
         * <p>
         * <p>
         * <code>int32 page_size = 2;</code>
         */
        public WatchReportTasksRequest.Builder clearPageSize() {

            this.pageSize_ = 0;
            this.onChanged();
            return this;
        }

        @java.lang.Override
        public final WatchReportTasksRequest.Builder setUnknownFields(final UnknownFieldSet unknownFields) {
            // Both unknown-field methods only narrow the return type of the base class
            // implementation, so calls can be chained on this Builder type.
            return (WatchReportTasksRequest.Builder) super.setUnknownFields(unknownFields);
        }

        @java.lang.Override
        public final WatchReportTasksRequest.Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            return (WatchReportTasksRequest.Builder) super.mergeUnknownFields(unknownFields);
        }
    }
}
