/*
 * Holds one immutable protocol-buffer message with two strings (name, application_name), an
 * optional Uuid id, an optional Int32Value index, a repeated list of Ipv4AddressMatcher messages,
 * an optional ProtocolAndPortRanges message and a repeated int64 list nbar_ids. Every static
 * parseFrom variant goes through PARSER to the private stream constructor, which reads tag by tag
 * and freezes its lists at the end. Serialization must call getSerializedSize before writing,
 * because writeTo reuses the packed nbar_ids length cached there. The nested Builder is the
 * mutable counterpart: it shares lists with built messages and copies them before its first write,
 * tracked by bits in bitField0_. Once a nested field builder is requested for a message field,
 * that builder holds the value instead of the plain field.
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
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import com.melritix.protobuf.util.v1.Uuid;
import com.melritix.protobuf.util.v1.UuidOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.CustomApplication}
 */
public final class CustomApplication extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:liveaction.analytics_api.custom_application_manager.v1.CustomApplication)
        CustomApplicationOrBuilder {

    private static final long serialVersionUID = 0L;

    // Use CustomApplication.newBuilder() to construct.
    private CustomApplication(GeneratedMessageV3.Builder<?> builder) {
        // The base constructor takes the builder's unknown fields; every declared field is
        // assigned afterwards by Builder.buildPartial, which writes straight into the new
        // instance's fields.
        super(builder);
    }

    /**
     * Sets the proto3 defaults: empty strings, empty immutable lists, and null for the three
     * message fields, where null means absent. DEFAULT_INSTANCE, newInstance and the parsing
     * constructor all start from this state.
     */
    private CustomApplication() {
        name_ = "";
        applicationName_ = "";
        addressMatchers_ = Collections.emptyList();
        nbarIds_ = emptyLongList();
    }

    /**
     * Hook the protobuf runtime calls when it needs a fresh empty instance of this type; the
     * parameter only restricts who can call it.
     */
    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new CustomApplication();
    }

    /**
     * Holds every field whose tag none of the parsing cases recognised, so re-serializing the
     * message writes those bytes back out unchanged.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Parses one message from the stream, assigning fields as their tags arrive, so a later
     * occurrence of a string field replaces an earlier one and repeated fields keep wire order. It
     * ends at end of input (tag 0) or at an end-group tag, and throws
     * InvalidProtocolBufferException on malformed input.
     */
    private CustomApplication(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any bytes are read, even for messages that have no
        // extensions.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x1 means addressMatchers_ has been replaced by a local ArrayList, and bit 0x2 means
        // nbarIds_ has been replaced by a fresh long list; until then both still hold the shared
        // empty defaults, which must not be written to.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag is the field number shifted left by three, ORed with the wire type;
                // readTag returns 0 once the input is exhausted.
                int tag = input.readTag();
                switch (tag) {
                case 0:
                    done = true;
                    break;
                // Tag 10 is field 1 with wire type 2, since (1 << 3) | 2 = 10. The read throws if
                // the bytes are not valid UTF-8, so name_ only ever holds a decoded String after
                // parsing.
                case 10: {
                    String s = input.readStringRequireUtf8();

                    name_ = s;
                    break;
                }
                // Tag 18 is field 2 as a length-delimited message. If id appears twice on the
                // wire, the second value is merged field by field into the first through a builder
                // instead of replacing it.
                case 18: {
                    Uuid.Builder subBuilder = null;
                    if (id_ != null) {
                        subBuilder = id_.toBuilder();
                    }
                    id_ = input.readMessage(Uuid.parser(),
                            extensionRegistry);
                    if (subBuilder != null) {
                        subBuilder.mergeFrom(id_);
                        id_ = subBuilder.buildPartial();
                    }

                    break;
                }
                // Tag 26 is field 3; repeated occurrences are merged the same way as id, so a
                // later wrapper with value 0 leaves an earlier non-zero value in place.
                case 26: {
                    Int32Value.Builder subBuilder = null;
                    if (index_ != null) {
                        subBuilder = index_.toBuilder();
                    }
                    index_ = input.readMessage(Int32Value.parser(),
                            extensionRegistry);
                    if (subBuilder != null) {
                        subBuilder.mergeFrom(index_);
                        index_ = subBuilder.buildPartial();
                    }

                    break;
                }
                // Tag 34 is field 4, (4 << 3) | 2, and like name it must be valid UTF-8.
                case 34: {
                    String s = input.readStringRequireUtf8();

                    applicationName_ = s;
                    break;
                }
                case 42: {
                    // The list is allocated only on the first element, so a message with no
                    // address matchers keeps the shared empty list and allocates nothing.
                    if ((mutable_bitField0_ & 0x00000001) == 0) {
                        addressMatchers_ = new ArrayList<>();
                        mutable_bitField0_ |= 0x00000001;
                    }
                    addressMatchers_.add(
                            input.readMessage(Ipv4AddressMatcher.parser(), extensionRegistry));
                    break;
                }
                // Tag 50 is field 6; a second occurrence on the wire is merged into the first, as
                // for id and index.
                case 50: {
                    ProtocolAndPortRanges.Builder subBuilder = null;
                    if (protocolAndPortRanges_ != null) {
                        subBuilder = protocolAndPortRanges_.toBuilder();
                    }
                    protocolAndPortRanges_ = input.readMessage(ProtocolAndPortRanges.parser(),
                            extensionRegistry);
                    if (subBuilder != null) {
                        subBuilder.mergeFrom(protocolAndPortRanges_);
                        protocolAndPortRanges_ = subBuilder.buildPartial();
                    }

                    break;
                }
                // Tag 56 is field 7 with wire type 0, (7 << 3) | 0, meaning one unpacked varint
                // per element; each value is appended after any read before.
                case 56: {
                    if ((mutable_bitField0_ & 0x00000002) == 0) {
                        nbarIds_ = newLongList();
                        mutable_bitField0_ |= 0x00000002;
                    }
                    nbarIds_.addLong(input.readInt64());
                    break;
                }
                // Tag 58 is field 7 with wire type 2, the packed form: a byte length followed by
                // back-to-back varints. Both 56 and 58 are accepted, and either form may appear
                // several times, with values appended in order.
                case 58: {
                    int length = input.readRawVarint32();
                    // Limiting the stream to the declared length makes getBytesUntilLimit count
                    // down to 0 exactly at the end of this packed run, so the loop below cannot
                    // read into the next field.
                    int limit = input.pushLimit(length);
                    // An empty packed run (length 0) allocates no list and leaves the shared empty
                    // default in place.
                    if ((mutable_bitField0_ & 0x00000002) == 0
                            && input.getBytesUntilLimit() > 0) {
                        nbarIds_ = newLongList();
                        mutable_bitField0_ |= 0x00000002;
                    }
                    while (input.getBytesUntilLimit() > 0) {
                        nbarIds_.addLong(input.readInt64());
                    }
                    // Restores the outer limit that pushLimit returned, so parsing continues over
                    // the rest of the message.
                    input.popLimit(limit);
                    break;
                }
                default: {
                    // Unrecognised tags are stored in unknownFields; parseUnknownField returns
                    // false only for an end-group tag, which ends this message.
                    if (!parseUnknownField(
                            input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                    }
                    break;
                }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception so a caller such as
            // Builder.mergeFrom can still merge the fields read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures from the underlying stream are rethrown as
            // InvalidProtocolBufferException carrying the same partial message.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so even a partial message exposed through an
            // exception holds read-only lists.
            if ((mutable_bitField0_ & 0x00000001) != 0) {
                addressMatchers_ = Collections.unmodifiableList(addressMatchers_);
            }
            if ((mutable_bitField0_ & 0x00000002) != 0) {
                nbarIds_.makeImmutable();
            }
            // Unknown fields and extensions are frozen last, after which the instance is never
            // modified again.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Returns the descriptor held in CustomApplicationManagerProto; reflection, equals and
     * hashCode all rely on it.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table is prepared lazily on first reflective use and binds the descriptor's
        // fields to this class and its Builder.
        return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        CustomApplication.class, Builder.class);
    }

    /**
     * Field numbers are the values shifted into wire tags in the parsing cases and mixed into
     * hashCode.
     */
    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString with the same UTF-8 text. It is volatile so a
     * converted form cached by one thread is seen by others; a race only repeats the conversion.
     */
    private volatile Object name_;

    /**
     * <code>string name = 1;</code>
     */
    @Override
    public String getName() {
        // When the field holds bytes, they are decoded once and the String replaces them, so later
        // calls return without decoding.
        Object ref = name_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            name_ = s;
            return s;
        }
    }
    /**
     * <code>string name = 1;</code>
     */
    @Override
    public ByteString getNameBytes() {
        // The reverse of getName: encodes the String once and caches the bytes, which writeTo and
        // getSerializedSize call on every pass to test for emptiness.
        Object ref = name_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            name_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ID_FIELD_NUMBER = 2;
    /**
     * Null means the field was never set; this is how hasId tells an absent id from one that is
     * present with default contents.
     */
    private Uuid id_;

    /**
     * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
     */
    @Override
    public boolean hasId() {
        return id_ != null;
    }
    /**
     * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
     */
    @Override
    public Uuid getId() {
        // An absent id reads as Uuid's default instance rather than null, so callers must use
        // hasId to tell the two cases apart.
        return id_ == null ? Uuid.getDefaultInstance() : id_;
    }
    /**
     * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
     */
    @Override
    public UuidOrBuilder getIdOrBuilder() {
        return getId();
    }

    public static final int INDEX_FIELD_NUMBER = 3;
    /**
     * Because the int32 is wrapped in a message, presence is tracked: an index explicitly set to 0
     * gives hasIndex() true, while an unset one gives false, although both read back
     * getIndex().getValue() as 0.
     */
    private Int32Value index_;

    /**
     * <code>.google.protobuf.Int32Value index = 3;</code>
     */
    @Override
    public boolean hasIndex() {
        return index_ != null;
    }
    /**
     * <code>.google.protobuf.Int32Value index = 3;</code>
     */
    @Override
    public Int32Value getIndex() {
        // An absent index returns Int32Value's default instance, whose value is 0.
        return index_ == null ? Int32Value.getDefaultInstance() : index_;
    }
    /**
     * <code>.google.protobuf.Int32Value index = 3;</code>
     */
    @Override
    public Int32ValueOrBuilder getIndexOrBuilder() {
        return getIndex();
    }

    public static final int APPLICATION_NAME_FIELD_NUMBER = 4;
    /**
     * Same dual String/ByteString storage and caching as name_.
     */
    private volatile Object applicationName_;

    /**
     * <code>string application_name = 4;</code>
     */
    @Override
    public String getApplicationName() {
        Object ref = applicationName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            applicationName_ = s;
            return s;
        }
    }
    /**
     * <code>string application_name = 4;</code>
     */
    @Override
    public ByteString getApplicationNameBytes() {
        Object ref = applicationName_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            applicationName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ADDRESS_MATCHERS_FIELD_NUMBER = 5;
    /**
     * After construction this is either the shared empty list or a list wrapped read-only at the
     * end of parsing or in buildPartial.
     */
    private List<Ipv4AddressMatcher> addressMatchers_;

    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
     */
    @Override
    public List<Ipv4AddressMatcher> getAddressMatchersList() {
        // Hands out the internal list itself, without a copy; that is possible only because the
        // list is already read-only.
        return addressMatchers_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
     */
    @Override
    public List<? extends Ipv4AddressMatcherOrBuilder>
        getAddressMatchersOrBuilderList() {
        return addressMatchers_;
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
     */
    @Override
    public int getAddressMatchersCount() {
        return addressMatchers_.size();
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
     */
    @Override
    public Ipv4AddressMatcher getAddressMatchers(int index) {
        // An index outside 0 to getAddressMatchersCount() - 1 throws IndexOutOfBoundsException
        // from the underlying list.
        return addressMatchers_.get(index);
    }
    /**
     * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
     */
    @Override
    public Ipv4AddressMatcherOrBuilder getAddressMatchersOrBuilder(
            int index) {
        return addressMatchers_.get(index);
    }

    public static final int PROTOCOL_AND_PORT_RANGES_FIELD_NUMBER = 6;
    /**
     * Null means absent, as with id_ and index_.
     */
    private ProtocolAndPortRanges protocolAndPortRanges_;

    /**
     * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
     */
    @Override
    public boolean hasProtocolAndPortRanges() {
        return protocolAndPortRanges_ != null;
    }
    /**
     * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
     */
    @Override
    public ProtocolAndPortRanges getProtocolAndPortRanges() {
        return protocolAndPortRanges_ == null ? ProtocolAndPortRanges.getDefaultInstance() : protocolAndPortRanges_;
    }
    /**
     * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
     */
    @Override
    public ProtocolAndPortRangesOrBuilder getProtocolAndPortRangesOrBuilder() {
        return getProtocolAndPortRanges();
    }

    public static final int NBAR_IDS_FIELD_NUMBER = 7;
    /**
     * Always an immutable long list: either the shared empty list or one frozen by makeImmutable
     * during parsing or in buildPartial.
     */
    private Internal.LongList nbarIds_;

    /**
     * <code>repeated int64 nbar_ids = 7;</code>
     */
    @Override
    public List<Long>
        getNbarIdsList() {
        return nbarIds_;
    }
    /**
     * <code>repeated int64 nbar_ids = 7;</code>
     */
    @Override
    public int getNbarIdsCount() {
        return nbarIds_.size();
    }
    /**
     * <code>repeated int64 nbar_ids = 7;</code>
     */
    @Override
    public long getNbarIds(int index) {
        // Reads the primitive long straight from the list, avoiding the boxing that
        // getNbarIdsList().get(index) would do.
        return nbarIds_.getLong(index);
    }
    /**
     * Byte length of the packed nbar_ids payload, without tag or length prefix. getSerializedSize
     * sets it and writeTo reads it; -1 means it has not been computed yet.
     */
    private int nbarIdsMemoizedSerializedSize = -1;

    /**
     * Tri-state cache: -1 not yet checked, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message has no required fields, so the check always succeeds and the result is
        // cached as 1; no path sets the cache to 0.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // The return value is ignored; the call makes sure nbarIdsMemoizedSerializedSize is set
        // before the packed length prefix below is written.
        getSerializedSize();
        // Proto3 omits a string equal to its default, so an empty name contributes no bytes at
        // all.
        if (!getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, name_);
        }
        // A message field is written whenever it is non-null, even if all its contents are
        // defaults; that keeps presence across a round trip.
        if (id_ != null) {
            output.writeMessage(2, getId());
        }
        if (index_ != null) {
            output.writeMessage(3, getIndex());
        }
        if (!getApplicationNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 4, applicationName_);
        }
        // Each address matcher is written as a separate field-5 record, in list order.
        for (int i = 0; i < addressMatchers_.size(); i++) {
            output.writeMessage(5, addressMatchers_.get(i));
        }
        if (protocolAndPortRanges_ != null) {
            output.writeMessage(6, getProtocolAndPortRanges());
        }
        // Writes the packed header once: tag 58 and then the payload length from the cached size.
        // An empty list produces no header.
        if (getNbarIdsList().size() > 0) {
            output.writeUInt32NoTag(58);
            output.writeUInt32NoTag(nbarIdsMemoizedSerializedSize);
        }
        // Values follow the header with no tags of their own; when the list is empty the loop
        // writes nothing.
        for (int i = 0; i < nbarIds_.size(); i++) {
            output.writeInt64NoTag(nbarIds_.getLong(i));
        }
        // Unknown fields go last, after all the declared fields.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 in the base class; since the message never changes, the first
        // computed total is reused.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        // Example: name "abc" adds 5 bytes, one for tag 10, one for the length 3 and three for the
        // characters.
        if (!getNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, name_);
        }
        if (id_ != null) {
            size += CodedOutputStream.computeMessageSize(2, getId());
        }
        if (index_ != null) {
            size += CodedOutputStream.computeMessageSize(3, getIndex());
        }
        if (!getApplicationNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(4, applicationName_);
        }
        for (int i = 0; i < addressMatchers_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(5, addressMatchers_.get(i));
        }
        if (protocolAndPortRanges_ != null) {
            size += CodedOutputStream.computeMessageSize(6, getProtocolAndPortRanges());
        }
        {
            // Example: nbar_ids [1, 300] takes 1 + 2 = 3 payload bytes, and the total adds 1 tag
            // byte and 1 length byte, so 5. A negative value such as -1 always takes 10 bytes as
            // an int64 varint.
            int dataSize = 0;
            for (int i = 0; i < nbarIds_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt64SizeNoTag(nbarIds_.getLong(i));
            }
            size += dataSize;
            if (!getNbarIdsList().isEmpty()) {
                // The single byte is the packed tag 58, which fits in one varint byte.
                size += 1;
                size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
            }
            // Stored even when the list is empty (then 0), so writeTo always finds a computed
            // value.
            nbarIdsMemoizedSerializedSize = dataSize;
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // For any object that is not a CustomApplication, the comparison is left to the
        // superclass.
        if (!(obj instanceof CustomApplication)) {
            return super.equals(obj);
        }
        CustomApplication other = (CustomApplication) obj;

        // Strings are compared as decoded text, so a side holding a ByteString and a side holding
        // a String with the same characters are equal.
        if (!getName()
                .equals(other.getName())) {
            return false;
        }
        // Presence is compared before contents, so an absent id never equals an id explicitly set
        // to the default Uuid.
        if (hasId() != other.hasId()) {
            return false;
        }
        if (hasId()) {
            if (!getId()
                    .equals(other.getId())) {
                return false;
            }
        }
        if (hasIndex() != other.hasIndex()) {
            return false;
        }
        if (hasIndex()) {
            if (!getIndex()
                    .equals(other.getIndex())) {
                return false;
            }
        }
        if (!getApplicationName()
                .equals(other.getApplicationName())) {
            return false;
        }
        // Lists are equal only when they have the same elements in the same order.
        if (!getAddressMatchersList()
                .equals(other.getAddressMatchersList())) {
            return false;
        }
        if (hasProtocolAndPortRanges() != other.hasProtocolAndPortRanges()) {
            return false;
        }
        if (hasProtocolAndPortRanges()) {
            if (!getProtocolAndPortRanges()
                    .equals(other.getProtocolAndPortRanges())) {
                return false;
            }
        }
        if (!getNbarIdsList()
                .equals(other.getNbarIdsList())) {
            return false;
        }
        // Unknown fields take part too, so two messages that differ only in unrecognised tags are
        // not equal.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // memoizedHashCode starts at 0 in the base class and is treated as not yet computed.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field present mixes in its field number (times 37) and then its value hash (times
        // 53); string fields are always mixed, while message fields are mixed only when present
        // and lists only when non-empty, which matches the presence rules in equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + NAME_FIELD_NUMBER;
        hash = (53 * hash) + getName().hashCode();
        if (hasId()) {
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + getId().hashCode();
        }
        if (hasIndex()) {
            hash = (37 * hash) + INDEX_FIELD_NUMBER;
            hash = (53 * hash) + getIndex().hashCode();
        }
        hash = (37 * hash) + APPLICATION_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getApplicationName().hashCode();
        if (getAddressMatchersCount() > 0) {
            hash = (37 * hash) + ADDRESS_MATCHERS_FIELD_NUMBER;
            hash = (53 * hash) + getAddressMatchersList().hashCode();
        }
        if (hasProtocolAndPortRanges()) {
            hash = (37 * hash) + PROTOCOL_AND_PORT_RANGES_FIELD_NUMBER;
            hash = (53 * hash) + getProtocolAndPortRanges().hashCode();
        }
        if (getNbarIdsCount() > 0) {
            hash = (37 * hash) + NBAR_IDS_FIELD_NUMBER;
            hash = (53 * hash) + getNbarIdsList().hashCode();
        }
        // Unknown fields are mixed last with multiplier 29, in line with equals, which also
        // compares them.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static CustomApplication parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every byte-array, ByteString and ByteBuffer variant parses through PARSER and throws
        // InvalidProtocolBufferException on malformed input.
        return PARSER.parseFrom(data);
    }
    public static CustomApplication parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CustomApplication parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static CustomApplication parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CustomApplication parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static CustomApplication parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CustomApplication parseFrom(InputStream input)
            throws IOException {
        // The stream variants rethrow a plain IOException from the stream as itself instead of
        // wrapping it in InvalidProtocolBufferException.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static CustomApplication parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static CustomApplication parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first and then parses exactly that many bytes, so several
        // messages can be read one after another from a single stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static CustomApplication parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static CustomApplication parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static CustomApplication parseFrom(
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
    public static Builder newBuilder() {
        // Builds from the default instance, which toBuilder turns into a fresh empty Builder
        // without merging anything.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(CustomApplication prototype) {
        // Starts empty and merges the prototype in, so the new builder shares the prototype's
        // lists until its first change copies them.
        return DEFAULT_INSTANCE.toBuilder()
                .mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to merge, so it skips mergeFrom; any other instance is
        // copied in through mergeFrom.
        return this == DEFAULT_INSTANCE
                ? new Builder()
                : new Builder()
                        .mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent notifies that parent when it changes, so an enclosing builder
        // knows its nested value is dirty.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code liveaction.analytics_api.custom_application_manager.v1.CustomApplication}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:liveaction.analytics_api.custom_application_manager.v1.CustomApplication)
            CustomApplicationOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            CustomApplication.class, Builder.class);
        }

        // Construct using com.melritix.analytics_api.custom_application_manager.v1.CustomApplication.newBuilder()
        private Builder() {
            // When the runtime flag alwaysUseFieldBuilders is off, no nested field builders exist
            // until a getter first asks for one.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // Under that flag only the repeated address-matcher field builder is created up front;
            // the single-message field builders are still created on demand.
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
                getAddressMatchersFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // The superclass clears the unknown fields; each declared field is then reset to its
            // default below.
            super.clear();
            name_ = "";

            // An existing nested id builder is discarded rather than cleared, so a Uuid.Builder
            // handed out earlier by getIdBuilder no longer affects this builder.
            if (idBuilder_ == null) {
                id_ = null;
            } else {
                id_ = null;
                idBuilder_ = null;
            }
            if (indexBuilder_ == null) {
                index_ = null;
            } else {
                index_ = null;
                indexBuilder_ = null;
            }
            applicationName_ = "";

            // Without a field builder, the shared empty list is restored and the mutable bit
            // dropped; with one, the field builder is emptied in place and kept.
            if (addressMatchersBuilder_ == null) {
                addressMatchers_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                addressMatchersBuilder_.clear();
            }
            if (protocolAndPortRangesBuilder_ == null) {
                protocolAndPortRanges_ = null;
            } else {
                protocolAndPortRanges_ = null;
                protocolAndPortRangesBuilder_ = null;
            }
            // Clearing bit 0x2 along with the list means the next nbar_ids edit copies the shared
            // empty list before writing.
            nbarIds_ = emptyLongList();
            bitField0_ = (bitField0_ & ~0x00000002);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return CustomApplicationManagerProto.internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_descriptor;
        }

        @Override
        public CustomApplication getDefaultInstanceForType() {
            return CustomApplication.getDefaultInstance();
        }

        @Override
        public CustomApplication build() {
            // The check cannot fail here, because isInitialized always returns true; build and
            // buildPartial therefore give the same result.
            CustomApplication result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public CustomApplication buildPartial() {
            // Moves the builder's current values into a new message. Lists are shared rather than
            // copied: the builder loses its mutable bit, so its next edit copies the list and the
            // built message never changes.
            CustomApplication result = new CustomApplication(this);
            int from_bitField0_ = bitField0_;
            result.name_ = name_;
            if (idBuilder_ == null) {
                result.id_ = id_;
            } else {
                result.id_ = idBuilder_.build();
            }
            if (indexBuilder_ == null) {
                result.index_ = index_;
            } else {
                result.index_ = indexBuilder_.build();
            }
            result.applicationName_ = applicationName_;
            // Example: after two addAddressMatchers calls, bit 0x1 is set on the ArrayList; here
            // it is wrapped read-only, the bit is cleared, and both builder and message hold the
            // same wrapped list.
            if (addressMatchersBuilder_ == null) {
                if (((bitField0_ & 0x00000001) != 0)) {
                    addressMatchers_ = Collections.unmodifiableList(addressMatchers_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.addressMatchers_ = addressMatchers_;
            } else {
                result.addressMatchers_ = addressMatchersBuilder_.build();
            }
            if (protocolAndPortRangesBuilder_ == null) {
                result.protocolAndPortRanges_ = protocolAndPortRanges_;
            } else {
                result.protocolAndPortRanges_ = protocolAndPortRangesBuilder_.build();
            }
            // makeImmutable freezes the builder's own list, which the message then shares; a later
            // addNbarIds first makes a mutable copy through ensureNbarIdsIsMutable.
            if (((bitField0_ & 0x00000002) != 0)) {
                nbarIds_.makeImmutable();
                bitField0_ = (bitField0_ & ~0x00000002);
            }
            result.nbarIds_ = nbarIds_;
            // Marks the builder clean, so the next change is reported to a parent builder again.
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
            // Another CustomApplication takes the typed merge below; any other message type goes
            // through the descriptor-driven merge in the superclass.
            if (other instanceof CustomApplication) {
                return mergeFrom((CustomApplication)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(CustomApplication other) {
            // Merging the default instance could change nothing, so it returns at once and reports
            // no change.
            if (other == CustomApplication.getDefaultInstance()) {
                return this;
            }
            // A non-empty string overwrites the current one; an empty string leaves it alone, so
            // merging cannot clear a string field.
            if (!other.getName().isEmpty()) {
                name_ = other.name_;
                onChanged();
            }
            // Message fields present in other are merged field by field into this builder's value
            // rather than replacing it.
            if (other.hasId()) {
                mergeId(other.getId());
            }
            if (other.hasIndex()) {
                mergeIndex(other.getIndex());
            }
            if (!other.getApplicationName().isEmpty()) {
                applicationName_ = other.applicationName_;
                onChanged();
            }
            // Repeated fields are appended, never replaced. Example: this builder holds [a] and
            // other holds [b, c]; the result is [a, b, c].
            if (addressMatchersBuilder_ == null) {
                if (!other.addressMatchers_.isEmpty()) {
                    // When this side is empty, other's read-only list is adopted without copying
                    // and the mutable bit cleared, so a copy is made only if this builder is later
                    // edited.
                    if (addressMatchers_.isEmpty()) {
                        addressMatchers_ = other.addressMatchers_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureAddressMatchersIsMutable();
                        addressMatchers_.addAll(other.addressMatchers_);
                    }
                    onChanged();
                }
            } else {
                if (!other.addressMatchers_.isEmpty()) {
                    // An empty field builder is thrown away and replaced by other's list; it is
                    // recreated only under alwaysUseFieldBuilders, otherwise the plain list holds
                    // the data.
                    if (addressMatchersBuilder_.isEmpty()) {
                        addressMatchersBuilder_.dispose();
                        addressMatchersBuilder_ = null;
                        addressMatchers_ = other.addressMatchers_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        addressMatchersBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders
                                ? getAddressMatchersFieldBuilder() : null;
                    } else {
                        addressMatchersBuilder_.addAllMessages(other.addressMatchers_);
                    }
                }
            }
            if (other.hasProtocolAndPortRanges()) {
                mergeProtocolAndPortRanges(other.getProtocolAndPortRanges());
            }
            // Same rule for nbar_ids: adopt other's frozen list when empty, otherwise copy if
            // needed and append.
            if (!other.nbarIds_.isEmpty()) {
                if (nbarIds_.isEmpty()) {
                    nbarIds_ = other.nbarIds_;
                    bitField0_ = (bitField0_ & ~0x00000002);
                } else {
                    ensureNbarIdsIsMutable();
                    nbarIds_.addAll(other.nbarIds_);
                }
                onChanged();
            }
            // Unknown fields are merged as well, and one final change notification covers the
            // whole merge.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // With no required fields, a builder is always complete enough to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            CustomApplication parsedMessage = null;
            try {
                // Parses a complete message separately and then merges it in, so fields read from
                // the stream merge with the builder's existing values rather than replacing the
                // builder.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On failure the fields read before the error are taken from the exception so the
                // finally block can still merge them; the builder is therefore partly updated when
                // the exception propagates.
                parsedMessage = (CustomApplication) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Bit 0x1 means addressMatchers_ is an ArrayList owned only by this builder; bit 0x2 means
         * nbarIds_ is a mutable copy owned by it. With a bit clear the list may be shared with a
         * built or merged message and must be copied before any write.
         */
        private int bitField0_;

        /**
         * Holds a String or a ByteString, as on the message; setNameBytes stores bytes and the
         * getters convert and cache on demand.
         */
        private Object name_ = "";

        /**
         * <code>string name = 1;</code>
         */
        public String getName() {
            // Decodes and caches when the field holds bytes; unlike the message's version, this
            // field is not volatile, because builders are not shared across threads.
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string name = 1;</code>
         */
        public ByteString getNameBytes() {
            Object ref = name_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                name_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string name = 1;</code>
         */
        public Builder setName(
                String value) {
            // Null is rejected; clearName, not null, resets the field to the empty string.
            if (value == null) {
                throw new NullPointerException();
            }

            name_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string name = 1;</code>
         */
        public Builder clearName() {

            // The default instance's name is the empty string set in the private constructor.
            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }
        /**
         * <code>string name = 1;</code>
         */
        public Builder setNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Throws IllegalArgumentException for bytes that are not valid UTF-8, so only valid
            // text is ever stored.
            checkByteStringIsUtf8(value);

            name_ = value;
            onChanged();
            return this;
        }

        private Uuid id_;
        /**
         * Once this nested builder exists it holds the id value and id_ stays null; each id method
         * checks which of the two holds the value.
         */
        private SingleFieldBuilderV3<Uuid, Uuid.Builder, UuidOrBuilder> idBuilder_;

        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public boolean hasId() {
            // Creating the nested builder alone counts as presence, even if nothing was set on it,
            // so getIdBuilder makes hasId true.
            return idBuilder_ != null || id_ != null;
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public Uuid getId() {
            if (idBuilder_ == null) {
                return id_ == null ? Uuid.getDefaultInstance() : id_;
            } else {
                return idBuilder_.getMessage();
            }
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public Builder setId(Uuid value) {
            // With a nested builder the value goes into that builder; otherwise null is rejected
            // and id_ is replaced.
            if (idBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                id_ = value;
                onChanged();
            } else {
                idBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public Builder setId(
                Uuid.Builder builderForValue) {
            // The given builder is built at once, so later edits to it do not reach this field.
            if (idBuilder_ == null) {
                id_ = builderForValue.build();
                onChanged();
            } else {
                idBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public Builder mergeId(Uuid value) {
            // If an id is already present, the new value is merged over it field by field;
            // otherwise the given message is taken as the value.
            if (idBuilder_ == null) {
                if (id_ != null) {
                    id_ =
                            Uuid.newBuilder(id_).mergeFrom(value).buildPartial();
                } else {
                    id_ = value;
                }
                onChanged();
            } else {
                idBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public Builder clearId() {
            // With a nested builder the builder is dropped, so one obtained earlier from
            // getIdBuilder becomes detached from this builder.
            if (idBuilder_ == null) {
                id_ = null;
                onChanged();
            } else {
                id_ = null;
                idBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public Uuid.Builder getIdBuilder() {

            // The returned Uuid.Builder edits this field in place: changes to it show up in the
            // next build without calling setId.
            onChanged();
            return getIdFieldBuilder().getBuilder();
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        public UuidOrBuilder getIdOrBuilder() {
            if (idBuilder_ != null) {
                return idBuilder_.getMessageOrBuilder();
            } else {
                return id_ == null ?
                        Uuid.getDefaultInstance() : id_;
            }
        }
        /**
         * <code>.liveaction.protobuf.util.v1.Uuid id = 2;</code>
         */
        private SingleFieldBuilderV3<Uuid, Uuid.Builder, UuidOrBuilder>
                getIdFieldBuilder() {
            // The nested builder is seeded with the current value, or the default if absent, and
            // id_ is nulled so the nested builder alone holds the value.
            if (idBuilder_ == null) {
                idBuilder_ = new SingleFieldBuilderV3<>(
                        getId(),
                        getParentForChildren(),
                        isClean());
                id_ = null;
            }
            return idBuilder_;
        }

        private Int32Value index_;
        /**
         * Same plain-value or nested-builder arrangement as id, applied to the wrapped index.
         */
        private SingleFieldBuilderV3<Int32Value, Int32Value.Builder, Int32ValueOrBuilder> indexBuilder_;

        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public boolean hasIndex() {
            // True once a nested builder exists, even if nothing was set on it.
            return indexBuilder_ != null || index_ != null;
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public Int32Value getIndex() {
            if (indexBuilder_ == null) {
                return index_ == null ? Int32Value.getDefaultInstance() : index_;
            } else {
                return indexBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public Builder setIndex(Int32Value value) {
            if (indexBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                index_ = value;
                onChanged();
            } else {
                indexBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public Builder setIndex(
                Int32Value.Builder builderForValue) {
            if (indexBuilder_ == null) {
                index_ = builderForValue.build();
                onChanged();
            } else {
                indexBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public Builder mergeIndex(Int32Value value) {
            // Int32Value merges by proto3 rules, where a 0 value counts as unset: merging 7 over 5
            // gives 7, but merging 0 over 5 keeps 5.
            if (indexBuilder_ == null) {
                if (index_ != null) {
                    index_ =
                            Int32Value.newBuilder(index_).mergeFrom(value).buildPartial();
                } else {
                    index_ = value;
                }
                onChanged();
            } else {
                indexBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public Builder clearIndex() {
            if (indexBuilder_ == null) {
                index_ = null;
                onChanged();
            } else {
                index_ = null;
                // As with clearId, dropping the nested builder detaches any Int32Value.Builder
                // obtained earlier from getIndexBuilder.
                indexBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public Int32Value.Builder getIndexBuilder() {

            onChanged();
            return getIndexFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        public Int32ValueOrBuilder getIndexOrBuilder() {
            if (indexBuilder_ != null) {
                return indexBuilder_.getMessageOrBuilder();
            } else {
                return index_ == null ?
                        Int32Value.getDefaultInstance() : index_;
            }
        }
        /**
         * <code>.google.protobuf.Int32Value index = 3;</code>
         */
        private SingleFieldBuilderV3<Int32Value, Int32Value.Builder, Int32ValueOrBuilder>
                getIndexFieldBuilder() {
            if (indexBuilder_ == null) {
                // Seeds the nested builder with the current index, or the default, and nulls
                // index_ so the nested builder alone holds the value.
                indexBuilder_ = new SingleFieldBuilderV3<>(
                        getIndex(),
                        getParentForChildren(),
                        isClean());
                index_ = null;
            }
            return indexBuilder_;
        }

        /**
         * Same String-or-ByteString storage as name_.
         */
        private Object applicationName_ = "";

        /**
         * <code>string application_name = 4;</code>
         */
        public String getApplicationName() {
            Object ref = applicationName_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                applicationName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string application_name = 4;</code>
         */
        public ByteString getApplicationNameBytes() {
            Object ref = applicationName_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                applicationName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string application_name = 4;</code>
         */
        public Builder setApplicationName(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            applicationName_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string application_name = 4;</code>
         */
        public Builder clearApplicationName() {

            applicationName_ = getDefaultInstance().getApplicationName();
            onChanged();
            return this;
        }
        /**
         * <code>string application_name = 4;</code>
         */
        public Builder setApplicationNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8, as setNameBytes does.
            checkByteStringIsUtf8(value);

            applicationName_ = value;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable empty list; it becomes null once
         * getAddressMatchersFieldBuilder hands the contents to the repeated field builder.
         */
        private List<Ipv4AddressMatcher> addressMatchers_ = Collections.emptyList();
        /**
         * Copy-on-write step: the first edit after a share replaces the list with a private
         * ArrayList copy; later edits skip the copy because bit 0x1 is set.
         */
        private void ensureAddressMatchersIsMutable() {
            if ((bitField0_ & 0x00000001) == 0) {
                addressMatchers_ = new ArrayList<>(addressMatchers_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * When this is non-null it owns the address matchers and addressMatchers_ is null, so each
         * list method branches on which one is active.
         */
        private RepeatedFieldBuilderV3<Ipv4AddressMatcher, Ipv4AddressMatcher.Builder, Ipv4AddressMatcherOrBuilder> addressMatchersBuilder_;

        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public List<Ipv4AddressMatcher> getAddressMatchersList() {
            if (addressMatchersBuilder_ == null) {
                // Returns a read-only view, so callers cannot change the builder's list without
                // going through its methods and their change notifications.
                return Collections.unmodifiableList(addressMatchers_);
            } else {
                return addressMatchersBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public int getAddressMatchersCount() {
            if (addressMatchersBuilder_ == null) {
                return addressMatchers_.size();
            } else {
                return addressMatchersBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Ipv4AddressMatcher getAddressMatchers(int index) {
            if (addressMatchersBuilder_ == null) {
                // Out-of-range indexes throw IndexOutOfBoundsException in either storage mode.
                return addressMatchers_.get(index);
            } else {
                return addressMatchersBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder setAddressMatchers(
                int index, Ipv4AddressMatcher value) {
            // Replaces the element at index, which must already exist; null is rejected in the
            // plain-list branch.
            if (addressMatchersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAddressMatchersIsMutable();
                addressMatchers_.set(index, value);
                onChanged();
            } else {
                addressMatchersBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder setAddressMatchers(
                int index, Ipv4AddressMatcher.Builder builderForValue) {
            if (addressMatchersBuilder_ == null) {
                // The builder is built at once, so later edits to it are not reflected in the
                // stored element.
                ensureAddressMatchersIsMutable();
                addressMatchers_.set(index, builderForValue.build());
                onChanged();
            } else {
                addressMatchersBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder addAddressMatchers(Ipv4AddressMatcher value) {
            if (addressMatchersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAddressMatchersIsMutable();
                addressMatchers_.add(value);
                onChanged();
            } else {
                addressMatchersBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder addAddressMatchers(
                int index, Ipv4AddressMatcher value) {
            // Inserts at index, shifting later elements right; index may equal the count to
            // append.
            if (addressMatchersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAddressMatchersIsMutable();
                addressMatchers_.add(index, value);
                onChanged();
            } else {
                addressMatchersBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder addAddressMatchers(
                Ipv4AddressMatcher.Builder builderForValue) {
            if (addressMatchersBuilder_ == null) {
                ensureAddressMatchersIsMutable();
                addressMatchers_.add(builderForValue.build());
                onChanged();
            } else {
                addressMatchersBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder addAddressMatchers(
                int index, Ipv4AddressMatcher.Builder builderForValue) {
            if (addressMatchersBuilder_ == null) {
                ensureAddressMatchersIsMutable();
                addressMatchers_.add(index, builderForValue.build());
                onChanged();
            } else {
                addressMatchersBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder addAllAddressMatchers(
                Iterable<? extends Ipv4AddressMatcher> values) {
            if (addressMatchersBuilder_ == null) {
                ensureAddressMatchersIsMutable();
                // The library helper rejects null elements and appends the rest in iteration
                // order.
                AbstractMessageLite.Builder.addAll(
                        values, addressMatchers_);
                onChanged();
            } else {
                addressMatchersBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder clearAddressMatchers() {
            if (addressMatchersBuilder_ == null) {
                // Restores the shared empty list rather than clearing it in place, because the
                // current list may be shared with a built message.
                addressMatchers_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                addressMatchersBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Builder removeAddressMatchers(int index) {
            if (addressMatchersBuilder_ == null) {
                ensureAddressMatchersIsMutable();
                // Copies first if the list is shared, then removes, so a message built earlier
                // keeps all its elements.
                addressMatchers_.remove(index);
                onChanged();
            } else {
                addressMatchersBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Ipv4AddressMatcher.Builder getAddressMatchersBuilder(
                int index) {
            // Calling this switches the field permanently to field-builder storage; the returned
            // builder edits the element in place.
            return getAddressMatchersFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Ipv4AddressMatcherOrBuilder getAddressMatchersOrBuilder(
                int index) {
            if (addressMatchersBuilder_ == null) {
                return addressMatchers_.get(index);  } else {
                return addressMatchersBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public List<? extends Ipv4AddressMatcherOrBuilder>
            getAddressMatchersOrBuilderList() {
            if (addressMatchersBuilder_ != null) {
                return addressMatchersBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(addressMatchers_);
            }
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Ipv4AddressMatcher.Builder addAddressMatchersBuilder() {
            // Appends a new element starting from default contents and returns its builder, which
            // edits the element in place.
            return getAddressMatchersFieldBuilder().addBuilder(
                    Ipv4AddressMatcher.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public Ipv4AddressMatcher.Builder addAddressMatchersBuilder(
                int index) {
            return getAddressMatchersFieldBuilder().addBuilder(
                    index, Ipv4AddressMatcher.getDefaultInstance());
        }
        /**
         * <code>repeated .liveaction.analytics_api.custom_application_manager.v1.Ipv4AddressMatcher address_matchers = 5;</code>
         */
        public List<Ipv4AddressMatcher.Builder>
            getAddressMatchersBuilderList() {
            return getAddressMatchersFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<Ipv4AddressMatcher, Ipv4AddressMatcher.Builder, Ipv4AddressMatcherOrBuilder>
                getAddressMatchersFieldBuilder() {
            // Hands over the current list together with whether it is privately owned (bit 0x1),
            // so the field builder knows whether it must copy before changing it.
            if (addressMatchersBuilder_ == null) {
                addressMatchersBuilder_ = new RepeatedFieldBuilderV3<>(
                        addressMatchers_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                // After the handover the plain list is nulled, and every later address-matcher
                // call takes the field-builder branch.
                addressMatchers_ = null;
            }
            return addressMatchersBuilder_;
        }

        private ProtocolAndPortRanges protocolAndPortRanges_;
        /**
         * Same plain-value or nested-builder arrangement as id and index.
         */
        private SingleFieldBuilderV3<ProtocolAndPortRanges, ProtocolAndPortRanges.Builder, ProtocolAndPortRangesOrBuilder> protocolAndPortRangesBuilder_;

        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public boolean hasProtocolAndPortRanges() {
            // True once a nested builder exists, even if nothing was set on it.
            return protocolAndPortRangesBuilder_ != null || protocolAndPortRanges_ != null;
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public ProtocolAndPortRanges getProtocolAndPortRanges() {
            if (protocolAndPortRangesBuilder_ == null) {
                return protocolAndPortRanges_ == null ? ProtocolAndPortRanges.getDefaultInstance() : protocolAndPortRanges_;
            } else {
                return protocolAndPortRangesBuilder_.getMessage();
            }
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public Builder setProtocolAndPortRanges(ProtocolAndPortRanges value) {
            if (protocolAndPortRangesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                protocolAndPortRanges_ = value;
                onChanged();
            } else {
                protocolAndPortRangesBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public Builder setProtocolAndPortRanges(
                ProtocolAndPortRanges.Builder builderForValue) {
            if (protocolAndPortRangesBuilder_ == null) {
                protocolAndPortRanges_ = builderForValue.build();
                onChanged();
            } else {
                protocolAndPortRangesBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public Builder mergeProtocolAndPortRanges(ProtocolAndPortRanges value) {
            // Present values are merged field by field with the incoming one; an absent value is
            // simply replaced by it.
            if (protocolAndPortRangesBuilder_ == null) {
                if (protocolAndPortRanges_ != null) {
                    protocolAndPortRanges_ =
                            ProtocolAndPortRanges.newBuilder(protocolAndPortRanges_).mergeFrom(value).buildPartial();
                } else {
                    protocolAndPortRanges_ = value;
                }
                onChanged();
            } else {
                protocolAndPortRangesBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public Builder clearProtocolAndPortRanges() {
            if (protocolAndPortRangesBuilder_ == null) {
                protocolAndPortRanges_ = null;
                onChanged();
            } else {
                protocolAndPortRanges_ = null;
                // Dropping the nested builder detaches any builder obtained earlier from
                // getProtocolAndPortRangesBuilder.
                protocolAndPortRangesBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public ProtocolAndPortRanges.Builder getProtocolAndPortRangesBuilder() {

            onChanged();
            // The returned builder edits this field in place, and the field counts as present from
            // now on.
            return getProtocolAndPortRangesFieldBuilder().getBuilder();
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        public ProtocolAndPortRangesOrBuilder getProtocolAndPortRangesOrBuilder() {
            if (protocolAndPortRangesBuilder_ != null) {
                return protocolAndPortRangesBuilder_.getMessageOrBuilder();
            } else {
                return protocolAndPortRanges_ == null ?
                        ProtocolAndPortRanges.getDefaultInstance() : protocolAndPortRanges_;
            }
        }
        /**
         * <code>.liveaction.analytics_api.custom_application_manager.v1.ProtocolAndPortRanges protocol_and_port_ranges = 6;</code>
         */
        private SingleFieldBuilderV3<ProtocolAndPortRanges, ProtocolAndPortRanges.Builder, ProtocolAndPortRangesOrBuilder>
                getProtocolAndPortRangesFieldBuilder() {
            if (protocolAndPortRangesBuilder_ == null) {
                // Seeds the nested builder with the current value, or the default, then nulls the
                // plain field so only one of the two holds data.
                protocolAndPortRangesBuilder_ = new SingleFieldBuilderV3<>(
                        getProtocolAndPortRanges(),
                        getParentForChildren(),
                        isClean());
                protocolAndPortRanges_ = null;
            }
            return protocolAndPortRangesBuilder_;
        }

        /**
         * Starts as the shared immutable empty long list; bit 0x2 in bitField0_ shows whether it
         * has been replaced by a private mutable copy.
         */
        private Internal.LongList nbarIds_ = emptyLongList();
        private void ensureNbarIdsIsMutable() {
            if ((bitField0_ & 0x00000002) == 0) {
                // mutableCopy copies the current values into a new growable list, so a list shared
                // with a built message is never changed.
                nbarIds_ = mutableCopy(nbarIds_);
                bitField0_ |= 0x00000002;
            }
        }
        /**
         * <code>repeated int64 nbar_ids = 7;</code>
         */
        public List<Long>
            getNbarIdsList() {
            // A privately owned list is returned as a read-only view; a shared list is returned as
            // is, since it is already immutable.
            return ((bitField0_ & 0x00000002) != 0)
                    ? Collections.unmodifiableList(nbarIds_)
                    : nbarIds_;
        }
        /**
         * <code>repeated int64 nbar_ids = 7;</code>
         */
        public int getNbarIdsCount() {
            return nbarIds_.size();
        }
        /**
         * <code>repeated int64 nbar_ids = 7;</code>
         */
        public long getNbarIds(int index) {
            return nbarIds_.getLong(index);
        }
        /**
         * <code>repeated int64 nbar_ids = 7;</code>
         */
        public Builder setNbarIds(
                int index, long value) {
            ensureNbarIdsIsMutable();
            // The index must already exist; setLong throws for indexes outside the current size.
            nbarIds_.setLong(index, value);
            onChanged();
            return this;
        }
        /**
         * <code>repeated int64 nbar_ids = 7;</code>
         */
        public Builder addNbarIds(long value) {
            ensureNbarIdsIsMutable();
            // Example: starting from the shared empty list, the first call copies it, sets bit 0x2
            // and appends; a second call appends without copying.
            nbarIds_.addLong(value);
            onChanged();
            return this;
        }
        /**
         * <code>repeated int64 nbar_ids = 7;</code>
         */
        public Builder addAllNbarIds(
                Iterable<? extends Long> values) {
            ensureNbarIdsIsMutable();
            // The library helper rejects null elements; the other values are unboxed and appended
            // in order.
            AbstractMessageLite.Builder.addAll(
                    values, nbarIds_);
            onChanged();
            return this;
        }
        /**
         * <code>repeated int64 nbar_ids = 7;</code>
         */
        public Builder clearNbarIds() {
            // Restores the shared empty list instead of clearing in place, so a message built
            // earlier keeps its values.
            nbarIds_ = emptyLongList();
            bitField0_ = (bitField0_ & ~0x00000002);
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
    }

    /**
     * Created through the no-argument constructor, so every field has its default value;
     * newBuilder and getDefaultInstance both use it.
     */
    private static final CustomApplication DEFAULT_INSTANCE = new CustomApplication();

    public static CustomApplication getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Single stateless parser shared by every parseFrom variant and by Builder.mergeFrom.
     */
    private static final Parser<CustomApplication>
    PARSER = new AbstractParser<CustomApplication>() {
        @Override
        public CustomApplication parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Returns the message as it stands at the end of input without checking
            // initialization; the parse helpers check afterwards, which cannot fail for this type.
            return new CustomApplication(input, extensionRegistry);
        }
    };

    /**
     * Lets other code, such as message types that embed this one, parse it without reflection.
     */
    public static Parser<CustomApplication> parser() {
        return PARSER;
    }

    @Override
    public Parser<CustomApplication> getParserForType() {
        return PARSER;
    }

    @Override
    public CustomApplication getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
