/*
 * Feeds SNMP interface bandwidth data to a remote subscription manager over gRPC. Once started, it
 * opens a ProvideBandwidthData call, delayed until five minutes after server start, and every
 * BandwidthRequest received on it subscribes to the local bandwidth source with a listener that
 * streams the records back as paged BandwidthResponse messages. The analytics device set, the
 * interface entity tags and the subscription lists are changed on one SerializingExecutor, which
 * the gRPC stub also uses for its callbacks and which the config and data-source listeners are
 * wrapped onto. Sending respects flow control: a listener waits until the response observer is
 * ready and is woken by the on-ready handler or by cancellation. When the server completes the
 * call, subscriptions are dropped and the call restarts; shutdown cancels the pending start, the
 * subscriptions and the call, then reports shutdown.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth;

import com.google.protobuf.Timestamp;
import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.analytics.api.callers.snmp_data_subscription_manager.v1.ProvideBandwidthDataCaller;
import com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest;
import com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse;
import com.melritix.analytics_api.snmp_data_subscription_manager.v1.InterfaceBandwidthRecord;
import com.melritix.analytics_api.snmp_data_subscription_manager.v1.SnmpDataSubscriptionManagerGrpc;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.grpc.FieldPath;
import com.melritix.commons.grpc.GrpcExtractors;
import com.melritix.commons.grpc.TimestampUtils;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.snmp.BandwidthRecord;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceEvent;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceListener;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManager;

import io.grpc.Channel;
import io.grpc.StatusException;
import io.grpc.stub.ClientCallStreamObserver;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpDataSubscriptionManagerServiceControllerV1 implements ServiceController {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Passed with MAXIMUM_PAGE_SIZE to GrpcExtractors.extractPageSize as the default and the upper
   * bound for a request's page size.
   */
  private static final int DEFAULT_PAGE_SIZE = 40;
  private static final int MAXIMUM_PAGE_SIZE = 200;
  /**
   * The call starts this long after serverStartTimeMillis; a controller started two minutes after
   * the server waits three more minutes.
   */
  private static final long PROVIDE_BANDWIDTH_DATA_STARTUP_DELAY_MILLIS =
      Duration.ofMinutes(5).toMillis();

  /**
   * Orders setup, config events, data-source events, gRPC callbacks and shutdown one after
   * another.
   */
  private final SerializingExecutor executor =
      new SerializingExecutor("SnmpDataSubscriptionManagerServiceControllerV1");
  private final SdfConfigManager configManager;
  private final SnmpBandwidthSource snmpBandwidthSource;
  private final AnalyticsDataSourceManager analyticsDataSourceManager;
  private final long serverStartTimeMillis;

  /**
   * Set only when the start is deferred; read by the delayed task and cancelled by shutdown.
   */
  private ScheduledFuture<?> scheduledStartCall;

  private final SdfConfigListener configListener =
      (SdfConfigListener) ExecutorProxy.wrap(new ConfigListener()).on(executor);
  private final AnalyticsDataSourceListener dataSourceListener =
      (AnalyticsDataSourceListener) ExecutorProxy.wrap(new DataSourceListener()).on(executor);
  private ServiceControllerContext context;

  private ProvideBandwidthDataCaller provideBandwidthDataCaller;
  /**
   * Stream this controller writes BandwidthResponse messages to; isReady and onNext are called on
   * it only while holding bandwidthResponseObserverLock.
   */
  @GuardedBy("provideBandwidthResponseObserverLock")
  private ClientCallStreamObserver<BandwidthResponse> bandwidthResponseObserver;
  private final Object bandwidthResponseObserverLock = new Object();

  /**
   * Serials whose settings pass isAnalyticsDevice; a snapshot of it is copied into every new
   * subscription and pushed to existing ones when it changes.
   */
  private final Set<DeviceSerial> analyticsDevices = new HashSet<>();
  /**
   * Null until the start task runs; afterwards replaced only when a data-source event carries a
   * different list.
   */
  private ImmutableList<EntityTag> interfaceEntityTags;

  /**
   * Cleared together with forwardingListeners by cancelSubscriptions; one entry is added per
   * accepted request.
   */
  private final List<SnmpBandwidthSubscription> subscriptions = new ArrayList<>();
  private final List<ForwardingSnmpBandwidthListener> forwardingListeners = new ArrayList<>();

  public SnmpDataSubscriptionManagerServiceControllerV1(
      SdfConfigManager configManager,
      SnmpBandwidthSource snmpBandwidthSource,
      AnalyticsDataSourceManager analyticsDataSourceManager,
      long serverStartTimeMillis) {
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(snmpBandwidthSource);
    ValidationUtils.checkNull(analyticsDataSourceManager);

    this.configManager = configManager;
    this.snmpBandwidthSource = snmpBandwidthSource;
    this.analyticsDataSourceManager = analyticsDataSourceManager;
    this.serverStartTimeMillis = serverStartTimeMillis;
  }

  @Override
  public void start(final Channel channel, final ServiceControllerContext context) {
    ValidationUtils.checkNull(channel);
    ValidationUtils.checkNull(context);

    // Setup runs as an executor task so it cannot interleave with events or with a shutdown queued
    // later.
    executor.execute(
        () -> {
          try {
            this.context = context;

            // Registering before the bulk read means a config event raised meanwhile is queued
            // behind this task instead of being missed.
            configManager.addSdfConfigListener(configListener);

            for (Map.Entry<DeviceSerial, DeviceSettings> entry :
                configManager.getDeviceSettingsBulk().entrySet()) {
              if (AnalyticsDeviceUtils.isAnalyticsDevice(entry.getValue())) {
                analyticsDevices.add(entry.getKey());
              }
            }

            analyticsDataSourceManager.addAnalyticsDataSourceListener(dataSourceListener);
            interfaceEntityTags = analyticsDataSourceManager.getInterfaceEntityTags();

            // withWaitForReady makes the call wait for the channel to become ready instead of
            // failing at once, and withExecutor delivers responses, completion and on-ready
            // callbacks on the serializing executor.
            final SnmpDataSubscriptionManagerGrpc.SnmpDataSubscriptionManagerStub stub =
                SnmpDataSubscriptionManagerGrpc.newStub(channel)
                    .withWaitForReady()
                    .withExecutor(executor);

            provideBandwidthDataCaller = new ProvideBandwidthDataCaller(stub);
            // Cached so trySendBandwidthResponse can check readiness and write without going
            // through the caller.
            bandwidthResponseObserver = provideBandwidthDataCaller.getRequestObserver();
            // Each time the stream becomes writable again, every blocked listener is woken to
            // retry its pending message.
            provideBandwidthDataCaller.getRequestObserver().setOnReadyHandler(this::retrySendBandwidthResponse);

            provideBandwidthDataCaller.onResponse(this::handleBandwidthSubscriptionRequest);
            // On completion, subscriptions tied to the finished call are cancelled before
            // restarting, so no listener keeps writing for requests of the old call.
            provideBandwidthDataCaller.onCompleted(
                () -> {
                  cancelSubscriptions();
                  provideBandwidthDataCaller.restartCall();
                });
            provideBandwidthDataCaller.onError(context::onUnhandledError);

            final long startCallTimeMillis =
                serverStartTimeMillis + PROVIDE_BANDWIDTH_DATA_STARTUP_DELAY_MILLIS;
            // For example, with the server started at 1,000,000 ms and now at 1,120,000 ms, the
            // delay is 1,300,000 − 1,120,000 = 180,000 ms.
            final long startCallDelayMillis = startCallTimeMillis - System.currentTimeMillis();
            // If the desired start time is already past, then start immediately
            if (startCallDelayMillis <= 0) {
              provideBandwidthDataCaller.startCall();

              // Otherwise, schedule the call
            } else {
              // The timer thread only queues work back onto the executor, so the cancellation
              // check and startCall are ordered with shutdown.
              final Runnable startCallTask =
                  () ->
                      executor.execute(
                          () -> {
                            // If shutdown is called before the timeouts, cancel the start call
                            if (!scheduledStartCall.isCancelled()) {
                              provideBandwidthDataCaller.startCall();
                            }
                          });
              scheduledStartCall =
                  ThreadManagement.getSharedScheduledExecutorService()
                      .schedule(startCallTask, startCallDelayMillis, TimeUnit.MILLISECONDS);
            }

          } catch (final Exception e) {
            // Any setup failure goes to the context instead of being lost on the executor.
            context.onUnhandledError(e);
          }
        });
  }

  @Override
  public void shutdown() {
    executor.execute(
        () -> {
          try {
            // Still null when the call was started immediately.
            if (scheduledStartCall != null) {
              scheduledStartCall.cancel(false);
            }
            cancelSubscriptions();

            provideBandwidthDataCaller.stopCall();

            configManager.removeSdfConfigListener(configListener);
            analyticsDataSourceManager.removeAnalyticsDataSourceListener(dataSourceListener);
          } finally {
            context.onShutdown();
          }
        });
  }

  private void cancelSubscriptions() {

    // Listeners are cancelled first so any sender waiting in sendBandwidthEventBlocking wakes and
    // gives up before its subscription is cancelled.
    for (ForwardingSnmpBandwidthListener forwardingListener : forwardingListeners) {
      forwardingListener.cancel();
    }
    forwardingListeners.clear();

    for (SnmpBandwidthSubscription subscription : subscriptions) {
      subscription.cancel();
    }
    subscriptions.clear();
  }

  /**
   * Set add and remove return whether the set changed, so a duplicate DEVICE_ADDED or the removal
   * of an unknown serial leaves the flag false and triggers no update; event types without a case
   * are ignored.
   */
  public void handleDeviceConfigEvents(Collection<DeviceConfigEvent> events) {
    ValidationUtils.checkNull(events);

    boolean analyticsDevicesChanged = false;

    for (DeviceConfigEvent event : events) {
      switch (event.getType()) {
        case DEVICE_REMOVED:
          analyticsDevicesChanged |= analyticsDevices.remove(event.getSerial());
          break;
        case DEVICE_ADDED:
          if (AnalyticsDeviceUtils.isAnalyticsDevice(event.getDeviceSettings())) {
            analyticsDevicesChanged |= analyticsDevices.add(event.getSerial());
          }
          break;
        case DEVICE_SETTINGS_CHANGED:
          if (AnalyticsDeviceUtils.isAnalyticsDevice(event.getDeviceSettings())) {
            analyticsDevicesChanged |= analyticsDevices.add(event.getSerial());
          } else {
            analyticsDevicesChanged |= analyticsDevices.remove(event.getSerial());
          }
          break;
      }
    }

    // When nothing changed, or there are no subscriptions, no snapshot is built; otherwise every
    // subscription receives the same immutable copy.
    if (analyticsDevicesChanged && !subscriptions.isEmpty()) {
      final ImmutableList<DeviceSerial> analyticsDeviceList =
          CollectionUtils.toImmutableList(analyticsDevices);

      for (SnmpBandwidthSubscription subscription : subscriptions) {
        subscription.updateDevices(analyticsDeviceList);
      }
    }
  }

  private void handleDataSourceEvent(AnalyticsDataSourceEvent analyticsDataSourceEvent) {
    ValidationUtils.checkNull(analyticsDataSourceEvent);

    final ImmutableList<EntityTag> interfaceEntityTags =
        analyticsDataSourceEvent.getInterfaceEntityTags();

    // Objects.equals handles the null initial value and skips updates when an event repeats an
    // equal tag list.
    if (!Objects.equals(this.interfaceEntityTags, interfaceEntityTags)) {
      this.interfaceEntityTags = interfaceEntityTags;

      for (SnmpBandwidthSubscription subscription : subscriptions) {
        subscription.updateInterfaceEntityTags(interfaceEntityTags);
      }
    }
  }

  /**
   * Each request adds a new listener and subscription pair without replacing earlier ones; a
   * StatusException from reading start_time or page_size is reported to the context, and in that
   * case nothing is added.
   */
  private void handleBandwidthSubscriptionRequest(BandwidthRequest request) {
    ValidationUtils.checkNull(request);
    try {
      final long startTimeMillis = extractStartTimeMillis(request);
      final int pageSize = extractPageSize(request);

      final ForwardingSnmpBandwidthListener listener =
          new ForwardingSnmpBandwidthListener(pageSize);
      forwardingListeners.add(listener);

      final SnmpBandwidthSubscription subscription =
          snmpBandwidthSource.subscribe(
              new SnmpBandwidthSubscriptionRequest(
                  listener,
                  CollectionUtils.toImmutableList(analyticsDevices),
                  interfaceEntityTags,
                  startTimeMillis));

      subscriptions.add(subscription);
    } catch (StatusException se) {
      context.onUnhandledError(se);
    }
  }

  /**
   * Readiness check and write happen under one lock so another sender cannot fill the buffer
   * between them; false tells the caller to wait.
   */
  private boolean trySendBandwidthResponse(BandwidthResponse message) {
    ValidationUtils.checkNull(message);
    synchronized (bandwidthResponseObserverLock) {
      if (bandwidthResponseObserver.isReady()) {
        bandwidthResponseObserver.onNext(message);
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Installed as the on-ready handler, so it runs on the executor whenever the stream becomes
   * writable.
   */
  private void retrySendBandwidthResponse() {
    for (ForwardingSnmpBandwidthListener forwardingListener : forwardingListeners) {
      forwardingListener.retrySendBandwidthResponse();
    }
  }

  private static InterfaceBandwidthRecord toProtobuf(BandwidthRecord record) {
    ValidationUtils.checkNull(record);
    final Timestamp timeStamp = TimestampUtils.toTimestamp(record.getTimestampMillis());
    final String deviceSerial = record.getDeviceSerial();
    final int interfaceIndex = record.getInterfaceIndex();
    final float inBandwidthBps = record.getInputBandwidthBitRate();
    final float outBandwidthBps = record.getOutputBandwidthBitRate();
    return InterfaceBandwidthRecord.newBuilder()
        .setTimestamp(timeStamp)
        .setDeviceSerial(deviceSerial)
        .setInterfaceIndex(interfaceIndex)
        .setInputBandwidthBps(inBandwidthBps)
        .setOutputBandwidthBps(outBandwidthBps)
        .build();
  }

  /**
   * An absent start_time is passed as null and GrpcExtractors decides how that is handled; the
   * result is epoch milliseconds.
   */
  private static long extractStartTimeMillis(BandwidthRequest request) throws StatusException {
    ValidationUtils.checkNull(request);
    final Instant startTime =
        GrpcExtractors.extractInstant(
            FieldPath.forName("start_time"),
            !request.hasStartTime() ? null : request.getStartTime());
    return startTime.toEpochMilli();
  }

  private static int extractPageSize(BandwidthRequest request) throws StatusException {
    return GrpcExtractors.extractPageSize(
        request.getPageSize(), DEFAULT_PAGE_SIZE, MAXIMUM_PAGE_SIZE);
  }

  /**
   * Splits each source event into pages of at most pageSize records and forwards them, keeping a
   * sticky "more historical data" flag across events.
   */
  private class ForwardingSnmpBandwidthListener implements SnmpBandwidthListener {

    private final int pageSize;
    /**
     * Starts true and only ever turns false, so once an event reports no further history, every
     * later page reports false too.
     */
    private boolean hasMoreHistoricalData = true;
    /**
     * Volatile because cancel sets it outside the monitor and the send loop and snmpBandwidthEvent
     * must see it.
     */
    private volatile boolean cancelled;

    public ForwardingSnmpBandwidthListener(int pageSize) {
      this.pageSize = pageSize;
    }

    @Override
    public void snmpBandwidthEvent(SnmpBandwidthEvent event) {
      ValidationUtils.checkNull(event);

      if (!cancelled) {
        final ImmutableList<BandwidthRecord> records = event.getBandwidthRecords();
        // An event that fits in one page is sent unchanged with its own flag; the sticky flag is
        // updated afterwards for later events.
        if (records.size() <= pageSize) {
          sendBandwidthEventBlocking(event);
          if (hasMoreHistoricalData && !event.isHasMoreHistoricalData()) {
            hasMoreHistoricalData = false;
          }
        } else {
          // With 95 records and pageSize 40, pages are [0,40), [40,80) and [80,95); if the event
          // reports no more history, only the last page carries false while the first two still
          // say true.
          for (int pageStart = 0; pageStart < records.size(); pageStart += pageSize) {
            final int pageEnd = Math.min(pageStart + pageSize, records.size());
            if (hasMoreHistoricalData
                && !event.isHasMoreHistoricalData()
                && (pageEnd == records.size())) {
              hasMoreHistoricalData = false;
            }
            final ImmutableList<BandwidthRecord> pageRecords = records.subList(pageStart, pageEnd);
            sendBandwidthEventBlocking(new SnmpBandwidthEvent(pageRecords, hasMoreHistoricalData));
          }
        }
      }
    }

    private void sendBandwidthEventBlocking(SnmpBandwidthEvent event) {
      ValidationUtils.checkNull(event);

      // Built once before the wait loop so each retry resends the same message.
      final BandwidthResponse message =
          BandwidthResponse.newBuilder()
              .addAllBandwidthRecords(
                  event.getBandwidthRecords().stream()
                      .map(SnmpDataSubscriptionManagerServiceControllerV1::toProtobuf)
                      .collect(Collectors.toList()))
              .setHasMoreHistoricalData(event.isHasMoreHistoricalData())
              .build();

      // Waits on this listener's own monitor until the message is written or the listener is
      // cancelled; a cancelled listener drops the message.
      synchronized (this) {
        while (!cancelled
            && !SnmpDataSubscriptionManagerServiceControllerV1.this.trySendBandwidthResponse(
                message)) {
          ThreadUtils.waitUninterruptibly(this);
        }
      }
    }

    /**
     * notifyAll must hold this monitor; it wakes the loop in sendBandwidthEventBlocking to try
     * trySendBandwidthResponse again.
     */
    public void retrySendBandwidthResponse() {
      synchronized (this) {
        notifyAll();
      }
    }

    public void cancel() {
      // Set before notifying so the woken loop sees it and exits instead of waiting again.
      cancelled = true;
      synchronized (this) {
        notifyAll();
      }
    }
  }

  /**
   * Both single and bulk config callbacks are turned into one collection so
   * handleDeviceConfigEvents holds all the device logic.
   */
  private class ConfigListener extends SdfConfigAdapter implements SdfConfigListener {

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
      ValidationUtils.checkNull(event);
      final List<DeviceConfigEvent> events = Collections.singletonList(event);
      handleDeviceConfigEvents(events);
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent bulkEvent) {
      ValidationUtils.checkNull(bulkEvent);
      handleDeviceConfigEvents(bulkEvent.getSingleDeviceConfigEvents());
    }
  }

  /**
   * Forwards data-source events to handleDataSourceEvent, which updates the tags and the
   * subscriptions.
   */
  private class DataSourceListener implements AnalyticsDataSourceListener {

    @Override
    public void analyticsDataSourceEvent(AnalyticsDataSourceEvent analyticsDataSourceEvent) {
      ValidationUtils.checkNull(analyticsDataSourceEvent);
      handleDataSourceEvent(analyticsDataSourceEvent);
    }
  }
}
