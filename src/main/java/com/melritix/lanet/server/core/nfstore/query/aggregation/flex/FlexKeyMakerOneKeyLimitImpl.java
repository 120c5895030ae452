/*
 * Turns one info element into a grouping key, keeping a record's raw value when it is in a fixed
 * top set and replacing every other value with one shared "Rest" value. The constructor builds the
 * Rest bytes once through getRestByteBuffer, and the key extractor picks between the raw field
 * bytes and those Rest bytes for each record. The key is a single field, so it can be joined with
 * a second key maker by FlexKeyMakerPairImpl.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataType;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key maker on one info element: values in the top set are kept as keys, all others map to a "Rest" key.
 */
public final class FlexKeyMakerOneKeyLimitImpl implements FlexKeyMaker {
	private static final Logger LOGGER = LogManager.getLogger();

	private final Template keyTemplate;
	private final InfoElementId categoryOneInfoElementId;
	/**
	 * Raw undecoded field bytes that are kept as their own keys; a lookup is a set-membership test
	 * on bytes, not on decoded values.
	 */
	private final ImmutableSet<ByteBuffer> categoryOneTop;
	private final ImmutableSet<InfoElementId> requiredIds;

	/**
	 * Computed once so that every unmatched record returns this same buffer, which puts all such
	 * records into one aggregation group.
	 */
	private final ImmutableByteBuffer categoryOneNoMatchByteBuffer;

	/**
	 * The constructor rejects any null argument through ValidationUtils and copies the top set
	 * into an immutable set, so the caller can later change its own set without affecting this
	 * instance.
	 */
	public FlexKeyMakerOneKeyLimitImpl(Template keyTemplate,
									   InfoElementId categoryOneInfoElementId,
									   Set<ByteBuffer> categoryOneTop) {
		ValidationUtils.checkNull(keyTemplate);
		ValidationUtils.checkNull(categoryOneInfoElementId);
		ValidationUtils.checkNull(categoryOneTop);

		this.keyTemplate = keyTemplate;
		this.categoryOneInfoElementId = categoryOneInfoElementId;
		this.categoryOneTop = CollectionUtils.toImmutableSet(categoryOneTop);
		this.categoryOneNoMatchByteBuffer = getRestByteBuffer(this.categoryOneInfoElementId);
		this.requiredIds = CollectionUtils.toImmutableSet(this.categoryOneInfoElementId);
	}

	@Override
	public FlexKeyMakerOneKeyLimitImpl makeNew() {
		// Rebuilds the maker from the same template, element id and top set; this class keeps no
		// state per extractor, so the copy behaves the same as the original.
		return new FlexKeyMakerOneKeyLimitImpl(this.keyTemplate, this.categoryOneInfoElementId, this.categoryOneTop);
	}

	/**
	 * Builds a sentinel value by writing minLength bytes of 0xFF for each given element, in
	 * argument order; for example, an element whose minimum length is 4 yields four 0xFF bytes.
	 */
	public static ImmutableByteBuffer getRestByteBuffer(InfoElementId... infoElementIds) {
		ImmutableByteBufferBuilder restByteBuffer = new ImmutableByteBufferBuilder();

		for (InfoElementId categoryOneInfoElementId : infoElementIds) {
			InfoElement<?> categoryOneInfoElement = SnmpInfoElements.getInfoElement(categoryOneInfoElementId);

			byte[] restArray = new byte[categoryOneInfoElement.getFieldDataType().getMinLength()];
			Arrays.fill(restArray, (byte) 0xFF);
			restByteBuffer.put(restArray);

			// An element with a minimum length of zero adds no bytes. For a string type, the
			// sentinel is then made by encoding the text "Rest" through a throwaway IPFIX template
			// with template id 256.
			if (restByteBuffer.length() == 0 && IpfixDataType.STRING.getDataType().equals(categoryOneInfoElement.getFieldDataType().getDataType())) {
				Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 256);
				templateBuilder.addFieldWithMaxLength(categoryOneInfoElement);

				DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(templateBuilder.build(), SnmpInfoElements.getInfoElementMap());
				try {
					dataRecordBuilder.addFieldValue(categoryOneInfoElementId, "Rest");

					// Writes the encoded record at offset 0. If encoding fails, the error is only
					// logged and the buffer stays empty.
					restByteBuffer.put(0, dataRecordBuilder.build());
				} catch (InvalidDataException e) {
					LOGGER.error("unable to create Rest value", e);
				}
			}
		}

		return restByteBuffer.freeze();
	}

	@Override
	public Template getKeyTemplate() {
		return this.keyTemplate;
	}

	@Override
	public FlexKeyMaker.KeyExtractor getKeyExtractor() {
		return (dataRecord) -> {

			// The comparison uses undecoded bytes, so the entries of the top set must be in the
			// same encoding that the record stores for this element.
			ImmutableByteBuffer pairOneByteBuffer = dataRecord.getUndecodedFieldDataOrNull(this.categoryOneInfoElementId);
			return this.categoryOneTop.contains(pairOneByteBuffer) ? pairOneByteBuffer : this.categoryOneNoMatchByteBuffer;
		};
	}

	@Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
		// Any record is accepted. A record without the field reaches the extractor with a null
		// lookup result.
		return true;
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		return this.requiredIds;
	}
}
