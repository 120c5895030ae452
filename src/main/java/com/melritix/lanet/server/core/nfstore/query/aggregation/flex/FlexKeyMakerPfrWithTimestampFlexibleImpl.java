/*
 * Builds composite keys by encoding each field of the key template into a new data record. The
 * exporter id and the interval time are filled from the record's metadata, and every other field
 * is read from the record. The constructor pairs each IPFIX element of the template with its
 * NetFlow v9 equivalent, so the extractor can read either kind of record while always writing
 * under the IPFIX id that the key template uses. Optional elements that a record lacks get
 * placeholder values instead of causing a failure. Each extractor reuses one record builder across
 * all the records it processes.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Object responsible for composing keys from the key template's info elements, with exporter id and interval time.
 */
public class FlexKeyMakerPfrWithTimestampFlexibleImpl implements FlexKeyMaker {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds the definition of every template element, keyed by template id; the key record builder
	 * resolves its fields through this map.
	 */
	private final ImmutableMap<InfoElementId, InfoElement<?>> infoElementMap;
	private final Template keyTemplate;
	private final ImmutableSet<InfoElementId> infoElementIdsForRequired;
	private final ImmutableSet<InfoElementId> infoElementIdsForRequiredV9;
	/**
	 * Holds one pair per distinct template element, in template order: the IPFIX element first and
	 * its NetFlow v9 counterpart second.
	 */
	private final ImmutableList<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair;
	private final ImmutableSet<InfoElementId> optionalInfoElementIds;

	public FlexKeyMakerPfrWithTimestampFlexibleImpl(Template keyTemplate) {
		this(keyTemplate, new InfoElementId[0]);
	}

	/**
	 * The public constructor passes an empty array, so only makeNew can carry optional ids into a
	 * new instance.
	 */
	private FlexKeyMakerPfrWithTimestampFlexibleImpl(Template keyTemplate, InfoElementId[] optionalInfoElementIds) {
		ValidationUtils.checkNull(keyTemplate);
		ValidationUtils.checkNull(optionalInfoElementIds);

		this.keyTemplate = keyTemplate;

		// The exporter id and the interval time come from record metadata rather than from fields,
		// so a record need not contain them; optional ids are removed as well.
		Set<InfoElementId> infoElementIdsForRequired = new HashSet<>(this.keyTemplate.getInfoElementIds());
		infoElementIdsForRequired.remove(SnmpInfoElements.EXPORTER_ID.getId());
		infoElementIdsForRequired.remove(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId());

		this.optionalInfoElementIds = CollectionUtils.toImmutableSet(optionalInfoElementIds);
		for (InfoElementId optionalInfoElementId : optionalInfoElementIds) {
			infoElementIdsForRequired.remove(optionalInfoElementId);
		}

		this.infoElementIdsForRequired = CollectionUtils.toImmutableSet(infoElementIdsForRequired);
		// The same required set expressed in NetFlow v9 element ids, mapped one by one.
		this.infoElementIdsForRequiredV9 = infoElementIdsForRequired.stream().map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id)).collect(ImmutableCollectors.toImmutableSet());

		// The LinkedHashSet removes duplicate template ids but keeps their order, which matches
		// the order in which fields are added to the key record.
		Set<InfoElementId> keyTemplateInfoElementIds = new LinkedHashSet<>(this.keyTemplate.getInfoElementIds());

		List<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair = new ArrayList<>(keyTemplate.getInfoElementIds().size());
		Map<InfoElementId, InfoElement<?>> infoElementMap = new HashMap<>();
		for (InfoElementId keyInfoElementId : keyTemplateInfoElementIds) {
			InfoElement<?> keyInfoElement = SnmpInfoElements.getInfoElementMap().get(keyInfoElementId);
			infoElementMap.put(keyInfoElementId, keyInfoElement);

			keyTemplateInfoElementsIpfixV9Pair.add(new ImmutablePair<>(keyInfoElement, SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, keyInfoElement)));
		}
		this.keyTemplateInfoElementsIpfixV9Pair = CollectionUtils.toImmutableList(keyTemplateInfoElementsIpfixV9Pair);

		this.infoElementMap = CollectionUtils.toImmutableMap(infoElementMap);
	}

	@Override
	public FlexKeyMakerPfrWithTimestampFlexibleImpl makeNew() {
		InfoElementId[] optionalInfoElementIdsArray = new InfoElementId[this.optionalInfoElementIds.size()];
		this.optionalInfoElementIds.toArray(optionalInfoElementIdsArray);

		return new FlexKeyMakerPfrWithTimestampFlexibleImpl(this.keyTemplate, optionalInfoElementIdsArray);
	}

	@Override
	public Template getKeyTemplate() {
		return this.keyTemplate;
	}

	@Override
	public KeyExtractor getKeyExtractor() {
		// The builder is created once per extractor and shared by all later calls, so one
		// extractor must not be used by two threads at once.
		DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(this.keyTemplate, this.infoElementMap);

		return (dataRecord) -> {
			try {
				for (ImmutablePair<InfoElement<?>, InfoElement<?>> keyTemplateInfoElementIpfixV9Pair : this.keyTemplateInfoElementsIpfixV9Pair) {
					if (SnmpInfoElements.EXPORTER_ID.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
						dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
					} else if (SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
						// The interval field holds the record's time in milliseconds, wrapped as
						// an unsigned long.
						dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId(), new UnsignedLong(dataRecord.getTimeMillis()));
					} else {
						// An IPFIX record is read through the IPFIX element; a record of any other
						// flow version is read through the v9 element.
						InfoElement<?> versionedInfoElement = dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? keyTemplateInfoElementIpfixV9Pair.getFirst() :
								keyTemplateInfoElementIpfixV9Pair.getSecond();
						InfoElementId versionedInfoElementId = versionedInfoElement.getId();

						// The placeholder path applies only when the versioned id is missing from
						// the record and the template id was registered as optional; a missing
						// field that is not optional goes on to the reads below.
						if (!dataRecord.hasInfoElementId(versionedInfoElementId) &&
								this.optionalInfoElementIds.contains(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
							// A missing direction gets the unsigned byte 0xFF instead of zero.
							if (SnmpInfoElements.DIRECTION.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
								dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(), new UnsignedByte((byte) 0xFF));
							} else {
								// Any other missing optional element gets a value decoded from
								// zero bytes of its minimum length; for example, a 4-byte element
								// gets the value read from four zero bytes.
								ImmutableByteBuffer keyByteBuffer = ByteBufferUtils.zeroedImmutableBuffer(versionedInfoElement.getFieldDataType().getMinLength());
								dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(), versionedInfoElement.readFieldValue(keyByteBuffer));
							}
						} else if (SnmpInfoElements.INTERFACE_INDEX.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
							// For the interface index and the output SNMP index, the OrNull read
							// passes null into the builder when the field is absent, instead of
							// throwing NoSuchFieldException.
							dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord.readFieldValueOrNull(versionedInfoElement));
						} else if (SnmpInfoElements.OUTPUT_SNMP.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
							dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord.readFieldValueOrNull(versionedInfoElement));
						} else {
							// This read throws NoSuchFieldException when the field is absent,
							// which ends the whole record in the catch block below.
							dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(), dataRecord.readFieldValue(versionedInfoElement));
						}
					}
				}

				return dataRecordBuilder.build();
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("unable to build dataRecord", e);
				// Clearing drops the fields added so far for the failed record, so they do not
				// leak into the next call; the caller then receives null.
				dataRecordBuilder.clear();
			}

			return null;
		};
	}

	@Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
		return true;
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		// The required set excludes the exporter id, the interval time and any optional ids.
		return this.infoElementIdsForRequired;
	}
}
