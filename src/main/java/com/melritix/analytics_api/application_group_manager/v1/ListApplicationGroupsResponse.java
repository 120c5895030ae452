/*
 * Defines an immutable protobuf message that carries a repeated list of ApplicationGroup messages
 * (field 1) and a string page token (field 2), together with a mutable Builder that assembles it.
 * Bytes are turned into a message by PARSER, which calls the stream-reading constructor. Messages
 * are written back out through writeTo and getSerializedSize. The Builder stores the list in one
 * of two modes: a plain list with a copy-on-write bit, or a RepeatedFieldBuilderV3 once nested
 * builders are requested. Every list operation branches on which mode is active. The token is held
 * as either a String or a ByteString and converted lazily, and the serialized size and hash are
 * computed once and cached.
 */
package com.melritix.analytics_api.application_group_manager.v1;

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

/** Protobuf type {@code liveaction.analytics_api.application_group_manager.v1.ListApplicationGroupsResponse} */
public final class ListApplicationGroupsResponse extends GeneratedMessageV3 implements
    ListApplicationGroupsResponseOrBuilder {
 private static final long serialVersionUID = 0L;
 // Use ListApplicationGroupsResponse.newBuilder() to construct.
 private ListApplicationGroupsResponse(GeneratedMessageV3.Builder<?> builder) {
  super(builder);
 }

 /**
  * Sets the empty defaults that DEFAULT_INSTANCE relies on. The stream constructor calls this
  * first, so both fields are non-null even when parsing fails on the first tag.
  */
 private ListApplicationGroupsResponse() {
  applicationGroups_ = java.util.Collections.emptyList();
  nextPageToken_ = "";
 }

 @java.lang.Override
 @SuppressWarnings({"unused"})
 protected Object newInstance(UnusedPrivateParameter unused) {
  // Returns a fresh empty message rather than the shared DEFAULT_INSTANCE.
  return new ListApplicationGroupsResponse();
 }

 public final UnknownFieldSet getUnknownFields() {
  return this.unknownFields;
 }

 /**
  * Reads tags until tag 0 (end of input) or until parseUnknownField refuses a tag, filling the
  * fields as it goes and keeping any tag it does not know.
  */
 private ListApplicationGroupsResponse(
     CodedInputStream input,
     ExtensionRegistryLite extensionRegistry)
     throws InvalidProtocolBufferException {
  this();
  if (extensionRegistry == null) {
   throw new NullPointerException();
  }
  // Bit 0 records whether applicationGroups_ has been replaced by a private ArrayList. The
  // emptyList set by this() cannot be added to, so the first element must allocate one.
  int mutable_bitField0_ = 0;
  UnknownFieldSet.Builder unknownFields =
      UnknownFieldSet.newBuilder();
  try {
   boolean done = false;
   while (!done) {
    // A tag is (field number << 3) | wire type. So 10 = (1 << 3) | 2 is field 1, length-delimited,
    // and 18 = (2 << 3) | 2 is field 2, length-delimited.
    int tag = input.readTag();
    switch (tag) {
     case 0:
      done = true;
      break;
     // Repeated values accumulate in wire order. For example, three field-1 records give a
     // three-element list, and the ArrayList is created only on the first of them.
     case 10: {
      if (!((mutable_bitField0_ & 0x00000001) != 0)) {
       applicationGroups_ = new java.util.ArrayList<ApplicationGroup>();
       mutable_bitField0_ |= 0x00000001;
      }
      applicationGroups_.add(
          input.readMessage(ApplicationGroup.parser(), extensionRegistry));
      break;
     }
     case 18: {
      // Throws InvalidProtocolBufferException on invalid UTF-8. If field 2 appears more than once,
      // the last value read wins.
      String s = input.readStringRequireUtf8();

      nextPageToken_ = s;
      break;
     }
     // Unrecognized fields are stored in unknownFields, so writeTo emits them again. A false
     // return from parseUnknownField ends the loop.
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
   // Attaches this partly filled object to the exception, so a caller such as Builder.mergeFrom
   // can keep whatever was read before the error.
   throw e.setUnfinishedMessage(this);
  } catch (java.io.IOException e) {
   // Any other I/O failure is wrapped, so callers see only InvalidProtocolBufferException, again
   // carrying the partial message.
   throw new InvalidProtocolBufferException(
       e).setUnfinishedMessage(this);
  } finally {
   // Runs on both success and failure. The list is frozen only if it was allocated; otherwise the
   // shared empty list from this() stays in place. Unknown fields are finalized in both cases.
   if (((mutable_bitField0_ & 0x00000001) != 0)) {
    applicationGroups_ = java.util.Collections.unmodifiableList(applicationGroups_);
   }
   this.unknownFields = unknownFields.build();
   makeExtensionsImmutable();
  }
 }

 public static final Descriptors.Descriptor
 getDescriptor() {
  // Descriptor of this message type; hashCode mixes it in.
  return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_descriptor;
 }

 @Override
 protected FieldAccessorTable
 internalGetFieldAccessorTable() {
  // Table for reflective field access, set up on first use for this class and its Builder.
  return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
          ListApplicationGroupsResponse.class, Builder.class);
 }

 public static final int APPLICATION_GROUPS_FIELD_NUMBER = 1;
 /**
  * Never mutated after construction. It holds the empty list from this(), the unmodifiable list
  * built during parsing, or the list handed over by Builder.buildPartial.
  */
 private List<ApplicationGroup> applicationGroups_;
 /**
  * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
  */
 public List<ApplicationGroup> getApplicationGroupsList() {
  // Returns the stored list object directly, without wrapping or copying it.
  return applicationGroups_;
 }
 /**
  * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
  */
 public List<? extends ApplicationGroupOrBuilder>
 getApplicationGroupsOrBuilderList() {
  return applicationGroups_;
 }
 /**
  * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
  */
 public int getApplicationGroupsCount() {
  return applicationGroups_.size();
 }
 /**
  * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
  */
 public ApplicationGroup getApplicationGroups(int index) {
  // Index must be in 0..count-1, otherwise the list throws IndexOutOfBoundsException.
  return applicationGroups_.get(index);
 }
 /**
  * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
  */
 public ApplicationGroupOrBuilder getApplicationGroupsOrBuilder(
     int index) {
  return applicationGroups_.get(index);
 }

 public static final int NEXT_PAGE_TOKEN_FIELD_NUMBER = 2;
 /**
  * Holds either a String or a ByteString. The two getters swap it to the requested form and cache
  * the result. It is volatile so that the cached replacement is published to other threads reading
  * the same message.
  */
 private volatile Object nextPageToken_;
 /**
  * <code>string next_page_token = 2;</code>
  */
 public String getNextPageToken() {
  // Decodes at most once per conversion: after the first call the field holds the String. A
  // ByteString reaches this field when the Builder was given one through setNextPageTokenBytes.
  Object ref = nextPageToken_;
  if (ref instanceof String) {
   return (String) ref;
  } else {
   ByteString bs =
       (ByteString) ref;
   String s = bs.toStringUtf8();
   nextPageToken_ = s;
   return s;
  }
 }
 /**
  * <code>string next_page_token = 2;</code>
  */
 public ByteString
 getNextPageTokenBytes() {
  // Encodes to UTF-8 and caches the bytes. writeTo and getSerializedSize both call this, so the
  // encoding work is not repeated.
  Object ref = nextPageToken_;
  if (ref instanceof String) {
   ByteString b =
       ByteString.copyFromUtf8(
           (String) ref);
   nextPageToken_ = b;
   return b;
  } else {
   return (ByteString) ref;
  }
 }

 /**
  * -1 means not yet checked, 1 means initialized, 0 means not initialized. This type has no
  * required fields, so the first call always stores 1.
  */
 private byte memoizedIsInitialized = -1;
 @java.lang.Override
 public final boolean isInitialized() {
  byte isInitialized = memoizedIsInitialized;
  if (isInitialized == 1) {
   return true;
  }
  if (isInitialized == 0) {
   return false;
  }

  memoizedIsInitialized = 1;
  return true;
 }

 public void writeTo(CodedOutputStream output)
     throws IOException {
  // Each group is written as a length-delimited field 1 record, in list order, so parsing the
  // output restores the same order.
  for (int i = 0; i < applicationGroups_.size(); i++) {
   output.writeMessage(1, applicationGroups_.get(i));
  }
  // An empty token is the default value and is left off the wire. An unset token and an explicitly
  // empty token therefore serialize identically.
  if (!getNextPageTokenBytes().isEmpty()) {
   // writeString accepts either stored representation, String or ByteString.
   GeneratedMessageV3.writeString(output, 2, nextPageToken_);
  }
  // Unknown fields kept from parsing go last, after the known fields.
  unknownFields.writeTo(output);
 }

 public int getSerializedSize() {
  // -1 means not yet computed. Caching is valid because the fields never change after
  // construction.
  int size = memoizedSize;
  if (size != -1) {
   return size;
  }

  size = 0;
  for (int i = 0; i < applicationGroups_.size(); i++) {
   // computeMessageSize counts the tag, the length prefix and the nested message bytes.
   size += CodedOutputStream
       .computeMessageSize(1, applicationGroups_.get(i));
  }
  if (!getNextPageTokenBytes().isEmpty()) {
   size += GeneratedMessageV3.computeStringSize(2, nextPageToken_);
  }
  // Adds the bytes of preserved unknown fields, keeping the size equal to what writeTo emits.
  size += unknownFields.getSerializedSize();
  memoizedSize = size;
  return size;
 }

 @java.lang.Override
 public boolean equals(final Object obj) {
  if (obj == this) {
   return true;
  }
  // Objects of another class fall back to the superclass comparison.
  if (!(obj instanceof ListApplicationGroupsResponse)) {
   return super.equals(obj);
  }
  ListApplicationGroupsResponse other = (ListApplicationGroupsResponse) obj;

  if (!getApplicationGroupsList()
      .equals(other.getApplicationGroupsList())) return false;
  // Tokens are compared as decoded strings, so a String-backed value and a ByteString-backed value
  // with the same text are equal.
  if (!getNextPageToken()
      .equals(other.getNextPageToken())) return false;
  if (!unknownFields.equals(other.unknownFields)) return false;
  return true;
 }

 @java.lang.Override
 public int hashCode() {
  // 0 means not computed yet. A hash that itself works out to 0 is simply recomputed on every
  // call.
  if (memoizedHashCode != 0) {
   return memoizedHashCode;
  }
  int hash = 41;
  hash = (19 * hash) + getDescriptor().hashCode();
  // The list term is mixed in only when the list is non-empty, while the token term is always
  // mixed in. Equal messages still hash equally, because equal lists have equal counts.
  if (getApplicationGroupsCount() > 0) {
   hash = (37 * hash) + APPLICATION_GROUPS_FIELD_NUMBER;
   hash = (53 * hash) + getApplicationGroupsList().hashCode();
  }
  hash = (37 * hash) + NEXT_PAGE_TOKEN_FIELD_NUMBER;
  hash = (53 * hash) + getNextPageToken().hashCode();
  hash = (29 * hash) + unknownFields.hashCode();
  memoizedHashCode = hash;
  return hash;
 }

 /**
  * Each parseFrom overload delegates to PARSER. Malformed bytes raise
  * InvalidProtocolBufferException.
  */
 public static ListApplicationGroupsResponse parseFrom(
     ByteBuffer data)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data);
 }
 public static ListApplicationGroupsResponse parseFrom(
     ByteBuffer data,
     ExtensionRegistryLite extensionRegistry)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data, extensionRegistry);
 }
 public static ListApplicationGroupsResponse parseFrom(
     ByteString data)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data);
 }
 public static ListApplicationGroupsResponse parseFrom(
     ByteString data,
     ExtensionRegistryLite extensionRegistry)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data, extensionRegistry);
 }
 public static ListApplicationGroupsResponse parseFrom(byte[] data)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data);
 }
 public static ListApplicationGroupsResponse parseFrom(
     byte[] data,
     ExtensionRegistryLite extensionRegistry)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data, extensionRegistry);
 }
 public static ListApplicationGroupsResponse parseFrom(InputStream input)
     throws IOException {
  // The stream variants go through parseWithIOException, so read failures surface as IOException.
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input);
 }
 public static ListApplicationGroupsResponse parseFrom(
     InputStream input,
     ExtensionRegistryLite extensionRegistry)
     throws IOException {
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input, extensionRegistry);
 }
 /**
  * Reads a varint length prefix and then exactly that many bytes, which lets several messages
  * follow one another in a single stream.
  */
 public static ListApplicationGroupsResponse parseDelimitedFrom(InputStream input)
     throws IOException {
  return GeneratedMessageV3
      .parseDelimitedWithIOException(PARSER, input);
 }
 public static ListApplicationGroupsResponse parseDelimitedFrom(
     InputStream input,
     ExtensionRegistryLite extensionRegistry)
     throws IOException {
  return GeneratedMessageV3
      .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
 }
 public static ListApplicationGroupsResponse parseFrom(
     CodedInputStream input)
     throws IOException {
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input);
 }
 public static ListApplicationGroupsResponse parseFrom(
     CodedInputStream input,
     ExtensionRegistryLite extensionRegistry)
     throws IOException {
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input, extensionRegistry);
 }

 @java.lang.Override
 public Builder newBuilderForType() { return newBuilder(); }
 public static Builder newBuilder() {
  // DEFAULT_INSTANCE.toBuilder() takes the identity branch below, so this yields an empty Builder
  // with no merge.
  return DEFAULT_INSTANCE.toBuilder();
 }
 public static Builder newBuilder(ListApplicationGroupsResponse prototype) {
  // Starts empty and merges prototype, so the builder begins with a copy of its list contents and
  // its token.
  return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
 }
 @java.lang.Override
 public Builder toBuilder() {
  // The default instance has nothing to copy, so the merge is skipped.
  return this == DEFAULT_INSTANCE
      ? new Builder() : new Builder().mergeFrom(this);
 }

 @java.lang.Override
 protected Builder newBuilderForType(
     BuilderParent parent) {
  // Passes parent so that edits in this nested builder notify the enclosing builder.
  Builder builder = new Builder(parent);
  return builder;
 }
 /** Protobuf type {@code liveaction.analytics_api.application_group_manager.v1.ListApplicationGroupsResponse} */
 public static final class Builder extends
     GeneratedMessageV3.Builder<Builder> implements
     ListApplicationGroupsResponseOrBuilder {
  public static final Descriptors.Descriptor
  getDescriptor() {
   return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
   return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_fieldAccessorTable
       .ensureFieldAccessorsInitialized(
           ListApplicationGroupsResponse.class, Builder.class);
  }

  // Construct using com.melritix.analytics_api.application_group_manager.v1.ListApplicationGroupsResponse.newBuilder()
  private Builder() {
   // Both constructors run this, so field-builder mode is entered eagerly whenever
   // alwaysUseFieldBuilders is set.
   maybeForceBuilderInitialization();
  }

  private Builder(
      BuilderParent parent) {
   super(parent);
   maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
   if (ListApplicationGroupsResponse.alwaysUseFieldBuilders) {
    getApplicationGroupsFieldBuilder();
   }
  }
  @java.lang.Override
  public Builder clear() {
   // Resets the list in whichever mode is active and clears the ownership bit, so the next add
   // allocates a new list.
   super.clear();
   if (applicationGroupsBuilder_ == null) {
    applicationGroups_ = java.util.Collections.emptyList();
    bitField0_ = (bitField0_ & ~0x00000001);
   } else {
    applicationGroupsBuilder_.clear();
   }
   nextPageToken_ = "";

   return this;
  }

  @java.lang.Override
  public Descriptors.Descriptor
  getDescriptorForType() {
   return ApplicationGroupManagerProto.internal_static_liveaction_analytics_api_application_group_manager_v1_ListApplicationGroupsResponse_descriptor;
  }

  @java.lang.Override
  public ListApplicationGroupsResponse getDefaultInstanceForType() {
   return ListApplicationGroupsResponse.getDefaultInstance();
  }

  @java.lang.Override
  public ListApplicationGroupsResponse build() {
   ListApplicationGroupsResponse result = buildPartial();
   // isInitialized always returns true for this type, so build never throws here.
   if (!result.isInitialized()) {
    throw newUninitializedMessageException(result);
   }
   return result;
  }

  @java.lang.Override
  public ListApplicationGroupsResponse buildPartial() {
   // Hands the current state to a new message. The list is shared with the message, not copied.
   ListApplicationGroupsResponse result = new ListApplicationGroupsResponse(this);
   int from_bitField0_ = bitField0_;
   if (applicationGroupsBuilder_ == null) {
    // Freezes the list and clears bit 0 before sharing it. A later edit on this builder then
    // copies the list instead of altering the built message. Example: add a, buildPartial gives
    // [a], add b; the builder holds [a, b] in a new ArrayList and the message still holds [a].
    if (((bitField0_ & 0x00000001) != 0)) {
     applicationGroups_ = java.util.Collections.unmodifiableList(applicationGroups_);
     bitField0_ = (bitField0_ & ~0x00000001);
    }
    result.applicationGroups_ = applicationGroups_;
   } else {
    result.applicationGroups_ = applicationGroupsBuilder_.build();
   }
   // The token object, String or ByteString, is shared as is; both forms are immutable.
   result.nextPageToken_ = nextPageToken_;
   onBuilt();
   return result;
  }

  @java.lang.Override
  public Builder clone() {
   return super.clone();
  }
  @java.lang.Override
  public Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
   return super.setField(field, value);
  }
  @java.lang.Override
  public Builder clearField(
      Descriptors.FieldDescriptor field) {
   return super.clearField(field);
  }
  @java.lang.Override
  public Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
   return super.clearOneof(oneof);
  }
  @java.lang.Override
  public Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
   return super.setRepeatedField(field, index, value);
  }
  @java.lang.Override
  public Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
   return super.addRepeatedField(field, value);
  }
  @java.lang.Override
  public Builder mergeFrom(Message other) {
   // Messages of this type use the field-by-field merge below; any other Message goes through the
   // superclass's reflective merge.
   if (other instanceof ListApplicationGroupsResponse) {
    return mergeFrom((ListApplicationGroupsResponse)other);
   } else {
    super.mergeFrom(other);
    return this;
   }
  }

  public Builder mergeFrom(ListApplicationGroupsResponse other) {
   // An identity check against the empty default skips all work, including the onChanged
   // notification.
   if (other == ListApplicationGroupsResponse.getDefaultInstance()) return this;
   if (applicationGroupsBuilder_ == null) {
    if (!other.applicationGroups_.isEmpty()) {
     // If this builder's list is empty, it adopts other's immutable list and clears bit 0, so the
     // first edit copies it. Otherwise it copies and appends: [a] merged with [b, c] gives [a, b,
     // c].
     if (applicationGroups_.isEmpty()) {
      applicationGroups_ = other.applicationGroups_;
      bitField0_ = (bitField0_ & ~0x00000001);
     } else {
      ensureApplicationGroupsIsMutable();
      applicationGroups_.addAll(other.applicationGroups_);
     }
     onChanged();
    }
   } else {
    if (!other.applicationGroups_.isEmpty()) {
     // In field-builder mode, an empty field builder is discarded so other's list can be adopted
     // without copying. It is recreated only when alwaysUseFieldBuilders demands it.
     if (applicationGroupsBuilder_.isEmpty()) {
      applicationGroupsBuilder_.dispose();
      applicationGroupsBuilder_ = null;
      applicationGroups_ = other.applicationGroups_;
      bitField0_ = (bitField0_ & ~0x00000001);
      applicationGroupsBuilder_ =
          ListApplicationGroupsResponse.alwaysUseFieldBuilders ?
              getApplicationGroupsFieldBuilder() : null;
     } else {
      applicationGroupsBuilder_.addAllMessages(other.applicationGroups_);
     }
    }
   }
   // Only a non-empty token overwrites. Merging a message with an empty token never clears a token
   // already set here.
   if (!other.getNextPageToken().isEmpty()) {
    nextPageToken_ = other.nextPageToken_;
    onChanged();
   }
   // Unknown fields from other are added to this builder's set.
   this.mergeUnknownFields(other.unknownFields);
   onChanged();
   return this;
  }

  @java.lang.Override
  public final boolean isInitialized() {
   // No required fields exist, so a builder is always ready to build.
   return true;
  }

  /**
   * Parses a whole message and then merges it. On failure, the finally block merges the partial
   * message before the exception propagates, so fields read before the error stay in this builder.
   */
  @java.lang.Override
  public Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
   ListApplicationGroupsResponse parsedMessage = null;
   try {
    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
   } catch (InvalidProtocolBufferException e) {
    parsedMessage = (ListApplicationGroupsResponse) e.getUnfinishedMessage();
    // If the failure came from an underlying IOException, that exception is rethrown in place of
    // the wrapper.
    throw e.unwrapIOException();
   } finally {
    if (parsedMessage != null) {
     mergeFrom(parsedMessage);
    }
   }
   return this;
  }
  /**
   * Bit 0 set means applicationGroups_ is an ArrayList owned by this builder and may be edited in
   * place. Clear means the list may be shared (emptyList, or another message's list) and must be
   * copied before any edit.
   */
  private int bitField0_;

  private List<ApplicationGroup> applicationGroups_ =
      java.util.Collections.emptyList();
  /**
   * Copy-on-write step. It copies at most once until bit 0 is cleared again by buildPartial, clear
   * or an adopting merge.
   */
  private void ensureApplicationGroupsIsMutable() {
   if (!((bitField0_ & 0x00000001) != 0)) {
    applicationGroups_ = new ArrayList<ApplicationGroup>(applicationGroups_);
    bitField0_ |= 0x00000001;
   }
  }

  /**
   * Null until nested builders are needed. Once created, applicationGroups_ is set to null and
   * every list method routes here instead.
   */
  private RepeatedFieldBuilderV3<
      ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder> applicationGroupsBuilder_;

  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public List<ApplicationGroup> getApplicationGroupsList() {
   if (applicationGroupsBuilder_ == null) {
    // Wrapped, so callers cannot change the builder's list without going through the add and
    // remove methods that manage bit 0.
    return java.util.Collections.unmodifiableList(applicationGroups_);
   } else {
    return applicationGroupsBuilder_.getMessageList();
   }
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public int getApplicationGroupsCount() {
   if (applicationGroupsBuilder_ == null) {
    return applicationGroups_.size();
   } else {
    return applicationGroupsBuilder_.getCount();
   }
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public ApplicationGroup getApplicationGroups(int index) {
   if (applicationGroupsBuilder_ == null) {
    return applicationGroups_.get(index);
   } else {
    return applicationGroupsBuilder_.getMessage(index);
   }
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder setApplicationGroups(
      int index, ApplicationGroup value) {
   if (applicationGroupsBuilder_ == null) {
    // A null element is rejected before the list is copied or changed.
    if (value == null) {
     throw new NullPointerException();
    }
    ensureApplicationGroupsIsMutable();
    applicationGroups_.set(index, value);
    onChanged();
   } else {
    applicationGroupsBuilder_.setMessage(index, value);
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder setApplicationGroups(
      int index, ApplicationGroup.Builder builderForValue) {
   if (applicationGroupsBuilder_ == null) {
    ensureApplicationGroupsIsMutable();
    // The message is built at call time, so later edits to builderForValue do not reach the list.
    applicationGroups_.set(index, builderForValue.build());
    onChanged();
   } else {
    applicationGroupsBuilder_.setMessage(index, builderForValue.build());
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder addApplicationGroups(ApplicationGroup value) {
   if (applicationGroupsBuilder_ == null) {
    if (value == null) {
     throw new NullPointerException();
    }
    ensureApplicationGroupsIsMutable();
    applicationGroups_.add(value);
    onChanged();
   } else {
    applicationGroupsBuilder_.addMessage(value);
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder addApplicationGroups(
      int index, ApplicationGroup value) {
   if (applicationGroupsBuilder_ == null) {
    if (value == null) {
     throw new NullPointerException();
    }
    ensureApplicationGroupsIsMutable();
    applicationGroups_.add(index, value);
    onChanged();
   } else {
    applicationGroupsBuilder_.addMessage(index, value);
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder addApplicationGroups(
      ApplicationGroup.Builder builderForValue) {
   if (applicationGroupsBuilder_ == null) {
    ensureApplicationGroupsIsMutable();
    applicationGroups_.add(builderForValue.build());
    onChanged();
   } else {
    applicationGroupsBuilder_.addMessage(builderForValue.build());
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder addApplicationGroups(
      int index, ApplicationGroup.Builder builderForValue) {
   if (applicationGroupsBuilder_ == null) {
    ensureApplicationGroupsIsMutable();
    applicationGroups_.add(index, builderForValue.build());
    onChanged();
   } else {
    applicationGroupsBuilder_.addMessage(index, builderForValue.build());
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder addAllApplicationGroups(
      Iterable<? extends ApplicationGroup> values) {
   if (applicationGroupsBuilder_ == null) {
    ensureApplicationGroupsIsMutable();
    // Appends every element of values, in iteration order, to the list just made mutable.
    AbstractMessageLite.Builder.addAll(
        values, applicationGroups_);
    onChanged();
   } else {
    applicationGroupsBuilder_.addAllMessages(values);
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder clearApplicationGroups() {
   if (applicationGroupsBuilder_ == null) {
    // Returns to the shared empty list and clears bit 0, so the next add allocates a new list.
    applicationGroups_ = java.util.Collections.emptyList();
    bitField0_ = (bitField0_ & ~0x00000001);
    onChanged();
   } else {
    applicationGroupsBuilder_.clear();
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public Builder removeApplicationGroups(int index) {
   if (applicationGroupsBuilder_ == null) {
    ensureApplicationGroupsIsMutable();
    // Later elements shift down by one; the index must be in range or the list throws.
    applicationGroups_.remove(index);
    onChanged();
   } else {
    applicationGroupsBuilder_.remove(index);
   }
   return this;
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public ApplicationGroup.Builder getApplicationGroupsBuilder(
      int index) {
   // Switches the builder to field-builder mode for good. Edits through the returned nested
   // builder show up in the next build.
   return getApplicationGroupsFieldBuilder().getBuilder(index);
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public ApplicationGroupOrBuilder getApplicationGroupsOrBuilder(
      int index) {
   if (applicationGroupsBuilder_ == null) {
    // In list mode the stored message itself is returned; in field-builder mode a live builder may
    // be returned.
    return applicationGroups_.get(index);  } else {
    return applicationGroupsBuilder_.getMessageOrBuilder(index);
   }
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public List<? extends ApplicationGroupOrBuilder>
  getApplicationGroupsOrBuilderList() {
   if (applicationGroupsBuilder_ != null) {
    return applicationGroupsBuilder_.getMessageOrBuilderList();
   } else {
    return java.util.Collections.unmodifiableList(applicationGroups_);
   }
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public ApplicationGroup.Builder addApplicationGroupsBuilder() {
   // Appends a default ApplicationGroup and returns its builder for filling in.
   return getApplicationGroupsFieldBuilder().addBuilder(
       ApplicationGroup.getDefaultInstance());
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public ApplicationGroup.Builder addApplicationGroupsBuilder(
      int index) {
   return getApplicationGroupsFieldBuilder().addBuilder(
       index, ApplicationGroup.getDefaultInstance());
  }
  /**
   * <code>repeated .liveaction.analytics_api.application_group_manager.v1.ApplicationGroup application_groups = 1;</code>
   */
  public List<ApplicationGroup.Builder>
  getApplicationGroupsBuilderList() {
   // Also switches to field-builder mode; the returned builders track the elements in list order.
   return getApplicationGroupsFieldBuilder().getBuilderList();
  }
  private RepeatedFieldBuilderV3<
      ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder>
  getApplicationGroupsFieldBuilder() {
   if (applicationGroupsBuilder_ == null) {
    // Hands over the current list, with bit 0 as the flag saying whether it is already privately
    // owned, along with the parent for change notifications and the current clean state.
    applicationGroupsBuilder_ = new RepeatedFieldBuilderV3<
        ApplicationGroup, ApplicationGroup.Builder, ApplicationGroupOrBuilder>(
        applicationGroups_,
        ((bitField0_ & 0x00000001) != 0),
        getParentForChildren(),
        isClean());
    // Dropping the plain list leaves the field builder as the only copy, so the two modes cannot
    // drift apart.
    applicationGroups_ = null;
   }
   return applicationGroupsBuilder_;
  }

  /**
   * Same String-or-ByteString scheme as the message field. buildPartial passes it on unchanged.
   */
  private Object nextPageToken_ = "";
  /**
   * <code>string next_page_token = 2;</code>
   */
  public String getNextPageToken() {
   Object ref = nextPageToken_;
   if (!(ref instanceof String)) {
    ByteString bs = (ByteString) ref;
    String s = bs.toStringUtf8();
    nextPageToken_ = s;
    return s;
   } else {
    return (String) ref;
   }
  }
  /**
   * <code>string next_page_token = 2;</code>
   */
  public ByteString
  getNextPageTokenBytes() {
   Object ref = nextPageToken_;
   if (ref instanceof String) {
    ByteString b =
        ByteString.copyFromUtf8(
            (String) ref);
    nextPageToken_ = b;
    return b;
   } else {
    return (ByteString) ref;
   }
  }
  /**
   * <code>string next_page_token = 2;</code>
   */
  public Builder setNextPageToken(
      String value) {
   // Null is rejected. An empty string is accepted, and writeTo treats it as absent.
   if (value == null) {
    throw new NullPointerException();
   }

   nextPageToken_ = value;
   onChanged();
   return this;
  }
  /**
   * <code>string next_page_token = 2;</code>
   */
  public Builder clearNextPageToken() {

   // The default instance's token is the empty string.
   nextPageToken_ = getDefaultInstance().getNextPageToken();
   onChanged();
   return this;
  }
  /**
   * <code>string next_page_token = 2;</code>
   */
  public Builder setNextPageTokenBytes(
      ByteString value) {
   if (value == null) {
    throw new NullPointerException();
   }
   // Bytes that are not valid UTF-8 are rejected before they are stored, so getNextPageToken can
   // always decode them.
   checkByteStringIsUtf8(value);

   nextPageToken_ = value;
   onChanged();
   return this;
  }
  @java.lang.Override
  public final Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
   // Replaces the whole unknown-field set, as opposed to the merge below.
   return super.setUnknownFields(unknownFields);
  }

  @java.lang.Override
  public final Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
   return super.mergeUnknownFields(unknownFields);
  }
 }

 /**
  * Shared empty message. newBuilder, toBuilder and the merge shortcut all compare against it by
  * identity.
  */
 private static final ListApplicationGroupsResponse DEFAULT_INSTANCE;
 static {
  DEFAULT_INSTANCE = new ListApplicationGroupsResponse();
 }

 public static ListApplicationGroupsResponse getDefaultInstance() {
  return DEFAULT_INSTANCE;
 }

 /**
  * Every parsePartialFrom call builds a new message through the stream constructor. The parseFrom
  * methods of AbstractParser add the initialization check on top.
  */
 private static final Parser<ListApplicationGroupsResponse>
     PARSER = new AbstractParser<ListApplicationGroupsResponse>() {
  @java.lang.Override
  public ListApplicationGroupsResponse parsePartialFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
   return new ListApplicationGroupsResponse(input, extensionRegistry);
  }
 };

 public static Parser<ListApplicationGroupsResponse> parser() {
  return PARSER;
 }

 @java.lang.Override
 public Parser<ListApplicationGroupsResponse> getParserForType() {
  // Returns the same single PARSER as parser().
  return PARSER;
 }

 @java.lang.Override
 public ListApplicationGroupsResponse getDefaultInstanceForType() {
  return DEFAULT_INSTANCE;
 }

}
