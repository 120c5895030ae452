/*
 * Configures IP SLA on every device in a map built from an old and a new system test, using a pool
 * of five worker threads, and returns each device's configure object and final status keyed by
 * serial. call() submits one runnable per device that is not canceled and has no device error, and
 * handles every other device inline on the calling thread. A latch counted down once per device
 * makes call() wait until all devices have finished. Each finished device advances the shared
 * progress and notifies device-configured listeners. When configuration fails with errors outside
 * the inaccessible-device exception classes, a removal configuration derived from the old and new
 * tests is applied to revert the device.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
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
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaSystemTestDevicesConfigurationTask
		implements Cancellable<Map<DeviceSerial, Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>>>, Progressor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read by the submitting thread and by workers; call() clears it at the start, so a cancel
	 * issued before call() has no effect, and a cancel during a run only affects devices not yet
	 * started.
	 */
	private AtomicBoolean canceled = new AtomicBoolean();
	private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because worker threads write it while other threads read it through getProgress.
	 */
	private volatile double progress = 0;

	/**
	 * Copy-on-write so listeners can be added or removed while workers iterate; listeners run on
	 * worker threads for submitted devices and on the calling thread for inline ones.
	 */
	private final List<ValueUpdateListener<Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus>>> updateListeners = new CopyOnWriteArrayList<>();

	private final ClientServices services;
	private final IpSlaSystemTest oldSystemTest;
	private final IpSlaSystemTest newSystemTest;

	/**
	 * Only services is checked; either system test may be null, and the revert lookup below
	 * tolerates a null test.
	 */
	public IpSlaSystemTestDevicesConfigurationTask(ClientServices services,
												   IpSlaSystemTest oldSystemTest, IpSlaSystemTest newSystemTest) {
		ValidationUtils.checkNull(services);
		this.services = services;
		this.oldSystemTest = oldSystemTest;
		this.newSystemTest = newSystemTest;
	}

	@Override
	public void cancel() {
		canceled.set(true);
	}

	public boolean isCanceled() {
		return canceled.get();
	}

	/**
	 * A device is sent to a worker only while the task is not canceled and its status carries no
	 * device error.
	 */
	private boolean shouldConfigure(IpSlaDeviceConfigurationStatus configurationStatus) {
		return !canceled.get() && (configurationStatus.getDeviceError() == null);
	}

	/**
	 * Collects distinct runtime classes for the overlap test with the inaccessible-device classes;
	 * for example, two IOExceptions and a TimeoutException give a set of two, and null or empty
	 * input gives an empty set.
	 */
	private Set<Class<?>> getConfigurationErrorClasses(List<Throwable> configurationErrors) {
		if (configurationErrors == null || configurationErrors.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Class<?>> configurationErrorClasses = new HashSet<>();
		for (Throwable configurationError: configurationErrors) {
			configurationErrorClasses.add(configurationError.getClass());
		}
		return configurationErrorClasses;
	}

	@Override
	public Map<DeviceSerial, Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>> call() throws Exception {

		canceled.set(false);

		// Synchronized because workers put concurrently; insertion order is loop order for inline
		// devices but completion order for submitted ones.
		Map<DeviceSerial, Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>> result = Collections.synchronizedMap(new LinkedHashMap<>());

		Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigurationStatus>> configureMap = IpSlaSystemTestUiUtils.getIpSlaConfigureMap(oldSystemTest, newSystemTest, services);
		// Held as a double so progress divides fractionally: with 4 devices, the third completion
		// sets 0.75; an empty map gives a zero latch and no progress update.
		double totalTasks = configureMap.size();

		ThreadManager threadManager = services.getThreadManager();
		ExecutorService executor = threadManager.createFixedExecutorService(5, "IP SLA System Test Devices Configuration");
		AtomicInteger completedTasks = new AtomicInteger();
		try {
			// Each device counts down exactly once, either in the worker's finally or on the
			// inline path, so await returns only after all devices are done.
			CountDownLatch latch = new CountDownLatch(configureMap.size());
			for(final Map.Entry<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigurationStatus>> entry : configureMap.entrySet()) {

				// Holds the device's current status in a mutable box, because the anonymous
				// runnable can only capture effectively final locals yet must replace the status.
				MutableSingleton<IpSlaDeviceConfigurationStatus> deviceConfigStatusSingleton = new MutableSingleton<>(entry.getValue().getSecond());
				if (shouldConfigure(deviceConfigStatusSingleton.get())) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								IpSlaConfigure ipSlaConfigure = null;
								// Rechecked because cancel may arrive between submission and
								// execution; a canceled device then adds no result entry and fires
								// its event with a null configure and its original status.
								if (!canceled.get()) {
									ipSlaConfigure = entry.getValue().getFirst();
									IpSlaSystemTestDeviceConfigurationTask deviceConfigTask =
											new IpSlaSystemTestDeviceConfigurationTask(services, ipSlaConfigure);
									List<Throwable> configurationErrors;
									// An exception from the device task becomes a single-element
									// error list, so the status and revert logic handle both
									// failure forms alike.
									try {
										configurationErrors = deviceConfigTask.call();
									} catch (Exception e) {
										configurationErrors = new ArrayList<>();
										configurationErrors.add(e);
									}
									IpSlaDeviceConfigurationStatus deviceConfigStatus = deviceConfigStatusSingleton.get();
									// Rebuilds the status with the configuration errors, keeping
									// every other field unchanged.
									deviceConfigStatus = new IpSlaDeviceConfigurationStatus(
											deviceConfigStatus.getDeviceSerial(), deviceConfigStatus.getGroupSchedule(),
											deviceConfigStatus.isResponder(), deviceConfigStatus.isConfigured(),
											deviceConfigStatus.getDeviceError(), deviceConfigStatus.getValidationErrors(),
											configurationErrors);
									deviceConfigStatusSingleton.set(deviceConfigStatus);
									Set<Class<?>> configurationErrorClasses = getConfigurationErrorClasses(configurationErrors);
									// On configuration errors other than an inaccessible device, revert the device configuration
									if (!configurationErrors.isEmpty() &&
											!CollectionUtils.setIntersects(
													configurationErrorClasses,
													IpSlaSystemTestDeviceConfigurationTask.DEVICE_INACCESSIBLE_EXCEPTIONS)) {
										// Effectively final copy for the logging lambda, since
										// deviceConfigStatus is reassigned below.
										IpSlaDeviceConfigurationStatus deviceConfigStatusFinal = deviceConfigStatus;
										LOGGER.debug("Reverting IP SLA system test configuration for device {} due to configuration errors",
												() -> deviceConfigStatusFinal.getDeviceSerial().getSerialString());
										// The device's status in each test; either may be absent,
										// so the list passed on holds zero, one or two entries.
										IpSlaDeviceConfigurationStatus oldDeviceConfigStatus = (oldSystemTest != null) ?
												oldSystemTest.getConfiguredTests().get(entry.getKey()) : null;
										IpSlaDeviceConfigurationStatus newDeviceConfigStatus = (newSystemTest != null) ?
												newSystemTest.getConfiguredTests().get(entry.getKey()) : null;
										List<IpSlaDeviceConfigurationStatus> deviceConfigStatusList = new ArrayList<>();
										if (oldDeviceConfigStatus != null) {
											deviceConfigStatusList.add(oldDeviceConfigStatus);
										}
										if (newDeviceConfigStatus != null) {
											deviceConfigStatusList.add(newDeviceConfigStatus);
										}
										Pair<IpSlaConfigure, List<Throwable>> deviceConfigRemovalResult =
												IpSlaSystemTestUiUtils.getIpSlaConfigureRemovalAndValidationErrors(deviceConfigStatusList, services);
										// The removal is applied only when building it produced no
										// validation errors; the result then records the removal
										// configure instead of the original one.
										if (deviceConfigRemovalResult.getSecond().isEmpty()) {
											ipSlaConfigure = deviceConfigRemovalResult.getFirst();
											deviceConfigTask =
													new IpSlaSystemTestDeviceConfigurationTask(services, ipSlaConfigure);
											try {
												configurationErrors = deviceConfigTask.call();
											} catch (Exception e) {
												configurationErrors = new ArrayList<>();
												configurationErrors.add(e);
											}
											// Revert errors are appended to the status, which
											// already carries the first run's errors.
											deviceConfigStatus = deviceConfigStatus.copyWithAddedConfigurationErrors(configurationErrors);
											deviceConfigStatusSingleton.set(deviceConfigStatus);
										} else {
											// The removal's validation errors are added in place
											// to the status's existing list, and the original
											// configure stays in the result.
											deviceConfigStatus.getValidationErrors().addAll(deviceConfigRemovalResult.getSecond());
										}
									}
									result.put(deviceConfigStatus.getDeviceSerial(), ImmutablePair.makePair(ipSlaConfigure, deviceConfigStatus));
								}
								// Re-read from the box so the event carries the latest status, or
								// the original one when the device was canceled before starting.
								IpSlaDeviceConfigurationStatus deviceConfigStatus = deviceConfigStatusSingleton.get();
								fireDeviceConfiguredEvent(
										ImmutableTriple.makeTriple(deviceConfigStatus.getDeviceSerial(), ipSlaConfigure, deviceConfigStatus));
							} finally {
								// In finally so progress and the latch advance even if
								// configuration or a listener throws; otherwise await would never
								// return.
								completedTasks.addAndGet(1);
								setProgress(completedTasks.doubleValue() / totalTasks);
								LOGGER.debug(() -> "Completed Operations: " + completedTasks.get() + "  Total Operations: " + totalTasks);
								latch.countDown();
								LOGGER.debug(() -> "Count down latch remaining " + latch.getCount() + " out of " + configureMap.size());
							}
						}
					};
					executor.submit(runnable);
				} else {
					// Inline path for canceled devices or devices with a device error: the result
					// records the original configure and status unchanged.
					IpSlaDeviceConfigurationStatus deviceConfigStatus = deviceConfigStatusSingleton.get();
					result.put(deviceConfigStatus.getDeviceSerial(), ImmutablePair.makePair(entry.getValue().getFirst(), deviceConfigStatus));
					
					// Canceled devices fire with null configure and status, which lets listeners
					// tell cancellation apart from a device error.
					if (canceled.get()) {
						fireDeviceConfiguredEvent(ImmutableTriple.makeTriple(deviceConfigStatus.getDeviceSerial(), null, null));
					} else {
						fireDeviceConfiguredEvent(
								ImmutableTriple.makeTriple(deviceConfigStatus.getDeviceSerial(), entry.getValue().getFirst(), deviceConfigStatus));
					}

					completedTasks.addAndGet(1);
					setProgress(completedTasks.doubleValue() / totalTasks);
					LOGGER.debug(() -> "Completed Operations: " + completedTasks.get() + "  Total Operations: " + totalTasks);
					latch.countDown();
					LOGGER.debug(() -> "Count down latch remaining " + latch.getCount() + " out of " + configureMap.size());
				}
			}
			latch.await();
		} catch (Exception e) {
			LOGGER.error("", e);
		} finally {
			// shutdown does not stop queued tasks, so after an interruption, workers may keep
			// running and writing to the returned map.
			executor.shutdown();
		}

		return result;
	}

	public double getProgress() {
		return progress;
	}

	public void addProgressListener(ProgressListener progressListener) {
		ValidationUtils.checkNull(progressListener);
		progressListeners.add(progressListener);
	}

	public void removeProgressListener(ProgressListener progressListener) {
		ValidationUtils.checkNull(progressListener);
		progressListeners.remove(progressListener);
	}

	/**
	 * Notifies listeners on the calling thread, which is a worker thread for submitted devices,
	 * building a new event for each listener.
	 */
	public void setProgress(double progress) {
		this.progress = progress;
		for (ProgressListener listener : progressListeners) {
			ProgressEvent progressEvent = new ProgressEvent(this, progress);
			listener.progressChanged(progressEvent);
		}
	}

	public void addDeviceConfiguredListener(ValueUpdateListener<Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus>> listener) {
		ValidationUtils.checkNull(listener);
		updateListeners.add(listener);
	}

	public boolean removeDeviceConfiguredListener(ValueUpdateListener<Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus>> listener) {
		ValidationUtils.checkNull(listener);
		return updateListeners.remove(listener);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ValueUpdateListener<Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus>>> getDeviceConfiguredListeners() {
		return updateListeners;
	}

	private void fireDeviceConfiguredEvent(Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus> deviceConfigStatusTriple) {
		for (ValueUpdateListener<Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus>> listener : updateListeners) {
			listener.valueUpdated(deviceConfigStatusTriple);
		}
	}

}
