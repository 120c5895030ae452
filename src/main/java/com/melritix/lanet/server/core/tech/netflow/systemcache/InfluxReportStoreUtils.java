package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.values.FlexFilterElementValueConversionUtils;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataTypes;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.node.services.activator.NodeLongTermFlowStoreActivator;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowMultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterValidator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFDataDirectionFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager.ONE_DAY_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS;
import static com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager.ONE_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS;
import static com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager.SIX_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS;

/**
 * Builds InfluxQL WHERE fragments and converts between Influx rows and flow-store records. Every
 * filter resolver returns "" rather than null when nothing applies, so results can be combined
 * directly.
 */
public class InfluxReportStoreUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Rollup suffixes; convertToPoints appends a record's rollup name directly to its measurement
	 * name.
	 */
	public static final String ROLL_UP_5M = "5m";
	public static final String ROLL_UP_30M = "30m";
	public static final String ROLL_UP_1H = "1h";
	public static final String ROLL_UP_3H = "3h";
	public static final String ROLL_UP_6H = "6h";
	public static final String ROLL_UP_1D = "1d";

	private InfluxReportStoreUtils() {
		// cannot instantiate
	}

	/**
	 * The top-level filter must be a MultipleFilter; anything else, or a schema without a
	 * direction tag, yields "". Only the first non-empty direction rule found is used.
	 */
	public static String resolveDirectionFilterString(Filter filter, InfluxReportSchema schema) {

		// Check arguments
		checkNull(filter);
		checkNull(schema);

		if (schema.getTags().containsKey(SnmpInfoElements.DIRECTION)) {
			String tagName = schema.getTags().get(SnmpInfoElements.DIRECTION);

			// Only filters of type MultipleFilter are supported
			if (filter instanceof MultipleFilter) {
				MultipleFilter multipleFilter = (MultipleFilter) filter;
				for (Filter f : multipleFilter.getFilters()) {
					String singleFilter = resolveDirectionSingleFilterString(f, tagName);
					if (StringUtils.isNotEmpty(singleFilter)) {
						return singleFilter;
					}
				}
			}
		}

		return "";
	}

	/**
	 * Recurses through nested MultipleFilters depth-first and stops at the first non-empty result.
	 */
	private static String resolveDirectionSingleFilterString(Filter filter, String tagName) {

		// Check arguments
		checkNull(filter);
		checkEmptyString(tagName);

		if (filter instanceof MultipleFilter) {
			MultipleFilter multipleFilter = (MultipleFilter) filter;
			for (Filter f : multipleFilter.getFilters()) {
				String singleFilter = resolveDirectionSingleFilterString(f, tagName);
				if (StringUtils.isNotEmpty(singleFilter)) {
					return singleFilter;
				}
			}
		} else if (filter instanceof DisplayNetFlowMultipleFilter) {
			DisplayNetFlowMultipleFilter multipleFilter = (DisplayNetFlowMultipleFilter) filter;
			return resolveDirectionDisplayFilterString(multipleFilter, tagName);
		}

		return "";
	}

	private static String resolveDirectionDisplayFilterString(DisplayNetFlowMultipleFilter filter, String tagName) {

		// Check arguments
		checkNull(filter);
		checkEmptyString(tagName);

		for (ResolvedNFDisplayFilter displayFilter : filter.getResolvedNFDisplayFilter()) {

			for (ResolvedNetflowDisplayFilterSettingsEntry settingsEntry : displayFilter.getFilterEntries()) {

				// Handle INGRESS and EGRESS cases
				ResolvedNFDataDirectionFilter directionFilter = settingsEntry.getDataDirectionFilter();
				if (directionFilter != null) {
					NFDataDirectionMatchType matchType = directionFilter.getMatchType();
					if (matchType.equals(NFDataDirectionMatchType.INGRESS)) {
						// The rule rejects the opposite direction instead of requiring this one,
						// so records tagged with any third direction value still match.
						return "\"" + tagName + "\" != '" + NFDataDirection.EGRESS.getFilterString() + "'";
					} else if (matchType.equals(NFDataDirectionMatchType.EGRESS)) {
						return "\"" + tagName + "\" != '" + NFDataDirection.INGRESS.getFilterString() + "'";
					}
				}
			}
		}

		return "";
	}

	/**
	 * As with direction, only the first FastExporterIdInterfaceFilter that produces a non-empty
	 * rule is used.
	 */
	public static String resolveFastDeviceInterfaceFilterString(Filter filter, InfluxReportSchema schema) {

		// Check arguments
		checkNull(filter);
		checkNull(schema);

		if (filter instanceof MultipleFilter) {
			MultipleFilter multipleFilter = (MultipleFilter) filter;
			for (Filter f : multipleFilter.getFilters()) {
				String singleFilter = resolveFastDeviceInterfaceSingleFilterString(f, schema);
				if (StringUtils.isNotEmpty(singleFilter)) {
					return singleFilter;
				}
			}
		}

		return "";
	}

	private static String resolveFastDeviceInterfaceSingleFilterString(Filter filter, InfluxReportSchema schema) {

		// Check arguments
		checkNull(filter);
		checkNull(schema);

		if (filter instanceof MultipleFilter) {
			MultipleFilter multipleFilter = (MultipleFilter) filter;
			for (Filter f : multipleFilter.getFilters()) {
				String singleFilter = resolveFastDeviceInterfaceSingleFilterString(f, schema);
				if (StringUtils.isNotEmpty(singleFilter)) {
					return singleFilter;
				}
			}
		} else if (filter instanceof FastExporterIdInterfaceFilter) {
			FastExporterIdInterfaceFilter fastExporterFilter = (FastExporterIdInterfaceFilter) filter;
			final Set<ExporterId> fastExporterIdFilterSet = fastExporterFilter.getFastExporterIdFilterSet();
			final Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap = fastExporterFilter.getFastInterfaceFilterValidatorMap();
			// Whole devices from the set and device-interface pairs from the map are ORed, so a
			// record matching either kind passes.
			return orFilterStrings(
					resolveFastDeviceInterfaceSingleFilterStringFromSet(schema, fastExporterIdFilterSet),
					resolveFastDeviceInterfaceSingleFilterStringFromMap(schema, fastInterfaceFilterValidatorMap)
			);
		}

		return "";
	}

	/**
	 * An exporter id that cannot be turned into a device serial is logged at debug and contributes
	 * nothing. If none convert, the result is "".
	 */
	private static String resolveFastDeviceInterfaceSingleFilterStringFromSet(InfluxReportSchema schema, Set<ExporterId> fastExporterIdFilterSet) {
		List<String> deviceFilters = new ArrayList<>();
		for (ExporterId exporterId : fastExporterIdFilterSet) {
			String deviceFilter = null;
			if (schema.getTags().containsKey(SnmpInfoElements.EXPORTER_ID)) {
				try {
					deviceFilter = makeQuotedString(schema.getTags().get(SnmpInfoElements.EXPORTER_ID), exporterId.toDeviceSerial().getSerialString());
				} catch (InvalidDataException e) {
					LOGGER.debug("failed to resolve device from exporter id: {}", () -> exporterId);
				}
			}
			if (!StringUtils.isEmpty(deviceFilter)) {
				deviceFilters.add(deviceFilter);
			}
		}
		return combineFilterStrings(deviceFilters, " OR ");
	}

	private static String resolveFastDeviceInterfaceSingleFilterStringFromMap(InfluxReportSchema schema, Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap) {
		List<String> deviceInterfaceFilters = new ArrayList<>();
		for (Map.Entry<ExporterId, FastInterfaceFilterValidator> entry : fastInterfaceFilterValidatorMap.entrySet()) {
			ExporterId exporterId = entry.getKey();

			FastInterfaceFilterValidator validator = entry.getValue();
			NFDataDirection direction = validator.getNFDataDirection();
			if (direction == null) {
				// No direction is treated as UNKNOWN, which adds both the inbound and outbound
				// interface tags below.
				direction = NFDataDirection.UNKNOWN;
			}

			String deviceFilter = null;
			if (schema.getTags().containsKey(SnmpInfoElements.EXPORTER_ID)) {
				try {
					deviceFilter = makeQuotedString(schema.getTags().get(SnmpInfoElements.EXPORTER_ID), exporterId.toDeviceSerial().getSerialString());
				} catch (InvalidDataException e) {
					LOGGER.debug("failed to resolve device from exporter id: {}", () -> exporterId);
				}
			}
			List<String> interfaceFilters = new ArrayList<>();
			for (int interfaceIndex : validator.getInterfaceIndexes()) {
				String interfaceInboundFilter = null;
				// EGRESS drops the inbound-index test and INGRESS drops the output-index test; any
				// other direction keeps both.
				if ((direction != NFDataDirection.EGRESS) && (schema.getTags().containsKey(SnmpInfoElements.INTERFACE_INDEX))) {
					interfaceInboundFilter = makeQuotedString(schema.getTags().get(SnmpInfoElements.INTERFACE_INDEX), interfaceIndex);
				}
				String interfaceOutboundFilter = null;
				if ((direction != NFDataDirection.INGRESS) && (schema.getTags().containsKey(SnmpInfoElements.OUTPUT_SNMP))) {
					interfaceOutboundFilter = makeQuotedString(schema.getTags().get(SnmpInfoElements.OUTPUT_SNMP), interfaceIndex);
				}
				String interfaceFilter = orFilterStrings(interfaceInboundFilter, interfaceOutboundFilter);
				if (!StringUtils.isEmpty(interfaceFilter)) {
					interfaceFilters.add(interfaceFilter);
				}
			}
			String combinedInterfaceFilter = combineFilterStrings(interfaceFilters, " OR ");
			// When the device cannot be resolved, only the interface part remains and it is not
			// restricted to that device.
			String combinedDeviceInterfaceFilter = andFilterStrings(deviceFilter, combinedInterfaceFilter);
			if (!StringUtils.isEmpty(combinedDeviceInterfaceFilter)) {
				deviceInterfaceFilters.add(combinedDeviceInterfaceFilter);
			}
		}
		return combineFilterStrings(deviceInterfaceFilters, " OR ");
	}

	/**
	 * Entities are ORed together. Any evaluation or resolution failure is logged and yields "",
	 * the same result as an empty search string.
	 */
	public static String resolveFlexFilterStringEntities(FlexFilterEvaluator flexFilterEvaluator, String flexSearchString, DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter, InfluxReportSchema schema) {

		checkNull(flexFilterEvaluator);
		checkNull(deviceToInterfaceInfoMapForFilter);
		checkNull(schema);

		// If nothing has been entered in the filter string, then return an empty string immediately
		if (StringUtils.isEmpty(flexSearchString)) {
			return "";
		}

		try {
			FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
			List<String> entityFilters = resolveEntityFilterStrings(flexFilterEntry, deviceToInterfaceInfoMapForFilter, schema);
			return combineFilterStrings(entityFilters, " OR ");
		} catch (Exception e) {
			LOGGER.error("Failed to resolve filter string: ", e);
		}

		return "";
	}

	private static List<String> resolveEntityFilterStrings(FlexFilterEntry flexFilterEntry, DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter, InfluxReportSchema schema) {

		// Check arguments
		checkNull(flexFilterEntry);
		checkNull(deviceToInterfaceInfoMapForFilter);
		checkNull(schema);

		List<String> entityFilters = new ArrayList<>();
		for (FlexFilterEntity entity : flexFilterEntry.getFilterEntities()) {
			DeviceSerial deviceSerial = entity.getDeviceSerial();
			String interfaceName = entity.getInterfaceName();

			String deviceFilter = null;
			String interfaceFilter = null;

			if (deviceSerial != null) {
				// Try to find the device exporter id field
				if (schema.getTags().containsKey(SnmpInfoElements.EXPORTER_ID)) {
					deviceFilter = makeQuotedString(schema.getTags().get(SnmpInfoElements.EXPORTER_ID), deviceSerial.getSerialString());
				}

				// If a device was included in the filter string, check if an interface was included as well.
				// If so, then enhance the filter command to include the interface index (inbound OR outbound).
				if (interfaceName != null) {

					// In order to resolve the interface index, we first need
					// to retrieve the interface info map from the device serial
					InterfaceInfoMap interfaceInfoMap = deviceToInterfaceInfoMapForFilter.getDeviceToInterfaceInfoMap().getFromDeviceSerial(deviceSerial);
					if (interfaceInfoMap != null) {
						Integer interfaceIndex = interfaceInfoMap.getIndexFromInterfaceName(interfaceName);
						if (interfaceIndex != null) {
							String interfaceInboundFilter = null;
							if (schema.getTags().containsKey(SnmpInfoElements.INTERFACE_INDEX)) {
								interfaceInboundFilter = makeQuotedString(schema.getTags().get(SnmpInfoElements.INTERFACE_INDEX), interfaceIndex);
							}
							String interfaceOutboundFilter = null;
							if (schema.getTags().containsKey(SnmpInfoElements.OUTPUT_SNMP)) {
								interfaceOutboundFilter = makeQuotedString(schema.getTags().get(SnmpInfoElements.OUTPUT_SNMP), interfaceIndex);
							}
							interfaceFilter = orFilterStrings(interfaceInboundFilter, interfaceOutboundFilter);
						}
					}
				}
			}
			// An entity without a device serial gives "" and is skipped. An interface that cannot
			// be resolved leaves a device-only filter.
			String entityFilter = andFilterStrings(deviceFilter, interfaceFilter);
			if (!StringUtils.isEmpty(entityFilter)) {
				entityFilters.add(entityFilter);
			}
		}

		return entityFilters;
	}

	/**
	 * Null and empty parts are dropped before joining, so andFilterStrings(null, "a") gives "a"
	 * and andFilterStrings("a", "b") gives "(a AND b)".
	 */
	private static String andFilterStrings(String... filterStrings) {
		checkNull(filterStrings);
		return combineFilterStrings(Stream.of(filterStrings)
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList()), " AND ");
	}

	private static String orFilterStrings(String... filterStrings) {
		checkNull(filterStrings);
		return combineFilterStrings(Stream.of(filterStrings)
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList()), " OR ");
	}

	// Combines multiple filter strings together for composing large filters for influx queries
	// For example, the filter strings "dir='ingress'" and "ipaddress='203.0.113.1'" would be combined
	// like this: "(dir='ingress' AND ipaddress='203.0.113.1')"
	static String combineFilterStrings(List<String> stringList, String delimiter) {

		// Check arguments
		checkNull(stringList);
		checkNull(delimiter);

		// The caller's list is not changed; the filtering works on a copy.
		stringList = stringList.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());

		if (stringList.isEmpty()) {
			return "";
		}
		// A single part is returned without parentheses. Several parts are wrapped so the result
		// keeps its grouping when nested under a different operator.
		if (stringList.size() == 1) {
			return stringList.get(0);
		} else {
			return "(" + String.join(delimiter, stringList) + ")";
		}
	}

	private static String makeQuotedString(String fieldName, int fieldValue) {
		checkNull(fieldName);
		return makeQuotedString(fieldName, String.valueOf(fieldValue));
	}

	private static String makeQuotedString(String fieldName, String fieldValue) {

		// Check arguments - fieldValue may be empty
		checkNull(fieldName);
		checkNull(fieldValue);

		// Influx allows only double quotes for tag and field keys. Tag values and string field value must be quoted using single quotation marks.
		// Backslashes and single quotes inside the single-quoted value must be escaped with a backslash.
		return "\"" + fieldName + "\" = '" + fieldValue.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Produces names such as cq_traffic_30m for a measurement named traffic.
	 */
	public static String makeCqName30M(String measurementName) {
		checkEmptyString(measurementName);
		return String.format("cq_%s_%s", measurementName, ROLL_UP_30M);
	}

	public static String makeCqName3H(String measurementName) {
		checkEmptyString(measurementName);
		return String.format("cq_%s_%s", measurementName, ROLL_UP_3H);
	}

	public static String makeCqName1D(String measurementName) {
		checkEmptyString(measurementName);
		return String.format("cq_%s_%s", measurementName, ROLL_UP_1D);
	}

	/**
	 * Returns null on any failure, so callers must handle a null record. Values already added to
	 * the passed-in builder before a failure are not removed here.
	 */
	public static DataRecord interpretRecord(final DataRecordBuilder dataRecordBuilder, final BandPath<String, ExporterId> bandPath, final InfluxReportSchema influxReportSchema, final InfluxRecord influxRecord) {

		checkNull(dataRecordBuilder);
		checkNull(bandPath);
		checkNull(influxReportSchema);
		checkNull(influxRecord);

		try {

			// Use the influx timestamp in milliseconds in order to match the
			// timestamp precision used by flow store record time stamps for comparison purposes.
			long dataRecordMillis = influxRecord.getTimeMillis();

			for (final Map.Entry<InfoElement<?>, String> entry : influxReportSchema.getTags().entrySet()) {
				InfoElement<?> infoElement = entry.getKey();
				String tagName = entry.getValue();
				try {
					dataRecordBuilder.addFieldValue(infoElement.getId(), readTagValue(influxRecord, infoElement, tagName));
				} catch (Exception e) {
					// Wrapping names the failing tag; the outer catch logs it and turns the
					// failure into a null return.
					throw new RuntimeException("Error processing influx tag: " + tagName, e);
				}
			}

			for (final Map.Entry<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> entry : influxReportSchema.getFields().entrySet()) {
				InfoElement<?> infoElement = entry.getKey();
				String fieldName = entry.getValue().getFirst();
				try {
					dataRecordBuilder.addFieldValue(infoElement.getId(), readFieldValueOrZero(influxRecord, infoElement, fieldName));
				} catch (Exception e) {
					throw new RuntimeException("Error processing influx field: " + fieldName, e);
				}
			}

			return dataRecordBuilder.build(bandPath, dataRecordMillis);
		} catch (Exception e) {
			LOGGER.error("Interpret record failed: ", e);
		}
		return null;
	}

	/**
	 * Converts a Double value returned from Influx into a long value
	 * when the catalog field is not of type float32 or float64.
	 * Any other value is returned unchanged.
	 *
	 * @param infoElement the info element (catalog entry)
	 * @param value       the value returned from Influx
	 * @return an Object representing the same value with the
	 * correct value type
	 */
	public static Object handleInfluxFloatingPoint(InfoElement<?> infoElement, Object value) {
		checkNull(infoElement);

		boolean isFloatField = false;

		FieldDataType<?> fieldDataType = infoElement.getFieldDataType();
		if (fieldDataType.equals(IpfixDataTypes.FLOAT32) || fieldDataType.equals(IpfixDataTypes.FLOAT64)) {
			isFloatField = true;
		}

		// longValue truncates toward zero, so 12.9 becomes 12 and -1.5 becomes -1. A null value
		// fails the instanceof test and is returned as null.
		if (value instanceof Double && !isFloatField) {
			return ((Double) value).longValue();
		}

		return value;
	}

	private static Object readTagValue(InfluxRecord influxRecord, InfoElement<?> infoElement, String tagName) throws InfluxException, ConversionException, ParseException {

		// Check arguments
		checkNull(influxRecord);
		checkNull(infoElement);
		checkNull(tagName);

		// Check for certain specially formatted values
		Object specialValue = readSpecialHandledValue(influxRecord, tagName, infoElement);
		if (specialValue != null) {
			return specialValue;
		}

		// Influx tags are always stored as strings in the record. So convert the tag value into the corresponding raw value type expected for the tag.
		return FlexFilterElementValueConversionUtils.getRawValue(infoElement, influxRecord.getString(tagName));
	}

	public static Object readFieldValueOrZero(InfluxRecord influxRecord, InfoElement<?> infoElement, String fieldName) throws InfluxException, ConversionException, ParseException {

		// Check arguments
		checkNull(influxRecord);
		checkNull(infoElement);
		checkNull(fieldName);

		// Check for certain specially formatted values
		Object value = readSpecialHandledValue(influxRecord, fieldName, infoElement);
		if (value != null) {
			return value;
		}

		// If the field value contained in the influx record is null, then default its value to zero before returning it.
		value = influxRecord.getObject(fieldName);
		// This must run before String.valueOf so an integer field gets "12" rather than "12.0",
		// which an integer conversion would not accept.
		value = handleInfluxFloatingPoint(infoElement, value);

		// A missing field becomes "0" here, so absent counters read as zero rather than null.
		return FlexFilterElementValueConversionUtils.getRawValue(infoElement, value == null ? "0" : String.valueOf(value));
	}

	/**
	 * Returns null for every element except the exporter id and IPv4 source/destination address,
	 * which tells the callers to fall back to the generic string conversion.
	 */
	private static Object readSpecialHandledValue(InfluxRecord influxRecord, String fieldName, InfoElement<?> infoElement) throws InfluxException, ParseException {

		// Check arguments
		checkNull(influxRecord);
		checkNull(fieldName);
		checkNull(infoElement);

		// Handle exporterId (value stored as String object, need to be converted into ExporterId object)
		if (infoElement.getId().equals(SnmpInfoElements.EXPORTER_ID.getId())) {
			// Callers receive the ExporterId's data, not the ExporterId object itself.
			return ExporterId.fromString(influxRecord.getString(fieldName)).getData();
		}
		else if (infoElement.getId().equals(SnmpInfoElements.IPV4_SRC_ADDR.getId()) || infoElement.getId().equals(SnmpInfoElements.IPV4_DST_ADDR.getId())) {
			return Ipv4Address.parse(influxRecord.getString(fieldName));
		}

		return null;
	}

	// The two given records must have the same number of non-key fields, otherwise an exception will be thrown.
	// The aggregation algorithm of each non-key field is taken from the first record.
	// The key (timestamp, catalog tags, etc.) for the resultant record will be copied from the first record.
	// The non-key fields will be calculated by aggregating both records according to each non-key field's aggregation algorithm.
	// In cases where a field has a null value in one of the given records, then the other non-null field is used as the resultant field value.
	public static InfluxReportRecord aggregate(InfluxReportRecord record1, InfluxReportRecord record2) {

		checkNull(record1);
		checkNull(record2);

		// The two given records must have the same number of non-key fields
		if (record1.getNonKeyFields().size() != record2.getNonKeyFields().size()) {
			throw new IllegalArgumentException("the two records must have the same numebr of non-key fields");
		}

		// Iterate through the non-key fields of both records and aggregate each respective field from both records according to the aggregation algorithm for that field
		List<Triple<String, FlexAggregationAlgorithms, Long>> nonKeyFields = new ArrayList<>();
		for (int i = 0; i < record1.getNonKeyFields().size(); i++) {
			Long fieldValue1 = record1.getNonKeyFields().get(i).getThird();
			Long fieldValue2 = record2.getNonKeyFields().get(i).getThird();

			long aggregatedFieldValue;
			FlexAggregationAlgorithms algorithm = record1.getNonKeyFields().get(i).getSecond();
			if ((fieldValue1 == null) && (fieldValue2 == null)) {
				// Both values null gives 0, not null, so the result always has a value in this
				// slot.
				aggregatedFieldValue = 0;
			} else if (fieldValue1 == null) {
				aggregatedFieldValue = fieldValue2;
			} else if (fieldValue2 == null) {
				aggregatedFieldValue = fieldValue1;
			} else {
				switch (algorithm) {
					case SUM:
						aggregatedFieldValue = fieldValue1 + fieldValue2;
						break;
					case MAX:
						aggregatedFieldValue = Math.max(fieldValue1, fieldValue2);
						break;
					case MIN:
						aggregatedFieldValue = Math.min(fieldValue1, fieldValue2);
						break;
					default:
						throw new IllegalArgumentException("unsupported aggregation algorithm");
				}
			}
			nonKeyFields.add(ImmutableTriple.makeTriple(record1.getNonKeyFields().get(i).getFirst(), algorithm, aggregatedFieldValue));
		}

		// Return a new aggregated record
		return record1.withNonKeyFields(nonKeyFields);
	}

	/**
	 * Each record becomes one point whose measurement is the measurement name followed by the
	 * rollup name. nanosShifter is called once per record, so it can return a different offset for
	 * each point.
	 */
	public static List<Point> convertToPoints(final Collection<InfluxReportRecord> records, final Supplier<Long> nanosShifter) {

		// Check arguments
		checkNull(records);
		checkNull(nanosShifter);

		final List<Point> points = new ArrayList<>();
		for (InfluxReportRecord record : records) {

			boolean skipRecord = false;
			Point.Builder pointBuilder = Point.measurement(record.getMeasurementName() + record.getRollupName())
				.time(record.getTimeStampInNanos() + nanosShifter.get(), TimeUnit.NANOSECONDS);

			// Add tags; a record with a null tag value is skipped
			for (Pair<String, String> tag : record.getTags()) {
				if (tag.getSecond() != null) {
					pointBuilder = pointBuilder.tag(tag.getFirst(), tag.getSecond());
				}
				else {
					// Scanning continues after a null so every tag is still visited, but the built
					// point is discarded at the end.
					skipRecord = true;
				}
			}

			// Add key fields; a record with a null key field value is skipped
			for (Pair<String, Object> field : record.getKeyFields()) {
				if (field.getSecond() != null) {
					if (field.getSecond() instanceof Number) {
						pointBuilder = pointBuilder.addField(field.getFirst(), (Number) field.getSecond());
					}
					else {
						// Any non-Number key field value must be a String, otherwise this cast
						// throws ClassCastException.
						pointBuilder = pointBuilder.addField(field.getFirst(), (String) field.getSecond());
					}
				}
				else {
					skipRecord = true;
				}
			}

			// Add aggregated non-key fields
			for (Triple<String, FlexAggregationAlgorithms, Long> field : record.getNonKeyFields()) {
				// A null non-key value only omits that field; unlike tags and key fields, it never
				// drops the record.
				Long fieldValue = field.getThird();
				if (fieldValue != null) {
					pointBuilder = pointBuilder.addField(field.getFirst(), fieldValue);
				}
			}

			if (!skipRecord) {
				points.add(pointBuilder.build());
			}
		}

		return points;
	}

	public static long convertInfluxTimeToFlowStoreTime(long influxTime) {
		// Nanoseconds to milliseconds, truncating: 1_500_999_999 becomes 1500.
		return influxTime / 1_000_000;
	}

	public static boolean canUseInfluxStoreRecords(String flowStoreInstanceName, long endTime, long startTime, ReportTypeDto reportType, FlowBinDuration flowBinDuration) {
		checkAllNull(reportType, flowBinDuration);
		checkEmptyString(flowStoreInstanceName);
		// All four conditions must hold: a long-term store, Influx enabled for the report type, a
		// span of at least the one-hour threshold, and a bin other than five minutes.
		// flowBinDuration must be non-null because equals is called on it.
		return NodeLongTermFlowStoreActivator.isLongTermStore(flowStoreInstanceName) && InfluxReportStoreImpl.influxEnabled(reportType)
			&& ((endTime - startTime) >= ONE_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) && !flowBinDuration.equals(FlowBinDuration.FIVE_MINUTES);
	}

	/**
	 * Thresholds are tested from largest to smallest so that a long span picks the coarsest bin.
	 * For example, a span at or above the one-day threshold gives 86_400_000 ms. The six-hour bin
	 * is 21_600_000, the hour bin 3_600_000 and the default 300_000.
	 */
	public static long determineBinIntervalforInfluxReport(long duration) {

		if (duration >= ONE_DAY_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
			return 24 * 60 * 60 * 1000L;
		} else if (duration >= SIX_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
			return 6 * 60 * 60 * 1000L;
		} else if (duration >= ONE_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
			return 60 * 60 * 1000L;
		} else {
			// default for durations shorter than one hour
			return 5 * 60 * 1000L;
		}
	}
}
