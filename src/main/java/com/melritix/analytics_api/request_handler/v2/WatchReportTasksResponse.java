/*
 * Represents a protobuf response holding two repeated ReportTask lists (field 1 existing_tasks,
 * field 3 report_tasks) and one boolean (field 2 has_more_existing_tasks), together with a mutable
 * Builder that produces it. Bytes enter through PARSER, whose parsePartialFrom runs the private
 * stream constructor, and leave through writeTo, with getSerializedSize giving the matching
 * length. Values set in code go into a Builder, and buildPartial then hands the builder's lists to
 * a new message. Message and Builder follow the same bitmask rule: a set bit means the list is a
 * private, writable ArrayList, and a clear bit means it may be shared and must be copied before
 * any write. Size and hash are cached after the first call because a finished message is not
 * changed again.
 */
package com.melritix.analytics_api.request_handler.v2;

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
 * Protobuf type {@code liveaction.analytics_api.request_handler.v2.WatchReportTasksResponse}
 */
public final class WatchReportTasksResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.request_handler.v2.WatchReportTasksResponse)
        WatchReportTasksResponseOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use WatchReportTasksResponse.newBuilder() to construct.
    private WatchReportTasksResponse(GeneratedMessageV3.Builder<?> builder) {
        // Only sets up the base state from the builder; buildPartial assigns the three field
        // values to the new instance after this returns.
        super(builder);
    }

    /**
     * Starts both lists as shared empty lists rather than null, so counts, writeTo and equals work
     * on a message that never saw a field; the boolean already defaults to false.
     */
    private WatchReportTasksResponse() {
        existingTasks_ = Collections.emptyList();
        reportTasks_ = Collections.emptyList();
    }

    /**
     * The protobuf runtime calls this when it needs a blank instance of this type; it returns a
     * new empty message.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new WatchReportTasksResponse();
    }

    /**
     * Returns the fields read from the wire that this type does not recognise, so writeTo can emit
     * them again unchanged.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads one message from the stream tag by tag until end of input; PARSER.parsePartialFrom is
     * the only caller.
     */
    private WatchReportTasksResponse(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the no-arg constructor first, so a field that never appears in the input stays an
        // empty list instead of null.
        this();
        // A null registry is rejected before any byte is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local ownership mask: bit 0x1 is set once existingTasks_ is replaced by a fresh
        // ArrayList, and 0x2 does the same for reportTasks_; the finally block reads it to decide
        // which lists to wrap.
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
                    // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10.
                    case 10: {
                        // The list is allocated only for the first element, so later elements of
                        // the same field add to it; three field-1 records give one ArrayList of
                        // size 3 in wire order.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            existingTasks_ = new ArrayList<ReportTask>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        existingTasks_.add(
                                input.readMessage(ReportTask.parser(), extensionRegistry));
                        break;
                    }
                    // Tag 16 is field 2 with wire type 0 (varint): (2 << 3) | 0 = 16. If the field
                    // occurs twice, the last value read is kept.
                    case 16: {
                        hasMoreExistingTasks_ = input.readBool();
                        break;
                    }
                    // Tag 26 is field 3, length-delimited: (3 << 3) | 2 = 26.
                    case 26: {
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            reportTasks_ = new ArrayList<ReportTask>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        reportTasks_.add(
                                input.readMessage(ReportTask.parser(), extensionRegistry));
                        break;
                    }
                    // Any other tag is stored in unknownFields. parseUnknownField returns false on
                    // an end-group tag, which stops the loop the same way tag 0 does.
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
            // Attaches the partly filled message to the exception, so a caller such as
            // Builder.mergeFrom can still take what was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // A plain IOException is wrapped as a protobuf parse exception, and the partial
            // message is attached to it as well.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so even a partial message ends up with read-only
            // lists and a built unknown-field set.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                existingTasks_ = Collections.unmodifiableList(existingTasks_);
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                reportTasks_ = Collections.unmodifiableList(reportTasks_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Returns the schema descriptor held by RequestHandlerProto; reflection, hashCode and the
     * Builder all use it.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Supplies the reflection accessor table, which is initialised on first use for this class
        // and its Builder.
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        WatchReportTasksResponse.class, Builder.class);
    }

    /**
     * Wire field number of existing_tasks; writeTo and hashCode use the same value 1.
     */
    public static final int EXISTING_TASKS_FIELD_NUMBER = 1;
    /**
     * Holds either the shared empty list or a read-only list set by the parser or by buildPartial.
     */
    private List<ReportTask> existingTasks_;

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
     */
    @Override
    public List<ReportTask> getExistingTasksList() {
        // Returns the stored list itself, not a copy; when it comes from parsing or building it is
        // read-only.
        return existingTasks_;
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
     */
    @Override
    public List<? extends ReportTaskOrBuilder>
    getExistingTasksOrBuilderList() {
        // Returns the same list as getExistingTasksList, typed for the OrBuilder interface.
        return existingTasks_;
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
     */
    @Override
    public int getExistingTasksCount() {
        return existingTasks_.size();
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
     */
    @Override
    public ReportTask getExistingTasks(int index) {
        // An index outside 0..count-1 throws IndexOutOfBoundsException from List.get.
        return existingTasks_.get(index);
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
     */
    @Override
    public ReportTaskOrBuilder getExistingTasksOrBuilder(
            int index) {
        return existingTasks_.get(index);
    }

    /**
     * Wire field number of has_more_existing_tasks.
     */
    public static final int HAS_MORE_EXISTING_TASKS_FIELD_NUMBER = 2;
    /**
     * Defaults to false. A false value is never written to the wire, so a reader also sees false
     * when the field is absent.
     */
    private boolean hasMoreExistingTasks_;

    /**
     * <code>bool has_more_existing_tasks = 2;</code>
     */
    @Override
    public boolean getHasMoreExistingTasks() {
        return hasMoreExistingTasks_;
    }

    /**
     * Wire field number of report_tasks.
     */
    public static final int REPORT_TASKS_FIELD_NUMBER = 3;
    /**
     * Holds either the shared empty list or a read-only list, under the same rules as
     * existingTasks_.
     */
    private List<ReportTask> reportTasks_;

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
     */
    @Override
    public List<ReportTask> getReportTasksList() {
        // Returns the stored list directly, without copying.
        return reportTasks_;
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
     */
    @Override
    public List<? extends ReportTaskOrBuilder>
    getReportTasksOrBuilderList() {
        return reportTasks_;
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
     */
    @Override
    public int getReportTasksCount() {
        return reportTasks_.size();
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
     */
    @Override
    public ReportTask getReportTasks(int index) {
        // Bounds are checked only by List.get.
        return reportTasks_.get(index);
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
     */
    @Override
    public ReportTaskOrBuilder getReportTasksOrBuilder(
            int index) {
        return reportTasks_.get(index);
    }

    /**
     * Cache for the initialization check: -1 means not computed, 0 means false, 1 means true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // This type has no required fields, so the first call stores 1 and every later call
        // returns true from the cache.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes fields in number order 1, 2, 3 and then the unknown fields. Each task is written
        // as its own tag-length record, one per list element.
        for (int i = 0; i < existingTasks_.size(); i++) {
            output.writeMessage(1, existingTasks_.get(i));
        }
        // The default false is skipped, which matches the proto3 rule that default scalars are not
        // written.
        if (hasMoreExistingTasks_ != false) {
            output.writeBool(2, hasMoreExistingTasks_);
        }
        for (int i = 0; i < reportTasks_.size(); i++) {
            output.writeMessage(3, reportTasks_.get(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call. The cached value is correct only because the
        // message does not change after it is built.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        // computeMessageSize counts the tag, the length prefix and the nested bytes of each task.
        for (int i = 0; i < existingTasks_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(1, existingTasks_.get(i));
        }
        // For a true flag this adds 2 bytes: one byte for tag 16 and one byte for the varint value
        // 1.
        if (hasMoreExistingTasks_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(2, hasMoreExistingTasks_);
        }
        for (int i = 0; i < reportTasks_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, reportTasks_.get(i));
        }
        // Unknown fields are counted so the result matches the bytes writeTo actually emits.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Two messages are equal when both lists are element-wise equal in order, the flags match, and
     * the unknown fields match. An object of another type is passed to the base class comparison.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WatchReportTasksResponse)) {
            return super.equals(obj);
        }
        WatchReportTasksResponse other = (WatchReportTasksResponse) obj;

        if (!getExistingTasksList()
                .equals(other.getExistingTasksList())) return false;
        if (getHasMoreExistingTasks()
                != other.getHasMoreExistingTasks()) return false;
        if (!getReportTasksList()
                .equals(other.getReportTasksList())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    /**
     * 0 means not computed yet, so a message whose hash happens to be 0 recomputes it on every
     * call.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor is mixed in so messages of different types with the same contents tend to
        // hash differently.
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing, so a message with no tasks hashes the same whether the list
        // was never set or was cleared.
        if (getExistingTasksCount() > 0) {
            hash = (37 * hash) + EXISTING_TASKS_FIELD_NUMBER;
            hash = (53 * hash) + getExistingTasksList().hashCode();
        }
        // The boolean is always mixed in, whether it is true or false.
        hash = (37 * hash) + HAS_MORE_EXISTING_TASKS_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getHasMoreExistingTasks());
        if (getReportTasksCount() > 0) {
            hash = (37 * hash) + REPORT_TASKS_FIELD_NUMBER;
            hash = (53 * hash) + getReportTasksList().hashCode();
        }
        // Unknown fields take part in the hash, matching equals.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each byte-source overload hands the data to PARSER, which runs the stream constructor and
     * throws InvalidProtocolBufferException on malformed input.
     */
    public static WatchReportTasksResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchReportTasksResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Parses from an immutable ByteString through PARSER.
     */
    public static WatchReportTasksResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchReportTasksResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Parses from a byte array through PARSER.
     */
    public static WatchReportTasksResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static WatchReportTasksResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream overloads use the GeneratedMessageV3 helpers, which rethrow an I/O failure as
     * IOException rather than a parse exception.
     */
    public static WatchReportTasksResponse parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static WatchReportTasksResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from a single stream.
     */
    public static WatchReportTasksResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static WatchReportTasksResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Parses directly from a CodedInputStream the caller has already positioned.
     */
    public static WatchReportTasksResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static WatchReportTasksResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Returns a new empty Builder by way of newBuilder.
     */
    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // toBuilder on the shared default instance takes the shortcut and returns a new Builder
        // with nothing merged into it.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(WatchReportTasksResponse prototype) {
        // Copies the prototype's lists, flag and unknown fields onto an empty builder, using the
        // typed mergeFrom.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Skips the merge when this is the default instance, because it has nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is notified through onChanged when this builder changes, which keeps an
        // enclosing builder's cached state up to date.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code liveaction.analytics_api.request_handler.v2.WatchReportTasksResponse}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.request_handler.v2.WatchReportTasksResponse)
            WatchReportTasksResponseOrBuilder {
        /**
         * Returns the same descriptor as the message class.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_descriptor;
        }

        /**
         * Returns the reflection table shared with the message class.
         */
        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            WatchReportTasksResponse.class, Builder.class);
        }

        // Construct using com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse.newBuilder()
        private Builder() {
            // Creates the field builders up front only when the runtime flag
            // alwaysUseFieldBuilders is set; otherwise both fields stay as plain lists until a
            // nested builder is requested.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // Records the parent that receives change notifications from this builder.
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (WatchReportTasksResponse.alwaysUseFieldBuilders) {
                getExistingTasksFieldBuilder();
                getReportTasksFieldBuilder();
            }
        }

        /**
         * Resets all three fields. A list field is emptied either in list mode or through its
         * field builder, depending on which mode that field is in.
         */
        @Override
        public Builder clear() {
            super.clear();
            // In list mode the list is replaced by the shared empty list and the ownership bit is
            // cleared, so the next add copies into a new ArrayList instead of writing to the
            // shared list.
            if (existingTasksBuilder_ == null) {
                existingTasks_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                existingTasksBuilder_.clear();
            }
            // Puts the flag back to its default false.
            hasMoreExistingTasks_ = false;

            if (reportTasksBuilder_ == null) {
                reportTasks_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                reportTasksBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_descriptor;
        }

        @Override
        public WatchReportTasksResponse getDefaultInstanceForType() {
            return WatchReportTasksResponse.getDefaultInstance();
        }

        /**
         * Checks isInitialized after building; it always returns true for this type, so build
         * never throws here.
         */
        @Override
        public WatchReportTasksResponse build() {
            WatchReportTasksResponse result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public WatchReportTasksResponse buildPartial() {
            // Moves the builder's state into a new message. The lists are handed over rather than
            // copied, and ownership is given up so that later builder edits cannot reach the built
            // message.
            WatchReportTasksResponse result = new WatchReportTasksResponse(this);
            int from_bitField0_ = bitField0_;
            // In list mode a privately owned list is wrapped read-only and its bit cleared. For
            // example, after two addExistingTasks calls bit 0x1 is set; buildPartial wraps the
            // list and clears the bit; a third add then copies into a new ArrayList, so the built
            // message still holds 2 tasks.
            if (existingTasksBuilder_ == null) {
                if (((bitField0_ & 0x00000001) != 0)) {
                    existingTasks_ = Collections.unmodifiableList(existingTasks_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.existingTasks_ = existingTasks_;
            } else {
                // In field-builder mode the field builder produces the list of built tasks.
                result.existingTasks_ = existingTasksBuilder_.build();
            }
            result.hasMoreExistingTasks_ = hasMoreExistingTasks_;
            if (reportTasksBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)) {
                    reportTasks_ = Collections.unmodifiableList(reportTasks_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.reportTasks_ = reportTasks_;
            } else {
                result.reportTasks_ = reportTasksBuilder_.build();
            }
            // Marks the builder clean, so the next change notifies the parent again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // Delegates to the base clone and narrows the return type to Builder.
            return (Builder) super.clone();
        }

        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // The reflective mutators below all delegate to the base class and only narrow the
            // return type, so chained calls keep the Builder type.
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
            // A message of this exact type takes the typed path below; any other Message goes
            // through the base class's descriptor-driven merge.
            if (other instanceof WatchReportTasksResponse) {
                return mergeFrom((WatchReportTasksResponse) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Appends the other message's task lists after this builder's, sets the flag only if the
         * other's is true, and merges unknown fields.
         */
        public Builder mergeFrom(WatchReportTasksResponse other) {
            // The default instance has nothing to merge, so it is found by identity and skipped.
            if (other == WatchReportTasksResponse.getDefaultInstance()) return this;
            if (existingTasksBuilder_ == null) {
                if (!other.existingTasks_.isEmpty()) {
                    // When this list is empty, the other message's read-only list is shared
                    // directly and the ownership bit cleared, so a later write copies it first.
                    if (existingTasks_.isEmpty()) {
                        existingTasks_ = other.existingTasks_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // Otherwise the list is made writable and the other's elements are
                        // appended: 2 tasks here plus 3 from the other give 5, with this builder's
                        // first.
                        ensureExistingTasksIsMutable();
                        existingTasks_.addAll(other.existingTasks_);
                    }
                    onChanged();
                }
            } else {
                if (!other.existingTasks_.isEmpty()) {
                    // An empty field builder is thrown away so the other's list can be shared
                    // directly; a new field builder is created only when alwaysUseFieldBuilders
                    // requires one.
                    if (existingTasksBuilder_.isEmpty()) {
                        existingTasksBuilder_.dispose();
                        existingTasksBuilder_ = null;
                        existingTasks_ = other.existingTasks_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        existingTasksBuilder_ =
                                WatchReportTasksResponse.alwaysUseFieldBuilders ?
                                        getExistingTasksFieldBuilder() : null;
                    } else {
                        existingTasksBuilder_.addAllMessages(other.existingTasks_);
                    }
                }
            }
            // A false flag in the other message leaves this builder's flag as it is, so merging
            // can turn the flag on but never off.
            if (other.getHasMoreExistingTasks() != false) {
                setHasMoreExistingTasks(other.getHasMoreExistingTasks());
            }
            // report_tasks is merged by the same rules as existing_tasks.
            if (reportTasksBuilder_ == null) {
                if (!other.reportTasks_.isEmpty()) {
                    if (reportTasks_.isEmpty()) {
                        reportTasks_ = other.reportTasks_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureReportTasksIsMutable();
                        reportTasks_.addAll(other.reportTasks_);
                    }
                    onChanged();
                }
            } else {
                if (!other.reportTasks_.isEmpty()) {
                    if (reportTasksBuilder_.isEmpty()) {
                        reportTasksBuilder_.dispose();
                        reportTasksBuilder_ = null;
                        reportTasks_ = other.reportTasks_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        reportTasksBuilder_ =
                                WatchReportTasksResponse.alwaysUseFieldBuilders ?
                                        getReportTasksFieldBuilder() : null;
                    } else {
                        reportTasksBuilder_.addAllMessages(other.reportTasks_);
                    }
                }
            }
            // Unknown fields from the other message are merged into this builder's set.
            this.mergeUnknownFields(other.unknownFields);
            // Notifies the parent once after the whole merge.
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so the builder is always complete.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Parses a whole message first and then merges it, so this builder is not changed
            // until parsing has stopped.
            WatchReportTasksResponse parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, whatever was read before the failure is still merged in the
                // finally block before the exception leaves this method.
                parsedMessage = (WatchReportTasksResponse) e.getUnfinishedMessage();
                // If the parse error was caused by an IOException, that underlying IOException is
                // thrown instead.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Bit 0x1 means existingTasks_ is a writable ArrayList owned by this builder; 0x2 means
         * the same for reportTasks_. A clear bit means the list may be shared with a message or be
         * the empty singleton.
         */
        private int bitField0_;

        /**
         * Storage used in list mode; it is set to null once the field builder takes over this
         * field.
         */
        private List<ReportTask> existingTasks_ = Collections.emptyList();

        /**
         * Copies the current list into a new ArrayList the first time a write needs it, then sets
         * the ownership bit so later writes reuse that copy.
         */
        private void ensureExistingTasksIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                existingTasks_ = new ArrayList<ReportTask>(existingTasks_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null while the field is in list mode. Once it is created, every accessor for this field
         * goes through it and existingTasks_ is no longer used.
         */
        private RepeatedFieldBuilderV3<
                ReportTask, ReportTask.Builder, ReportTaskOrBuilder> existingTasksBuilder_;

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public List<ReportTask> getExistingTasksList() {
            if (existingTasksBuilder_ == null) {
                // Returns a read-only view of the live list, so callers cannot skip
                // ensureExistingTasksIsMutable but still see later changes.
                return Collections.unmodifiableList(existingTasks_);
            } else {
                return existingTasksBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public int getExistingTasksCount() {
            if (existingTasksBuilder_ == null) {
                // Counts from whichever store is active for this field.
                return existingTasks_.size();
            } else {
                return existingTasksBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public ReportTask getExistingTasks(int index) {
            if (existingTasksBuilder_ == null) {
                return existingTasks_.get(index);
            } else {
                return existingTasksBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder setExistingTasks(
                int index, ReportTask value) {
            if (existingTasksBuilder_ == null) {
                // A null task is rejected before the list is copied or changed.
                if (value == null) {
                    throw new NullPointerException();
                }
                // Makes the list writable first, so a list shared with a built message is never
                // changed in place.
                ensureExistingTasksIsMutable();
                existingTasks_.set(index, value);
                onChanged();
            } else {
                existingTasksBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder setExistingTasks(
                int index, ReportTask.Builder builderForValue) {
            if (existingTasksBuilder_ == null) {
                ensureExistingTasksIsMutable();
                // builder.build() is taken at call time, so later changes to builderForValue do
                // not affect the stored task.
                existingTasks_.set(index, builderForValue.build());
                onChanged();
            } else {
                existingTasksBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder addExistingTasks(ReportTask value) {
            if (existingTasksBuilder_ == null) {
                // Null is rejected before the element is appended.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingTasksIsMutable();
                existingTasks_.add(value);
                onChanged();
            } else {
                existingTasksBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder addExistingTasks(
                int index, ReportTask value) {
            if (existingTasksBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureExistingTasksIsMutable();
                // Inserts at the index and moves later elements right; the index may be at most
                // the current count.
                existingTasks_.add(index, value);
                onChanged();
            } else {
                existingTasksBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder addExistingTasks(
                ReportTask.Builder builderForValue) {
            if (existingTasksBuilder_ == null) {
                ensureExistingTasksIsMutable();
                existingTasks_.add(builderForValue.build());
                onChanged();
            } else {
                existingTasksBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder addExistingTasks(
                int index, ReportTask.Builder builderForValue) {
            if (existingTasksBuilder_ == null) {
                ensureExistingTasksIsMutable();
                existingTasks_.add(index, builderForValue.build());
                onChanged();
            } else {
                existingTasksBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder addAllExistingTasks(
                Iterable<? extends ReportTask> values) {
            if (existingTasksBuilder_ == null) {
                ensureExistingTasksIsMutable();
                // Makes the list writable, then appends every element of values in iteration order
                // using the protobuf library helper.
                AbstractMessageLite.Builder.addAll(
                        values, existingTasks_);
                onChanged();
            } else {
                existingTasksBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder clearExistingTasks() {
            if (existingTasksBuilder_ == null) {
                // Replaces the list with the shared empty one instead of clearing it, because the
                // current list might be shared with a built message.
                existingTasks_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                existingTasksBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public Builder removeExistingTasks(int index) {
            if (existingTasksBuilder_ == null) {
                ensureExistingTasksIsMutable();
                // Removes at the index and moves later elements left.
                existingTasks_.remove(index);
                onChanged();
            } else {
                existingTasksBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public ReportTask.Builder getExistingTasksBuilder(
                int index) {
            // Creates the field builder if needed, which moves this field into field-builder mode
            // for the rest of this builder's life.
            return getExistingTasksFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public ReportTaskOrBuilder getExistingTasksOrBuilder(
                int index) {
            // Returns the stored message in list mode, or either a message or a live builder in
            // field-builder mode.
            if (existingTasksBuilder_ == null) {
                return existingTasks_.get(index);
            } else {
                return existingTasksBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public List<? extends ReportTaskOrBuilder>
        getExistingTasksOrBuilderList() {
            // Returns a read-only view in list mode, or the field builder's mixed list in
            // field-builder mode.
            if (existingTasksBuilder_ != null) {
                return existingTasksBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(existingTasks_);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public ReportTask.Builder addExistingTasksBuilder() {
            // Appends a builder that starts from the default ReportTask; edits made to it appear
            // in the next build.
            return getExistingTasksFieldBuilder().addBuilder(
                    ReportTask.getDefaultInstance());
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public ReportTask.Builder addExistingTasksBuilder(
                int index) {
            return getExistingTasksFieldBuilder().addBuilder(
                    index, ReportTask.getDefaultInstance());
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask existing_tasks = 1;</code>
         */
        public List<ReportTask.Builder>
        getExistingTasksBuilderList() {
            // Returns the live nested builders, which moves the field into field-builder mode.
            return getExistingTasksFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                ReportTask, ReportTask.Builder, ReportTaskOrBuilder>
        getExistingTasksFieldBuilder() {
            // The current list and its ownership bit are handed to the field builder, so it knows
            // whether it may write to the list or must copy it first; the list reference is then
            // set to null.
            if (existingTasksBuilder_ == null) {
                existingTasksBuilder_ = new RepeatedFieldBuilderV3<
                        ReportTask, ReportTask.Builder, ReportTaskOrBuilder>(
                        existingTasks_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                existingTasks_ = null;
            }
            return existingTasksBuilder_;
        }

        /**
         * Builder copy of the flag; buildPartial copies it into the message.
         */
        private boolean hasMoreExistingTasks_;

        /**
         * <code>bool has_more_existing_tasks = 2;</code>
         */
        public boolean getHasMoreExistingTasks() {
            return hasMoreExistingTasks_;
        }

        /**
         * <code>bool has_more_existing_tasks = 2;</code>
         */
        public Builder setHasMoreExistingTasks(boolean value) {

            // Any boolean is accepted; onChanged notifies the parent builder.
            hasMoreExistingTasks_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>bool has_more_existing_tasks = 2;</code>
         */
        public Builder clearHasMoreExistingTasks() {

            // Puts the flag back to false, which writeTo leaves out of the output.
            hasMoreExistingTasks_ = false;
            onChanged();
            return this;
        }

        /**
         * List-mode storage for report_tasks; it is set to null once reportTasksBuilder_ is
         * created.
         */
        private List<ReportTask> reportTasks_ = Collections.emptyList();

        /**
         * Same copy-on-first-write rule as for existing_tasks, using bit 0x2.
         */
        private void ensureReportTasksIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                reportTasks_ = new ArrayList<ReportTask>(reportTasks_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Null until a nested builder for report_tasks is requested; after that, every
         * report_tasks accessor goes through it.
         */
        private RepeatedFieldBuilderV3<
                ReportTask, ReportTask.Builder, ReportTaskOrBuilder> reportTasksBuilder_;

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public List<ReportTask> getReportTasksList() {
            if (reportTasksBuilder_ == null) {
                // Read-only view of the live list.
                return Collections.unmodifiableList(reportTasks_);
            } else {
                return reportTasksBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public int getReportTasksCount() {
            if (reportTasksBuilder_ == null) {
                return reportTasks_.size();
            } else {
                return reportTasksBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public ReportTask getReportTasks(int index) {
            if (reportTasksBuilder_ == null) {
                return reportTasks_.get(index);
            } else {
                return reportTasksBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder setReportTasks(
                int index, ReportTask value) {
            if (reportTasksBuilder_ == null) {
                // A null task is rejected before any change.
                if (value == null) {
                    throw new NullPointerException();
                }
                // Copies a shared list before replacing the element.
                ensureReportTasksIsMutable();
                reportTasks_.set(index, value);
                onChanged();
            } else {
                reportTasksBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder setReportTasks(
                int index, ReportTask.Builder builderForValue) {
            if (reportTasksBuilder_ == null) {
                ensureReportTasksIsMutable();
                // The task is built once, at the time of this call.
                reportTasks_.set(index, builderForValue.build());
                onChanged();
            } else {
                reportTasksBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder addReportTasks(ReportTask value) {
            if (reportTasksBuilder_ == null) {
                // Null is rejected before the element is appended.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReportTasksIsMutable();
                reportTasks_.add(value);
                onChanged();
            } else {
                reportTasksBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder addReportTasks(
                int index, ReportTask value) {
            if (reportTasksBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReportTasksIsMutable();
                // Inserts and moves later elements right.
                reportTasks_.add(index, value);
                onChanged();
            } else {
                reportTasksBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder addReportTasks(
                ReportTask.Builder builderForValue) {
            if (reportTasksBuilder_ == null) {
                ensureReportTasksIsMutable();
                reportTasks_.add(builderForValue.build());
                onChanged();
            } else {
                reportTasksBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder addReportTasks(
                int index, ReportTask.Builder builderForValue) {
            if (reportTasksBuilder_ == null) {
                ensureReportTasksIsMutable();
                reportTasks_.add(index, builderForValue.build());
                onChanged();
            } else {
                reportTasksBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder addAllReportTasks(
                Iterable<? extends ReportTask> values) {
            if (reportTasksBuilder_ == null) {
                // Makes the list writable, then appends every value in order.
                ensureReportTasksIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, reportTasks_);
                onChanged();
            } else {
                reportTasksBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder clearReportTasks() {
            if (reportTasksBuilder_ == null) {
                // Swaps in the shared empty list and clears bit 0x2, so the next add starts a new
                // private list.
                reportTasks_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                reportTasksBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public Builder removeReportTasks(int index) {
            if (reportTasksBuilder_ == null) {
                ensureReportTasksIsMutable();
                // Copies a shared list before removing the element.
                reportTasks_.remove(index);
                onChanged();
            } else {
                reportTasksBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public ReportTask.Builder getReportTasksBuilder(
                int index) {
            // Moves report_tasks into field-builder mode and returns the nested builder at the
            // index.
            return getReportTasksFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public ReportTaskOrBuilder getReportTasksOrBuilder(
                int index) {
            // In list mode the stored message itself is the OrBuilder.
            if (reportTasksBuilder_ == null) {
                return reportTasks_.get(index);
            } else {
                return reportTasksBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public List<? extends ReportTaskOrBuilder>
        getReportTasksOrBuilderList() {
            // In field-builder mode the list may mix built messages and live builders.
            if (reportTasksBuilder_ != null) {
                return reportTasksBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(reportTasks_);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public ReportTask.Builder addReportTasksBuilder() {
            // Appends a builder that starts from the default ReportTask.
            return getReportTasksFieldBuilder().addBuilder(
                    ReportTask.getDefaultInstance());
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public ReportTask.Builder addReportTasksBuilder(
                int index) {
            return getReportTasksFieldBuilder().addBuilder(
                    index, ReportTask.getDefaultInstance());
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 3;</code>
         */
        public List<ReportTask.Builder>
        getReportTasksBuilderList() {
            // Returns the live nested builders and keeps the field in field-builder mode.
            return getReportTasksFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                ReportTask, ReportTask.Builder, ReportTaskOrBuilder>
        getReportTasksFieldBuilder() {
            // Hands over the list together with its ownership bit, then sets reportTasks_ to null
            // so the list path is no longer used.
            if (reportTasksBuilder_ == null) {
                reportTasksBuilder_ = new RepeatedFieldBuilderV3<
                        ReportTask, ReportTask.Builder, ReportTaskOrBuilder>(
                        reportTasks_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                reportTasks_ = null;
            }
            return reportTasksBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces all unknown fields through the base builder.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Merges the given unknown fields with the existing ones through the base builder.
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.request_handler.v2.WatchReportTasksResponse)
    }

    // @@protoc_insertion_point(class_scope:liveaction.analytics_api.request_handler.v2.WatchReportTasksResponse)
    private static final WatchReportTasksResponse DEFAULT_INSTANCE;

    static {
        // Created once at class load with empty lists and a false flag. mergeFrom and toBuilder
        // compare against this exact object to skip needless work.
        DEFAULT_INSTANCE = new WatchReportTasksResponse();
    }

    /**
     * Returns the shared empty message; it is never changed, so it can be given to any caller.
     */
    public static WatchReportTasksResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<WatchReportTasksResponse>
            PARSER = new AbstractParser<WatchReportTasksResponse>() {
        // Parses without an initialization check; AbstractParser's parseFrom methods call this and
        // then check the result.
        @Override
        public WatchReportTasksResponse parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new WatchReportTasksResponse(input, extensionRegistry);
        }
    };

    /**
     * Lets other code, such as a message that nests this type, read it from a stream, in the same
     * way this class uses ReportTask.parser().
     */
    public static Parser<WatchReportTasksResponse> parser() {
        return PARSER;
    }

    @Override
    public Parser<WatchReportTasksResponse> getParserForType() {
        // Returns the same shared parser for instance-based callers.
        return PARSER;
    }

    @Override
    public WatchReportTasksResponse getDefaultInstanceForType() {
        // Returns the shared empty message for instance-based callers.
        return DEFAULT_INSTANCE;
    }

}
