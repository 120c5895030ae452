/*
 * Builds IP SLA chart data for one device. It queries the store for the device's IP SLA records
 * over a window sized from the device's polling interval, then turns them into jitter, video and
 * basic chart DTOs. call drives the flow: it reads test tags, passes each record through
 * processDataRecord, derives valid polling ranges from the collected start/stop markers, and hands
 * everything to the converter methods. processDataRecord fills per-type time series items, an
 * error map and a start/stop map. These maps are created fresh inside call and passed along as
 * parameters; only the final fields and the parser instance are shared between methods.
 */
package com.melritix.lanet.server.core.tech.ipsla.query;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoChartDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.server.core.tech.basic.LatestDataRecordQueryUtils;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs as a Callable. The device, store, config manager and sample count are fixed at
 * construction, and call either returns one complete IpslaChartsDto or throws.
 */
public class IpslaChartQueryTask2 implements Callable<IpslaChartsDto> {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final boolean DEBUG_LOGGING = true;

	private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

	/**
	 * One parser instance serves every measurement record processed by this task. It receives each
	 * record after that record's time series item has been found or created.
	 */
	private final IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser();

	/**
	 * Required
	 */
	private final DeviceSerial deviceSerial;

	/**
	 * Required
	 */
	private final SdfConfigManager configManager;

	/**
	 * Required
	 */
	private final FlowStore snmpStore;

	/**
	 * Required
	 */
	private final int sampleCount;

	public IpslaChartQueryTask2(final DeviceSerial deviceSerial, final int sampleCount, final SdfConfigManager configManager, final FlowStore snmpStore) {
		// Only the three references are null checked. sampleCount is a primitive and is not range
		// checked here, so a zero or negative value flows straight into the window arithmetic in
		// call.
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(snmpStore);

		this.deviceSerial = deviceSerial;
		this.configManager = configManager;
		this.snmpStore = snmpStore;

		// Example: a caller asking for 20 samples gets a sampleCount of 25. This larger value
		// sizes the query window in call and also caps the number of points kept per dataset.
		this.sampleCount = sampleCount + 5; // Request 5 additional samples from store
	}

	/**
	 * Returns black for every id, so every dataset built below gets the same color.
	 */
	private Color getColor(final String idString) {
		return Color.BLACK;
	}

	/**
	 * Builds the lookup that getTag reads, using the device's IP SLA options records as of the
	 * query end time. Keys pair the test index, as a string, with the test type, so one index
	 * under two types gives two entries, and a repeated key keeps the last record read. If a
	 * record fails to parse, the error is logged and the entries gathered so far are returned;
	 * tests without an entry later get an empty tag.
	 */
	private Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> getIdToIpslaInfoPairMap(final List<DeviceSerial> devices, final LongRange queryTimeRange) {
		final Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap = new HashMap<>();
		try (ResourceIterator<DataRecord> deviceIpslaOptionsIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore, devices, queryTimeRange.getEnd())) {
			while (deviceIpslaOptionsIterator.hasNext()) {
				final DataRecord optionsRecord = deviceIpslaOptionsIterator.next();
				final Integer typeIndex = optionsRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
				final IpSla.Type type = IpSlaConstants.getTypeByInt(typeIndex);
				final Integer id = optionsRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);

				final String idString = id.toString();
				String tag = "";
				// The tag field is optional. Without it the tag stays empty; when present it is
				// trimmed of surrounding whitespace.
				if (optionsRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG.getId())) {
					tag = optionsRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG).trim();
				}
				final IpslaInfoPair ipslaInfoPair = new IpslaInfoPair(idString, type, tag);
				final ImmutablePair<String, IpSla.Type> key = ImmutablePair.makePair(idString, type);
				idToIpslaInfoPairMap.put(key, ipslaInfoPair);
			}
		}
		catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
			LOGGER.error("", e);
		}

		return idToIpslaInfoPairMap;
	}

	/**
	 * Looks up the tag for an (id, type) pair in the map from getIdToIpslaInfoPairMap. A test with
	 * no options record gets an empty string rather than null.
	 */
	private String getTag(final String idString, final IpSla.Type type, final Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap) {
		String tag;
		final ImmutablePair<String, IpSla.Type> key = ImmutablePair.makePair(idString, type);
		final IpslaInfoPair ipslaInfoPair = idToIpslaInfoPairMap.get(key);
		if (ipslaInfoPair != null) {
			tag = ipslaInfoPair.getTag();
		}
		else {
			tag = "";
		}
		return tag;
	}

	/**
	 * Sorts one store record into one of four kinds, checked in this order: poll start/stop
	 * marker, IP SLA poll error, device poll error, or measurement. Markers go to
	 * pollStartStopMap, errors go to errorsMap keyed by record time, and measurements update the
	 * time series item for their test. Records exported by any other device are ignored. Parse
	 * failures are thrown to the caller and end the whole query.
	 */
	private void processDataRecord(final DataRecord dr, final Map<IpSla.Type, Map<String, IpslaTimeSeriesItem>> ipslaTypeToIdTimeSeriesItemsMap, final Map<Long, String> errorsMap,
			final Map<Long, Boolean> pollStartStopMap)
			throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
		final DeviceSerial serial = dr.getExporterId().toDeviceSerial();
		if (deviceSerial.equals(serial)) {
			// Start/stop markers are recognised by the start field. The parser records them in
			// pollStartStopMap, which getValidPollingRanges later pairs into ranges.
			if (dr.hasInfoElementId(SnmpInfoElements.POLL_IPSLA_STAT_START.getId())) {
				IpslaDataRecordTimeSeriesItemParser.processPollStartAndStop(dr, pollStartStopMap);
			}
			else if (dr.hasInfoElementId(SnmpInfoElements.IPSLA_POLL_ERROR.getId())) {

				final long timestamp = dr.getTimeMillis();
				String errorMessage;
				// A text message, when present, is used in preference to the numeric error code.
				if (dr.hasInfoElementId(SnmpInfoElements.IPSLA_POLL_ERROR_MSG.getId())) {
					errorMessage = "IP SLA: " + dr.readFieldValue(SnmpInfoElements.IPSLA_POLL_ERROR_MSG);
				}
				else {
					final Integer pollErrorInt = dr.readFieldValue(SnmpInfoElements.IPSLA_POLL_ERROR);
					errorMessage = "IP SLA Error Code: " + pollErrorInt.toString();
				}
				// Keyed by record time, so a second error at the same millisecond replaces the
				// first message.
				errorsMap.put(timestamp, errorMessage);
			}
			else if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {

				final long timestamp = dr.getTimeMillis();
				String errorMessage;
				if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId())) {
					errorMessage = "Device: " + dr.readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG);
				}
				else {
					final Integer pollErrorInt = dr.readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR);
					errorMessage = "Device Error Code: " + pollErrorInt.toString();
				}
				errorsMap.put(timestamp, errorMessage);
			}
			else {
				final Integer operState = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE);
				// if test is not active then no need to process this data record
				// 6 = active
				if (operState != 6) {
					return;
				}

				final Integer typeIndex = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);

				IpSla.Type mapType;
				final IpSla.Type type = IpSlaConstants.getTypeByInt(typeIndex);
				// Only JITTER and VIDEO get buckets of their own; every other type, HTTP included,
				// is grouped under BASIC. The item still stores the real type, and the switch
				// below uses it.
				if (IpSla.Type.JITTER.equals(type) || IpSla.Type.VIDEO.equals(type)) {
					mapType = type;
				}
				else {
					mapType = IpSla.Type.BASIC;
				}
				final Integer id = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
				final String idString = id.toString();

				Map<String, IpslaTimeSeriesItem> idTimeSeriesItems = ipslaTypeToIdTimeSeriesItemsMap.get(mapType);

				final Integer attempts = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);

				if (idTimeSeriesItems == null) {
					// A TreeMap keyed by the id string orders tests lexically, so id 10 sorts
					// before id 9 in the charts.
					idTimeSeriesItems = new TreeMap<>();
					ipslaTypeToIdTimeSeriesItemsMap.put(mapType, idTimeSeriesItems);
				}
				IpslaTimeSeriesItem timeSeriesItem = idTimeSeriesItems.get(idString);
				if (timeSeriesItem == null) {
					timeSeriesItem = new IpslaTimeSeriesItem(deviceSerial, type, idString);
					// The first record seen for a test sets its attempt count directly, so that
					// record always goes on to be parsed.
					timeSeriesItem.setAttempts(attempts.intValue());
					idTimeSeriesItems.put(idString, timeSeriesItem);
				}
				else {
					// A test id must keep the same type throughout one query. A change aborts the
					// whole call with IllegalStateException.
					if (!timeSeriesItem.getType().equals(type)) {
						throw new IllegalStateException("The test type for IP SLA test ID " + idString + " has changed from " + timeSeriesItem.getType() + " to " + type + ".");
					}
					// The RTT count acts as a sample marker. When it matches the count already
					// stored, the record is taken as a repeat of a sample already parsed and is
					// skipped, so each new count is parsed once.
					if (operState != 6 || (attempts != null && timeSeriesItem.getAttempts() == attempts.intValue())) {
						return;
					}
					timeSeriesItem.setAttempts(attempts.intValue());
				}

				// Runs for every accepted measurement record, before the type-specific parsing and
				// whatever the test type.
				IpslaDataRecordHealthItemParser.processDestinationAddress(dr, timeSeriesItem);

				// Jitter, video and HTTP records are parsed only when a type-specific latest-value
				// field is present. Any other type is parsed as a data app record without such a
				// check.
				switch (type) {
				case JITTER:
					if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_SD.getId())) {
						aggregateItemParser.processVoiceAggregate(dr, timeSeriesItem);
						IpslaDataRecordTimeSeriesItemParser.parseVoiceTimeSeries(dr, timeSeriesItem);
					}
					break;
				case VIDEO:
					if (dr.hasInfoElementId(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD.getId())) {
						aggregateItemParser.processVideoAggregate(dr, timeSeriesItem);
						IpslaDataRecordTimeSeriesItemParser.parseVideoTimeSeries(dr, timeSeriesItem);
					}
					break;
				case HTTP:
					if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
						aggregateItemParser.processDataAppAggregate(dr, timeSeriesItem);
						IpslaDataRecordTimeSeriesItemParser.parseDataAppTimeSeries(dr, timeSeriesItem);
					}
					break;
				default:
					aggregateItemParser.processDataAppAggregate(dr, timeSeriesItem);
					IpslaDataRecordTimeSeriesItemParser.parseDataAppTimeSeries(dr, timeSeriesItem);
					break;
				}
			}
		}
	}

	/**
	 * An empty range list means no start/stop markers were seen, and then every timestamp counts
	 * as valid. Otherwise the timestamp must fall inside at least one range, with boundaries as
	 * LongRange.contains defines them.
	 */
	private boolean isValidPollTime(final long timestamp, final List<LongRange> validPollingRanges) {
		if (validPollingRanges.isEmpty()) {
			return true;
		}
		for (final LongRange validPollingRange : validPollingRanges) {
			if (validPollingRange.contains(timestamp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add data points onto the end of the list for every missed poll, up to the view end time, repeating the last data point value.
	 */
	private void addInMissingTrailingDataPoints(final List<DataPointDto> dataPoints, final float lastDataPointValue, final long viewStartTime, final long viewEndTime,
			final long pollingInterval) {
		// Padding starts from the x value of the last existing point, or from viewStartTime when
		// the list is empty, and steps by pollingInterval, which must be positive for the loop to
		// advance. Example: last point at 100, interval 30, view end 170. Points are added at 130
		// and 160; then 190 is not below 170, so a final point goes at 170 and the loop ends. Each
		// added point repeats lastDataPointValue, which is 0 when no point was kept.
		long lastPollPeriod = (!dataPoints.isEmpty()) ? dataPoints.get(dataPoints.size() - 1).getX().longValue() : viewStartTime;
		while (lastPollPeriod < viewEndTime) {
			final long nextPollPeriod = lastPollPeriod + pollingInterval;
			// The final point is clamped to the end of the view time range.
			if (nextPollPeriod < viewEndTime) {
				final DataPointDto<Double, Float> dataPoint = new DataPointDto();
				dataPoint.setValue(Double.valueOf(nextPollPeriod), Float.valueOf(lastDataPointValue));
				dataPoints.add(dataPoint);
			}
			else {
				final DataPointDto<Double, Float> dataPoint = new DataPointDto();
				dataPoint.setValue(Double.valueOf(viewEndTime), Float.valueOf(lastDataPointValue));
				dataPoints.add(dataPoint);
			}
			lastPollPeriod = nextPollPeriod;
		}
		// Drops the oldest points from the front so that at most sampleCount remain.
		while (dataPoints.size() > sampleCount) {
			dataPoints.remove(0);
		}
	}

	/**
	 * Turns one statistic's points into chart points, keeping only those inside the valid polling
	 * ranges and multiplying each value by factor. When addInMissingPoints is set, the series is
	 * padded out to viewEndTime with the last kept value. A null points collection yields an empty
	 * list, or a list of padding only. The result never holds more than sampleCount points; the
	 * oldest are dropped first.
	 */
	private List<DataPointDto> convertTimeSeriesPointsToDataPointDtos(final Collection<IpslaTimeSeriesPoint> timeSeriesPoints, final int factor, final List<LongRange> validPollingRanges,
			final long viewStartTime, final long viewEndTime, final long pollingInterval, final boolean addInMissingPoints) {
		final List<DataPointDto> dataPoints = new ArrayList<>();
		float lastDataPointValue = 0f;
		if (timeSeriesPoints != null) {
			for (final IpslaTimeSeriesPoint timeSeriesPoint : timeSeriesPoints) {
				final DataPointDto<Double, Float> dataPoint = new DataPointDto();
				final long timestamp = timeSeriesPoint.getDate().getTime();
				if (isValidPollTime(timestamp, validPollingRanges)) {
					// Tracks the last kept value so the padding can repeat it. Points outside the
					// valid ranges do not change it.
					lastDataPointValue = timeSeriesPoint.getValue() * factor;
					dataPoint.setValue(Double.valueOf(timestamp), Float.valueOf(lastDataPointValue));
					dataPoints.add(dataPoint);
				}
			}
		}

		if (addInMissingPoints) {
			addInMissingTrailingDataPoints(dataPoints, lastDataPointValue, viewStartTime, viewEndTime, pollingInterval);
		}

		// Don't exceed the number of data points per dataset
		while (dataPoints.size() > sampleCount) {
			dataPoints.remove(0);
		}
		return dataPoints;
	}

	/**
	 * Copies a dataset's type, name and tag into a new dataset holding only the points whose x
	 * timestamp passes isValidPollTime. The callers pass points already filtered against the same
	 * ranges, so the copy keeps every point it is given.
	 */
	private IpslaDatasetDto createCopyOfAttemptsDtoWithValidDataPoints(final IpslaDatasetDto datasetDto, final List<LongRange> validPollingRanges) {
		final IpSla.Type type = datasetDto.getType();
		final String idString = datasetDto.getName();
		final String tag = datasetDto.getTag();
		final Iterator<DataPointDto> iterator = datasetDto.getDataPoints().iterator();
		final List<DataPointDto> dataPointDtos = new ArrayList<>();
		long lastTimestamp = 0L;
		while (iterator.hasNext()) {
			final DataPointDto dataPointDto = iterator.next();
			lastTimestamp = dataPointDto.getX().longValue();
			if (isValidPollTime(lastTimestamp, validPollingRanges)) {
				dataPointDtos.add(dataPointDto);
			}
		}
		final IpslaDatasetDto datasetDtoCopy = new IpslaDatasetDto(type, idString, tag);
		datasetDtoCopy.setDataset(dataPointDtos);
		return datasetDtoCopy;
	}

	/**
	 * Builds the jitter chart. Each test contributes one padded dataset to each of the seven
	 * statistic lists: latency, jitter and packet loss in both directions, plus MOS. It also adds
	 * one unpadded dataset to the attempts list. The errors list is attached as given, and the
	 * same list object also goes to the video and basic charts. A null map, meaning no jitter
	 * tests were seen, gives a chart whose lists are all empty.
	 */
	private IpslaJitterChartDto convertJitterTimeSeriesItemsToJitterChartDto(final Map<String, IpslaTimeSeriesItem> jitterIdTimeSeriesItemsMap, final List<LongRange> validPollingRanges,
			final Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap, final List<DataPointDto> errors, final long viewStartTime, final long viewEndTime,
			final long pollingInterval) {
		final IpslaJitterChartDto jitterDto = new IpslaJitterChartDto();
		jitterDto.setError(errors);

		final List<IpslaDatasetDto> jitterAttempts = new ArrayList<>();
		final List<IpslaDatasetDto> jitterSrcDest = new ArrayList<>();
		final List<IpslaDatasetDto> jitterDestSrc = new ArrayList<>();
		final List<IpslaDatasetDto> latencySrcDest = new ArrayList<>();
		final List<IpslaDatasetDto> latencyDestSrc = new ArrayList<>();
		final List<IpslaDatasetDto> packetLossSrcDest = new ArrayList<>();
		final List<IpslaDatasetDto> packetLossDestSrc = new ArrayList<>();
		final List<IpslaDatasetDto> mos = new ArrayList<>();

		if (jitterIdTimeSeriesItemsMap != null) {
			for (final IpslaTimeSeriesItem jitterTimeSeriesItem : jitterIdTimeSeriesItemsMap.values()) {
				// The statistic name is the only link between this map and the switch below. A
				// name added here without a matching case is logged and skipped.
				final Map<String, Collection<IpslaTimeSeriesPoint>> seriesMap = new HashMap<>();
				seriesMap.put("Jitter Latest Latency S to D", jitterTimeSeriesItem.getLatencySDTimeSeries());
				seriesMap.put("Jitter Latest Latency D to S", jitterTimeSeriesItem.getLatencyDSTimeSeries());
				seriesMap.put("Latest Average Jitter from S to D", jitterTimeSeriesItem.getJitterSDTimeSeries());
				seriesMap.put("Latest Average Jitter from D to S", jitterTimeSeriesItem.getJitterDSTimeSeries());
				seriesMap.put("Jitter Latest Packet Loss S to D", jitterTimeSeriesItem.getLossSDTimeSeries());
				seriesMap.put("Jitter Latest Packet Loss D to S", jitterTimeSeriesItem.getLossDSTimeSeries());
				seriesMap.put("Jitter Latest MOS Score", jitterTimeSeriesItem.getMosTimeSeries());

				// Only the first entry visited sets addedAttempt, so HashMap iteration order
				// decides which statistic's points feed the attempts dataset. Each test still adds
				// exactly one attempts dataset.
				boolean addedAttempt = false;

				for (final Map.Entry<String, Collection<IpslaTimeSeriesPoint>> entry : seriesMap.entrySet()) {
					List<IpslaDatasetDto> dataSetList = null;
					final String statName = entry.getKey();
					int factor;
					switch (statName) {
					case "Jitter Latest Latency S to D":
						dataSetList = latencySrcDest;
						factor = 1;
						break;
					case "Jitter Latest Latency D to S":
						dataSetList = latencyDestSrc;
						factor = 1;
						break;
					case "Latest Average Jitter from S to D":
						dataSetList = jitterSrcDest;
						factor = 1;
						break;
					case "Latest Average Jitter from D to S":
						dataSetList = jitterDestSrc;
						factor = 1;
						break;
					case "Jitter Latest Packet Loss S to D":
						dataSetList = packetLossSrcDest;
						factor = 1;
						break;
					case "Jitter Latest Packet Loss D to S":
						dataSetList = packetLossDestSrc;
						factor = 1;
						break;
					case "Jitter Latest MOS Score":
						dataSetList = mos;
						factor = 1;
						break;
					default:
						LOGGER.warn("*****Unrecognized IP SLA statistic name: " + statName);
						continue;
					}

					if (dataSetList != null) {
						final Collection<IpslaTimeSeriesPoint> timeSeriesPoints = entry.getValue();
						final List<DataPointDto> dataPoints = convertTimeSeriesPointsToDataPointDtos(timeSeriesPoints, factor, validPollingRanges, viewStartTime, viewEndTime, pollingInterval,
								true);

						final String idString = jitterTimeSeriesItem.getId();
						final IpSla.Type type = jitterTimeSeriesItem.getType();
						final String tag = getTag(idString, type, idToIpslaInfoPairMap);
						final IpslaDatasetDto datasetDto = new IpslaDatasetDto(type, idString, tag);

						if (!addedAttempt) {
							final IpslaDatasetDto attemptsDatasetDto = new IpslaDatasetDto(type, idString, tag);
							// Built without padding, unlike the statistic datasets, so the
							// attempts series holds only real samples.
							final List<DataPointDto> attemptsDataPoints = convertTimeSeriesPointsToDataPointDtos(timeSeriesPoints, factor, validPollingRanges, viewStartTime, viewEndTime,
									pollingInterval, false);
							attemptsDatasetDto.setDataset(attemptsDataPoints);
							jitterAttempts.add(createCopyOfAttemptsDtoWithValidDataPoints(attemptsDatasetDto, validPollingRanges));
						}

						datasetDto.setDataset(dataPoints);

						final Color color = getColor(idString);
						datasetDto.setColor(color);

						dataSetList.add(datasetDto);

						addedAttempt = true;
					}
				}
			}
		}
		jitterDto.setAttempts(jitterAttempts);
		jitterDto.setJitterSrcDest(jitterSrcDest);
		jitterDto.setJitterDestSrc(jitterDestSrc);
		jitterDto.setLatencySrcDest(latencySrcDest);
		jitterDto.setLatencyDestSrc(latencyDestSrc);
		jitterDto.setPacketLossSrcDest(packetLossSrcDest);
		jitterDto.setPacketLossDestSrc(packetLossDestSrc);
		jitterDto.setMos(mos);

		return jitterDto;
	}

	/**
	 * Follows the same pattern as the jitter conversion, for video tests. There are three
	 * statistic lists: one-way source-to-destination latency, inter-arrival jitter and
	 * source-to-destination packet loss. A null map gives empty lists.
	 */
	private IpslaVideoChartDto covertVideoTimeSeriesItemsToVideoChartDto(final Map<String, IpslaTimeSeriesItem> videoIdTimeSeriesItemsMap, final List<LongRange> validPollingRanges,
			final Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap, final List<DataPointDto> errors, final long viewStartTime, final long viewEndTime,
			final long pollingInterval) {
		final IpslaVideoChartDto videoDto = new IpslaVideoChartDto();
		videoDto.setError(errors);

		final List<IpslaDatasetDto> voAttempts = new ArrayList<>();
		final List<IpslaDatasetDto> voLatency = new ArrayList<>();
		final List<IpslaDatasetDto> voJitter = new ArrayList<>();
		final List<IpslaDatasetDto> voPacketLoss = new ArrayList<>();

		if (videoIdTimeSeriesItemsMap != null) {

			for (final IpslaTimeSeriesItem videoTimeSeriesItem : videoIdTimeSeriesItemsMap.values()) {
				final Map<String, Collection<IpslaTimeSeriesPoint>> seriesMap = new HashMap<>();
				seriesMap.put("One way ave from Src to Dest", videoTimeSeriesItem.getLatencySDTimeSeries());
				seriesMap.put("Inter-Arrival Jitter", videoTimeSeriesItem.getJitterSDTimeSeries());
				seriesMap.put("Video Packets Loss Src to Dest", videoTimeSeriesItem.getLossSDTimeSeries());

				boolean addedAttempt = false;

				for (final Map.Entry<String, Collection<IpslaTimeSeriesPoint>> entry : seriesMap.entrySet()) {

					List<IpslaDatasetDto> dataSetList = null;
					final String statName = entry.getKey();
					int factor;
					switch (statName) {
					case "One way ave from Src to Dest":
						dataSetList = voLatency;
						factor = 1;
						break;
					case "Inter-Arrival Jitter":
						dataSetList = voJitter;
						factor = 1;
						break;
					case "Video Packets Loss Src to Dest":
						dataSetList = voPacketLoss;
						factor = 1;
						break;
					default:
						LOGGER.warn("*****Unrecognized IP SLA statistic name: " + statName);
						continue;
					}

					if (dataSetList != null) {
						final Collection<IpslaTimeSeriesPoint> timeSeriesPoints = entry.getValue();
						final List<DataPointDto> dataPoints = convertTimeSeriesPointsToDataPointDtos(timeSeriesPoints, factor, validPollingRanges, viewStartTime, viewEndTime, pollingInterval,
								true);

						final String idString = videoTimeSeriesItem.getId();

						final IpSla.Type type = videoTimeSeriesItem.getType();
						final String tag = getTag(idString, type, idToIpslaInfoPairMap);
						final IpslaDatasetDto datasetDto = new IpslaDatasetDto(type, idString, tag);

						if (!addedAttempt) {
							final IpslaDatasetDto attemptsDatasetDto = new IpslaDatasetDto(type, idString, tag);
							final List<DataPointDto> attemptsDataPoints = convertTimeSeriesPointsToDataPointDtos(timeSeriesPoints, factor, validPollingRanges, viewStartTime, viewEndTime,
									pollingInterval, false);
							attemptsDatasetDto.setDataset(attemptsDataPoints);
							voAttempts.add(createCopyOfAttemptsDtoWithValidDataPoints(attemptsDatasetDto, validPollingRanges));
						}

						datasetDto.setDataset(dataPoints);

						final Color color = getColor(idString);
						datasetDto.setColor(color);

						dataSetList.add(datasetDto);

						addedAttempt = true;
					}
				}
			}
		}

		videoDto.setAttempts(voAttempts);
		videoDto.setJitter(voJitter);
		videoDto.setLatency(voLatency);
		videoDto.setPacketLoss(voPacketLoss);

		return videoDto;
	}

	/**
	 * Basic tests have a single series, completion time, read from the source-to-destination
	 * latency series. Each test therefore adds one padded latency dataset and one unpadded
	 * attempts dataset, both built from the same points.
	 */
	private IpslaBasicChartDto convertBasicTimeSeriesItemsToBasicChartDto(final Map<String, IpslaTimeSeriesItem> basicIdTimeSeriesItemsMap, final List<LongRange> validPollingRanges,
			final Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap, final List<DataPointDto> errors, final long viewStartTime, final long viewEndTime,
			final long pollingInterval) {
		final IpslaBasicChartDto basicDto = new IpslaBasicChartDto();
		basicDto.setError(errors);

		final List<IpslaDatasetDto> basicAttempts = new ArrayList<>();
		final List<IpslaDatasetDto> latency = new ArrayList<>();

		if (basicIdTimeSeriesItemsMap != null) {

			for (final IpslaTimeSeriesItem basicTimeSeriesItem : basicIdTimeSeriesItemsMap.values()) {
				final Map<String, Collection<IpslaTimeSeriesPoint>> seriesMap = new HashMap<>();
				seriesMap.put("IpSla Latest completion time", basicTimeSeriesItem.getLatencySDTimeSeries());

				final int factor = 1;
				boolean addedAttempt = false;

				for (final Map.Entry<String, Collection<IpslaTimeSeriesPoint>> entry : seriesMap.entrySet()) {

					final Collection<IpslaTimeSeriesPoint> timeSeriesPoints = entry.getValue();
					final List<DataPointDto> dataPoints = convertTimeSeriesPointsToDataPointDtos(timeSeriesPoints, factor, validPollingRanges, viewStartTime, viewEndTime, pollingInterval,
							true);

					final String idString = basicTimeSeriesItem.getId();
					final IpSla.Type type = basicTimeSeriesItem.getType();
					final String tag = getTag(idString, type, idToIpslaInfoPairMap);
					final IpslaDatasetDto datasetDto = new IpslaDatasetDto(type, idString, tag);

					if (!addedAttempt) {
						final IpslaDatasetDto attemptsDatasetDto = new IpslaDatasetDto(type, idString, tag);
						final List<DataPointDto> attemptsDataPoints = convertTimeSeriesPointsToDataPointDtos(timeSeriesPoints, factor, validPollingRanges, viewStartTime, viewEndTime,
								pollingInterval, false);
						attemptsDatasetDto.setDataset(attemptsDataPoints);
						basicAttempts.add(createCopyOfAttemptsDtoWithValidDataPoints(attemptsDatasetDto, validPollingRanges));
					}

					datasetDto.setDataset(dataPoints);

					final Color color = getColor(idString);
					datasetDto.setColor(color);

					latency.add(datasetDto);

					addedAttempt = true;
				}
			}
		}

		basicDto.setAttempts(basicAttempts);
		basicDto.setLatency(latency);

		return basicDto;
	}

	/**
	 * Each error becomes a point whose x is its timestamp and whose value is the message. Order
	 * follows the map's iteration, which is time order for the TreeMap that call supplies.
	 */
	private List<DataPointDto> convertErrorsMapToDtoList(final Map<Long, String> errorsMap) {
		final List<DataPointDto> errors = new ArrayList<>();

		for (final Map.Entry<Long, String> entry : errorsMap.entrySet()) {
			final Long timestamp = entry.getKey();
			final String errorMessage = entry.getValue();
			final DataPointDto<Double, String> errorDto = new DataPointDto();
			errorDto.setValue(Double.valueOf(timestamp.doubleValue()), errorMessage);
			errors.add(errorDto);
		}

		LOGGER.debug("IP SLA polling errors: {}", errors);

		return errors;
	}

	/**
	 * Converts the error map once and passes the same list to all three chart builders, then
	 * assembles their results into one DTO. A type bucket missing from the map reaches its builder
	 * as null and yields an empty chart.
	 */
	private IpslaChartsDto convertTimeSeriesItemsToChartsDto(final long viewStartTime, final long viewEndTime, final long pollingInterval,
			final Map<IpSla.Type, Map<String, IpslaTimeSeriesItem>> ipslaTypeToIdTimeSeriesItemsMap, final List<LongRange> validPollingRanges, final Map<Long, String> errorsMap,
			final Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap) {
		final IpslaChartsDto dto = new IpslaChartsDto();

		// Error polling
		final List<DataPointDto> errors = convertErrorsMapToDtoList(errorsMap);

		// Jitter
		final Map<String, IpslaTimeSeriesItem> jitterIdTimeSeriesItemsMap = ipslaTypeToIdTimeSeriesItemsMap.get(IpSla.Type.JITTER);
		final IpslaJitterChartDto jitterDto = convertJitterTimeSeriesItemsToJitterChartDto(jitterIdTimeSeriesItemsMap, validPollingRanges, idToIpslaInfoPairMap, errors, viewStartTime, viewEndTime,
				pollingInterval);
		dto.setJitterDto(jitterDto);

		// video
		final Map<String, IpslaTimeSeriesItem> videoIdTimeSeriesItemsMap = ipslaTypeToIdTimeSeriesItemsMap.get(IpSla.Type.VIDEO);
		final IpslaVideoChartDto videoDto = covertVideoTimeSeriesItemsToVideoChartDto(videoIdTimeSeriesItemsMap, validPollingRanges, idToIpslaInfoPairMap, errors, viewStartTime, viewEndTime,
				pollingInterval);

		// basic
		final Map<String, IpslaTimeSeriesItem> basicIdTimeSeriesItemsMap = ipslaTypeToIdTimeSeriesItemsMap.get(IpSla.Type.BASIC);
		final IpslaBasicChartDto basicDto = convertBasicTimeSeriesItemsToBasicChartDto(basicIdTimeSeriesItemsMap, validPollingRanges, idToIpslaInfoPairMap, errors, viewStartTime, viewEndTime,
				pollingInterval);

		dto.setVideoDto(videoDto);
		dto.setBasicDto(basicDto);

		return dto;
	}

	/**
	 * Pairs start (true) and stop (false) markers, in the map's iteration order, into ranges
	 * clipped to the view window. That order is time order for the TreeMap that call supplies. A
	 * start before the view moves to viewStartTime, and a stop after it moves to viewEndTime. A
	 * stop with no open start opens its range at viewStartTime, a start still open at the last
	 * entry closes at viewEndTime, and a second start before any stop replaces the first. Example:
	 * view 0 to 100 with start 10, stop 50 and start 80 gives ranges 10 to 50 and 80 to 100.
	 */
	private List<LongRange> getValidPollingRanges(final Map<Long, Boolean> pollStartStopMap, final long viewStartTime, final long viewEndTime) {

		final List<LongRange> validPollingRanges = new ArrayList<>();
		Long startTime = null;
		Long endTime = null;

		final Iterator<Map.Entry<Long, Boolean>> iterator = pollStartStopMap.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<Long, Boolean> entry = iterator.next();
			final Long pollTime = entry.getKey();
			final Boolean pollState = entry.getValue();

			if (pollState == Boolean.TRUE) {
				if (pollTime < viewStartTime) {
					startTime = Long.valueOf(viewStartTime);
				}
				else {
					startTime = pollTime;
				}
				if (endTime != null && endTime.longValue() < startTime.longValue()) {
					// This stop polling time was before the start polling time.
					endTime = null;
				}
			}
			else {
				if (pollTime > viewEndTime) {
					endTime = Long.valueOf(viewEndTime);
				}
				else {
					endTime = pollTime;
				}
				if (startTime != null && startTime.longValue() > endTime.longValue()) {
					// The start polling time occurred after this stop polling time.
					startTime = null;
				}
			}
			if (startTime != null && endTime != null) {
				final LongRange validPollingRange = new LongRange(startTime.longValue(), endTime.longValue());
				validPollingRanges.add(validPollingRange);

				startTime = null;
				endTime = null;
			}
			else if ((startTime == null) && (endTime != null)) {
				// There was a stop polling time without a preceding start polling time within the view time range.
				startTime = Long.valueOf(viewStartTime);
				// A stop earlier than the view start falls below viewStartTime here, so it yields
				// no range and is dropped.
				if (endTime.longValue() >= startTime.longValue()) {
					final LongRange validPollingRange = new LongRange(startTime.longValue(), endTime.longValue());
					validPollingRanges.add(validPollingRange);
				}
				startTime = null;
				endTime = null;
			}
			else if ((startTime != null) && (endTime == null) && (!iterator.hasNext())) {
				// There was a start polling time without a following stop polling time within or beyond the view time range.
				endTime = Long.valueOf(viewEndTime);
				// A start later than viewEndTime was kept unclipped above, so it fails this check
				// and yields no range.
				if (startTime.longValue() <= endTime.longValue()) {
					final LongRange validPollingRange = new LongRange(startTime.longValue(), endTime.longValue());
					validPollingRanges.add(validPollingRange);
				}
				startTime = null;
				endTime = null;
			}
		}

		return validPollingRanges;
	}

	@Override
	public IpslaChartsDto call() throws Exception {

		// The bench start time is read only when debug logging is on, matching the guarded log at
		// the end of the method.
		final long benchStartTime = (LOGGER.isDebugEnabled()) ? System.currentTimeMillis() : 0;

		// Every time window below is scaled by this per-device polling interval.
		final long pollingInterval = LatestDataRecordQueryUtils.getPollingIntervalForDevice(deviceSerial, configManager);

		final long endTime = System.currentTimeMillis();
		// Example: an interval of 60000 ms and a sampleCount of 25 give a view of 1,500,000 ms
		// ending now. The query then starts 1,560,001 ms before now, one interval plus one
		// millisecond earlier than the view start.
		final long viewStartTime = endTime - pollingInterval * sampleCount;

		// Query one extra polling interval beyond the view time range.
		final long queryStartTime = endTime - pollingInterval * (sampleCount + 1) - 1;
		final LongRange queryTimeRange = new LongRange(Long.valueOf(queryStartTime), Long.valueOf(endTime));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("IP SLA Device View Time Range: {}", NFResources.getFormattedDateTimeRange(viewStartTime, endTime));
			LOGGER.debug("IP SLA Query Time Range: {}", NFResources.getFormattedDateTimeRange(queryTimeRange.getStart().longValue(), queryTimeRange.getEnd().longValue()));
		}

		// Fetch raw data records
		final List<DeviceSerial> devices = Collections.singletonList(deviceSerial);

		// Tags are read before the data pass so that getTag has them when the charts are built.
		final Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap = getIdToIpslaInfoPairMap(devices, queryTimeRange);

		// TreeMaps keep errors and poll markers in time order. getValidPollingRanges relies on
		// that order to pair starts with stops, and the error list comes out sorted by time.
		final Map<Long, String> errorsMap = new TreeMap<>();
		final Map<Long, Boolean> pollStartStopMap = new TreeMap<>();

		// Process data records into time series items.
		final Map<IpSla.Type, Map<String, IpslaTimeSeriesItem>> ipslaTypeToIdTimeSerialItemsMap = new EnumMap<>(IpSla.Type.class);
		// Each record updates the three maps in place, and the markers are complete only after
		// this loop, so range derivation must follow it. try-with-resources closes the iterator
		// even when processDataRecord throws, and that exception ends the call.
		try (ResourceIterator<DataRecord> deviceIpslaDataIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaData(snmpStore, devices, queryTimeRange.getStart(), queryTimeRange.getEnd());) {
			while (deviceIpslaDataIterator.hasNext()) {
				final DataRecord dataRecord = deviceIpslaDataIterator.next();
				processDataRecord(dataRecord, ipslaTypeToIdTimeSerialItemsMap, errorsMap, pollStartStopMap);
			}
		}

		// Process poll stop and start times.
		final List<LongRange> validPollingRanges = getValidPollingRanges(pollStartStopMap, viewStartTime, endTime);

		if (LOGGER.isDebugEnabled()) {
			final StringBuilder sb = new StringBuilder("Valid polling ranges for IP SLA on " + deviceSerial.getSerialString() + ":");
			for (final LongRange validPollingRange : validPollingRanges) {
				sb.append("\n").append(NFResources.getFormattedDateTime(validPollingRange.getStart().longValue())).append(" - ")
						.append(NFResources.getFormattedDateTime(validPollingRange.getEnd().longValue())).append(" ").append(getClass().getSimpleName());
			}
			LOGGER.debug(sb.toString());
		}

		// The view bounds are passed here, not the query bounds, so padding and range clipping
		// stop at the view start and end.
		final IpslaChartsDto dto = convertTimeSeriesItemsToChartsDto(viewStartTime, endTime, pollingInterval, ipslaTypeToIdTimeSerialItemsMap, validPollingRanges, errorsMap,
				idToIpslaInfoPairMap);

		if (LOGGER.isDebugEnabled()) {
			final long benchEndTime = System.currentTimeMillis();
			LOGGER.debug("IP SLA charts query completed for " + deviceSerial.getSerialString() + " in " + timeIntervalFormat.format(Long.valueOf(benchEndTime - benchStartTime)));
		}

		return dto;
	}
}
