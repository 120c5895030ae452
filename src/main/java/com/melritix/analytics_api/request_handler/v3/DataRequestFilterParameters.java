/*
 * Holds up to three optional nested filters for a data request (an entity filter, a direction
 * filter and a filter expression) as an immutable protocol buffer message, and converts them to
 * and from the wire format. Bytes come in through the static parseFrom overloads or
 * Builder.mergeFrom, and all of these reach the stream-reading constructor through PARSER.
 * Messages go out through writeTo, and getSerializedSize caches their size. New or changed
 * instances are made with the nested Builder, which holds each field either as a plain message or
 * as a lazily created field builder and copies whichever is active into a fresh message in
 * buildPartial. A field's absence is encoded as a null reference, so the has-methods test for null
 * and the getters substitute the type's default instance.
 */
package com.melritix.analytics_api.request_handler.v3;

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
import com.melritix.protobuf.filter_expression.v2.Expression;
import com.melritix.protobuf.filter_expression.v2.ExpressionOrBuilder;

/**
 * Fields are assigned only in the parsing constructor or in Builder.buildPartial, and no method
 * here changes them afterwards, so a finished instance can be shared freely.
 */
public final class DataRequestFilterParameters extends GeneratedMessageV3
    implements DataRequestFilterParametersOrBuilder {
  private static final long serialVersionUID = 0L;
  /**
   * These field numbers match the literal 1, 2 and 3 written as tags in writeTo and
   * getSerializedSize, and hashCode mixes them in to tell the fields apart.
   */
  public static final int ENTITY_FILTER_FIELD_NUMBER = 1;
  /**
   * A null value in any of the three fields means the field is absent; the getters never return
   * null and give the type's default instance instead.
   */
  private EntityFilter entityFilter_;
  public static final int DIRECTION_FILTER_FIELD_NUMBER = 2;
  private DirectionFilter directionFilter_;
  public static final int FILTER_EXPRESSION_FIELD_NUMBER = 3;
  private Expression filterExpression_;

  /**
   * Used by Builder.buildPartial, which fills in the three fields after this returns; the
   * superclass constructor takes over the builder's unknown fields.
   */
  private DataRequestFilterParameters(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Leaves all three fields null; used for DEFAULT_INSTANCE, for newInstance and as the first step
   * of the parsing constructor.
   */
  private DataRequestFilterParameters() {
  }

  @Override
  protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new DataRequestFilterParameters();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return unknownFields;
  }

  /**
   * Reads one message from the stream, field by field, until end of input or an end-group tag.
   */
  private DataRequestFilterParameters(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Unrecognised fields are collected here and kept on the message, so serialising it again
    // writes them back out unchanged.
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left three bits, ORed with the wire type; readTag
        // returns 0 at end of input, which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2: 1 << 3 | 2 = 10, a length-delimited nested
          // message.
          case 10: {
            EntityFilter.Builder subBuilder = null;
            // If field 1 appears more than once in the input, the later occurrence is merged into
            // the earlier one rather than replacing it, as the protocol buffer format requires for
            // singular message fields.
            if (entityFilter_ != null) {
              subBuilder = entityFilter_.toBuilder();
            }
            entityFilter_ = input.readMessage(EntityFilter.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(entityFilter_);
              entityFilter_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 18 = 2 << 3 | 2, field 2, with the same merge-on-repeat handling as field 1.
          case 18: {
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
          // Tag 26 = 3 << 3 | 2, field 3, again merged when repeated.
          case 26: {
            Expression.Builder subBuilder = null;
            if (filterExpression_ != null) {
              subBuilder = filterExpression_.toBuilder();
            }
            filterExpression_ = input.readMessage(Expression.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(filterExpression_);
              filterExpression_ = subBuilder.buildPartial();
            }

            break;
          }
          // Every other tag goes to the unknown-field set, including a known field number arriving
          // with an unexpected wire type (for example tag 8, field 1 as a varint); a false return
          // means an end-group tag was read, which also stops parsing.
          default: {
            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so that callers such as
      // Builder.mergeFrom can still use what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped, so this constructor only ever throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so the unfinished message attached to an exception also
      // carries the unknown fields read so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor shared by the message and its Builder; reflective field access and hashCode
   * both rely on it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_descriptor;
  }

  /**
   * The first call binds the reflective accessors to this class and its Builder; later calls reuse
   * the same table.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DataRequestFilterParameters.class, Builder.class);
  }

  /**
   * Presence depends only on the reference being non-null, so a present field whose message holds
   * only default values still counts as set.
   */
  @Override
  public boolean hasEntityFilter() {
    return entityFilter_ != null;
  }
  @Override
  public EntityFilter getEntityFilter() {
    return entityFilter_ == null ? EntityFilter.getDefaultInstance() : entityFilter_;
  }
  /**
   * The message is immutable, so the value itself serves as its own read-only view.
   */
  @Override
  public EntityFilterOrBuilder getEntityFilterOrBuilder() {
    return getEntityFilter();
  }

  @Override
  public boolean hasDirectionFilter() {
    return directionFilter_ != null;
  }
  @Override
  public DirectionFilter getDirectionFilter() {
    return directionFilter_ == null ? DirectionFilter.getDefaultInstance() : directionFilter_;
  }
  @Override
  public DirectionFilterOrBuilder getDirectionFilterOrBuilder() {
    return getDirectionFilter();
  }

  @Override
  public boolean hasFilterExpression() {
    return filterExpression_ != null;
  }
  @Override
  public Expression getFilterExpression() {
    return filterExpression_ == null ? Expression.getDefaultInstance() : filterExpression_;
  }
  @Override
  public ExpressionOrBuilder getFilterExpressionOrBuilder() {
    return getFilterExpression();
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 1 true, 0 false. The shown code stores only
   * 1, since no field content is checked, so the method returns true on every call.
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

  /**
   * Writes the present fields in ascending field-number order, then the retained unknown fields;
   * absent fields produce no bytes, so an instance with nothing set writes only its unknown
   * fields.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (entityFilter_ != null) {
      output.writeMessage(1, getEntityFilter());
    }
    if (directionFilter_ != null) {
      output.writeMessage(2, getDirectionFilter());
    }
    if (filterExpression_ != null) {
      output.writeMessage(3, getFilterExpression());
    }
    unknownFields.writeTo(output);
  }

  /**
   * -1 marks a size not yet computed; caching it is sound because the message cannot change after
   * construction.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (entityFilter_ != null) {
      // Each present field costs its one-byte tag, a varint length and the nested bytes; for
      // example, a 5-byte nested message under field 1 adds 1 + 1 + 5 = 7.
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
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Objects of any other class fall back to the superclass comparison, so the field-by-field check
   * below applies only between two instances of this type.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof DataRequestFilterParameters)) {
      return super.equals(obj);
    }
    DataRequestFilterParameters other = (DataRequestFilterParameters) obj;

    // Presence is compared before value, so an absent field and a present default-valued field
    // make the messages unequal.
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
    // Unknown fields count as well: two messages with the same known fields but different
    // unrecognised bytes are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * The hash is computed once and cached, with 0 serving as the not-yet-computed marker, so a hash
   * that happens to equal 0 is recomputed on every call.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each present field adds its field number and then its value's hash, so the same nested value
    // stored under a different field gives a different result.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasEntityFilter()) {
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
   * All parseFrom overloads hand off to PARSER, which builds the message through the
   * stream-reading constructor.
   */
  public static DataRequestFilterParameters parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DataRequestFilterParameters parseFrom(
      java.nio.ByteBuffer data,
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
   * The InputStream and CodedInputStream variants go through parseWithIOException, so stream
   * failures reach the caller as IOException rather than staying wrapped in a protocol exception.
   */
  public static DataRequestFilterParameters parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DataRequestFilterParameters parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from the same stream.
   */
  public static DataRequestFilterParameters parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static DataRequestFilterParameters parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DataRequestFilterParameters parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DataRequestFilterParameters parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Builders start from the default instance, which has every field absent.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(DataRequestFilterParameters prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The default instance has nothing to copy, so it gets a bare Builder without a merge.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is edited as a child of another builder; changes reach the parent
   * through the BuilderParent passed in.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart of the message. Each of the three fields lives either in a plain message
   * reference or, once a nested builder has been asked for, in a SingleFieldBuilderV3, never in
   * both: creating the field builder nulls the plain reference.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      DataRequestFilterParametersOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DataRequestFilterParameters.class, Builder.class);
    }
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (DataRequestFilterParameters.alwaysUseFieldBuilders) {
      }
    }
    /**
     * Drops both the plain value and any field builder for all three fields, so any nested builder
     * handed out earlier is no longer connected to this Builder.
     */
    @Override
    public Builder clear() {
      super.clear();
      if (entityFilterBuilder_ == null) {
        entityFilter_ = null;
      } else {
        entityFilter_ = null;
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
      return RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_descriptor;
    }

    @Override
    public DataRequestFilterParameters getDefaultInstanceForType() {
      return DataRequestFilterParameters.getDefaultInstance();
    }

    /**
     * isInitialized on the result always yields true for this type, so build returns exactly what
     * buildPartial returns.
     */
    @Override
    public DataRequestFilterParameters build() {
      DataRequestFilterParameters result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Copies whichever representation is active for each field, asking an active field builder for
     * its current message. The Builder stays usable afterwards, and onBuilt is called before the
     * result is returned.
     */
    @Override
    public DataRequestFilterParameters buildPartial() {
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
    /**
     * Messages of this exact type take the typed path below; any other Message goes through the
     * superclass's descriptor-driven merge.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof DataRequestFilterParameters) {
        return mergeFrom((DataRequestFilterParameters)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Only fields present in other are merged, and each present field is merged into the existing
     * value rather than substituted. For example, an other holding just a direction filter leaves
     * this Builder's entity filter and filter expression untouched.
     */
    public Builder mergeFrom(DataRequestFilterParameters other) {
      // An identity check against the default instance skips the work when there is nothing to
      // merge.
      if (other == DataRequestFilterParameters.getDefaultInstance()) return this;
      if (other.hasEntityFilter()) {
        mergeEntityFilter(other.getEntityFilter());
      }
      if (other.hasDirectionFilter()) {
        mergeDirectionFilter(other.getDirectionFilter());
      }
      if (other.hasFilterExpression()) {
        mergeFilterExpression(other.getFilterExpression());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parsing errors still leave their effect: whatever part of the message was read before a
     * failure is merged in the finally block before the exception propagates.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      DataRequestFilterParameters parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (DataRequestFilterParameters) e.getUnfinishedMessage();
        // unwrapIOException rethrows the underlying IOException when the protocol exception was
        // only wrapping one.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    private EntityFilter entityFilter_;
    private SingleFieldBuilderV3<
        EntityFilter, EntityFilter.Builder, EntityFilterOrBuilder> entityFilterBuilder_;

    /**
     * True as soon as a field builder exists, even if nothing was set through it, because
     * getEntityFilterBuilder creates one.
     */
    public boolean hasEntityFilter() {
      return entityFilterBuilder_ != null || entityFilter_ != null;
    }

    public EntityFilter getEntityFilter() {
      if (entityFilterBuilder_ == null) {
        return entityFilter_ == null ? EntityFilter.getDefaultInstance() : entityFilter_;
      } else {
        return entityFilterBuilder_.getMessage();
      }
    }

    /**
     * Null is rejected explicitly only on the plain-field path; when a field builder is active,
     * the value is handed to it instead.
     */
    public Builder setEntityFilter(EntityFilter value) {
      if (entityFilterBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        entityFilter_ = value;
        onChanged();
      } else {
        entityFilterBuilder_.setMessage(value);
      }

      return this;
    }

    /**
     * The supplied builder is built at once, so later edits to builderForValue do not reach this
     * Builder.
     */
    public Builder setEntityFilter(
        EntityFilter.Builder builderForValue) {
      if (entityFilterBuilder_ == null) {
        entityFilter_ = builderForValue.build();
        onChanged();
      } else {
        entityFilterBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }

    /**
     * If a value is already present, the two are combined into a new message built from the
     * existing value with value merged on top; otherwise value is stored as it is.
     */
    public Builder mergeEntityFilter(EntityFilter value) {
      if (entityFilterBuilder_ == null) {
        if (entityFilter_ != null) {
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
     * Discarding the field builder cuts off any nested builder returned earlier by
     * getEntityFilterBuilder.
     */
    public Builder clearEntityFilter() {
      if (entityFilterBuilder_ == null) {
        entityFilter_ = null;
        onChanged();
      } else {
        entityFilter_ = null;
        entityFilterBuilder_ = null;
      }

      return this;
    }

    /**
     * Returns a live nested builder whose edits flow back into this Builder; calling it marks the
     * field present even if nothing is edited.
     */
    public EntityFilter.Builder getEntityFilterBuilder() {
      
      onChanged();
      return getEntityFilterFieldBuilder().getBuilder();
    }

    /**
     * When a field builder is active, returns it as a read-only view, so callers see uncommitted
     * edits without forcing a build.
     */
    @Override
    public EntityFilterOrBuilder getEntityFilterOrBuilder() {
      if (entityFilterBuilder_ != null) {
        return entityFilterBuilder_.getMessageOrBuilder();
      } else {
        return entityFilter_ == null ?
            EntityFilter.getDefaultInstance() : entityFilter_;
      }
    }

    /**
     * Switches the field lazily to builder mode: the current value, or the default instance when
     * absent, seeds the field builder, and the plain reference is cleared so that only one copy
     * remains.
     */
    private SingleFieldBuilderV3<
        EntityFilter, EntityFilter.Builder, EntityFilterOrBuilder>
        getEntityFilterFieldBuilder() {
      if (entityFilterBuilder_ == null) {
        entityFilterBuilder_ = new SingleFieldBuilderV3<
            EntityFilter, EntityFilter.Builder, EntityFilterOrBuilder>(
                getEntityFilter(),
                getParentForChildren(),
                isClean());
        entityFilter_ = null;
      }
      return entityFilterBuilder_;
    }

    /**
     * The direction filter uses the same dual storage as the entity filter: a plain reference or a
     * field builder, never both.
     */
    private DirectionFilter directionFilter_;
    private SingleFieldBuilderV3<
        DirectionFilter, DirectionFilter.Builder, DirectionFilterOrBuilder> directionFilterBuilder_;

    /**
     * As with the entity filter, an existing field builder alone makes the field count as present.
     */
    public boolean hasDirectionFilter() {
      return directionFilterBuilder_ != null || directionFilter_ != null;
    }

    public DirectionFilter getDirectionFilter() {
      if (directionFilterBuilder_ == null) {
        return directionFilter_ == null ? DirectionFilter.getDefaultInstance() : directionFilter_;
      } else {
        return directionFilterBuilder_.getMessage();
      }
    }

    /**
     * A null value is rejected on the plain path before anything changes; an active field builder
     * receives the value instead.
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
     * Repeated calls accumulate, since each one merges into the value built up so far instead of
     * starting over.
     */
    public Builder mergeDirectionFilter(DirectionFilter value) {
      if (directionFilterBuilder_ == null) {
        if (directionFilter_ != null) {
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
     * Clearing also discards the field builder, detaching any nested builder handed out earlier.
     */
    public Builder clearDirectionFilter() {
      if (directionFilterBuilder_ == null) {
        directionFilter_ = null;
        onChanged();
      } else {
        directionFilter_ = null;
        directionFilterBuilder_ = null;
      }

      return this;
    }

    /**
     * Has the same presence effect as getEntityFilterBuilder: the field counts as set from this
     * call on.
     */
    public DirectionFilter.Builder getDirectionFilterBuilder() {
      
      onChanged();
      return getDirectionFilterFieldBuilder().getBuilder();
    }

    @Override
    public DirectionFilterOrBuilder getDirectionFilterOrBuilder() {
      if (directionFilterBuilder_ != null) {
        return directionFilterBuilder_.getMessageOrBuilder();
      } else {
        return directionFilter_ == null ?
            DirectionFilter.getDefaultInstance() : directionFilter_;
      }
    }

    /**
     * Seeds the field builder with getDirectionFilter, which yields the default instance when the
     * field is absent, so the new builder never starts from null.
     */
    private SingleFieldBuilderV3<
        DirectionFilter, DirectionFilter.Builder, DirectionFilterOrBuilder>
        getDirectionFilterFieldBuilder() {
      if (directionFilterBuilder_ == null) {
        directionFilterBuilder_ = new SingleFieldBuilderV3<
            DirectionFilter, DirectionFilter.Builder, DirectionFilterOrBuilder>(
                getDirectionFilter(),
                getParentForChildren(),
                isClean());
        directionFilter_ = null;
      }
      return directionFilterBuilder_;
    }

    /**
     * The filter expression uses the same dual storage: a plain Expression reference or a field
     * builder, never both.
     */
    private Expression filterExpression_;
    private SingleFieldBuilderV3<
        Expression, Expression.Builder, ExpressionOrBuilder> filterExpressionBuilder_;

    public boolean hasFilterExpression() {
      return filterExpressionBuilder_ != null || filterExpression_ != null;
    }

    public Expression getFilterExpression() {
      if (filterExpressionBuilder_ == null) {
        return filterExpression_ == null ? Expression.getDefaultInstance() : filterExpression_;
      } else {
        return filterExpressionBuilder_.getMessage();
      }
    }

    /**
     * A null value is rejected only on the plain path; an active field builder receives the value
     * directly.
     */
    public Builder setFilterExpression(Expression value) {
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
     * The builder argument is built immediately, so later changes to it are not seen here.
     */
    public Builder setFilterExpression(
        Expression.Builder builderForValue) {
      if (filterExpressionBuilder_ == null) {
        filterExpression_ = builderForValue.build();
        onChanged();
      } else {
        filterExpressionBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }

    /**
     * An existing expression is combined with value into a new message; with no existing
     * expression, value is stored as given.
     */
    public Builder mergeFilterExpression(Expression value) {
      if (filterExpressionBuilder_ == null) {
        if (filterExpression_ != null) {
          filterExpression_ =
            Expression.newBuilder(filterExpression_).mergeFrom(value).buildPartial();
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
     * Also drops the field builder, so edits through a previously returned Expression.Builder no
     * longer reach this Builder.
     */
    public Builder clearFilterExpression() {
      if (filterExpressionBuilder_ == null) {
        filterExpression_ = null;
        onChanged();
      } else {
        filterExpression_ = null;
        filterExpressionBuilder_ = null;
      }

      return this;
    }

    /**
     * Marks the field present and returns a nested builder tied to this Builder.
     */
    public Expression.Builder getFilterExpressionBuilder() {
      
      onChanged();
      return getFilterExpressionFieldBuilder().getBuilder();
    }

    @Override
    public ExpressionOrBuilder getFilterExpressionOrBuilder() {
      if (filterExpressionBuilder_ != null) {
        return filterExpressionBuilder_.getMessageOrBuilder();
      } else {
        return filterExpression_ == null ?
            Expression.getDefaultInstance() : filterExpression_;
      }
    }

    /**
     * Seeds from getFilterExpression, which yields the default instance when the field is absent,
     * then clears the plain reference so that only the field builder holds the value.
     */
    private SingleFieldBuilderV3<
        Expression, Expression.Builder, ExpressionOrBuilder>
        getFilterExpressionFieldBuilder() {
      if (filterExpressionBuilder_ == null) {
        filterExpressionBuilder_ = new SingleFieldBuilderV3<
            Expression, Expression.Builder, ExpressionOrBuilder>(
                getFilterExpression(),
                getParentForChildren(),
                isClean());
        filterExpression_ = null;
      }
      return filterExpressionBuilder_;
    }
    /**
     * Overridden only to return the concrete Builder type for chaining; the superclass does the
     * work.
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
   * Shared empty instance with all fields absent; toBuilder and mergeFrom compare against it by
   * identity to skip needless copying.
   */
  private static final DataRequestFilterParameters DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new DataRequestFilterParameters();
  }

  public static DataRequestFilterParameters getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Single parser instance with no state of its own; every parse path ends in the stream-reading
   * constructor.
   */
  private static final Parser<DataRequestFilterParameters>
      PARSER = new AbstractParser<DataRequestFilterParameters>() {
    @Override
    public DataRequestFilterParameters parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new DataRequestFilterParameters(input, extensionRegistry);
    }
  };

  /**
   * Returns the same PARSER instance as getParserForType.
   */
  public static Parser<DataRequestFilterParameters> parser() {
    return PARSER;
  }

  @Override
  public Parser<DataRequestFilterParameters> getParserForType() {
    return PARSER;
  }

  /**
   * Returns the same shared empty instance as the static getDefaultInstance.
   */
  @Override
  public DataRequestFilterParameters getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
