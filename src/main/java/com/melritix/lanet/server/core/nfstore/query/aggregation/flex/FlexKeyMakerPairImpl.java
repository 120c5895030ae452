/*
 * Combines two single-field key makers into one key, whose template lists the field of the first
 * maker followed by the field of the second. For each record, the extractor gets both part keys
 * and joins them. When a part maker also maps values, the extractor remembers which part key
 * produced each joined key, and getMappedValues uses that memory to hand the part back to its
 * maker. The memory is mutable state kept per instance, so makeNew builds new part makers and new
 * maps.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexValueMapperKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FlexKeyMakerPairImpl implements FlexKeyMaker, FlexKeyMakerPair, FlexValueMapperKeyMaker {

	private final Template keyTemplate;
	private final ImmutableSet<InfoElementId> requiredIds;
	private final FlexKeyMaker keyMakerOne;
	private final InfoElementId keyOneInfoElementId;
	private final FlexKeyMaker keyMakerTwo;
	private final InfoElementId keyTwoInfoElementId;

	private final boolean keyOneIsFlexValueMapperType;
	private final boolean keyTwoIsFlexValueMapperType;

	/**
	 * The map from joined key to the part key of maker one is filled only by the extractor and
	 * read only by getMappedValues; it is null when maker one does not map values.
	 */
	private final Map<ByteBuffer, ByteBuffer> keyOneByteBuffers;
	private final Map<ByteBuffer, ByteBuffer> keyTwoByteBuffers;

	public FlexKeyMakerPairImpl(FlexKeyMaker keyMakerOne, FlexKeyMaker keyMakerTwo) {
		ValidationUtils.checkNull(keyMakerOne);
		ValidationUtils.checkNull(keyMakerTwo);

		// A maker with two or more fields is rejected, so each loop below adds at most one field.
		// With zero fields, the matching element id stays null.
		if (keyMakerOne.getKeyTemplate().getInfoElementIds().size() > 1) {
			throw new IllegalArgumentException("This key maker supports keys that have only one info element (keyMakerOne)");
		}
		if (keyMakerTwo.getKeyTemplate().getInfoElementIds().size() > 1) {
			throw new IllegalArgumentException("This key maker supports keys that have only one info element (keyMakerTwo)");
		}

		this.keyMakerOne = keyMakerOne;
		this.keyMakerTwo = keyMakerTwo;

		// The combined template takes its flow version and template id from maker one only.
		Template.Builder builder = new Template.Builder(this.keyMakerOne.getKeyTemplate().getFlowVersion(), this.keyMakerOne.getKeyTemplate().getTemplateId());

		InfoElementId keyOneInfoElementId = null;
		for (BareTemplate.Field field : this.keyMakerOne.getKeyTemplate().getFields()) {
			builder.addField(field.getInfoElementId(), field.getLength());
			keyOneInfoElementId = field.getInfoElementId();
		}
		this.keyOneInfoElementId = keyOneInfoElementId;

		InfoElementId keyTwoInfoElementId = null;
		for (BareTemplate.Field field : this.keyMakerTwo.getKeyTemplate().getFields()) {
			builder.addField(field.getInfoElementId(), field.getLength());
			keyTwoInfoElementId = field.getInfoElementId();
		}
		this.keyTwoInfoElementId = keyTwoInfoElementId;

		this.keyTemplate = builder.build();

		ImmutableSetBuilder<InfoElementId> requiredIdsBuilder = new ImmutableSetBuilder<>();
		requiredIdsBuilder.addAll(this.keyMakerOne.getRequiredIds());
		requiredIdsBuilder.addAll(this.keyMakerTwo.getRequiredIds());
		// The required ids are the union of both makers' required ids; an id that both share
		// appears once.
		this.requiredIds = requiredIdsBuilder.freeze();

		// Decided once here so that the extractor and getMappedValues do not need to repeat the
		// instanceof test.
		this.keyOneIsFlexValueMapperType = this.keyMakerOne instanceof FlexValueMapperKeyMaker;
		this.keyOneByteBuffers = this.keyOneIsFlexValueMapperType ? new HashMap<>() : null;
		this.keyTwoIsFlexValueMapperType = this.keyMakerTwo instanceof FlexValueMapperKeyMaker;
		this.keyTwoByteBuffers = this.keyTwoIsFlexValueMapperType ? new HashMap<>() : null;

		if (this.keyOneIsFlexValueMapperType && this.keyTwoIsFlexValueMapperType) {
		}
	}

	@Override
	public FlexKeyMakerPairImpl makeNew() {
		// Creates fresh part makers as well, so the new pair does not share the remembered key
		// maps with this one.
		return new FlexKeyMakerPairImpl(this.keyMakerOne.makeNew(), this.keyMakerTwo.makeNew());
	}

	@Override
	public FlexKeyMaker getKeyMakerOne() {
		return this.keyMakerOne;
	}

	@Override
	public InfoElementId getKeyOneInfoElementId() {
		return this.keyOneInfoElementId;
	}

	@Override
	public FlexKeyMaker getKeyMakerTwo() {
		return this.keyMakerTwo;
	}

	@Override
	public InfoElementId getKeyTwoInfoElementId() {
		return this.keyTwoInfoElementId;
	}

	@Override
	public Template getKeyTemplate() {
		return this.keyTemplate;
	}

	@Override
	public KeyExtractor getKeyExtractor() {
		final KeyExtractor keyExtractor1 = this.keyMakerOne.getKeyExtractor();
		final KeyExtractor keyExtractor2 = this.keyMakerTwo.getKeyExtractor();

		return (dataRecord) -> {
			ByteBuffer key1;
			ByteBuffer key2;
			// Maker two runs only when maker one returned a key; if either maker returns null, the
			// whole record gets no key and nothing is stored in the maps.
			if ((key1 = keyExtractor1.getKey(dataRecord)) != null && (key2 = keyExtractor2.getKey(dataRecord)) != null) {
				// For example, a 4-byte part key from maker one and a 2-byte part key from maker
				// two give one joined key that is later used to look up either part.
				final ImmutableByteBuffer key = ByteBufferUtils.join(key1, key2);
				// The maps grow by one entry for each distinct joined key seen, for as long as
				// this instance is alive.
				if (this.keyOneIsFlexValueMapperType) {
					this.keyOneByteBuffers.put(key, key1);
				}
				if (this.keyTwoIsFlexValueMapperType) {
					this.keyTwoByteBuffers.put(key, key2);
				}
				return key;
			}

			return null;
		};
	}

	@Override
	public Pair<InfoElement, Object> getMappedValues(ByteBuffer keyByteBuffer) {
		// Maker one wins when both makers map values. The lookup works only for keys that this
		// instance's extractor produced earlier; otherwise the part maker gets null. When neither
		// maker maps values, the result is null.
		if (this.keyOneIsFlexValueMapperType) {
			ByteBuffer byteBuffer = this.keyOneByteBuffers.get(keyByteBuffer);
			return ((FlexValueMapperKeyMaker) this.keyMakerOne).getMappedValues(byteBuffer);
		} else if (this.keyTwoIsFlexValueMapperType) {
			ByteBuffer byteBuffer = this.keyTwoByteBuffers.get(keyByteBuffer);
			return ((FlexValueMapperKeyMaker) this.keyMakerTwo).getMappedValues(byteBuffer);
		}

		return null;
	}

	@Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
		// A record is supported only if both part makers support it.
		return this.keyMakerOne.isSupported(flexDataRecord) && this.keyMakerTwo.isSupported(flexDataRecord);
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		return this.requiredIds;
	}
}
