/*
 * Filters one time bin's flow records and folds each surviving record into three sets of
 * aggregates: bin totals built locally for this call, an overall running-total map shared across
 * bins, and the per-key map for this bin, both maps coming from the result processor. Each record
 * is skipped or kept by technology type and report validator, checked against the time filter, and
 * given a sampler multiplier. It is then passed through every dataset's filter and key makers and
 * added under each extracted key. After the loop, the local bin totals are merged into the
 * processor's bin totals, and the distinct templates and sampling flags go to the metadata
 * processor. The static helper chooses how a record is added by report type.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportFlowValidator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorPostResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.MultiKeyFlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalConcurrentDataImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyAggregatorPostResultImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredSelectionForSystemQuery;
import com.melritix.lanet.server.core.tech.flow.filter.AllInvalidTimeFilter;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Time series aggregator of {@link FlexDataRecord} subclass entries.
 * 
 * Aggregation results are sent to a results processor.
 * 
 */
public class FlexKeyAggregatorTimeSeriesTask {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Classifies a record's flow technology and falls back to the UNKNOWN definition; it is
	 * consulted only when isOnlyUnknown is set.
	 */
	private static final FlowTechnologyTypeEntryMatcher FLOW_TECH_MATCHER =
			new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());

	private final FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor;
	/**
	 * May be null, in which case no record gets a sampler multiplier and flowsSampled stays false.
	 */
	private final ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap;
	/**
	 * With AND processing this sizes the local bin totals to one entry per dataset; otherwise a
	 * single shared entry is built.
	 */
	private final int keyMakerCount;
	/**
	 * Never reset, so compareAndSet lets the max-size warning be logged at most once per task
	 * instance, even if aggregate runs on several threads.
	 */
	private final AtomicBoolean loggedMaxAggregationSizeExceeded = new AtomicBoolean();

	public FlexKeyAggregatorTimeSeriesTask(FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor,
			ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
			int keyMakerCount) {
		ValidationUtils.checkNull(flexKeyAggregatorResultProcessor);
		this.flexKeyAggregatorResultProcessor = flexKeyAggregatorResultProcessor;
		this.flowSamplerMap = flowSamplerMap;
		this.keyMakerCount = keyMakerCount;
	}

	@SuppressWarnings("resource")
	public FlexKeyAggregatorPostResult aggregate(List<DataRecord> dataRecords, FlexKeyAggregatorBinId binId,
			long startTime, long endTime,
			FlexKeyMakerFilterPairs flexKeyMakerFilterPairs,
			TemplateFilter templateFilter, Filter filter, TimeFilter timeFilter,
			DeviceToInterfaceInfoMapForFilter deviceTointerfaceInfoMap,
			ReportDefinition reportDefinition,
			boolean isOnlyUnknown,
			boolean isAndProcessing,
			boolean useReportFlowValidator,
			boolean isUsingLongTermStore,
			FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory) {

		// Built fresh on each call so records are summed without touching the processor's shared
		// bin totals until the merge after the loop; for example, AND processing with
		// keyMakerCount 3 gives three entries, otherwise one.
		List<FlexIntervalData> binTotalAggregateDataList =
				FlexKeyAggregatorUtils.buildAggregateStructures(() -> flexIntervalDataInstanceFactory.makeNew(reportDefinition.getFlexIntervalDataType(), true),
						isAndProcessing, keyMakerCount);

		// Under AND processing, this list and the bin list are indexed by datasetIndex, so they
		// must hold at least datasetCount entries; otherwise only index 0 is used.
		List<Map<ImmutableByteBuffer, FlexIntervalData>> overallAggregateDataList =
				flexKeyAggregatorResultProcessor.getOverallAggregateDataList();

		List<Map<ImmutableByteBuffer, FlexIntervalData>> binAggregateDataList =
				flexKeyAggregatorResultProcessor.getBinAggregateDataList(binId);

		FlexMetadataProcessor metaDataProcessor =
				flexKeyAggregatorResultProcessor.getFlexMetadataProcessor();

		// A null validator means this check passes every record.
		ReportFlowValidator reportFlowValidator =
				useReportFlowValidator
				? reportDefinition.getReportFlowValidator()
						: null;

				ReportTypeDto reportType = reportDefinition.getReportType();

				int datasetCount = flexKeyMakerFilterPairs.pairsSize();

				// Handed to getFlexIntervalData, which receives it whenever a key is looked up in
				// the overall or bin maps.
				long duration = endTime - startTime;

				// An AllInvalidTimeFilter is treated like no filter: every record counts toward
				// the running totals.
				boolean isAllInvalidTimeFilter = timeFilter instanceof AllInvalidTimeFilter;

				Set<BareTemplate> flexMetadataTemplates = new HashSet<>();

				// Built once per call so the record loop does not call getKeyExtractor per record.
				// A MultiKeyFlexKeyMaker expands into its inner key makers, so one record can be
				// added under several keys of the same dataset; a plain key maker becomes a
				// one-element list.
				List<ImmutablePair<List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>>, Filter>>
				keyMakersExtractorsFilters = new ArrayList<>(datasetCount);

				for (int datasetIndex = 0; datasetIndex < datasetCount; ++datasetIndex) {
					FlexKeyMaker flexKeyMaker = flexKeyMakerFilterPairs.getFlexKeyMaker(datasetIndex);

					List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>> keyMakersExtractors;

					//	noinspection ChainOfInstanceofChecks
					if (flexKeyMaker instanceof MultiKeyFlexKeyMaker) {
						List<FlexKeyMaker> innerKeyMakers = ((MultiKeyFlexKeyMaker) flexKeyMaker).getKeyMakers();
						keyMakersExtractors = new ArrayList<>(innerKeyMakers.size());

						for (FlexKeyMaker innerKeyMaker : innerKeyMakers) {
							keyMakersExtractors.add(new ImmutablePair<>(innerKeyMaker, innerKeyMaker.getKeyExtractor()));
						}

					} else {
						keyMakersExtractors = Collections.singletonList(new ImmutablePair<>(flexKeyMaker, flexKeyMaker.getKeyExtractor()));
					}

					Filter flexKeyMakerFilter = flexKeyMakerFilterPairs.getFlexKeyMakerFilter(datasetIndex);

					keyMakersExtractorsFilters.add(new ImmutablePair<>(keyMakersExtractors, flexKeyMakerFilter));

				}

				// Fixed to true and captured by the factory used for entries created in the
				// overall and bin maps.
				boolean useConcurrentFlexIntervalData = true;

				FlexIntervalDataType flexIntervalDataType = reportDefinition.getFlexIntervalDataType();
				Supplier<FlexIntervalData> flexIntervalDataFactory = () -> flexIntervalDataInstanceFactory.makeNew(flexIntervalDataType, useConcurrentFlexIntervalData);

				// Applies the report filter, template filter and interface map before any
				// per-record work; the second argument is passed as null.
				Iterator<FlexDataRecord> selectionIter =
						FilteredSelectionForSystemQuery.filter(
								dataRecords.iterator(),
								null,
								filter,
								templateFilter,
								deviceTointerfaceInfoMap);

				// Becomes true once any surviving record resolves a sampler multiplier.
				boolean flowsSampled = false;

				// One flag shared by every default-branch aggregation in this call; its final
				// value is reported to the metadata processor.
				MutableBoolean samplerMultiplierUsed = new MutableBoolean();

				while (selectionIter.hasNext()) {
					FlexDataRecord flexDataRecord = selectionIter.next();


					if (
							(isOnlyUnknown && FLOW_TECH_MATCHER.getType(flexDataRecord).getTechnologyType() != FlowTechnologyType.UNKNOWN) ||
							(reportFlowValidator != null && !reportFlowValidator.isFlowValid(flexDataRecord))
							) {
						continue;
					}

					long timeMillis = flexDataRecord.getTimeMillis();

					// The filter is asked about a one-millisecond window ending at the record
					// time; a record at 1000 ms is checked as (999, 1000).
					boolean isProcessRunningTotal = isAllInvalidTimeFilter
							|| timeFilter == null
							|| timeFilter.accept(timeMillis - 1L, timeMillis);

					// Null when there is no sampler map or no sampler resolves for this record.
					Integer samplerMultiplier = flowSamplerMap != null ? FlowSamplerResolver.getSampler(flexDataRecord, flowSamplerMap) : null;
					flowsSampled |= (samplerMultiplier != null);

					for (int datasetIndex = 0; datasetIndex < datasetCount; ++datasetIndex) {
						ImmutablePair<List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>>, Filter>
						keyMakersExtractorsFilter = keyMakersExtractorsFilters.get(datasetIndex);

						Filter flexKeyMakerFilter = keyMakersExtractorsFilter.getSecond();

						if (flexKeyMakerFilter != null && !flexKeyMakerFilter.accept(flexDataRecord)) {
							continue;
						}

						// Without AND processing every dataset shares index 0, so a record
						// accepted by two dataset filters is added to the same aggregates twice.
						Map<ImmutableByteBuffer, FlexIntervalData> overallAggregateData =
								isAndProcessing ? overallAggregateDataList.get(datasetIndex) : overallAggregateDataList.get(0);

						FlexIntervalData binTotalAggregateData =
								isAndProcessing ? binTotalAggregateDataList.get(datasetIndex) : binTotalAggregateDataList.get(0);

						Map<ImmutableByteBuffer, FlexIntervalData> binAggregateData =
								isAndProcessing ? binAggregateDataList.get(datasetIndex) : binAggregateDataList.get(0);

						List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>> keyMakersExtractors = keyMakersExtractorsFilter.getFirst();

						for (ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor> keyMakerExtractor : keyMakersExtractors) {
							FlexKeyMaker flexKeyMaker = keyMakerExtractor.getFirst();

							// Unsupported key makers and records yielding no key are skipped
							// before anything is added, including the bin total.
							if (!flexKeyMaker.isSupported(flexDataRecord)) {
								continue;
							}

							ImmutableByteBuffer keyByteBuffer =
									FlexIntervalDataAggregator.extractKey(keyMakerExtractor.getSecond(), null, flexDataRecord);

							if (keyByteBuffer == null) {
								continue;
							}

							// for total for interval bar graph time series
							aggregate(binTotalAggregateData, flexDataRecord, reportType, samplerMultiplier, samplerMultiplierUsed, isUsingLongTermStore);

							// The cap checks the overall map's size. Once it reaches
							// MAX_AGGREGATION_SIZE, neither new nor existing keys are updated in
							// the overall or bin maps. The bin total above is still updated.
							if (overallAggregateData.size() < NFJobUtils.MAX_AGGREGATION_SIZE) {

								// Only records accepted by the time filter create or update
								// overall running-total entries.
								if (isProcessRunningTotal) {
									// for overall running total
									FlexIntervalData overallFlexIntervalData =
											FlexIntervalDataAggregator.getFlexIntervalData(keyByteBuffer, flexKeyMaker, overallAggregateData, duration, flexIntervalDataFactory);
									aggregate(overallFlexIntervalData, flexDataRecord, reportType, samplerMultiplier, samplerMultiplierUsed, isUsingLongTermStore);
								}

								// for current bin
								if (isProcessRunningTotal || overallAggregateData.containsKey(keyByteBuffer)) {
									FlexIntervalData binFlexIntervalData =
											FlexIntervalDataAggregator.getFlexIntervalData(keyByteBuffer, flexKeyMaker, binAggregateData, duration, flexIntervalDataFactory);
									aggregate(binFlexIntervalData, flexDataRecord, reportType, samplerMultiplier, samplerMultiplierUsed, isUsingLongTermStore);
								}

							} else if (loggedMaxAggregationSizeExceeded.compareAndSet(false, true)) {
								LOGGER.warn(String.format("Max aggregation size %,d exceeded for report %s with time range [%tc, %tc]",
										NFJobUtils.MAX_AGGREGATION_SIZE, reportType, startTime, endTime));
							}
						}
					}

					// Collected for each record that passed the initial skip checks, even if no
					// key was extracted; the set keeps each template once.
					flexMetadataTemplates.add(flexDataRecord.getTemplate().getBareTemplate());
				}

				// Merges index by index into the processor's bin totals for this bin, so the local
				// list must be at least as long as the combined list.
				List<FlexIntervalData> combinedBinTotals = flexKeyAggregatorResultProcessor.getBinTotalAggregateDataList(binId);

				for (int i = 0; i < combinedBinTotals.size(); ++i) {
					combinedBinTotals.get(i).aggregateFlexIntervalData(binTotalAggregateDataList.get(i));
				}

				// Metadata is processed once per distinct template, after all records are
				// aggregated.
				flexMetadataTemplates.forEach(metaDataProcessor::process);

				metaDataProcessor.updateFlowsSampled(flowsSampled);
				metaDataProcessor.updateSamplerMultiplierUsed(samplerMultiplierUsed.get());

				// Wraps the processor's own bin maps for this bin, the same list instance the
				// records were added to.
				return new FlexKeyAggregatorPostResultImpl(binAggregateDataList, binId);

	}

	/**
	 * The entry count is added only outside the long-term store. The report type then decides
	 * whether the record feeds the general aggregation or only a dissemination value.
	 */
	private static void aggregate(FlexIntervalData flexIntervalData,
			FlexDataRecord flexDataRecord, ReportTypeDto reportType, Integer samplerMultiplier,
			MutableBoolean samplerMultiplierUsed,
			boolean isUsingLongTermStore) {

		if (!isUsingLongTermStore) {
			flexIntervalData.addEntryCount();
		}

		switch (reportType) {
		// Source popularity adds the record's destination IPv4 value as a dissemination value; the
		// cast requires a FlexIntervalConcurrentDataImpl. Records without an IPv4 destination add
		// nothing beyond the entry count.
		case SRC_ADDRESS_POPULARITY: {
			IpAddress address = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataRecord);
			if (address != null && address.getIpv4Address() != null) {
				final FlexIntervalConcurrentDataImpl flexIntervalConcurrentData = (FlexIntervalConcurrentDataImpl) flexIntervalData;
				flexIntervalConcurrentData.addDisseminationValue(address.getIpv4Address().getValue());
			}
			}
			break;
		// Mirror of the source case: destination popularity adds the source IPv4 value. The
		// sampler multiplier is not applied here.
		case DST_ADDRESS_POPULARITY: {
			IpAddress address = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataRecord);
			if (address != null && address.getIpv4Address() != null) {
				final FlexIntervalConcurrentDataImpl flexIntervalConcurrentData = (FlexIntervalConcurrentDataImpl) flexIntervalData;
				flexIntervalConcurrentData.addDisseminationValue(address.getIpv4Address().getValue());
			}
			}
			break;
		// Both wireless client reports read the client MAC through the SNMP info element for the
		// template's flow version. A read failure is logged, and the record then contributes only
		// its entry count.
		case WIRELESS_ACCESS_POINT_CLIENT:
		case WIRELESS_SSID_CLIENT:
			try {
				InfoElement<MacAddress> macIE = SnmpInfoElements.getInfoElement(flexDataRecord.getTemplate().getFlowVersion(), SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS);
				MacAddress clientMac = flexDataRecord.readFieldValue(macIE);
				final FlexIntervalConcurrentDataImpl flexIntervalConcurrentData = (FlexIntervalConcurrentDataImpl) flexIntervalData;
				flexIntervalConcurrentData.addDisseminationValue(clientMac);
				break;
			} catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
				LOGGER.error("unable to read mac address", e);
				break;
			}
		// All other report types delegate to the data record aggregation, which receives the
		// sampler multiplier and the shared used flag.
		default:
			flexIntervalData.aggregateDataRecord(flexDataRecord, isUsingLongTermStore, samplerMultiplier, samplerMultiplierUsed);
			break;
		}
	}

}
