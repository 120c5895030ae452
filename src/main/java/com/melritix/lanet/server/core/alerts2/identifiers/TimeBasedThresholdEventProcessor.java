/*
 * Holds back threshold-crossing events per alert key until the condition lasts longer than a set
 * time, then hands the first such event to a consumer. One extractor keys each event and another
 * classifies it as OVER, MATCHING or UNDER. The first OVER or MATCHING event for a key is
 * remembered; a later one created more than the threshold after it releases the remembered event
 * and clears the key. An UNDER event clears the key and is passed on at once. The factory builds
 * instances without a consumer, and withConsumer supplies one.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.processors.KeyAndThresholdExtractor;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeBasedThresholdEventProcessor<T extends EventPayload> implements TimeOverThresholdProcessor<T> {

	/**
	 * Earliest pending OVER or MATCHING event per key; durations are measured with getCreatedTime,
	 * not with arrival time.
	 */
	private final Map<AlertKey, AlertingEvent<T>> countingDownEventsMap = new HashMap<>();
	private final Extractor<AlertingEvent<T>, AlertKey> keyExtractor;
	private final Extractor<AlertingEvent<T>, ThresholdEvaluationResult> thresholdExtractor;
	private final long timeThresholdMillis;
	private final Consumer<AlertingEvent<T>> thresholdExceededConsumer;

	private static final Logger LOGGER = LogManager.getLogger();

	private TimeBasedThresholdEventProcessor(Extractor<AlertingEvent<T>, AlertKey> keyExtractor,
	                                         Extractor<AlertingEvent<T>, ThresholdEvaluationResult> thresholdExtractor,
	                                         long timeThresholdMillis) {
		// Without a consumer, releases are only logged as errors.
		this(keyExtractor, thresholdExtractor, timeThresholdMillis, null);
	}

	private TimeBasedThresholdEventProcessor(Extractor<AlertingEvent<T>, AlertKey> keyExtractor,
	                                         Extractor<AlertingEvent<T>, ThresholdEvaluationResult> thresholdExtractor,
	                                         long timeThresholdMillis,
	                                         Consumer<AlertingEvent<T>> thresholdExceededConsumer) {
		ValidationUtils.checkNull(keyExtractor);
		ValidationUtils.checkNull(thresholdExtractor);
		this.keyExtractor = keyExtractor;
		this.timeThresholdMillis = timeThresholdMillis;
		this.thresholdExtractor = thresholdExtractor;
		this.thresholdExceededConsumer = thresholdExceededConsumer;
	}

	@Override
	public void processEvent(AlertingEvent<T> event) {
		ValidationUtils.checkNull(event);
		AlertKey eventKey = keyExtractor.extract(event);
		if (eventKey == null) {
			// if we can't get the keys, we log an error and return
			LOGGER.error("Could not extract key from event: {}.", event);
			return;
		}
		switch (thresholdExtractor.extract(event)) {
			case OVER:
			case MATCHING:
				AlertingEvent<T> originEvent = countingDownEventsMap.get(eventKey);
				if (originEvent == null) {
					countingDownEventsMap.put(eventKey, event);
				} else {
					// Strictly greater: with a 5-minute threshold (300000 ms) and a first event at
					// t=0, an event at t=300000 releases nothing, while one at t=300001 releases
					// the t=0 event. The next OVER then starts a new countdown.
					if (event.getCreatedTime().toEpochMilli() - originEvent.getCreatedTime().toEpochMilli() > timeThresholdMillis) {
						countingDownEventsMap.remove(eventKey);
						if (thresholdExceededConsumer != null) {
							thresholdExceededConsumer.accept(originEvent);
						} else {
							LOGGER.error("Event {} has been processed, but no consumer has been set.", event);
						}
					}
				}
				break;
			case UNDER:
				// Sent even when no countdown was running for the key, so every UNDER event
				// reaches the consumer.
				countingDownEventsMap.remove(eventKey);
				if (thresholdExceededConsumer != null) {
					thresholdExceededConsumer.accept(event);
				} else {
					LOGGER.error("Event {} has been processed, but no consumer has been set.", event);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public TimeBasedThresholdEventProcessor<T> withConsumer(Consumer<AlertingEvent<T>> thresholdExceededConsumer) {
		// The new instance starts with an empty countdown map; events pending in this one are not
		// carried over.
		return new TimeBasedThresholdEventProcessor<>(keyExtractor, thresholdExtractor, timeThresholdMillis, thresholdExceededConsumer);
	}

	public static <T extends EventPayload> TimeOverThresholdProcessor<T> makeTimeBasedThresholdEventProcessor(KeyAndThresholdExtractor<T> keyAndThresholdExtractor,
	                                                                                                          Integer timeThresholdMinutes) {
		ValidationUtils.checkNull(keyAndThresholdExtractor);
		// Null or zero minutes means no time threshold and returns null, which callers must
		// handle. Negative minutes give a negative threshold, so any second matching event for a
		// key releases at once.
		if (timeThresholdMinutes == null || timeThresholdMinutes == 0) {
			return null;
		}
		long timeThresholdMillis = Duration.ofMinutes(timeThresholdMinutes).toMillis();
		return new TimeBasedThresholdEventProcessor<>(keyAndThresholdExtractor.getAlertKeyExtractor(),
				keyAndThresholdExtractor.getThresholdExtractor(),
				timeThresholdMillis);
	}

}
