/*
 * Holds an immutable message whose only field is a repeated list of ReportTask entries (field
 * number 1), and converts it to and from the protocol buffer wire format. Every parseFrom overload
 * goes through PARSER to the private stream constructor. That constructor reads tags in a loop,
 * appends each ReportTask, keeps any other field as unknown fields, and then freezes the list.
 * writeTo and getSerializedSize walk the same list in order. New or changed instances come from
 * the nested Builder, which holds the list either as a copy-on-write plain list or inside a
 * RepeatedFieldBuilderV3, and hands it to a new message in buildPartial.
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
 * Protobuf type {@code liveaction.analytics_api.request_handler.v2.ListReportTasksResponse}
 */
public final class ListReportTasksResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.request_handler.v2.ListReportTasksResponse)
        ListReportTasksResponseOrBuilder {
    /**
     * Fixed version for Java serialization of this class.
     */
    private static final long serialVersionUID = 0L;
    // Use ListReportTasksResponse.newBuilder() to construct.
    private ListReportTasksResponse(GeneratedMessageV3.Builder<?> builder) {
        // Builder path: the base class takes the builder's unknown fields here, and buildPartial
        // assigns reportTasks_ right after this returns.
        super(builder);
    }

    private ListReportTasksResponse() {
        // Starts from the shared immutable empty list, so a message that never sees field 1 (the
        // default instance, or empty input) still has a non-null list that can't be modified.
        reportTasks_ = Collections.emptyList();
    }

    /**
     * Reflection hook the base class calls to get a fresh empty instance; the parameter only marks
     * the call as internal.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new ListReportTasksResponse();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Holds fields whose tags this type doesn't know, kept from parsing so writeTo can emit
        // them again unchanged.
        return this.unknownFields;
    }

    /**
     * Parses one message until end of input (tag 0) or an end-group tag; it is reached only
     * through PARSER.parsePartialFrom.
     */
    private ListReportTasksResponse(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Sets reportTasks_ to the empty list first, so input without field 1 still yields a
        // non-null list.
        this();
        // A null registry is rejected before any bytes are read, rather than failing later inside
        // a nested ReportTask read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0 records whether reportTasks_ has been replaced by a private ArrayList during this
        // parse; it decides both the first allocation and the final freeze.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input; any other value is the field number shifted
                // left three bits plus the wire type.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10. Each
                    // occurrence holds one ReportTask, so three such tags give a list of three in
                    // arrival order.
                    case 10: {
                        // The first field-1 tag swaps the shared empty list for a new ArrayList;
                        // later tags only append to it.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            reportTasks_ = new ArrayList<ReportTask>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        reportTasks_.add(
                                input.readMessage(ReportTask.parser(), extensionRegistry));
                        break;
                    }
                    // Any other tag, including field 1 sent with a different wire type, goes into
                    // unknownFields; parseUnknownField returns false on an end-group tag, which
                    // ends this message.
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
            // Attaches whatever was parsed so far, so callers such as Builder.mergeFrom can
            // recover a partial message from the exception.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped, so each failure leaves this constructor as
            // InvalidProtocolBufferException with the partial message attached.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so even a partial message handed out through the
            // exception holds an unmodifiable list and a built unknown-field set.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                reportTasks_ = Collections.unmodifiableList(reportTasks_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // Schema descriptor held in RequestHandlerProto; reflection uses it, and hashCode mixes it
        // in.
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Maps descriptor fields to the accessors of this class and of its Builder for reflective
        // get and set; the table is filled the first time it is needed.
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ListReportTasksResponse.class, ListReportTasksResponse.Builder.class);
    }

    /**
     * Field number used by writeTo and hashCode; it must match the tag 10 handled in the parsing
     * constructor.
     */
    public static final int REPORT_TASKS_FIELD_NUMBER = 1;
    /**
     * Never null; set either to the shared empty list or to the list produced by parsing or by
     * buildPartial.
     */
    private List<ReportTask> reportTasks_;

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    @Override
    public List<ReportTask> getReportTasksList() {
        // Returns the internal list as is, with no copy.
        return reportTasks_;
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    @Override
    public List<? extends ReportTaskOrBuilder>
    getReportTasksOrBuilderList() {
        // The same list, seen through the read-only interface; its elements are finished
        // ReportTask messages.
        return reportTasks_;
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    @Override
    public int getReportTasksCount() {
        return reportTasks_.size();
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    @Override
    public ReportTask getReportTasks(int index) {
        // Follows List.get, so an index below 0 or at or above getReportTasksCount() throws
        // IndexOutOfBoundsException.
        return reportTasks_.get(index);
    }

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    @Override
    public ReportTaskOrBuilder getReportTasksOrBuilder(
            int index) {
        return reportTasks_.get(index);
    }

    /**
     * -1 means the result has not been computed yet, and 1 means initialized.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message has no required fields, so the first call stores 1 and every later call
        // returns true straight away.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Each entry is written as its own field-1 record, in list order, which the parser reads
        // back in the same order.
        for (int i = 0; i < reportTasks_.size(); i++) {
            output.writeMessage(1, reportTasks_.get(i));
        }
        // Unknown fields go last, after the known field, so a round trip keeps data this type
        // doesn't understand.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 marks the size as not yet computed; after the first call the stored total is
        // returned.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < reportTasks_.size(); i++) {
            // computeMessageSize counts the tag, the length prefix and the ReportTask bytes; for
            // example, a 20-byte entry costs 1 + 1 + 20 = 22 bytes.
            size += CodedOutputStream
                    .computeMessageSize(1, reportTasks_.get(i));
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two messages of this type are equal when their task lists match element by element, in
        // order, and their unknown fields match.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ListReportTasksResponse)) {
            // Objects of any other type are passed to the base class equals.
            return super.equals(obj);
        }
        ListReportTasksResponse other = (ListReportTasksResponse) obj;

        if (!getReportTasksList()
                .equals(other.getReportTasksList())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed, so a hash that happens to come out as 0 is computed again on
        // each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing, so an empty message hashes from the descriptor and unknown
        // fields alone.
        if (getReportTasksCount() > 0) {
            hash = (37 * hash) + REPORT_TASKS_FIELD_NUMBER;
            hash = (53 * hash) + getReportTasksList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static ListReportTasksResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // In-memory overloads read the whole buffer as one message through PARSER and throw
        // InvalidProtocolBufferException on malformed bytes.
        return PARSER.parseFrom(data);
    }

    public static ListReportTasksResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ListReportTasksResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ListReportTasksResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ListReportTasksResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ListReportTasksResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ListReportTasksResponse parseFrom(InputStream input)
            throws IOException {
        // Stream overloads use parseWithIOException, so a plain I/O failure comes out as the
        // original IOException rather than as a protocol error.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ListReportTasksResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ListReportTasksResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        // Delimited forms read a varint length first and then exactly that many bytes, so several
        // messages can follow one another in one stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static ListReportTasksResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ListReportTasksResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ListReportTasksResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Builders start from the default instance, which toBuilder turns into a blank Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(ListReportTasksResponse prototype) {
        // Copies the prototype's tasks and unknown fields into a fresh builder through mergeFrom.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // For the default instance there is nothing to copy, so the merge is skipped.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Used when this message is nested inside another builder; the parent is notified of
        // changes so the outer message can be rebuilt.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code liveaction.analytics_api.request_handler.v2.ListReportTasksResponse}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.request_handler.v2.ListReportTasksResponse)
            ListReportTasksResponseOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ListReportTasksResponse.class, ListReportTasksResponse.Builder.class);
        }

        // Construct using com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        /**
         * When the library's alwaysUseFieldBuilders flag is set, the nested list builder is
         * created at once; otherwise it waits until first needed.
         */
        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
                getReportTasksFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            // Resets whichever form currently holds the list; clearing bit 0 makes the next edit
            // copy into a fresh list.
            if (reportTasksBuilder_ == null) {
                reportTasks_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                reportTasksBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_descriptor;
        }

        @Override
        public ListReportTasksResponse getDefaultInstanceForType() {
            return ListReportTasksResponse.getDefaultInstance();
        }

        @Override
        public ListReportTasksResponse build() {
            ListReportTasksResponse result = buildPartial();
            // isInitialized on the message always returns true, so build behaves like
            // buildPartial.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ListReportTasksResponse buildPartial() {
            // The new message takes the builder's unknown fields in its constructor; the task list
            // is attached below.
            ListReportTasksResponse result = new ListReportTasksResponse(this);
            int from_bitField0_ = bitField0_;
            if (reportTasksBuilder_ == null) {
                // A list the builder made private is frozen and bit 0 is cleared, so the message
                // and builder share it and the builder's next change copies it first instead of
                // altering the built message.
                if (((bitField0_ & 0x00000001) != 0)) {
                    reportTasks_ = Collections.unmodifiableList(reportTasks_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.reportTasks_ = reportTasks_;
            } else {
                // With a nested builder, each entry is built and the resulting list goes to the
                // message.
                result.reportTasks_ = reportTasksBuilder_.build();
            }
            // Marks the builder clean so its next change is reported to the parent builder.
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
            // Messages of this type take the typed merge; other messages go through the
            // descriptor-based merge of the base class.
            if (other instanceof ListReportTasksResponse) {
                return mergeFrom((ListReportTasksResponse) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(ListReportTasksResponse other) {
            // Merging the default instance changes nothing, so it returns early; the check is by
            // identity, not equality.
            if (other == ListReportTasksResponse.getDefaultInstance())
                return this;
            if (reportTasksBuilder_ == null) {
                if (!other.reportTasks_.isEmpty()) {
                    // An empty list here just points at the other message's list and clears bit 0,
                    // so nothing is copied until a later edit; for example, merging 3 tasks into 0
                    // shares the list, while merging 3 into 2 copies it to give 5.
                    if (reportTasks_.isEmpty()) {
                        reportTasks_ = other.reportTasks_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureReportTasksIsMutable();
                        reportTasks_.addAll(other.reportTasks_);
                    }
                    onChanged();
                }
            } else {
                if (!other.reportTasks_.isEmpty()) {
                    // An empty nested builder is dropped and replaced by the shared list in the
                    // same way; it is created again right away only if alwaysUseFieldBuilders is
                    // set.
                    if (reportTasksBuilder_.isEmpty()) {
                        reportTasksBuilder_.dispose();
                        reportTasksBuilder_ = null;
                        reportTasks_ = other.reportTasks_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        reportTasksBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders
                                        ? getReportTasksFieldBuilder() : null;
                    } else {
                        reportTasksBuilder_.addAllMessages(other.reportTasks_);
                    }
                }
            }
            // Unknown fields from both sides are combined, and onChanged runs even if only they
            // changed.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // There are no required fields, so every builder state can be built.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            ListReportTasksResponse parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the finally block still merges the partly read message before
                // the error is rethrown, so the builder keeps every task read before the failure.
                parsedMessage = (ListReportTasksResponse) e.getUnfinishedMessage();
                // unwrapIOException rethrows the original IOException when one caused the failure.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Bit 0 set means reportTasks_ is a private ArrayList owned by this builder; clear means
         * it may be shared with a built message, or be the empty list, and must be copied before
         * editing.
         */
        private int bitField0_;

        /**
         * Used only while reportTasksBuilder_ is null; once the nested builder exists this is set
         * to null, and the nested builder holds the entries.
         */
        private List<ReportTask> reportTasks_ =
                Collections.emptyList();

        private void ensureReportTasksIsMutable() {
            // Copy-on-write step that every direct change calls first; for example, after
            // buildPartial shares a two-entry list, the next add copies it and then appends a
            // third.
            if (!((bitField0_ & 0x00000001) != 0)) {
                reportTasks_ = new ArrayList<ReportTask>(reportTasks_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null until a nested ReportTask builder is asked for; while it is set, every accessor
         * goes through it instead of reportTasks_.
         */
        private RepeatedFieldBuilderV3<
                ReportTask, ReportTask.Builder, ReportTaskOrBuilder> reportTasksBuilder_;

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public List<ReportTask> getReportTasksList() {
            if (reportTasksBuilder_ == null) {
                // Returns a read-only view, so callers can't get around ensureReportTasksIsMutable
                // and alter a list shared with a built message.
                return Collections.unmodifiableList(reportTasks_);
            } else {
                return reportTasksBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public int getReportTasksCount() {
            if (reportTasksBuilder_ == null) {
                return reportTasks_.size();
            } else {
                return reportTasksBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public ReportTask getReportTasks(int index) {
            if (reportTasksBuilder_ == null) {
                return reportTasks_.get(index);
            } else {
                return reportTasksBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public Builder setReportTasks(
                int index, ReportTask value) {
            if (reportTasksBuilder_ == null) {
                // Null entries are refused before the list is touched, so a failed call leaves it
                // unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReportTasksIsMutable();
                reportTasks_.set(index, value);
                onChanged();
            } else {
                reportTasksBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public Builder setReportTasks(
                int index, ReportTask.Builder builderForValue) {
            if (reportTasksBuilder_ == null) {
                ensureReportTasksIsMutable();
                // The given builder is built right away; later edits to it don't reach this list.
                reportTasks_.set(index, builderForValue.build());
                onChanged();
            } else {
                reportTasksBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public Builder addReportTasks(ReportTask value) {
            if (reportTasksBuilder_ == null) {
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
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public Builder addReportTasks(
                int index, ReportTask value) {
            if (reportTasksBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReportTasksIsMutable();
                // Follows List.add(index, value): later entries shift right, and an index equal to
                // the count appends.
                reportTasks_.add(index, value);
                onChanged();
            } else {
                reportTasksBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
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
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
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
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public Builder addAllReportTasks(
                Iterable<? extends ReportTask> values) {
            if (reportTasksBuilder_ == null) {
                ensureReportTasksIsMutable();
                // Appends the values in iteration order to the now-private list.
                AbstractMessageLite.Builder.addAll(
                        values, reportTasks_);
                onChanged();
            } else {
                reportTasksBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public Builder clearReportTasks() {
            if (reportTasksBuilder_ == null) {
                // Drops the private copy and clears bit 0, so the next add starts a fresh list.
                reportTasks_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                reportTasksBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public Builder removeReportTasks(int index) {
            if (reportTasksBuilder_ == null) {
                ensureReportTasksIsMutable();
                // Later entries shift left by one; an index outside 0 to count minus 1 throws.
                reportTasks_.remove(index);
                onChanged();
            } else {
                reportTasksBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public ReportTask.Builder getReportTasksBuilder(
                int index) {
            // Asking for an element builder forces the switch to the nested builder; edits made
            // through the returned builder show up in this list.
            return getReportTasksFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public ReportTaskOrBuilder getReportTasksOrBuilder(
                int index) {
            if (reportTasksBuilder_ == null) {
                return reportTasks_.get(index);
            } else {
                return reportTasksBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public List<? extends ReportTaskOrBuilder>
        getReportTasksOrBuilderList() {
            if (reportTasksBuilder_ != null) {
                return reportTasksBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(reportTasks_);
            }
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public ReportTask.Builder addReportTasksBuilder() {
            // Appends a default ReportTask and returns its builder, so the caller fills in the
            // entry in place.
            return getReportTasksFieldBuilder().addBuilder(
                    ReportTask.getDefaultInstance());
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public ReportTask.Builder addReportTasksBuilder(
                int index) {
            return getReportTasksFieldBuilder().addBuilder(
                    index, ReportTask.getDefaultInstance());
        }

        /**
         * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
         */
        public List<ReportTask.Builder>
        getReportTasksBuilderList() {
            return getReportTasksFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                ReportTask, ReportTask.Builder, ReportTaskOrBuilder>
        getReportTasksFieldBuilder() {
            if (reportTasksBuilder_ == null) {
                // Hands reportTasks_ and the bit 0 ownership flag to the new nested builder, which
                // tells it whether the list is already private.
                reportTasksBuilder_ = new RepeatedFieldBuilderV3<
                        ReportTask, ReportTask.Builder, ReportTaskOrBuilder>(
                        reportTasks_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                // Nulling the plain list leaves the nested builder as the only holder of entries
                // from here on.
                reportTasks_ = null;
            }
            return reportTasksBuilder_;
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

        // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.request_handler.v2.ListReportTasksResponse)
    }

    // @@protoc_insertion_point(class_scope:liveaction.analytics_api.request_handler.v2.ListReportTasksResponse)
    private static final ListReportTasksResponse DEFAULT_INSTANCE;

    static {
        // Built with the private no-arg constructor, so its list is the shared empty list;
        // toBuilder and mergeFrom compare against it by identity.
        DEFAULT_INSTANCE = new ListReportTasksResponse();
    }

    public static ListReportTasksResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<ListReportTasksResponse>
            PARSER = new AbstractParser<ListReportTasksResponse>() {
        @Override
        public ListReportTasksResponse parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each call creates a new message through the stream constructor, which does the
            // actual tag-by-tag reading.
            return new ListReportTasksResponse(input, extensionRegistry);
        }
    };

    public static Parser<ListReportTasksResponse> parser() {
        // Lets enclosing messages read this type as a nested value, the same way
        // ReportTask.parser() is used in the parsing loop here.
        return PARSER;
    }

    @Override
    public Parser<ListReportTasksResponse> getParserForType() {
        return PARSER;
    }

    @Override
    public ListReportTasksResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
