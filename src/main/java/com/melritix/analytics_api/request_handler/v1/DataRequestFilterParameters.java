/*
 * Holds up to three optional nested filters (an entity filter, a direction filter and a filter
 * expression) as an immutable protocol buffer message, and converts it to and from the wire
 * format. Reading goes through the shared PARSER, whose private parsing constructor fills the
 * three fields from their tags and keeps every other tag as unknown fields. Writing goes through
 * writeTo and getSerializedSize, which emit only the fields that are set, in field-number order,
 * followed by the unknown fields. Instances are otherwise assembled with the nested Builder, which
 * holds each field either as a plain message or through a nested field builder, and whose
 * buildPartial copies whichever slot is live into a new message. An unset field reads back as its
 * type's default instance, but the has methods still tell it apart from a set one, and equality
 * and hashing depend on that presence.
 */
package com.melritix.analytics_api.request_handler.v1;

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
 *  DataRequestFilterParameters are used to restricted which data will be included in a result set
 * </pre>
 *
 * Protobuf type {@code liveaction.analytics_api.request_handler.v1.DataRequestFilterParameters}
 */
public  final class DataRequestFilterParameters extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.request_handler.v1.DataRequestFilterParameters)
        DataRequestFilterParametersOrBuilder {
private static final long serialVersionUID = 0L;
    // Use DataRequestFilterParameters.newBuilder() to construct.
    private DataRequestFilterParameters(GeneratedMessageV3.Builder<?> builder) {
        // Used by Builder.buildPartial, which assigns the three fields right after this returns;
        // the base class takes the builder's unknown fields here.
        super(builder);
    }
    /**
     * Leaves every field null, which means unset; both the default instance and the parsing
     * constructor start from this state.
     */
    private DataRequestFilterParameters() {
    }

    @Override
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Lets the protobuf runtime create a fresh, empty instance reflectively without going
        // through a builder.
        return new DataRequestFilterParameters();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        // Returns the tags this class did not recognize, kept by the parsing constructor or
        // carried over from the builder, so they survive a round trip through writeTo.
        return this.unknownFields;
    }
    private DataRequestFilterParameters(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Starting from the empty state means any field missing from the input stays null and
        // reads as unset.
        this();
        // A null registry is rejected before any bytes are read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Collects every unrecognized tag; it is frozen into unknownFields in the finally block
        // even when parsing fails part way.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of the input, which is the normal way this loop
                // ends.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // parseUnknownField stores the field in unknownFields and returns false
                        // only for an end-group tag, which also ends this message. Java matches
                        // switch cases by value, so listing default before the other cases does
                        // not change which branch a tag takes.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10. In
                    // the same way 18 = (2 << 3) | 2 is field 2 and 26 = (3 << 3) | 2 is field 3.
                    case 10: {
                        EntityFilter.Builder subBuilder = null;
                        // If field 1 already appeared earlier in the same input, the new
                        // occurrence is merged into the earlier value instead of replacing it, as
                        // the protobuf format requires for a singular message field seen more than
                        // once.
                        if (entityFilter_ != null) {
                            subBuilder = entityFilter_.toBuilder();
                        }
                        entityFilter_ = input.readMessage(EntityFilter.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(entityFilter_);
                            // The merged result is built partially, so nested initialization is
                            // not checked during parsing; scalar fields set in both occurrences
                            // take the later value.
                            entityFilter_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 18: {
                        // Field 2 follows the same merge-on-repeat rule as field 1 above.
                        DirectionFilter.Builder subBuilder = null;
                        if (directionFilter_ != null) {
                            subBuilder = directionFilter_.toBuilder();
                        }
                        directionFilter_ = input.readMessage(DirectionFilter.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(directionFilter_);
                            directionFilter_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 26: {
                        // Field 3 holds an Expression from another package and follows the same
                        // merge-on-repeat rule.
                        com.melritix.protobuf.filter_expression.v1.Expression.Builder subBuilder = null;
                        if (filterExpression_ != null) {
                            subBuilder = filterExpression_.toBuilder();
                        }
                        filterExpression_ = input.readMessage(com.melritix.protobuf.filter_expression.v1.Expression.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(filterExpression_);
                            filterExpression_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception so that callers such as
            // Builder.mergeFrom can still keep what was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O error is wrapped, so this constructor only ever throws
            // InvalidProtocolBufferException, again carrying the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so even a partial message carries the unknown
            // fields read so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor comes from RequestHandlerProto; reflection, hashCode and the field
        // accessor table all depend on it.
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the descriptor's fields to the accessors of this
        // class and of Builder on first use, so that reflective get and set calls work.
        return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        DataRequestFilterParameters.class, DataRequestFilterParameters.Builder.class);
    }

    /**
     * Field numbers as used on the wire; hashCode also mixes them into the hash.
     */
    public static final int ENTITY_FILTER_FIELD_NUMBER = 1;
    /**
     * Null means unset; the getter substitutes the default instance, so the null never reaches a
     * caller.
     */
    private EntityFilter entityFilter_;
    /**
     * <pre>
     * only returned data that matches the entity filter
     * </pre>
     *
     * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
     * @return Whether the entityFilter field is set.
     */
    @Override
    public boolean hasEntityFilter() {
        // Presence is tracked only by nullness: a field set to an empty EntityFilter still reports
        // true here and is still written by writeTo.
        return entityFilter_ != null;
    }
    /**
     * <pre>
     * only returned data that matches the entity filter
     * </pre>
     *
     * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
     * @return The entityFilter.
     */
    @Override
    public EntityFilter getEntityFilter() {
        // Never returns null; callers must use hasEntityFilter to tell an unset field from one set
        // to an empty filter.
        return entityFilter_ == null ? EntityFilter.getDefaultInstance() : entityFilter_;
    }
    /**
     * <pre>
     * only returned data that matches the entity filter
     * </pre>
     *
     * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
     */
    @Override
    public EntityFilterOrBuilder getEntityFilterOrBuilder() {
        // The immutable message also serves as its own read-only view.
        return getEntityFilter();
    }

    public static final int DIRECTION_FILTER_FIELD_NUMBER = 2;
    private DirectionFilter directionFilter_;
    /**
     * <pre>
     * only returned data with the specified direction configuration (if set)
     * </pre>
     *
     * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
     * @return Whether the directionFilter field is set.
     */
    @Override
    public boolean hasDirectionFilter() {
        // Same nullness-based presence rule as the entity filter.
        return directionFilter_ != null;
    }
    /**
     * <pre>
     * only returned data with the specified direction configuration (if set)
     * </pre>
     *
     * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
     * @return The directionFilter.
     */
    @Override
    public DirectionFilter getDirectionFilter() {
        // An unset direction filter reads as DirectionFilter's default instance, never null.
        return directionFilter_ == null ? DirectionFilter.getDefaultInstance() : directionFilter_;
    }
    /**
     * <pre>
     * only returned data with the specified direction configuration (if set)
     * </pre>
     *
     * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
     */
    @Override
    public DirectionFilterOrBuilder getDirectionFilterOrBuilder() {
        return getDirectionFilter();
    }

    public static final int FILTER_EXPRESSION_FIELD_NUMBER = 3;
    private com.melritix.protobuf.filter_expression.v1.Expression filterExpression_;
    /**
     * <pre>
     *  only returned data that matches the filter expression
     * </pre>
     *
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     * @return Whether the filterExpression field is set.
     */
    @Override
    public boolean hasFilterExpression() {
        return filterExpression_ != null;
    }
    /**
     * <pre>
     *  only returned data that matches the filter expression
     * </pre>
     *
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     * @return The filterExpression.
     */
    @Override
    public com.melritix.protobuf.filter_expression.v1.Expression getFilterExpression() {
        // An unset filter expression reads as the default Expression instance, never null.
        return filterExpression_ == null ? com.melritix.protobuf.filter_expression.v1.Expression.getDefaultInstance() : filterExpression_;
    }
    /**
     * <pre>
     *  only returned data that matches the filter expression
     * </pre>
     *
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    @Override
    public com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder getFilterExpressionOrBuilder() {
        return getFilterExpression();
    }

    /**
     * Cache of the initialization check: -1 means not computed yet, 1 means initialized, 0 means
     * not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is required and the nested messages are not checked, so the first call stores 1
        // and every later call returns at the first test.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in ascending field-number order and only when set; an unset field
        // costs no bytes, so a message with nothing set writes only its unknown fields.
        if (entityFilter_ != null) {
            // getEntityFilter returns the stored value here, not the default, because the field
            // was just checked to be non-null.
            output.writeMessage(1, getEntityFilter());
        }
        if (directionFilter_ != null) {
            output.writeMessage(2, getDirectionFilter());
        }
        if (filterExpression_ != null) {
            output.writeMessage(3, getFilterExpression());
        }
        // Unknown fields go last, so tags this class did not recognize on input reach the output
        // unchanged.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 in the base class; once computed, the size is reused, which
        // holds only because the message cannot change after it is built.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (entityFilter_ != null) {
            // computeMessageSize counts the tag, the length prefix and the nested body; for
            // example, a 5-byte nested message in field 1 costs 1 tag byte + 1 length byte + 5 = 7
            // bytes.
            size += CodedOutputStream
                    .computeMessageSize(1, getEntityFilter());
        }
        if (directionFilter_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(2, getDirectionFilter());
        }
        if (filterExpression_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(3, getFilterExpression());
        }
        // The unknown-field bytes are added so the size matches exactly what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of another type fall back to the base class comparison, which compares messages
        // reflectively.
        if (!(obj instanceof DataRequestFilterParameters)) {
            return super.equals(obj);
        }
        DataRequestFilterParameters other = (DataRequestFilterParameters) obj;

        // Presence is compared first, so an unset field and a field set to an empty message are
        // unequal even though their getters return equal values.
        if (hasEntityFilter() != other.hasEntityFilter()) return false;
        if (hasEntityFilter()) {
            if (!getEntityFilter()
                    .equals(other.getEntityFilter())) return false;
        }
        if (hasDirectionFilter() != other.hasDirectionFilter()) return false;
        if (hasDirectionFilter()) {
            if (!getDirectionFilter()
                    .equals(other.getDirectionFilter())) return false;
        }
        if (hasFilterExpression() != other.hasFilterExpression()) return false;
        if (hasFilterExpression()) {
            if (!getFilterExpression()
                    .equals(other.getFilterExpression())) return false;
        }
        // Unknown fields count as well: two messages that differ only in unrecognized tags are
        // unequal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means not computed yet; a hash that happens to come out as 0 is simply recomputed
        // on each call and is still correct.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Worked example with only direction_filter set: hash = 19 * 41 + d, then 37 * hash + 2,
        // then 53 * hash + h, then 29 * hash + u, where d, h and u are the hashes of the
        // descriptor, the direction filter and the unknown fields, and int overflow simply wraps.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasEntityFilter()) {
            // Mixing in the field number before the value ties each contribution to its field.
            hash = (37 * hash) + ENTITY_FILTER_FIELD_NUMBER;
            hash = (53 * hash) + getEntityFilter().hashCode();
        }
        if (hasDirectionFilter()) {
            hash = (37 * hash) + DIRECTION_FILTER_FIELD_NUMBER;
            hash = (53 * hash) + getDirectionFilter().hashCode();
        }
        if (hasFilterExpression()) {
            hash = (37 * hash) + FILTER_EXPRESSION_FIELD_NUMBER;
            hash = (53 * hash) + getFilterExpression().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each byte-based overload delegates to PARSER, which parses through the private constructor
     * and then checks initialization; malformed input throws InvalidProtocolBufferException.
     */
    public static DataRequestFilterParameters parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static DataRequestFilterParameters parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DataRequestFilterParameters parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static DataRequestFilterParameters parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DataRequestFilterParameters parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static DataRequestFilterParameters parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream overloads go through parseWithIOException, which unwraps an IOException hidden inside
     * an InvalidProtocolBufferException so callers see the original I/O error.
     */
    public static DataRequestFilterParameters parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static DataRequestFilterParameters parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then parses only that many bytes, so several messages
     * can be read one after another from a single stream; at end of stream it returns null instead
     * of a message.
     */
    public static DataRequestFilterParameters parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static DataRequestFilterParameters parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Parses from the stream's current position until its end or current limit, so a caller
     * reading an embedded message must set a limit first.
     */
    public static DataRequestFilterParameters parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static DataRequestFilterParameters parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // Because toBuilder short-circuits for the default instance, this yields a fresh empty
        // Builder without any merge.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(DataRequestFilterParameters prototype) {
        // Copies every set field and all unknown fields of prototype into the new builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Comparing by identity with DEFAULT_INSTANCE skips a merge that would copy nothing.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder created with a parent reports its changes to that parent, which an enclosing
        // message's builder relies on when this message is nested inside it.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * <pre>
     *  DataRequestFilterParameters are used to restricted which data will be included in a result set
     * </pre>
     *
     * Protobuf type {@code liveaction.analytics_api.request_handler.v1.DataRequestFilterParameters}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.request_handler.v1.DataRequestFilterParameters)
            DataRequestFilterParametersOrBuilder {
        /**
         * The Builder shares the message's descriptor, so reflective access through either sees
         * the same three fields.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            DataRequestFilterParameters.class, DataRequestFilterParameters.Builder.class);
        }

        // Construct using com.melritix.analytics_api.request_handler.v1.DataRequestFilterParameters.newBuilder()
        private Builder() {
            // Constructed only through newBuilder, toBuilder or newBuilderForType, since both
            // constructors are private.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
            }
        }
        @Override
        public Builder clear() {
            // super.clear drops the unknown fields; each field is then reset whether it was held
            // as a plain message or through a field builder, so every has method returns false
            // afterwards.
            super.clear();
            if (entityFilterBuilder_ == null) {
                entityFilter_ = null;
            } else {
                entityFilter_ = null;
                // The field builder is discarded rather than cleared, so an EntityFilter.Builder
                // handed out earlier no longer feeds this builder's fields.
                entityFilterBuilder_ = null;
            }
            if (directionFilterBuilder_ == null) {
                directionFilter_ = null;
            } else {
                directionFilter_ = null;
                directionFilterBuilder_ = null;
            }
            if (filterExpressionBuilder_ == null) {
                filterExpression_ = null;
            } else {
                filterExpression_ = null;
                filterExpressionBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_descriptor;
        }

        @Override
        public DataRequestFilterParameters getDefaultInstanceForType() {
            return DataRequestFilterParameters.getDefaultInstance();
        }

        @Override
        public DataRequestFilterParameters build() {
            // isInitialized of this message returns true in every case, so build does not throw
            // and behaves like buildPartial.
            DataRequestFilterParameters result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public DataRequestFilterParameters buildPartial() {
            // The private constructor takes unknown fields from this builder; each of the three
            // fields is then copied directly or, when a field builder exists, built into an
            // immutable message.
            DataRequestFilterParameters result = new DataRequestFilterParameters(this);
            if (entityFilterBuilder_ == null) {
                result.entityFilter_ = entityFilter_;
            } else {
                result.entityFilter_ = entityFilterBuilder_.build();
            }
            if (directionFilterBuilder_ == null) {
                result.directionFilter_ = directionFilter_;
            } else {
                result.directionFilter_ = directionFilterBuilder_.build();
            }
            if (filterExpressionBuilder_ == null) {
                result.filterExpression_ = filterExpression_;
            } else {
                result.filterExpression_ = filterExpressionBuilder_.build();
            }
            // onBuilt records that the current state has been built, so the next change notifies a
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
            // The reflective setters here and below defer to the base class, which reaches the
            // fields through the field accessor table.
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
            // A message of this exact class takes the typed merge below; any other message is
            // merged reflectively by the base class, which requires the same descriptor.
            if (other instanceof DataRequestFilterParameters) {
                return mergeFrom((DataRequestFilterParameters)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(DataRequestFilterParameters other) {
            // Merging the default instance would change nothing, so it returns before onChanged is
            // called.
            if (other == DataRequestFilterParameters.getDefaultInstance()) return this;
            // Only set fields are merged, and each is merged into the current value rather than
            // replacing it; for example, merging an entity filter that sets one field into one
            // that sets a different field leaves both fields set.
            if (other.hasEntityFilter()) {
                mergeEntityFilter(other.getEntityFilter());
            }
            if (other.hasDirectionFilter()) {
                mergeDirectionFilter(other.getDirectionFilter());
            }
            if (other.hasFilterExpression()) {
                mergeFilterExpression(other.getFilterExpression());
            }
            // Unknown fields from both sides are combined.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No required fields exist, so the builder is initialized in every state.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A separate message is parsed first and merged afterwards, so that on failure the
            // partial message still gets merged in the finally block before the error is rethrown.
            DataRequestFilterParameters parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (DataRequestFilterParameters) e.getUnfinishedMessage();
                // unwrapIOException rethrows a wrapped I/O error as the original IOException and
                // otherwise returns the parse exception itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Each field lives in one of two slots: this plain reference while no field builder
         * exists, or the SingleFieldBuilderV3 below once getEntityFilterFieldBuilder has created
         * it, at which point this reference is nulled. Every accessor checks the field builder
         * first.
         */
        private EntityFilter entityFilter_;
        private SingleFieldBuilderV3<
                EntityFilter, EntityFilter.Builder, EntityFilterOrBuilder> entityFilterBuilder_;
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         * @return Whether the entityFilter field is set.
         */
        public boolean hasEntityFilter() {
            // A field builder that exists counts as set even if nothing was written through it, so
            // calling getEntityFilterBuilder alone makes the field present.
            return entityFilterBuilder_ != null || entityFilter_ != null;
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         * @return The entityFilter.
         */
        public EntityFilter getEntityFilter() {
            if (entityFilterBuilder_ == null) {
                // Without a field builder, an unset field reads as the default EntityFilter, never
                // null.
                return entityFilter_ == null ? EntityFilter.getDefaultInstance() : entityFilter_;
            } else {
                return entityFilterBuilder_.getMessage();
            }
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         */
        public Builder setEntityFilter(EntityFilter value) {
            if (entityFilterBuilder_ == null) {
                // Null is rejected on this path; when a field builder exists, the value is handed
                // to it instead.
                if (value == null) {
                    throw new NullPointerException();
                }
                entityFilter_ = value;
                // onChanged marks this builder as changed and notifies a parent builder, if there
                // is one, so an enclosing builder knows it must rebuild.
                onChanged();
            } else {
                // The field builder reports the change to its parent itself, so no onChanged call
                // is needed on this branch.
                entityFilterBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         */
        public Builder setEntityFilter(
                EntityFilter.Builder builderForValue) {
            if (entityFilterBuilder_ == null) {
                // The argument is built at this point; later edits to builderForValue do not reach
                // this field.
                entityFilter_ = builderForValue.build();
                onChanged();
            } else {
                entityFilterBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         */
        public Builder mergeEntityFilter(EntityFilter value) {
            if (entityFilterBuilder_ == null) {
                if (entityFilter_ != null) {
                    // When a value is already present, a copy of it is merged with value, so
                    // fields set in value override and the rest are kept; with nothing present,
                    // value is stored as it is.
                    entityFilter_ =
                            EntityFilter.newBuilder(entityFilter_).mergeFrom(value).buildPartial();
                } else {
                    entityFilter_ = value;
                }
                onChanged();
            } else {
                entityFilterBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         */
        public Builder clearEntityFilter() {
            if (entityFilterBuilder_ == null) {
                entityFilter_ = null;
                onChanged();
            } else {
                entityFilter_ = null;
                // Dropping the field builder also drops its contents, so the field reads as unset
                // afterwards.
                entityFilterBuilder_ = null;
            }

            return this;
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         */
        public EntityFilter.Builder getEntityFilterBuilder() {

            // The returned EntityFilter.Builder is live: edits to it show up in getEntityFilter
            // and in the next buildPartial, and the field reads as set from this call on.
            onChanged();
            return getEntityFilterFieldBuilder().getBuilder();
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         */
        public EntityFilterOrBuilder getEntityFilterOrBuilder() {
            if (entityFilterBuilder_ != null) {
                // Returns the live builder as a read-only view, so what it reports can change
                // after this call returns.
                return entityFilterBuilder_.getMessageOrBuilder();
            } else {
                return entityFilter_ == null ?
                        EntityFilter.getDefaultInstance() : entityFilter_;
            }
        }
        /**
         * <pre>
         * only returned data that matches the entity filter
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.EntityFilter entity_filter = 1;</code>
         */
        private SingleFieldBuilderV3<
                EntityFilter, EntityFilter.Builder, EntityFilterOrBuilder>
        getEntityFilterFieldBuilder() {
            if (entityFilterBuilder_ == null) {
                // The field builder is seeded with the current value, or the default instance if
                // unset, and with this builder as parent; isClean tells it whether a change notice
                // is still due.
                entityFilterBuilder_ = new SingleFieldBuilderV3<
                        EntityFilter, EntityFilter.Builder, EntityFilterOrBuilder>(
                        getEntityFilter(),
                        getParentForChildren(),
                        isClean());
                // The value now lives in the field builder; nulling this reference keeps a single
                // source for the field.
                entityFilter_ = null;
            }
            return entityFilterBuilder_;
        }

        /**
         * The direction filter uses the same two-slot scheme as the entity filter: a plain
         * reference until getDirectionFilterFieldBuilder creates the field builder, and only the
         * field builder after that.
         */
        private DirectionFilter directionFilter_;
        private SingleFieldBuilderV3<
                DirectionFilter, DirectionFilter.Builder, DirectionFilterOrBuilder> directionFilterBuilder_;
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         * @return Whether the directionFilter field is set.
         */
        public boolean hasDirectionFilter() {
            // As with the entity filter, an existing field builder makes the field count as set.
            return directionFilterBuilder_ != null || directionFilter_ != null;
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         * @return The directionFilter.
         */
        public DirectionFilter getDirectionFilter() {
            if (directionFilterBuilder_ == null) {
                return directionFilter_ == null ? DirectionFilter.getDefaultInstance() : directionFilter_;
            } else {
                return directionFilterBuilder_.getMessage();
            }
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         */
        public Builder setDirectionFilter(DirectionFilter value) {
            if (directionFilterBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                directionFilter_ = value;
                onChanged();
            } else {
                directionFilterBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         */
        public Builder setDirectionFilter(
                DirectionFilter.Builder builderForValue) {
            if (directionFilterBuilder_ == null) {
                directionFilter_ = builderForValue.build();
                onChanged();
            } else {
                directionFilterBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         */
        public Builder mergeDirectionFilter(DirectionFilter value) {
            if (directionFilterBuilder_ == null) {
                if (directionFilter_ != null) {
                    // Merging keeps the fields of the current direction filter and lets fields set
                    // in value override them.
                    directionFilter_ =
                            DirectionFilter.newBuilder(directionFilter_).mergeFrom(value).buildPartial();
                } else {
                    directionFilter_ = value;
                }
                onChanged();
            } else {
                directionFilterBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         */
        public Builder clearDirectionFilter() {
            if (directionFilterBuilder_ == null) {
                directionFilter_ = null;
                onChanged();
            } else {
                directionFilter_ = null;
                // The field builder is dropped, not cleared, so an earlier DirectionFilter.Builder
                // no longer feeds this field.
                directionFilterBuilder_ = null;
            }

            return this;
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         */
        public DirectionFilter.Builder getDirectionFilterBuilder() {

            onChanged();
            // The returned DirectionFilter.Builder is live, and the field reads as set from this
            // call on.
            return getDirectionFilterFieldBuilder().getBuilder();
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         */
        public DirectionFilterOrBuilder getDirectionFilterOrBuilder() {
            if (directionFilterBuilder_ != null) {
                return directionFilterBuilder_.getMessageOrBuilder();
            } else {
                return directionFilter_ == null ?
                        DirectionFilter.getDefaultInstance() : directionFilter_;
            }
        }
        /**
         * <pre>
         * only returned data with the specified direction configuration (if set)
         * </pre>
         *
         * <code>.liveaction.analytics_api.request_handler.v1.DirectionFilter direction_filter = 2;</code>
         */
        private SingleFieldBuilderV3<
                DirectionFilter, DirectionFilter.Builder, DirectionFilterOrBuilder>
        getDirectionFilterFieldBuilder() {
            if (directionFilterBuilder_ == null) {
                // Seeded with the current value or the default instance, with this builder as
                // parent for change notices.
                directionFilterBuilder_ = new SingleFieldBuilderV3<
                        DirectionFilter, DirectionFilter.Builder, DirectionFilterOrBuilder>(
                        getDirectionFilter(),
                        getParentForChildren(),
                        isClean());
                // After this, only the field builder holds the direction filter.
                directionFilter_ = null;
            }
            return directionFilterBuilder_;
        }

        /**
         * The filter expression is an Expression from another package, held with the same two-slot
         * scheme as the other two fields.
         */
        private com.melritix.protobuf.filter_expression.v1.Expression filterExpression_;
        private SingleFieldBuilderV3<
                com.melritix.protobuf.filter_expression.v1.Expression, com.melritix.protobuf.filter_expression.v1.Expression.Builder, com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder> filterExpressionBuilder_;
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         * @return Whether the filterExpression field is set.
         */
        public boolean hasFilterExpression() {
            // Also reports set once getFilterExpressionBuilder has been called, even before any
            // edit.
            return filterExpressionBuilder_ != null || filterExpression_ != null;
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         * @return The filterExpression.
         */
        public com.melritix.protobuf.filter_expression.v1.Expression getFilterExpression() {
            if (filterExpressionBuilder_ == null) {
                return filterExpression_ == null ? com.melritix.protobuf.filter_expression.v1.Expression.getDefaultInstance() : filterExpression_;
            } else {
                return filterExpressionBuilder_.getMessage();
            }
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         */
        public Builder setFilterExpression(com.melritix.protobuf.filter_expression.v1.Expression value) {
            if (filterExpressionBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                filterExpression_ = value;
                onChanged();
            } else {
                filterExpressionBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         */
        public Builder setFilterExpression(
                com.melritix.protobuf.filter_expression.v1.Expression.Builder builderForValue) {
            if (filterExpressionBuilder_ == null) {
                filterExpression_ = builderForValue.build();
                onChanged();
            } else {
                filterExpressionBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         */
        public Builder mergeFilterExpression(com.melritix.protobuf.filter_expression.v1.Expression value) {
            if (filterExpressionBuilder_ == null) {
                if (filterExpression_ != null) {
                    // An existing expression is copied and merged with value, so value's set
                    // fields win and the rest are kept.
                    filterExpression_ =
                            com.melritix.protobuf.filter_expression.v1.Expression.newBuilder(filterExpression_).mergeFrom(value).buildPartial();
                } else {
                    filterExpression_ = value;
                }
                onChanged();
            } else {
                filterExpressionBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         */
        public Builder clearFilterExpression() {
            if (filterExpressionBuilder_ == null) {
                filterExpression_ = null;
                onChanged();
            } else {
                filterExpression_ = null;
                // Discarding the field builder also discards any edits made through an earlier
                // Expression.Builder.
                filterExpressionBuilder_ = null;
            }

            return this;
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         */
        public com.melritix.protobuf.filter_expression.v1.Expression.Builder getFilterExpressionBuilder() {

            onChanged();
            // The returned Expression.Builder stays linked to this builder, so later edits to it
            // appear in the next buildPartial.
            return getFilterExpressionFieldBuilder().getBuilder();
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         */
        public com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder getFilterExpressionOrBuilder() {
            if (filterExpressionBuilder_ != null) {
                return filterExpressionBuilder_.getMessageOrBuilder();
            } else {
                return filterExpression_ == null ?
                        com.melritix.protobuf.filter_expression.v1.Expression.getDefaultInstance() : filterExpression_;
            }
        }
        /**
         * <pre>
         *  only returned data that matches the filter expression
         * </pre>
         *
         * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
         */
        private SingleFieldBuilderV3<
                com.melritix.protobuf.filter_expression.v1.Expression, com.melritix.protobuf.filter_expression.v1.Expression.Builder, com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder>
        getFilterExpressionFieldBuilder() {
            if (filterExpressionBuilder_ == null) {
                filterExpressionBuilder_ = new SingleFieldBuilderV3<
                        com.melritix.protobuf.filter_expression.v1.Expression, com.melritix.protobuf.filter_expression.v1.Expression.Builder, com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder>(
                        getFilterExpression(),
                        getParentForChildren(),
                        isClean());
                // From here on, getFilterExpression reads through the field builder only.
                filterExpression_ = null;
            }
            return filterExpressionBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Final override that only narrows the return type to Builder so calls can be chained.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.request_handler.v1.DataRequestFilterParameters)
    }

    // @@protoc_insertion_point(class_scope:liveaction.analytics_api.request_handler.v1.DataRequestFilterParameters)
    private static final DataRequestFilterParameters DEFAULT_INSTANCE;
    static {
        // Built once, at class load, with every field unset; toBuilder and mergeFrom compare
        // against it by identity to skip needless work.
        DEFAULT_INSTANCE = new DataRequestFilterParameters();
    }

    public static DataRequestFilterParameters getDefaultInstance() {
        // Shared and immutable, so every caller can hold the same instance.
        return DEFAULT_INSTANCE;
    }

    /**
     * parsePartialFrom skips the initialization check; the public parseFrom methods that
     * AbstractParser supplies add that check after parsing.
     */
    private static final Parser<DataRequestFilterParameters>
            PARSER = new AbstractParser<DataRequestFilterParameters>() {
        @Override
        public DataRequestFilterParameters parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse creates a new instance through the parsing constructor; on failure the
            // exception carries the partial message.
            return new DataRequestFilterParameters(input, extensionRegistry);
        }
    };

    public static Parser<DataRequestFilterParameters> parser() {
        // The parser holds no per-call state, so one instance serves every caller.
        return PARSER;
    }

    @Override
    public Parser<DataRequestFilterParameters> getParserForType() {
        // Gives reflective code the same parser as the static parser method.
        return PARSER;
    }

    @Override
    public DataRequestFilterParameters getDefaultInstanceForType() {
        // Lets code that holds any instance reach the shared empty message.
        return DEFAULT_INSTANCE;
    }

}
