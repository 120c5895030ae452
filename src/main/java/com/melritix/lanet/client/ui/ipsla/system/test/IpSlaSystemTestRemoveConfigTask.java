/*
 * Applies a caller-supplied removal configuration to each device on a pool of five threads and
 * returns each device's configure and removal status keyed by serial. Every device, including a
 * skipped one, goes through the pool. A runnable skips its device when the task is canceled, when
 * its configure is null or has no valid change, or when its status is null or carries a device
 * error. Each runnable records a result and notifies listeners. Then, in a finally block, it
 * advances progress and counts down the latch that call() waits on.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.concurrent.progress.ProgressEvent;
import com.melritix.commons.concurrent.progress.ProgressListener;
import com.melritix.commons.concurrent.progress.Progressor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.DeviceConfigurationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaSystemTestRemoveConfigTask
		implements Cancellable<Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>>>, Progressor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Cleared at the start of call(), so only a cancel issued during a run has effect, and only
	 * for devices whose runnable has not yet checked it.
	 */
	private AtomicBoolean canceled = new AtomicBoolean();
	private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
	private volatile double progress = 0;

	/**
	 * Events pair the device's map key with its removal status; a null status marks a device
	 * skipped because of cancellation.
	 */
	private final List<ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>>> updateListeners = new CopyOnWriteArrayList<>();

	private final ClientServices services;
	private final Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> deviceConfigureMap;

	/**
	 * Both arguments must be non-null; the map is stored as given and iterated in its own order on
	 * each call.
	 */
	public IpSlaSystemTestRemoveConfigTask(ClientServices services,
										   Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> deviceConfigureMap) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(deviceConfigureMap);
		this.services = services;
		this.deviceConfigureMap = deviceConfigureMap;
	}

	@Override
	public void cancel() {
		canceled.set(true);
	}

	public boolean isCanceled() {
		return canceled.get();
	}

	/**
	 * A null status counts as not configurable, as does one carrying a device error.
	 */
	private boolean shouldConfigure(DeviceConfigurationStatus configurationStatus) {
		return (configurationStatus != null) && (configurationStatus.getDeviceError() == null);
	}

	@Override
	public Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> call() throws Exception {

		canceled.set(false);

		// Synchronized because workers put concurrently; entries appear in completion order.
		Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> result = Collections.synchronizedMap(new LinkedHashMap<>());

		// A double so progress divides fractionally: with 2 devices, progress goes to 0.5 and then
		// 1.0.
		double totalTasks = deviceConfigureMap.size();
		AtomicInteger completedTasks = new AtomicInteger();
		ThreadManager threadManager = services.getThreadManager();
		ExecutorService executor = threadManager.createFixedExecutorService(5, "IP SLA System Test Removal Configuration");
		try {
			CountDownLatch latch = new CountDownLatch(deviceConfigureMap.size());
			for (final Map.Entry<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> entry : deviceConfigureMap.entrySet()) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							IpSlaDeviceConfigRemovalStatus deviceConfigStatus = entry.getValue().getSecond();
							IpSlaConfigure ipSlaConfigure = entry.getValue().getFirst();
							// Skipped devices keep their original configure and status in the
							// result; their event status is null only when canceled.
							if (canceled.get() || (ipSlaConfigure == null) || !ipSlaConfigure.hasValidChange() || !shouldConfigure(deviceConfigStatus)) {
								result.put(deviceConfigStatus.getDeviceSerial(), ImmutablePair.makePair(ipSlaConfigure, deviceConfigStatus));
								fireDeviceConfiguredEvent(
										ImmutablePair.makePair(entry.getKey(), canceled.get() ? null : deviceConfigStatus));
								// Returning still runs the finally block, so progress and the
								// latch advance for skipped devices too.
								return;
							}

							IpSlaSystemTestDeviceConfigurationTask deviceConfigTask =
									new IpSlaSystemTestDeviceConfigurationTask(services, ipSlaConfigure);
							List<Throwable> configurationErrors;
							// An exception from the device task becomes a single-element error
							// list, recorded like any other configuration error.
							try {
								configurationErrors = deviceConfigTask.call();
							} catch (Exception e) {
								configurationErrors = new ArrayList<>();
								configurationErrors.add(e);
							}
							// Rebuilds the removal status with the configuration errors, keeping
							// every other field unchanged.
							deviceConfigStatus = new IpSlaDeviceConfigRemovalStatus(deviceConfigStatus.getDeviceSerial(),
									deviceConfigStatus.getGroupSchedules(), deviceConfigStatus.isResponder(),
									deviceConfigStatus.getDeviceError(), deviceConfigStatus.getValidationErrors(),
									configurationErrors);

							result.put(deviceConfigStatus.getDeviceSerial(), ImmutablePair.makePair(ipSlaConfigure, deviceConfigStatus));
							fireDeviceConfiguredEvent(
									ImmutablePair.makePair(entry.getKey(), deviceConfigStatus));
						} finally {
							// In finally so the latch always reaches zero and await in call()
							// returns.
							completedTasks.addAndGet(1);
							setProgress(completedTasks.doubleValue() / totalTasks);
							latch.countDown();
						}
					}
				};
				executor.submit(runnable);
			}
			// Any exception, including interruption of await, is logged and the partly filled
			// result is returned.
			latch.await();
		} catch (Exception e) {
			LOGGER.error("", e);
		} finally {
			executor.shutdown();
		}

		return result;
	}

	public double getProgress() {
		return progress;
	}

	/**
	 * Called from worker threads, so listeners are notified there, each with a new event.
	 */
	public void setProgress(double progress) {
		this.progress = progress;
		for (ProgressListener listener : progressListeners) {
			ProgressEvent progressEvent = new ProgressEvent(this, progress);
			listener.progressChanged(progressEvent);
		}
	}

	public void addProgressListener(ProgressListener progressListener) {
		ValidationUtils.checkNull(progressListener);
		progressListeners.add(progressListener);
	}

	public void removeProgressListener(ProgressListener progressListener) {
		ValidationUtils.checkNull(progressListener);
		progressListeners.remove(progressListener);
	}

	public void addDeviceConfiguredListener(ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>> listener) {
		ValidationUtils.checkNull(listener);
		updateListeners.add(listener);
	}

	public boolean removeDeviceConfiguredListener(ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>> listener) {
		ValidationUtils.checkNull(listener);
		return updateListeners.remove(listener);
	}

	private void fireDeviceConfiguredEvent(Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus> deviceConfigStatusPair) {
		for (ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>> listener : updateListeners) {
			listener.valueUpdated(deviceConfigStatusPair);
		}
	}

}
