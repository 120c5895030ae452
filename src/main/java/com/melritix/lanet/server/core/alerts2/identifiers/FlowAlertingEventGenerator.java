package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.monitor.SamplingStreamingDebuggingTimer;
import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactoryImpl;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the basis class for all event generators which process linked flow packets
 */
public abstract class FlowAlertingEventGenerator<T extends FlowEventPayload> extends AbstractSingleEventGenerator<RawFlowPacket, T> {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Structure types handed to processPacket; of the callbacks, only processDataRecord does any
	 * work.
	 */
	private static final Set<StructureType> PROCESSED_STRUCTURES = EnumSet.of(StructureType.FLOW_RECORD, StructureType.FLOW_TEMPLATE_RECORD);

	// There should be a single scheduled executor service per JVM, not per FlowAlertingEventGenerator.
	private static final ScheduledExecutorService FLOW_SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor(new FixedNameThreadFactory("FlowAlertingEventGenerator-Scheduler"));

	private final DefaultAlertLabel severity;

	// Throttles alerting events using EVENT_THROTTLING_DELAY_MILLIS as delay
	private final AlertingEventThrottler<T> alertingEventThrottler;

	/**
	 * Handed to the throttler as its delay: 1000 ms.
	 */
	private static final int EVENT_THROTTLING_DELAY_MILLIS = 1000;

	// All alert notification will be placed on the notification executor to process so as to keep packet processing fast
	private final SerializingExecutor notificationExecutor;
	/**
	 * Caps the notification executor's backlog at 100,000 queued tasks.
	 */
	private static final int MAX_NOTIFICATION_EXECUTOR_QUEUE_LIMIT = 100_000;

	// Processor used to convert raw packets to event payloads
	private final AlertFlowPacketProcessor processor;

	private final TemplateFilter templateFilter;
	/**
	 * Each generator has its own template cache. Templates seen by one generator are not visible
	 * to another, or to any other cache instance.
	 */
	private final TemplateCache templateCache = new TemplateCache();
	private final ExporterPacketErrorHandler errorHandler;
	private final SamplingStreamingDebuggingTimer samplingStreamingDebuggingTimer;

	/**
	 * Instantiates a new flow alerting event generator.
	 * The event creator builds a payload from a data record, or returns null if the data record should not be processed.
	 *
	 * @param identifierId
	 *            the group id
	 * @param severity
	 *            the severity
	 */
	public FlowAlertingEventGenerator(UUID identifierId,
			AlertIdentifierType identifierType,
			DefaultAlertLabel severity,
			AlertingEventCache<T> cache,
			TemplateFilter templateFilter,
			BiFunction<DataRecord, DeviceSerial, T> eventCreator,
			ExporterPacketErrorHandler errorHandler,
			TimeOverThresholdProcessor<T> timeOverThresholdProcessor) {
		// Variant without a display filter, so every data record reaches the event creator.
		super(identifierId, AlertSourceType.FLOW, identifierType, timeOverThresholdProcessor);
		ValidationUtils.checkNull(severity);
		ValidationUtils.checkNull(cache);
		this.severity = severity;
		this.processor = new AlertFlowPacketProcessor(eventCreator);
		this.templateFilter = templateFilter;
		this.errorHandler = errorHandler;
		// One single-thread executor per generator, named after the identifier type. This keeps a
		// generator's notifications in order and off the packet-processing thread.
		this.notificationExecutor = new SerializingExecutor(
				"FlowAlertingEventGenerator-" + identifierType + "-Executor",
				Executors.newSingleThreadExecutor(new FixedNameThreadFactory("FlowAlertingEventGenerator-" + identifierType)),
				MAX_NOTIFICATION_EXECUTOR_QUEUE_LIMIT);
		// The throttler gets the JVM-wide scheduler and this generator's own notification
		// executor, and hands batches to notifyListenersBulk.
		this.alertingEventThrottler = new AlertingEventThrottler<>(cache,
				this::notifyListenersBulk,
				EVENT_THROTTLING_DELAY_MILLIS,
				FLOW_SCHEDULED_EXECUTOR_SERVICE,
				notificationExecutor);
		// Timer labelled with the identifier type. Every exit from process must pair startSegment
		// with endSegment.
		this.samplingStreamingDebuggingTimer = SamplingStreamingDebuggingTimer.Builder
				.newDefaultBuilder("Perf Info For :" + identifierType, TimeUnit.MINUTES.toNanos(5))
				.withSampleRate(100)
				.withWindowSizeForStatistics(1000)
				.build();
	}

	/**
	 * Instantiates a new flow alerting event generator.
	 * The event creator builds a payload from a data record, or returns null if the data record should not be processed.
	 * If the display filter is null, then no display filtering takes place.
	 *
	 * @param identifierId
	 *            the group id
	 * @param severity
	 *            the severity
	 */
	public FlowAlertingEventGenerator(UUID identifierId,
									  AlertIdentifierType identifierType,
									  DefaultAlertLabel severity,
									  AlertingEventCache<T> cache,
									  TemplateFilter templateFilter,
									  BiFunction<DataRecord, DeviceSerial, T> eventCreator,
									  ResolvedNFDisplayFilter displayFilter,
									  CountryLookup countryLookup,
									  ExporterPacketErrorHandler errorHandler,
									  TimeOverThresholdProcessor<T> timeOverThresholdProcessor) {
		super(identifierId, AlertSourceType.FLOW, identifierType, timeOverThresholdProcessor);
		// displayFilter may be null. countryLookup may not, because the wrapper factory is built
		// from it in every case.
		ValidationUtils.checkAllNull(severity, cache, countryLookup);
		this.severity = severity;
		this.processor = new AlertFlowPacketProcessor(eventCreator, displayFilter, countryLookup);
		this.templateFilter = templateFilter;
		this.errorHandler = errorHandler;
		this.notificationExecutor = new SerializingExecutor(
				"FlowAlertingEventGenerator-" + identifierType + "-Executor",
				Executors.newSingleThreadExecutor(new FixedNameThreadFactory("FlowAlertingEventGenerator-" + identifierType)),
				MAX_NOTIFICATION_EXECUTOR_QUEUE_LIMIT);
		this.alertingEventThrottler = new AlertingEventThrottler<>(cache,
				this::notifyListenersBulk,
				EVENT_THROTTLING_DELAY_MILLIS,
				FLOW_SCHEDULED_EXECUTOR_SERVICE,
				notificationExecutor);
		this.samplingStreamingDebuggingTimer = SamplingStreamingDebuggingTimer.Builder
				.newDefaultBuilder("Perf Info For :" + identifierType, TimeUnit.MINUTES.toNanos(5))
				.withSampleRate(100)
				.withWindowSizeForStatistics(1000)
				.build();
	}

	/**
	 * Order matters: interpret the packet, pick the exporter's template cache, set the processor's
	 * device serial, then process. The processor keeps the device serial as mutable state, so
	 * calls to process on one generator must not overlap.
	 */
	@Override
	public void process(RawFlowPacket rawPacket) {
		ValidationUtils.checkNull(rawPacket);

		samplingStreamingDebuggingTimer.startSegment();

		final BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();

		final FlowPacket flowPacket;
		try {
			flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), errorHandler.getErrorHandler(bandPath));
		} catch (InvalidDataException e) {
			LOGGER.warn(getIdentifierType() + ": Unable to interpret as a flow packet", e);
			// Closes the segment before the early return, keeping start and end paired.
			samplingStreamingDebuggingTimer.endSegment();
			return;
		}

		final int sourcePort = rawPacket.getSourcePort();
		final int destPort = rawPacket.getDestPort();

		// Get the template cache based on the bandpath and the port numbers.
		final ExporterTemplateCache xTemplateCache = templateCache.getExporterTemplateCache(rawPacket.getBandPath(), sourcePort, destPort);

		// Initialize the processor for this exporter.
		this.processor.initProcessor(bandPath.getBand());

		// Process the packet using the processor. The processor will create the event objects.
		flowPacket.processPacket(processor,
				PROCESSED_STRUCTURES,
				xTemplateCache,
				templateFilter,
				null,
				bandPath,
				rawPacket.getTimeMillis(),
				errorHandler.getErrorHandler(bandPath));

		samplingStreamingDebuggingTimer.endSegment();
	}

	@Override
	public void shutdown() {
		// The throttler stops before its target executor is drained, so anything it hands over is
		// already queued when shutdownAndWait runs.
		alertingEventThrottler.shutdown();
		notificationExecutor.shutdownAndWait();
	}

	/**
	 * Called by the throttler with a batch; events are forwarded one at a time, in list order.
	 */
	private void notifyListenersBulk(List<AlertingEvent<T>> events) {
		events.forEach(this::forwardEvent);
	}

	/**
	 * Processor used to create event objects from the flow packet.
	 *
	 */
	class AlertFlowPacketProcessor implements FlowPacketProcessor {

		private final BiFunction<DataRecord, DeviceSerial, T> eventCreator;

		/**
		 * Reset for each packet by initProcessor and read by every data record of that packet.
		 */
		private DeviceSerial deviceSerial;

		// This will be used to filter out datarecords if a displayFilter is given
		private final ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;

		// This will be used to wrap the DataRecord with flow meta data if necessary
		private final NFServerValueObjectWrapperFactory wrapperFactory;

		/**
		 * No filter: matcher and wrapperFactory stay null. shouldProcessDataRecord returns before
		 * it would touch wrapperFactory.
		 */
		AlertFlowPacketProcessor(BiFunction<DataRecord, DeviceSerial, T> eventCreator) {
			ValidationUtils.checkNull(eventCreator);
			this.eventCreator = eventCreator;
			this.matcher = null;
			this.wrapperFactory = null;
		}

		/**
		 * If the displayFilter is non null, data records are only processed when they match it.
		 * The CountryLookup is used to evaluate the display filter.
		 */
		AlertFlowPacketProcessor(BiFunction<DataRecord, DeviceSerial, T> eventCreator,
								 ResolvedNFDisplayFilter displayFilter,
								 CountryLookup countryLookup) {
			ValidationUtils.checkAllNull(eventCreator, countryLookup);
			this.eventCreator = eventCreator;

			if (displayFilter == null) {
				this.matcher = null;
			} else {
				final NFDisplayFilterReturnObjectMatcherFactory matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
				// The same default remaining setting is passed for both colour-mapping arguments;
				// only whether the result is non-null is used later.
				this.matcher = matcherFactory.getNetflowDisplayFilterMatcher(
						displayFilter,
						ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
						ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
						false);
			}

			// Built even when there is no display filter, although it is only read when a matcher
			// exists.
			this.wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(countryLookup);
		}

		void initProcessor(ExporterId exporterId) {
			// Set to "Unknown" first so that a failed conversion never leaves the previous
			// packet's exporter serial in place.
			deviceSerial = new DeviceSerial("Unknown");
			try {
				deviceSerial = exporterId.toDeviceSerial();
			} catch (InvalidDataException e) {
				LOGGER.error(getIdentifierType() + ": Unable to convert exporter id to device serial: " + exporterId, e);
			}
		}

		@Override
		public void processDataRecord(DataRecord datarecord) {
			final boolean shouldProcessDataRecord = shouldProcessDataRecord(datarecord);
			if (!shouldProcessDataRecord) {
				return;
			}
			// Any failure from the creator or the throttler is logged here and does not propagate
			// into processPacket.
			try {
				final T event = eventCreator.apply(datarecord, deviceSerial);
				// A null payload means the creator chose not to alert on this record.
				if (event != null) {
					alertingEventThrottler.process(
							new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, event)
					);
				}
			} catch (Exception e) {
				LOGGER.error(getIdentifierType() + ": Error creating and processing event", e);
			}
		}

		@Override
		public void processTemplateRecord(TemplateRecord templateRecord) {
			//not needed
		}

		@Override
		public void processTemplate(Template template) {
			//not needed
		}

		/**
		 * @param datarecord a datarecord in flow packet
		 * @return true if this datarecord should be processed, false if it should be skipped
		 */
		private boolean shouldProcessDataRecord(DataRecord datarecord) {
			if (matcher == null) {
				return true;
			}
			//wrap the received datarecord with flow metadata to use with the display filter
			final FlexDataRecord flexDataRecord = new FlexDataRecordImpl(datarecord);
			final NFValueObject wrappedFlexDataRecord = wrapperFactory.getFlowValueObjectWrapper(flexDataRecord);

			// The matcher returns a mapping definition on a match and null otherwise, so non-null
			// means the record passes the filter.
			return matcher.matches(wrappedFlexDataRecord) != null;
		}
	}
}
