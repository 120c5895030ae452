/*
 * Holds up to three optional nested filter messages (an entity filter, a direction filter and a
 * filter expression) as an immutable protobuf message, with a mutable Builder for assembling one.
 * Bytes enter through the static parseFrom methods or the Builder's stream merge, and both route
 * through PARSER into the private stream constructor, which fills the fields tag by tag. Output
 * goes through writeTo and getSerializedSize, which emit only the fields that are set, in
 * field-number order. The Builder keeps each field either as a plain message or, once a nested
 * builder is requested, inside a SingleFieldBuilderV3, and buildPartial copies whichever form is
 * live into a new message. DEFAULT_INSTANCE has every field unset; it is shared as the empty value
 * and used as an identity shortcut by toBuilder and the typed mergeFrom.
 */
package com.melritix.analytics_api.request_handler.v2;

/**
 * Protobuf type {@code liveaction.analytics_api.request_handler.v2.DataRequestFilterParameters}
 */
public  final class DataRequestFilterParameters extends
    com.google.protobuf.GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:liveaction.analytics_api.request_handler.v2.DataRequestFilterParameters)
    DataRequestFilterParametersOrBuilder {
private static final long serialVersionUID = 0L;
  // Use DataRequestFilterParameters.newBuilder() to construct.
  private DataRequestFilterParameters(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Leaves all three fields null, meaning unset. It serves DEFAULT_INSTANCE, newInstance and the
   * starting state of the stream constructor.
   */
  private DataRequestFilterParameters() {
  }

  /**
   * Reflective hook the protobuf runtime calls to get a fresh empty instance. The parameter only
   * tells this signature apart and is ignored.
   */
  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    return new DataRequestFilterParameters();
  }

  /**
   * Returns the fields read from the wire whose numbers this message does not define. writeTo
   * re-emits them, and equals and hashCode take them into account.
   */
  @java.lang.Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads one message until the input ends or an end-group tag appears. A field that occurs more
   * than once is merged rather than replaced. On any failure the unknown fields are still
   * recorded, because that happens in the finally block, and this partly filled object is attached
   * to the thrown exception so callers such as Builder.mergeFrom can recover what was read.
   */
  private DataRequestFilterParameters(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any bytes are consumed, rather than failing later inside
    // a nested readMessage.
    if (extensionRegistry == null) {
      throw new java.lang.NullPointerException();
    }
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (number << 3) | type. readTag returns 0
        // when the input is exhausted, which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Any tag not matched by the cases below is kept in unknownFields, including well-formed
          // tags for field numbers this message lacks. parseUnknownField returns false on an
          // end-group tag, which also stops the loop. The position of this case inside the switch
          // does not affect matching.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10.
          case 10: {
            com.melritix.analytics_api.request_handler.v2.EntityFilter.Builder subBuilder = null;
            // If field 1 already appeared earlier in the same input, the new occurrence is merged
            // into the old one. Two partial entity filters sent one after another therefore
            // combine sub-field by sub-field instead of the second discarding the first.
            if (entityFilter_ != null) {
              subBuilder = entityFilter_.toBuilder();
            }
            entityFilter_ = input.readMessage(com.melritix.analytics_api.request_handler.v2.EntityFilter.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(entityFilter_);
              // buildPartial skips the initialization check, so the merged value is stored even if
              // it is incomplete.
              entityFilter_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 18 is field 2, length-delimited: (2 << 3) | 2 = 18. A repeated occurrence is
          // merged in the same way as field 1.
          case 18: {
            com.melritix.analytics_api.request_handler.v2.DirectionFilter.Builder subBuilder = null;
            if (directionFilter_ != null) {
              subBuilder = directionFilter_.toBuilder();
            }
            directionFilter_ = input.readMessage(com.melritix.analytics_api.request_handler.v2.DirectionFilter.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(directionFilter_);
              directionFilter_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 26 is field 3, length-delimited: (3 << 3) | 2 = 26. The expression type comes from
          // a separate package but is read and merged the same way.
          case 26: {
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
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaches the partial message so a caller can inspect or merge the fields decoded before
      // the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped so this constructor throws only
      // InvalidProtocolBufferException, which is what Parser.parsePartialFrom declares.
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so the unfinished message handed out with an exception
      // still has a non-null unknown field set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor taken from the file-level RequestHandlerProto holder. Reflection-based APIs
   * use it, and hashCode mixes in its hash.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.melritix.analytics_api.request_handler.v2.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_descriptor;
  }

  /**
   * Binds the reflective field accessors to this class and its Builder the first time reflection
   * needs them. Later calls return the already initialized table.
   */
  @java.lang.Override
  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.melritix.analytics_api.request_handler.v2.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters.class, com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters.Builder.class);
  }

  /**
   * Field numbers are part of the wire format: they appear in the tags written by writeTo and are
   * mixed into hashCode. Changing one makes data that is already encoded unreadable as this field.
   */
  public static final int ENTITY_FILTER_FIELD_NUMBER = 1;
  /**
   * Null means unset. An explicitly set default EntityFilter is non-null, so it counts as present
   * and is written.
   */
  private com.melritix.analytics_api.request_handler.v2.EntityFilter entityFilter_;
  /**
   * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
   */
  public boolean hasEntityFilter() {
    return entityFilter_ != null;
  }
  /**
   * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
   */
  public com.melritix.analytics_api.request_handler.v2.EntityFilter getEntityFilter() {
    // When the field is unset, returns the type's shared default instead of null, so callers can
    // read sub-fields without a null check. Use hasEntityFilter to tell unset apart from empty.
    return entityFilter_ == null ? com.melritix.analytics_api.request_handler.v2.EntityFilter.getDefaultInstance() : entityFilter_;
  }
  /**
   * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
   */
  public com.melritix.analytics_api.request_handler.v2.EntityFilterOrBuilder getEntityFilterOrBuilder() {
    // An immutable message is its own read-only view, so this returns the message itself.
    return getEntityFilter();
  }

  public static final int DIRECTION_FILTER_FIELD_NUMBER = 2;
  /**
   * Null means unset, with the same presence rule as entityFilter_.
   */
  private com.melritix.analytics_api.request_handler.v2.DirectionFilter directionFilter_;
  /**
   * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
   */
  public boolean hasDirectionFilter() {
    return directionFilter_ != null;
  }
  /**
   * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
   */
  public com.melritix.analytics_api.request_handler.v2.DirectionFilter getDirectionFilter() {
    // Uses the same null-to-default fallback as getEntityFilter.
    return directionFilter_ == null ? com.melritix.analytics_api.request_handler.v2.DirectionFilter.getDefaultInstance() : directionFilter_;
  }
  /**
   * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
   */
  public com.melritix.analytics_api.request_handler.v2.DirectionFilterOrBuilder getDirectionFilterOrBuilder() {
    return getDirectionFilter();
  }

  public static final int FILTER_EXPRESSION_FIELD_NUMBER = 3;
  /**
   * Filter expression held as a message from a separate expression package. Null means unset.
   */
  private com.melritix.protobuf.filter_expression.v1.Expression filterExpression_;
  /**
   * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
   */
  public boolean hasFilterExpression() {
    return filterExpression_ != null;
  }
  /**
   * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
   */
  public com.melritix.protobuf.filter_expression.v1.Expression getFilterExpression() {
    return filterExpression_ == null ? com.melritix.protobuf.filter_expression.v1.Expression.getDefaultInstance() : filterExpression_;
  }
  /**
   * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
   */
  public com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder getFilterExpressionOrBuilder() {
    return getFilterExpression();
  }

  /**
   * Memo for isInitialized: -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked here, and nothing sets the memo to 0. The first call therefore records 1
    // and every call returns true, so build never rejects this type on initialization grounds.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Fields are written in ascending field-number order and only when non-null. An empty message
    // therefore serializes to zero bytes plus any unknown fields.
    if (entityFilter_ != null) {
      // writeMessage emits the tag, a length prefix and then the nested bytes. getSerializedSize
      // must count the same three parts.
      output.writeMessage(1, getEntityFilter());
    }
    if (directionFilter_ != null) {
      output.writeMessage(2, getDirectionFilter());
    }
    if (filterExpression_ != null) {
      output.writeMessage(3, getFilterExpression());
    }
    // Unknown fields from parsing are re-emitted after the known ones, so data for field numbers
    // this message lacks survives a round trip.
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed. Caching is sound because the message does not
    // change after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (entityFilter_ != null) {
      // computeMessageSize counts the tag, the varint length prefix and the nested size. For
      // example, a 5-byte nested entity filter adds 1 + 1 + 5 = 7 bytes.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, getEntityFilter());
    }
    if (directionFilter_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, getDirectionFilter());
    }
    if (filterExpression_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, getFilterExpression());
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    // Identity check first, as a fast path.
    if (obj == this) {
     return true;
    }
    // Objects of other types go to the superclass comparison instead of returning false directly.
    if (!(obj instanceof com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters)) {
      return super.equals(obj);
    }
    com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters other = (com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters) obj;

    // Presence must match before contents are compared. An unset field and an explicitly set empty
    // default are therefore unequal, even though their getters return equal values.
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
    // Unknown fields take part in equality, so two messages that differ only in unrecognized wire
    // data are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // memoizedHashCode is 0 when not yet computed. A hash that happens to equal 0 is simply
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41 and folds in the descriptor's hash, so messages of different types with the
    // same contents are unlikely to collide. The int arithmetic wraps silently on overflow.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasEntityFilter()) {
      // Each present field mixes in its field number (times 37) and then its value hash (times
      // 53), so the same value in different fields gives different hashes. Unset fields add
      // nothing, which matches equals skipping their contents.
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
    // Unknown fields are mixed in last, matching their role in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // The byte-oriented overloads delegate to PARSER. Its non-partial parse also checks
    // isInitialized on the result and reports decoding errors as InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads use parseWithIOException, so a real read failure surfaces as
    // IOException rather than being wrapped as a protocol error.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read one after another from one stream. It returns null if the stream is already at its end.
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // New builders start from the empty default instance, which toBuilder turns into a bare
    // Builder without copying.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters prototype) {
    // Starts empty and merges the prototype, so the prototype's set fields and unknown fields are
    // carried over.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Comparing by identity skips a pointless merge for the shared default. Any other instance is
    // copied into a fresh Builder through mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is a field inside another builder. The parent builder is notified
   * through onChanged whenever this builder changes.
   */
  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code liveaction.analytics_api.request_handler.v2.DataRequestFilterParameters}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.request_handler.v2.DataRequestFilterParameters)
      com.melritix.analytics_api.request_handler.v2.DataRequestFilterParametersOrBuilder {
    /**
     * Returns the same descriptor as the message, so reflection on a Builder sees the same schema.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.melritix.analytics_api.request_handler.v2.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.melritix.analytics_api.request_handler.v2.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters.class, com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters.Builder.class);
    }

    // Construct using com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // Links this builder to an enclosing builder so that its changes propagate upward.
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
      // super.clear resets the unknown fields. Each message field then drops both its plain value
      // and any nested field builder, leaving all three unset.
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

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.melritix.analytics_api.request_handler.v2.RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_descriptor;
    }

    @java.lang.Override
    public com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters getDefaultInstanceForType() {
      return com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters.getDefaultInstance();
    }

    @java.lang.Override
    public com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters build() {
      com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters result = buildPartial();
      // isInitialized on this type never returns false, so the check passes and build returns what
      // buildPartial made.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters buildPartial() {
      // Passes this builder to the private constructor, which takes the unknown fields. Each field
      // is then copied from whichever storage is live: the plain value, or the message built from
      // the nested field builder.
      com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters result = new com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters(this);
      if (entityFilterBuilder_ == null) {
        result.entityFilter_ = entityFilter_;
      } else {
        // Building the nested builder gives an immutable snapshot, so later edits through
        // getEntityFilterBuilder do not alter this result.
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
      // Tells the superclass that a message was built, marking this builder clean for parent
      // change tracking.
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      return (Builder) super.clone();
    }
    @java.lang.Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      // These reflective overrides only narrow the return type to Builder, so chained calls keep
      // the concrete type.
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
      // Dispatches to the typed merge when possible. Other message types fall back to the
      // superclass's descriptor-driven merge.
      if (other instanceof com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters) {
        return mergeFrom((com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters other) {
      // Merging the shared empty instance does nothing, and the identity check skips the field
      // walk.
      if (other == com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters.getDefaultInstance()) return this;
      // Only fields set on other are merged, and each is merged recursively rather than
      // overwritten. A field that is unset on other never clears the value already in this
      // builder.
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
      // Notifies a parent builder, if any, that this builder's contents changed.
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // A builder of this type reports itself complete at every point, matching the message.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters parsedMessage = null;
      try {
        // parsePartialFrom skips the initialization check, so incomplete input can still be
        // merged.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On a decode error the partly read message is recovered from the exception. The finally
        // block merges it before the exception propagates, so this builder keeps every field read
        // before the failure.
        parsedMessage = (com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters) e.getUnfinishedMessage();
        // unwrapIOException rethrows the underlying IOException when the stream itself failed;
        // otherwise it rethrows the protocol exception.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Each message field has two forms of storage: this plain value, used until a nested builder
     * is requested, and the SingleFieldBuilderV3 created by getEntityFilterFieldBuilder. Once the
     * field builder exists, the plain value is null and the field builder alone holds the field,
     * so every accessor first checks which form is live.
     */
    private com.melritix.analytics_api.request_handler.v2.EntityFilter entityFilter_;
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v2.EntityFilter, com.melritix.analytics_api.request_handler.v2.EntityFilter.Builder, com.melritix.analytics_api.request_handler.v2.EntityFilterOrBuilder> entityFilterBuilder_;
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public boolean hasEntityFilter() {
      // The field is present if either form is live. A field builder counts as present even if
      // nothing was set through it.
      return entityFilterBuilder_ != null || entityFilter_ != null;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public com.melritix.analytics_api.request_handler.v2.EntityFilter getEntityFilter() {
      if (entityFilterBuilder_ == null) {
        return entityFilter_ == null ? com.melritix.analytics_api.request_handler.v2.EntityFilter.getDefaultInstance() : entityFilter_;
      } else {
        // getMessage builds the nested builder's current state, so the result reflects edits made
        // through getEntityFilterBuilder.
        return entityFilterBuilder_.getMessage();
      }
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public Builder setEntityFilter(com.melritix.analytics_api.request_handler.v2.EntityFilter value) {
      // In the plain path a null value is rejected here. Otherwise the value is handed to the
      // field builder, which replaces its contents.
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
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public Builder setEntityFilter(
        com.melritix.analytics_api.request_handler.v2.EntityFilter.Builder builderForValue) {
      if (entityFilterBuilder_ == null) {
        // The given builder is built at once, so later edits to builderForValue do not reach this
        // field.
        entityFilter_ = builderForValue.build();
        onChanged();
      } else {
        entityFilterBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public Builder mergeEntityFilter(com.melritix.analytics_api.request_handler.v2.EntityFilter value) {
      // If a value is already stored, the two are combined through a fresh builder: sub-fields set
      // in value overwrite or merge into the stored ones, and sub-fields value leaves unset keep
      // their old contents. If nothing is stored, the argument is kept as it is.
      if (entityFilterBuilder_ == null) {
        if (entityFilter_ != null) {
          entityFilter_ =
            com.melritix.analytics_api.request_handler.v2.EntityFilter.newBuilder(entityFilter_).mergeFrom(value).buildPartial();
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
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public Builder clearEntityFilter() {
      if (entityFilterBuilder_ == null) {
        // Without a field builder, only the plain value needs clearing, and the change is reported
        // to any parent.
        entityFilter_ = null;
        onChanged();
      } else {
        // An existing field builder is discarded as well, so the next access starts again from the
        // plain, now unset, form.
        entityFilter_ = null;
        entityFilterBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public com.melritix.analytics_api.request_handler.v2.EntityFilter.Builder getEntityFilterBuilder() {
      
      // Marks this builder changed before handing out the nested builder, since the caller is
      // expected to edit through it. Calling this also makes hasEntityFilter true.
      onChanged();
      return getEntityFilterFieldBuilder().getBuilder();
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    public com.melritix.analytics_api.request_handler.v2.EntityFilterOrBuilder getEntityFilterOrBuilder() {
      // Returns a read-only view without building anything: the live field builder's view if one
      // exists, otherwise the stored value or the shared default.
      if (entityFilterBuilder_ != null) {
        return entityFilterBuilder_.getMessageOrBuilder();
      } else {
        return entityFilter_ == null ?
            com.melritix.analytics_api.request_handler.v2.EntityFilter.getDefaultInstance() : entityFilter_;
      }
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.EntityFilter entity_filter = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v2.EntityFilter, com.melritix.analytics_api.request_handler.v2.EntityFilter.Builder, com.melritix.analytics_api.request_handler.v2.EntityFilterOrBuilder> 
        getEntityFilterFieldBuilder() {
      // Created lazily from the current value, or from the default when unset. This builder is its
      // parent, so nested edits propagate onChanged upward, and isClean seeds its change tracking.
      if (entityFilterBuilder_ == null) {
        entityFilterBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.melritix.analytics_api.request_handler.v2.EntityFilter, com.melritix.analytics_api.request_handler.v2.EntityFilter.Builder, com.melritix.analytics_api.request_handler.v2.EntityFilterOrBuilder>(
                getEntityFilter(),
                getParentForChildren(),
                isClean());
        // Nulled so the value lives only in the field builder; if it were left set, the two forms
        // could diverge.
        entityFilter_ = null;
      }
      return entityFilterBuilder_;
    }

    /**
     * Field 2 uses the same two-form storage as the entity filter, with the same rules in every
     * accessor below.
     */
    private com.melritix.analytics_api.request_handler.v2.DirectionFilter directionFilter_;
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v2.DirectionFilter, com.melritix.analytics_api.request_handler.v2.DirectionFilter.Builder, com.melritix.analytics_api.request_handler.v2.DirectionFilterOrBuilder> directionFilterBuilder_;
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public boolean hasDirectionFilter() {
      // Present once either a value or a field builder exists.
      return directionFilterBuilder_ != null || directionFilter_ != null;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public com.melritix.analytics_api.request_handler.v2.DirectionFilter getDirectionFilter() {
      if (directionFilterBuilder_ == null) {
        return directionFilter_ == null ? com.melritix.analytics_api.request_handler.v2.DirectionFilter.getDefaultInstance() : directionFilter_;
      } else {
        return directionFilterBuilder_.getMessage();
      }
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public Builder setDirectionFilter(com.melritix.analytics_api.request_handler.v2.DirectionFilter value) {
      if (directionFilterBuilder_ == null) {
        // A null value is rejected only in the plain path; the field builder path goes through
        // setMessage.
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
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public Builder setDirectionFilter(
        com.melritix.analytics_api.request_handler.v2.DirectionFilter.Builder builderForValue) {
      if (directionFilterBuilder_ == null) {
        // Built immediately, so the argument builder stays independent afterwards.
        directionFilter_ = builderForValue.build();
        onChanged();
      } else {
        directionFilterBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public Builder mergeDirectionFilter(com.melritix.analytics_api.request_handler.v2.DirectionFilter value) {
      if (directionFilterBuilder_ == null) {
        // The stored direction filter and value are combined through a fresh builder; buildPartial
        // keeps the result even if incomplete.
        if (directionFilter_ != null) {
          directionFilter_ =
            com.melritix.analytics_api.request_handler.v2.DirectionFilter.newBuilder(directionFilter_).mergeFrom(value).buildPartial();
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
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public Builder clearDirectionFilter() {
      if (directionFilterBuilder_ == null) {
        directionFilter_ = null;
        onChanged();
      } else {
        directionFilter_ = null;
        // Drops the field builder together with the value, returning the field to the plain, unset
        // form.
        directionFilterBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public com.melritix.analytics_api.request_handler.v2.DirectionFilter.Builder getDirectionFilterBuilder() {
      
      // Reports a change before exposing the nested builder, which also makes hasDirectionFilter
      // true.
      onChanged();
      return getDirectionFilterFieldBuilder().getBuilder();
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    public com.melritix.analytics_api.request_handler.v2.DirectionFilterOrBuilder getDirectionFilterOrBuilder() {
      // Prefers the live field builder's view and falls back to the stored value or the shared
      // default.
      if (directionFilterBuilder_ != null) {
        return directionFilterBuilder_.getMessageOrBuilder();
      } else {
        return directionFilter_ == null ?
            com.melritix.analytics_api.request_handler.v2.DirectionFilter.getDefaultInstance() : directionFilter_;
      }
    }
    /**
     * <code>.liveaction.analytics_api.request_handler.v2.DirectionFilter direction_filter = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.analytics_api.request_handler.v2.DirectionFilter, com.melritix.analytics_api.request_handler.v2.DirectionFilter.Builder, com.melritix.analytics_api.request_handler.v2.DirectionFilterOrBuilder> 
        getDirectionFilterFieldBuilder() {
      if (directionFilterBuilder_ == null) {
        directionFilterBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.melritix.analytics_api.request_handler.v2.DirectionFilter, com.melritix.analytics_api.request_handler.v2.DirectionFilter.Builder, com.melritix.analytics_api.request_handler.v2.DirectionFilterOrBuilder>(
                getDirectionFilter(),
                getParentForChildren(),
                isClean());
        // Same hand-over as for the entity filter: the field builder now owns the value.
        directionFilter_ = null;
      }
      return directionFilterBuilder_;
    }

    /**
     * Field 3 uses the same two-form storage, holding a message type from the expression package.
     */
    private com.melritix.protobuf.filter_expression.v1.Expression filterExpression_;
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.filter_expression.v1.Expression, com.melritix.protobuf.filter_expression.v1.Expression.Builder, com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder> filterExpressionBuilder_;
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public boolean hasFilterExpression() {
      // Present once either a value or a field builder exists, even if the builder was never
      // edited.
      return filterExpressionBuilder_ != null || filterExpression_ != null;
    }
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public com.melritix.protobuf.filter_expression.v1.Expression getFilterExpression() {
      if (filterExpressionBuilder_ == null) {
        // Falls back to the expression type's shared default when nothing is stored.
        return filterExpression_ == null ? com.melritix.protobuf.filter_expression.v1.Expression.getDefaultInstance() : filterExpression_;
      } else {
        return filterExpressionBuilder_.getMessage();
      }
    }
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public Builder setFilterExpression(com.melritix.protobuf.filter_expression.v1.Expression value) {
      if (filterExpressionBuilder_ == null) {
        // In the plain path a null value is rejected here.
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
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public Builder setFilterExpression(
        com.melritix.protobuf.filter_expression.v1.Expression.Builder builderForValue) {
      if (filterExpressionBuilder_ == null) {
        // Built immediately, so later edits to the argument builder do not affect this field.
        filterExpression_ = builderForValue.build();
        onChanged();
      } else {
        filterExpressionBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public Builder mergeFilterExpression(com.melritix.protobuf.filter_expression.v1.Expression value) {
      if (filterExpressionBuilder_ == null) {
        if (filterExpression_ != null) {
          // The stored expression and value are combined through a fresh builder; buildPartial
          // keeps the result even if incomplete.
          filterExpression_ =
            com.melritix.protobuf.filter_expression.v1.Expression.newBuilder(filterExpression_).mergeFrom(value).buildPartial();
        } else {
          // With nothing stored, the argument becomes the value as it is.
          filterExpression_ = value;
        }
        onChanged();
      } else {
        filterExpressionBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public Builder clearFilterExpression() {
      if (filterExpressionBuilder_ == null) {
        filterExpression_ = null;
        onChanged();
      } else {
        // Discards the field builder as well, so the next access starts from the plain form.
        filterExpression_ = null;
        filterExpressionBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public com.melritix.protobuf.filter_expression.v1.Expression.Builder getFilterExpressionBuilder() {
      
      // Reports a change before exposing the nested builder, which also makes hasFilterExpression
      // true.
      onChanged();
      return getFilterExpressionFieldBuilder().getBuilder();
    }
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    public com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder getFilterExpressionOrBuilder() {
      // Gives a read-only view without forcing a build.
      if (filterExpressionBuilder_ != null) {
        return filterExpressionBuilder_.getMessageOrBuilder();
      } else {
        return filterExpression_ == null ?
            com.melritix.protobuf.filter_expression.v1.Expression.getDefaultInstance() : filterExpression_;
      }
    }
    /**
     * <code>.liveaction.protobuf.filter_expression.v1.Expression filter_expression = 3;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.melritix.protobuf.filter_expression.v1.Expression, com.melritix.protobuf.filter_expression.v1.Expression.Builder, com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder> 
        getFilterExpressionFieldBuilder() {
      if (filterExpressionBuilder_ == null) {
        // The field builder starts from the current expression or the default and takes ownership
        // of the value; the plain field is nulled right after.
        filterExpressionBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.melritix.protobuf.filter_expression.v1.Expression, com.melritix.protobuf.filter_expression.v1.Expression.Builder, com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder>(
                getFilterExpression(),
                getParentForChildren(),
                isClean());
        filterExpression_ = null;
      }
      return filterExpressionBuilder_;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Delegates to the superclass, which replaces the stored unknown fields outright.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Delegates to the superclass, which merges the given set into the unknown fields already
      // held.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:liveaction.analytics_api.request_handler.v2.DataRequestFilterParameters)
  }

  // @@protoc_insertion_point(class_scope:liveaction.analytics_api.request_handler.v2.DataRequestFilterParameters)
  private static final com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters DEFAULT_INSTANCE;
  static {
    // Every field is null, so all getters on the default return their types' defaults and it
    // serializes to zero bytes. It is shared, never mutated, and compared by identity in toBuilder
    // and mergeFrom.
    DEFAULT_INSTANCE = new com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters();
  }

  public static com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One stateless parser is shared by all the static parse methods and getParserForType.
   */
  private static final com.google.protobuf.Parser<DataRequestFilterParameters>
      PARSER = new com.google.protobuf.AbstractParser<DataRequestFilterParameters>() {
    @java.lang.Override
    public DataRequestFilterParameters parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Delegates to the stream constructor without an initialization check; AbstractParser's
      // non-partial methods add that check afterwards.
      return new DataRequestFilterParameters(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<DataRequestFilterParameters> parser() {
    // Exposed so that code parsing an enclosing message can read this one as a nested field, in
    // the same way the stream constructor here uses the nested types' parser().
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<DataRequestFilterParameters> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters getDefaultInstanceForType() {
    // Returns the same shared empty instance as getDefaultInstance.
    return DEFAULT_INSTANCE;
  }

}
