/*
 * Holds one protobuf message with three fields: a list of Device entries (field 1), a boolean flag
 * (field 2) and a list of DeviceChange entries (field 3), plus any unrecognised fields. Bytes come
 * in through PARSER, which calls the stream constructor; that constructor gathers the repeated
 * entries into fresh lists and makes them unmodifiable before the object is handed out. writeTo
 * and getSerializedSize emit fields in number order and skip a false flag and empty lists, while
 * the size and the hash are cached once computed. The nested Builder keeps each list either as a
 * plain list, copied before any edit it does not own, or inside a RepeatedFieldBuilderV3 once a
 * nested builder is requested, and every accessor branches on which form is active.
 */
package com.melritix.analytics_api.device_manager.v1;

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
 * Protobuf type {@code liveaction.analytics_api.device_manager.v1.WatchDevicesResponse}
 */
public final class WatchDevicesResponse extends GeneratedMessageV3 implements WatchDevicesResponseOrBuilder {
	private static final long serialVersionUID = 0L;

	// Use WatchDevicesResponse.newBuilder() to construct.
	private WatchDevicesResponse(GeneratedMessageV3.Builder<?> builder) {
		super(builder);
	}

	/**
	 * Starts both lists as the shared empty list, so the default instance and every parse begin
	 * with non-null lists; the flag keeps Java's default of false.
	 */
	private WatchDevicesResponse() {
		existingDevices_ = Collections.emptyList();
		deviceChanges_ = Collections.emptyList();
	}

	@Override
	@SuppressWarnings({ "unused" })
	protected Object newInstance(
			UnusedPrivateParameter unused) {
		// Gives the protobuf runtime a blank instance whose lists are already non-null.
		return new WatchDevicesResponse();
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}
	/**
	 * Reads tags until tag 0 (end of input) or until parseUnknownField refuses a tag. A tag is the
	 * field number shifted left three bits OR the wire type, so 1<<3|2 = 10 is field 1
	 * length-delimited, 2<<3|0 = 16 is field 2 as a varint, and 3<<3|2 = 26 is field 3
	 * length-delimited. A null registry fails with NullPointerException before any byte is read.
	 */
	private WatchDevicesResponse(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		// Bit 0x1 records that existingDevices_ now holds a private ArrayList and bit 0x2 does the
		// same for deviceChanges_. The first entry of a list swaps the shared empty list for a
		// growable one, and later entries append to it.
		int mutable_bitField0_ = 0;
		UnknownFieldSet.Builder unknownFields =
				UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				switch (tag) {
					case 0:
						done = true;
						break;
					case 10: {
						if ((mutable_bitField0_ & 0x00000001) == 0) {
							existingDevices_ = new ArrayList<Device>();
							mutable_bitField0_ |= 0x00000001;
						}
						existingDevices_.add(
								input.readMessage(Device.parser(), extensionRegistry));
						break;
					}
					case 16: {
						// A repeated occurrence of field 2 overwrites the earlier value, so the
						// last one read wins.
						hasMoreExistingDevices_ = input.readBool();
						break;
					}
					case 26: {
						if ((mutable_bitField0_ & 0x00000002) == 0) {
							deviceChanges_ = new ArrayList<DeviceChange>();
							mutable_bitField0_ |= 0x00000002;
						}
						deviceChanges_.add(
								input.readMessage(DeviceChange.parser(), extensionRegistry));
						break;
					}
					default: {
						// Unrecognised fields are stored in unknownFields so they are written back
						// out unchanged. A false return, which comes from an end-group tag, ends
						// the loop.
						if (!parseUnknownField(
								input, unknownFields, extensionRegistry, tag)) {
							done = true;
						}
						break;
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// Attaches the half-filled object to the exception so a caller such as
			// Builder.mergeFrom can still keep the fields read before the error.
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			// The finally block runs on success and on failure alike, so even a partial message
			// ends with read-only lists and built unknown fields. Only lists that were actually
			// replaced get wrapped; an untouched list stays the shared empty list set by this().
			if (((mutable_bitField0_ & 0x00000001) != 0)) {
				existingDevices_ = Collections.unmodifiableList(existingDevices_);
			}
			if (((mutable_bitField0_ & 0x00000002) != 0)) {
				deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
			}
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}
	public static final Descriptors.Descriptor
	getDescriptor() {
		return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_descriptor;
	}

	@Override
	protected FieldAccessorTable
	internalGetFieldAccessorTable() {
		// Binds the reflective field accessors to this class and Builder on first use, then reuses
		// them.
		return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						WatchDevicesResponse.class, Builder.class);
	}

	/**
	 * Field number constant that hashCode mixes into the hash.
	 */
	public static final int EXISTING_DEVICES_FIELD_NUMBER = 1;
	private List<Device> existingDevices_;
	/**
	 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
	 */
	@Override
	public List<Device> getExistingDevicesList() {
		// Returns the stored list itself rather than a copy, so callers see the same list object
		// each time.
		return existingDevices_;
	}
	/**
	 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
	 */
	@Override
	public List<? extends DeviceOrBuilder>
	getExistingDevicesOrBuilderList() {
		return existingDevices_;
	}
	/**
	 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
	 */
	@Override
	public int getExistingDevicesCount() {
		return existingDevices_.size();
	}
	/**
	 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
	 */
	@Override
	public Device getExistingDevices(int index) {
		// An index outside 0 to count-1 raises IndexOutOfBoundsException from the list.
		return existingDevices_.get(index);
	}
	/**
	 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
	 */
	@Override
	public DeviceOrBuilder getExistingDevicesOrBuilder(
			int index) {
		return existingDevices_.get(index);
	}

	public static final int HAS_MORE_EXISTING_DEVICES_FIELD_NUMBER = 2;
	/**
	 * Left false unless set, and a false value is never written by writeTo.
	 */
	private boolean hasMoreExistingDevices_;
	/**
	 * bool has_more_existing_devices = 2;
	 */
	@Override
	public boolean getHasMoreExistingDevices() {
		return hasMoreExistingDevices_;
	}

	public static final int DEVICE_CHANGES_FIELD_NUMBER = 3;
	private List<DeviceChange> deviceChanges_;
	/**
	 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
	 */
	@Override
	public List<DeviceChange> getDeviceChangesList() {
		return deviceChanges_;
	}
	/**
	 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
	 */
	@Override
	public List<? extends DeviceChangeOrBuilder>
	getDeviceChangesOrBuilderList() {
		return deviceChanges_;
	}
	/**
	 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
	 */
	@Override
	public int getDeviceChangesCount() {
		return deviceChanges_.size();
	}
	/**
	 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
	 */
	@Override
	public DeviceChange getDeviceChanges(int index) {
		return deviceChanges_.get(index);
	}
	/**
	 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
	 */
	@Override
	public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
			int index) {
		return deviceChanges_.get(index);
	}

	/**
	 * Cache for isInitialized, where -1 means not yet checked and 1 means the check passed.
	 */
	private byte memoizedIsInitialized = -1;
	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) return true;
		if (isInitialized == 0) return false;

		// The message has no required fields, so the first check records success and returns true.
		memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Writes each list element as its own field-1 or field-3 entry and writes the flag only when
	 * true, which matches proto3's rule of omitting default scalars. Unknown fields go last, after
	 * the known fields.
	 */
	@Override
	public void writeTo(CodedOutputStream output)
			throws IOException {
		for (int i = 0; i < existingDevices_.size(); i++) {
			output.writeMessage(1, existingDevices_.get(i));
		}
		if (hasMoreExistingDevices_ != false) {
			output.writeBool(2, hasMoreExistingDevices_);
		}
		for (int i = 0; i < deviceChanges_.size(); i++) {
			output.writeMessage(3, deviceChanges_.get(i));
		}
		unknownFields.writeTo(output);
	}

	@Override
	public int getSerializedSize() {
		// memoizedSize is -1 until computed. The cached value stays valid because the fields of a
		// built message are not reassigned after construction.
		int size = memoizedSize;
		if (size != -1) return size;

		size = 0;
		for (int i = 0; i < existingDevices_.size(); i++) {
			size += CodedOutputStream
					.computeMessageSize(1, existingDevices_.get(i));
		}
		// A true flag adds computeBoolSize(2, true), which is one tag byte plus one value byte, 2
		// in total; a false flag adds nothing, matching writeTo.
		if (hasMoreExistingDevices_ != false) {
			size += CodedOutputStream
					.computeBoolSize(2, hasMoreExistingDevices_);
		}
		for (int i = 0; i < deviceChanges_.size(); i++) {
			size += CodedOutputStream
					.computeMessageSize(3, deviceChanges_.get(i));
		}
		size += unknownFields.getSerializedSize();
		memoizedSize = size;
		return size;
	}

	@Override
	public boolean equals(final Object obj) {
		// Compares the two lists element by element, then the flag, then the unknown fields. A
		// non-WatchDevicesResponse argument is passed on to the superclass comparison.
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof WatchDevicesResponse)) {
			return super.equals(obj);
		}
		WatchDevicesResponse other = (WatchDevicesResponse) obj;

		if (!getExistingDevicesList()
				.equals(other.getExistingDevicesList())) return false;
		if (getHasMoreExistingDevices()
				!= other.getHasMoreExistingDevices()) return false;
		if (!getDeviceChangesList()
				.equals(other.getDeviceChangesList())) return false;
		if (!unknownFields.equals(other.unknownFields)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Zero means the hash is not cached yet. A hash that happens to compute to 0 is therefore
		// recomputed on each call.
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		int hash = 41;
		hash = (19 * hash) + getDescriptor().hashCode();
		// A list is mixed in only when it is non-empty, while the flag is always mixed. Two equal
		// messages therefore get equal hashes, since an empty list adds nothing on either side.
		if (getExistingDevicesCount() > 0) {
			hash = (37 * hash) + EXISTING_DEVICES_FIELD_NUMBER;
			hash = (53 * hash) + getExistingDevicesList().hashCode();
		}
		hash = (37 * hash) + HAS_MORE_EXISTING_DEVICES_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashBoolean(
				getHasMoreExistingDevices());
		if (getDeviceChangesCount() > 0) {
			hash = (37 * hash) + DEVICE_CHANGES_FIELD_NUMBER;
			hash = (53 * hash) + getDeviceChangesList().hashCode();
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	/**
	 * Every parseFrom overload hands its input to PARSER. The byte-array, ByteString and
	 * ByteBuffer forms report bad data as InvalidProtocolBufferException, while the stream forms
	 * go through parseWithIOException and can throw plain IOException.
	 */
	public static WatchDevicesResponse parseFrom(
			ByteBuffer data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static WatchDevicesResponse parseFrom(
			ByteBuffer data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static WatchDevicesResponse parseFrom(
			ByteString data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static WatchDevicesResponse parseFrom(
			ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static WatchDevicesResponse parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static WatchDevicesResponse parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static WatchDevicesResponse parseFrom(InputStream input)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input);
	}
	public static WatchDevicesResponse parseFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}
	/**
	 * Reads a varint length prefix and then exactly that many bytes, so several messages can be
	 * read one after another from one stream.
	 */
	public static WatchDevicesResponse parseDelimitedFrom(InputStream input)
			throws IOException {
		return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
	}
	public static WatchDevicesResponse parseDelimitedFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}
	public static WatchDevicesResponse parseFrom(
			CodedInputStream input)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input);
	}
	public static WatchDevicesResponse parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	@Override
	public Builder newBuilderForType() { return newBuilder(); }
	public static Builder newBuilder() {
		// Starting from the default instance gives a Builder with empty lists and a false flag.
		return DEFAULT_INSTANCE.toBuilder();
	}
	public static Builder newBuilder(WatchDevicesResponse prototype) {
		// Copies the prototype's fields into a fresh builder through mergeFrom.
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}
	@Override
	public Builder toBuilder() {
		// The default instance holds nothing to copy, so merging is skipped for it.
		return this == DEFAULT_INSTANCE
				? new Builder() : new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(
			BuilderParent parent) {
		// A builder with a parent reports its changes upward, so an enclosing builder learns that
		// this nested message was edited.
		Builder builder = new Builder(parent);
		return builder;
	}
	/**
	 * Protobuf type {@code liveaction.analytics_api.device_manager.v1.WatchDevicesResponse}
	 */
	public static final class Builder extends
			GeneratedMessageV3.Builder<Builder> implements
			// @@protoc_insertion_point(builder_implements:liveaction.analytics_api.device_manager.v1.WatchDevicesResponse)
			WatchDevicesResponseOrBuilder {
		public static final Descriptors.Descriptor
		getDescriptor() {
			return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							WatchDevicesResponse.class, WatchDevicesResponse.Builder.class);
		}

		// Construct using com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse.newBuilder()
		private Builder() {
			// When the runtime's alwaysUseFieldBuilders flag is set, both lists move into
			// RepeatedFieldBuilderV3 form at once, so only the builder-backed branches of the
			// accessors run.
			maybeForceBuilderInitialization();
		}

		private Builder(
				BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}
		private void maybeForceBuilderInitialization() {
			if (WatchDevicesResponse.alwaysUseFieldBuilders) {
				getExistingDevicesFieldBuilder();
				getDeviceChangesFieldBuilder();
			}
		}
		@Override
		public Builder clear() {
			// A field builder that already exists is cleared in place rather than dropped, so the
			// builder stays in the same list mode.
			super.clear();
			if (existingDevicesBuilder_ == null) {
				existingDevices_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000001);
			} else {
				existingDevicesBuilder_.clear();
			}
			hasMoreExistingDevices_ = false;

			if (deviceChangesBuilder_ == null) {
				deviceChanges_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000002);
			} else {
				deviceChangesBuilder_.clear();
			}
			return this;
		}

		@Override
		public Descriptors.Descriptor
		getDescriptorForType() {
			return DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_descriptor;
		}

		@Override
		public WatchDevicesResponse getDefaultInstanceForType() {
			return WatchDevicesResponse.getDefaultInstance();
		}

		@Override
		public WatchDevicesResponse build() {
			WatchDevicesResponse result = buildPartial();
			// The check passes because this type has no required fields, so build returns the same
			// object as buildPartial.
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		@Override
		public WatchDevicesResponse buildPartial() {
			// A list this builder owns (bit set) is wrapped read-only and its bit cleared before
			// the result takes it. The builder's next edit then copies through ensure…IsMutable
			// instead of changing the list the result shares. For example, add two devices and
			// build: the result holds those two; add a third and the builder copies to a new
			// three-element list while the result still has two.
			WatchDevicesResponse result = new WatchDevicesResponse(this);
			int from_bitField0_ = bitField0_;
			if (existingDevicesBuilder_ == null) {
				if (((bitField0_ & 0x00000001) != 0)) {
					existingDevices_ = Collections.unmodifiableList(existingDevices_);
					bitField0_ = (bitField0_ & ~0x00000001);
				}
				result.existingDevices_ = existingDevices_;
			} else {
				result.existingDevices_ = existingDevicesBuilder_.build();
			}
			result.hasMoreExistingDevices_ = hasMoreExistingDevices_;
			if (deviceChangesBuilder_ == null) {
				if (((bitField0_ & 0x00000002) != 0)) {
					deviceChanges_ = Collections.unmodifiableList(deviceChanges_);
					bitField0_ = (bitField0_ & ~0x00000002);
				}
				result.deviceChanges_ = deviceChanges_;
			} else {
				result.deviceChanges_ = deviceChangesBuilder_.build();
			}
			// Marks the builder clean so that later edits signal the parent again.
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
			// A message of this same type takes the field-by-field merge below; any other message
			// is merged reflectively by the superclass.
			if (other instanceof WatchDevicesResponse) {
				return mergeFrom((WatchDevicesResponse)other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		public Builder mergeFrom(WatchDevicesResponse other) {
			// Merging the default instance changes nothing, so the method returns at once.
			if (other == WatchDevicesResponse.getDefaultInstance()) return this;
			if (existingDevicesBuilder_ == null) {
				if (!other.existingDevices_.isEmpty()) {
					// When this list is empty, the other message's list is taken as is and the bit
					// is cleared, so a later edit copies it first. Otherwise the entries are
					// appended; for example, [A] merged with [B, C] gives [A, B, C].
					if (existingDevices_.isEmpty()) {
						existingDevices_ = other.existingDevices_;
						bitField0_ = (bitField0_ & ~0x00000001);
					} else {
						ensureExistingDevicesIsMutable();
						existingDevices_.addAll(other.existingDevices_);
					}
					onChanged();
				}
			} else {
				if (!other.existingDevices_.isEmpty()) {
					// An empty field builder is thrown away and the other list is adopted as a
					// plain list, just as on the plain path. A new field builder is made only when
					// alwaysUseFieldBuilders demands one.
					if (existingDevicesBuilder_.isEmpty()) {
						existingDevicesBuilder_.dispose();
						existingDevicesBuilder_ = null;
						existingDevices_ = other.existingDevices_;
						bitField0_ = (bitField0_ & ~0x00000001);
						existingDevicesBuilder_ =
								WatchDevicesResponse.alwaysUseFieldBuilders ?
										getExistingDevicesFieldBuilder() : null;
					} else {
						existingDevicesBuilder_.addAllMessages(other.existingDevices_);
					}
				}
			}
			// Only a true flag is copied, so merging a message whose flag is false never turns a
			// true flag here back to false.
			if (other.getHasMoreExistingDevices() != false) {
				setHasMoreExistingDevices(other.getHasMoreExistingDevices());
			}
			if (deviceChangesBuilder_ == null) {
				if (!other.deviceChanges_.isEmpty()) {
					if (deviceChanges_.isEmpty()) {
						deviceChanges_ = other.deviceChanges_;
						bitField0_ = (bitField0_ & ~0x00000002);
					} else {
						ensureDeviceChangesIsMutable();
						deviceChanges_.addAll(other.deviceChanges_);
					}
					onChanged();
				}
			} else {
				if (!other.deviceChanges_.isEmpty()) {
					if (deviceChangesBuilder_.isEmpty()) {
						deviceChangesBuilder_.dispose();
						deviceChangesBuilder_ = null;
						deviceChanges_ = other.deviceChanges_;
						bitField0_ = (bitField0_ & ~0x00000002);
						deviceChangesBuilder_ =
								WatchDevicesResponse.alwaysUseFieldBuilders ?
										getDeviceChangesFieldBuilder() : null;
					} else {
						deviceChangesBuilder_.addAllMessages(other.deviceChanges_);
					}
				}
			}
			// Unknown fields from the other message are combined with this builder's own.
			this.mergeUnknownFields(other.unknownFields);
			onChanged();
			return this;
		}

		@Override
		public final boolean isInitialized() {
			// The builder is always complete because this type has no required fields.
			return true;
		}

		@Override
		public Builder mergeFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			WatchDevicesResponse parsedMessage = null;
			try {
				// If parsing fails, the partly read message taken from the exception is still
				// merged in the finally block before the IOException is rethrown. The builder
				// therefore keeps the fields read before the error.
				parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (WatchDevicesResponse) e.getUnfinishedMessage();
				throw e.unwrapIOException();
			} finally {
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
			return this;
		}
		/**
		 * Ownership bits for the plain lists: 0x1 means existingDevices_ is an ArrayList this
		 * builder alone owns, and 0x2 means the same for deviceChanges_. A cleared bit means the
		 * list may be shared, whether it is the empty list, another message's list, or a list
		 * given to a built result.
		 */
		private int bitField0_;

		private List<Device> existingDevices_ =
				Collections.emptyList();
		private void ensureExistingDevicesIsMutable() {
			// Copy-on-write: a shared list is copied into a new ArrayList once and then marked as
			// owned, so later calls skip the copy.
			if (!((bitField0_ & 0x00000001) != 0)) {
				existingDevices_ = new ArrayList<Device>(existingDevices_);
				bitField0_ |= 0x00000001;
			}
		}

		/**
		 * Stays null until a nested builder is requested. From then on existingDevices_ is null
		 * and every read and write goes through this object.
		 */
		private RepeatedFieldBuilderV3<
				Device, Device.Builder, DeviceOrBuilder> existingDevicesBuilder_;

		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		@Override
		public List<Device> getExistingDevicesList() {
			if (existingDevicesBuilder_ == null) {
				// Wrapped read-only so callers cannot change the list and bypass the ownership
				// bit.
				return Collections.unmodifiableList(existingDevices_);
			} else {
				return existingDevicesBuilder_.getMessageList();
			}
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		@Override
		public int getExistingDevicesCount() {
			if (existingDevicesBuilder_ == null) {
				return existingDevices_.size();
			} else {
				return existingDevicesBuilder_.getCount();
			}
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		@Override
		public Device getExistingDevices(int index) {
			if (existingDevicesBuilder_ == null) {
				return existingDevices_.get(index);
			} else {
				return existingDevicesBuilder_.getMessage(index);
			}
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder setExistingDevices(
				int index, Device value) {
			if (existingDevicesBuilder_ == null) {
				// A null value is rejected before the list is copied or changed, so a failed call
				// leaves the builder untouched.
				if (value == null) {
					throw new NullPointerException();
				}
				ensureExistingDevicesIsMutable();
				existingDevices_.set(index, value);
				onChanged();
			} else {
				existingDevicesBuilder_.setMessage(index, value);
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder setExistingDevices(
				int index, Device.Builder builderForValue) {
			if (existingDevicesBuilder_ == null) {
				ensureExistingDevicesIsMutable();
				// Stores a snapshot made by builderForValue.build(), so later edits to that
				// builder do not show here.
				existingDevices_.set(index, builderForValue.build());
				onChanged();
			} else {
				existingDevicesBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder addExistingDevices(Device value) {
			if (existingDevicesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureExistingDevicesIsMutable();
				existingDevices_.add(value);
				onChanged();
			} else {
				existingDevicesBuilder_.addMessage(value);
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder addExistingDevices(
				int index, Device value) {
			if (existingDevicesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureExistingDevicesIsMutable();
				existingDevices_.add(index, value);
				onChanged();
			} else {
				existingDevicesBuilder_.addMessage(index, value);
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder addExistingDevices(
				Device.Builder builderForValue) {
			if (existingDevicesBuilder_ == null) {
				ensureExistingDevicesIsMutable();
				existingDevices_.add(builderForValue.build());
				onChanged();
			} else {
				existingDevicesBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder addExistingDevices(
				int index, Device.Builder builderForValue) {
			if (existingDevicesBuilder_ == null) {
				ensureExistingDevicesIsMutable();
				existingDevices_.add(index, builderForValue.build());
				onChanged();
			} else {
				existingDevicesBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder addAllExistingDevices(
				Iterable<? extends Device> values) {
			if (existingDevicesBuilder_ == null) {
				ensureExistingDevicesIsMutable();
				// Appends each element of values, in iteration order, to the list this builder now
				// owns.
				AbstractMessageLite.Builder.addAll(
						values, existingDevices_);
				onChanged();
			} else {
				existingDevicesBuilder_.addAllMessages(values);
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder clearExistingDevices() {
			if (existingDevicesBuilder_ == null) {
				// Swaps in the shared empty list and clears the bit instead of emptying in place,
				// because the current list may be shared with a built message.
				existingDevices_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000001);
				onChanged();
			} else {
				existingDevicesBuilder_.clear();
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Builder removeExistingDevices(int index) {
			if (existingDevicesBuilder_ == null) {
				ensureExistingDevicesIsMutable();
				// An index outside the list raises IndexOutOfBoundsException; the list has already
				// been copied to an owned one by that point.
				existingDevices_.remove(index);
				onChanged();
			} else {
				existingDevicesBuilder_.remove(index);
			}
			return this;
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Device.Builder getExistingDevicesBuilder(
				int index) {
			// Calling this moves the field into builder-backed mode for the rest of this builder's
			// life.
			return getExistingDevicesFieldBuilder().getBuilder(index);
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		@Override
		public DeviceOrBuilder getExistingDevicesOrBuilder(
				int index) {
			if (existingDevicesBuilder_ == null) {
				return existingDevices_.get(index);
			} else {
				return existingDevicesBuilder_.getMessageOrBuilder(index);
			}
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		@Override
		public List<? extends DeviceOrBuilder>
		getExistingDevicesOrBuilderList() {
			if (existingDevicesBuilder_ != null) {
				return existingDevicesBuilder_.getMessageOrBuilderList();
			} else {
				return Collections.unmodifiableList(existingDevices_);
			}
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Device.Builder addExistingDevicesBuilder() {
			// Appends a default Device and returns its builder. Edits made through that builder
			// show up in the next build.
			return getExistingDevicesFieldBuilder().addBuilder(
					Device.getDefaultInstance());
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public Device.Builder addExistingDevicesBuilder(
				int index) {
			return getExistingDevicesFieldBuilder().addBuilder(
					index, Device.getDefaultInstance());
		}
		/**
		 * repeated .liveaction.analytics_api.device_manager.v1.Device existing_devices = 1;
		 */
		public List<Device.Builder>
		getExistingDevicesBuilderList() {
			return getExistingDevicesFieldBuilder().getBuilderList();
		}
		/**
		 * Hands the current list and its ownership bit to RepeatedFieldBuilderV3, which takes
		 * getParentForChildren so nested edits mark this builder changed. existingDevices_ is then
		 * set to null so nothing reads the list the field builder has taken over.
		 */
		private RepeatedFieldBuilderV3<
				Device, Device.Builder, DeviceOrBuilder>
		getExistingDevicesFieldBuilder() {
			if (existingDevicesBuilder_ == null) {
				existingDevicesBuilder_ = new RepeatedFieldBuilderV3<
						Device, Device.Builder, DeviceOrBuilder>(
						existingDevices_,
						((bitField0_ & 0x00000001) != 0),
						getParentForChildren(),
						isClean());
				existingDevices_ = null;
			}
			return existingDevicesBuilder_;
		}

		/**
		 * Defaults to false; there is no separate has-bit, so false and unset cannot be told
		 * apart.
		 */
		private boolean hasMoreExistingDevices_ ;
		/**
		 * bool has_more_existing_devices = 2;
		 */
		@Override
		public boolean getHasMoreExistingDevices() {
			return hasMoreExistingDevices_;
		}
		/**
		 * bool has_more_existing_devices = 2;
		 */
		public Builder setHasMoreExistingDevices(boolean value) {

			// Setting false has the same effect on output as clearHasMoreExistingDevices, because
			// a false flag is never serialized.
			hasMoreExistingDevices_ = value;
			onChanged();
			return this;
		}
		/**
		 * bool has_more_existing_devices = 2;
		 */
		public Builder clearHasMoreExistingDevices() {

			hasMoreExistingDevices_ = false;
			onChanged();
			return this;
		}

		/**
		 * Mirrors existingDevices_, using bit 0x2 of bitField0_ for ownership.
		 */
		private List<DeviceChange> deviceChanges_ =
				Collections.emptyList();
		private void ensureDeviceChangesIsMutable() {
			// Copies on the first edit only, then sets bit 0x2 so later edits change the owned
			// list directly.
			if (!((bitField0_ & 0x00000002) != 0)) {
				deviceChanges_ = new ArrayList<DeviceChange>(deviceChanges_);
				bitField0_ |= 0x00000002;
			}
		}

		/**
		 * Null until a nested DeviceChange builder is requested; once set, deviceChanges_ is null
		 * and this object holds the entries.
		 */
		private RepeatedFieldBuilderV3<
				DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder> deviceChangesBuilder_;

		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		@Override
		public List<DeviceChange> getDeviceChangesList() {
			if (deviceChangesBuilder_ == null) {
				// A read-only view, so callers cannot mutate the list without the copy-on-write
				// step.
				return Collections.unmodifiableList(deviceChanges_);
			} else {
				return deviceChangesBuilder_.getMessageList();
			}
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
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
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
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
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public Builder setDeviceChanges(
				int index, DeviceChange value) {
			if (deviceChangesBuilder_ == null) {
				// Rejects null before copying or changing the list.
				if (value == null) {
					throw new NullPointerException();
				}
				ensureDeviceChangesIsMutable();
				deviceChanges_.set(index, value);
				onChanged();
			} else {
				deviceChangesBuilder_.setMessage(index, value);
			}
			return this;
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public Builder setDeviceChanges(
				int index, DeviceChange.Builder builderForValue) {
			if (deviceChangesBuilder_ == null) {
				ensureDeviceChangesIsMutable();
				// Stores builderForValue.build() as a snapshot, unaffected by later edits to that
				// builder.
				deviceChanges_.set(index, builderForValue.build());
				onChanged();
			} else {
				deviceChangesBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public Builder addDeviceChanges(DeviceChange value) {
			if (deviceChangesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureDeviceChangesIsMutable();
				deviceChanges_.add(value);
				onChanged();
			} else {
				deviceChangesBuilder_.addMessage(value);
			}
			return this;
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public Builder addDeviceChanges(
				int index, DeviceChange value) {
			if (deviceChangesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureDeviceChangesIsMutable();
				// Inserts at index and shifts later entries up by one; index may equal the size to
				// append at the end.
				deviceChanges_.add(index, value);
				onChanged();
			} else {
				deviceChangesBuilder_.addMessage(index, value);
			}
			return this;
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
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
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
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
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public Builder addAllDeviceChanges(
				Iterable<? extends DeviceChange> values) {
			if (deviceChangesBuilder_ == null) {
				ensureDeviceChangesIsMutable();
				// Appends each given change in iteration order to the now-owned list.
				AbstractMessageLite.Builder.addAll(
						values, deviceChanges_);
				onChanged();
			} else {
				deviceChangesBuilder_.addAllMessages(values);
			}
			return this;
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public Builder clearDeviceChanges() {
			if (deviceChangesBuilder_ == null) {
				// Replaces the list rather than clearing it, since a built message may still share
				// the old list.
				deviceChanges_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000002);
				onChanged();
			} else {
				deviceChangesBuilder_.clear();
			}
			return this;
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public Builder removeDeviceChanges(int index) {
			if (deviceChangesBuilder_ == null) {
				ensureDeviceChangesIsMutable();
				// Removes one entry and shifts later entries down; an index out of range raises
				// IndexOutOfBoundsException.
				deviceChanges_.remove(index);
				onChanged();
			} else {
				deviceChangesBuilder_.remove(index);
			}
			return this;
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public DeviceChange.Builder getDeviceChangesBuilder(
				int index) {
			// Returns a live builder for the entry at index and switches the field to
			// builder-backed mode for good.
			return getDeviceChangesFieldBuilder().getBuilder(index);
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		@Override
		public DeviceChangeOrBuilder getDeviceChangesOrBuilder(
				int index) {
			if (deviceChangesBuilder_ == null) {
				// In plain mode the stored DeviceChange itself serves as the read-only view.
				return deviceChanges_.get(index);  } else {
				return deviceChangesBuilder_.getMessageOrBuilder(index);
			}
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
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
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public DeviceChange.Builder addDeviceChangesBuilder() {
			// Appends a default DeviceChange and returns its builder for editing in place.
			return getDeviceChangesFieldBuilder().addBuilder(
					DeviceChange.getDefaultInstance());
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public DeviceChange.Builder addDeviceChangesBuilder(
				int index) {
			return getDeviceChangesFieldBuilder().addBuilder(
					index, DeviceChange.getDefaultInstance());
		}
		/**
		 * <code>repeated .liveaction.analytics_api.device_manager.v1.DeviceChange device_changes = 3;</code>
		 */
		public List<DeviceChange.Builder>
		getDeviceChangesBuilderList() {
			return getDeviceChangesFieldBuilder().getBuilderList();
		}
		private RepeatedFieldBuilderV3<
				DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>
		getDeviceChangesFieldBuilder() {
			if (deviceChangesBuilder_ == null) {
				// Moves the current list and ownership bit into the field builder, then sets
				// deviceChanges_ to null so the two forms are never both in use.
				deviceChangesBuilder_ = new RepeatedFieldBuilderV3<
						DeviceChange, DeviceChange.Builder, DeviceChangeOrBuilder>(
						deviceChanges_,
						((bitField0_ & 0x00000002) != 0),
						getParentForChildren(),
						isClean());
				deviceChanges_ = null;
			}
			return deviceChangesBuilder_;
		}
		@Override
		public final Builder setUnknownFields(
				final UnknownFieldSet unknownFields) {
			// Replaces this builder's unknown fields with the given set.
			return super.setUnknownFields(unknownFields);
		}

		@Override
		public final Builder mergeUnknownFields(
				final UnknownFieldSet unknownFields) {
			return super.mergeUnknownFields(unknownFields);
		}

		// @@protoc_insertion_point(builder_scope:liveaction.analytics_api.device_manager.v1.WatchDevicesResponse)
	}

	// @@protoc_insertion_point(class_scope:liveaction.analytics_api.device_manager.v1.WatchDevicesResponse)
	private static final WatchDevicesResponse DEFAULT_INSTANCE;
	static {
		// Created once at class load with empty lists and a false flag. It is shared by
		// getDefaultInstance, newBuilder and the identity check in mergeFrom.
		DEFAULT_INSTANCE = new WatchDevicesResponse();
	}

	public static WatchDevicesResponse getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private static final Parser<WatchDevicesResponse>
			PARSER = new AbstractParser<WatchDevicesResponse>() {
		@Override
		public WatchDevicesResponse parsePartialFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return new WatchDevicesResponse(input, extensionRegistry);
		}
	};

	public static Parser<WatchDevicesResponse> parser() {
		// Returns the shared parser, the same object that getParserForType returns.
		return PARSER;
	}

	@Override
	public Parser<WatchDevicesResponse> getParserForType() {
		return PARSER;
	}

	@Override
	public WatchDevicesResponse getDefaultInstanceForType() {
		// Returns the single shared empty instance rather than a new object.
		return DEFAULT_INSTANCE;
	}

}
