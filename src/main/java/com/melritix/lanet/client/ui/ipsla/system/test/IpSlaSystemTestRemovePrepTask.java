/*
 * Prepares the removal of IP SLA system tests by grouping every configured test status by device
 * serial and then building, for each device, a removal configuration plus a status holding its
 * load and validation errors. call() does the per-device work on a pool of five threads and waits
 * on a latch that is counted down once per device. Results go into a map whose keys are
 * pre-ordered by sorted device id, fractional progress goes to progress listeners, and each
 * finished device goes to device-configured listeners. cancel() sets a flag that each device task
 * checks when it starts, and call() clears that flag on entry.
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.util.DeviceIdComparator;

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

/**
 * The result maps each device serial to its removal configuration and removal status, in sorted
 * device order; a device whose task never ran keeps a null value.
 */
public class IpSlaSystemTestRemovePrepTask
        implements Cancellable<Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>>>, Progressor {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final List<IpSlaSystemTest> systemTests;
    /**
     * Shared between cancel() callers and the worker threads, which read it when each device task
     * starts.
     */
    private AtomicBoolean canceled = new AtomicBoolean();

    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds completed devices divided by total devices, so it runs from 0.0 to 1.0; volatile so
     * getProgress() on another thread sees the latest worker write.
     */
    private volatile double progress = 0.0;

    /**
     * Each event pairs a device serial with its removal status, or with null when that status has
     * no errors.
     */
    private final List<ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>>> updateListeners = new CopyOnWriteArrayList<>();

    public IpSlaSystemTestRemovePrepTask(ClientServices services, List<IpSlaSystemTest> systemTests) {
        this.services = services;
        this.systemTests = systemTests;
    }

    @Override
    public void cancel() {
        canceled.set(true);
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    @Override
    public Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> call() throws Exception {
        // Clearing here means a cancel() issued before call() starts is discarded.
        canceled.set(false);
        // Insertion order follows first sight of each serial; for example, two system tests that
        // both touch device A and one that touches B give A a list of two statuses and B a list of
        // one.
        Map<DeviceSerial, List<IpSlaDeviceConfigurationStatus>> deviceConfigStatusMap = new LinkedHashMap<>();
        for (final IpSlaSystemTest systemTest : this.systemTests) {
            // Group the configured tests of the system test by device
            for (IpSlaDeviceConfigurationStatus deviceConfigStatus : systemTest.getConfiguredTests().values()) {
                DeviceSerial deviceSerial = deviceConfigStatus.getDeviceSerial();
                List<IpSlaDeviceConfigurationStatus> deviceConfigStatusList = deviceConfigStatusMap.get(deviceSerial);
                if (deviceConfigStatusList == null) {
                    deviceConfigStatusList = new ArrayList<>();
                    deviceConfigStatusMap.put(deviceSerial, deviceConfigStatusList);
                }
                deviceConfigStatusList.add(deviceConfigStatus);
            }
        }

        // Each finished device adds 1/total to progress, so with 4 devices the steps are 0.25,
        // 0.5, 0.75, 1.0; with no devices the latch starts at zero and no division happens.
        final double totalOperations = deviceConfigStatusMap.keySet().size();
        final AtomicInteger completedOperations = new AtomicInteger();

        final ConfigModelCache configModelCache = this.services.getConfigModelCache();

        Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> deviceConfigureMap = new LinkedHashMap<>();

        // Sort the device serial numbers by name for pretty UI
        List<DeviceId> deviceIdList = IpSlaSystemTestUiUtils.getDeviceIdList(this.services, deviceConfigStatusMap.keySet());
        ClientPreferences clientPreferences = this.services.getClientPreferences();
        Collections.sort(deviceIdList, new DeviceIdComparator(clientPreferences.getUseDeviceNamePreference()));
        for (DeviceId deviceId : deviceIdList) {
            deviceConfigureMap.put(deviceId.getDeviceSerial(), null);
        }

        ThreadManager threadManager = this.services.getThreadManager();
        // At most five devices are prepared at once; the remaining tasks wait in the executor's
        // queue.
        ExecutorService executor = threadManager.createFixedExecutorService(5, "IP SLA System Test Removal Preparation");
        try {
            // One count per device, matching the number of tasks submitted below.
            final CountDownLatch latch = new CountDownLatch(deviceConfigStatusMap.size());
            for (final Map.Entry<DeviceSerial, List<IpSlaDeviceConfigurationStatus>> entry : deviceConfigStatusMap.entrySet()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked only as a task starts, so a task past this point
                        // runs to the end. Draining the whole latch lets await() in call() return
                        // at once, and devices whose tasks never ran keep null values in the
                        // result.
                        if (canceled.get()) {
                            while (latch.getCount() > 0) {
                                latch.countDown();
                            }
                            return;
                        }

                        //----------------------------------------------------
                        // Retrieve data about the device from the model cache
                        //----------------------------------------------------
                        DeviceSerial deviceSerial = entry.getKey();
                        List<IpSlaDeviceConfigurationStatus> deviceConfigStatusList = entry.getValue();

                        // A cache load failure does not stop the device; it is recorded as the
                        // device error and the removal configuration is still built.
                        Throwable deviceError = null;
                        try {
                            // Retrieve data from the model cache
                            configModelCache.loadValue(deviceSerial);
                        } catch (Exception e) {
                            deviceError = e;
                        }

                        List<IpSlaGroupSchedule> groupScheduleList = new ArrayList<>();
                        boolean isResponder = false;
                        // Only statuses that carry a group schedule count, and the responder flag
                        // is ORed across them, so one responder status among three makes the
                        // device a responder.
                        for (IpSlaDeviceConfigurationStatus deviceConfigStatus : deviceConfigStatusList) {
                            if (deviceConfigStatus.getGroupSchedule() != null) {
                                isResponder = isResponder || deviceConfigStatus.isResponder();
                                groupScheduleList.add(deviceConfigStatus.getGroupSchedule());
                            }
                        }

                        //----------------------------------------------------
                        // Build the removal configuration and collect the
                        // validation errors for the device
                        //----------------------------------------------------
                        try {
                        // The first element of the pair is the removal configuration, and the
                        // second is the list of validation errors that goes into the status.
                        Pair<IpSlaConfigure, List<Throwable>> configurePair = IpSlaSystemTestUiUtils.getIpSlaConfigureRemovalAndValidationErrors(entry.getValue(), services);
                        IpSlaDeviceConfigRemovalStatus newDeviceConfigRemovalStatus = new IpSlaDeviceConfigRemovalStatus(deviceSerial, groupScheduleList, isResponder, deviceError, configurePair.getSecond(), null);
                        Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus> removalPair = ImmutablePair.makePair(configurePair.getFirst(), newDeviceConfigRemovalStatus);

                        //----------------------------------------------------
                        // Update progress and notify listeners
                        //----------------------------------------------------
                        completedOperations.addAndGet(1);
                        setProgress(completedOperations.doubleValue() / totalOperations);
                        LOGGER.debug("Completed Operations: {}, Total Operations: {}", completedOperations, Double.valueOf(totalOperations));
                        // The listener event fires before the map entry is written, and it carries
                        // the status only when it has errors, otherwise null.
                        fireDeviceConfiguredEvent(ImmutablePair.makePair(deviceSerial, newDeviceConfigRemovalStatus.hasErrors() ? newDeviceConfigRemovalStatus : null));
                        deviceConfigureMap.put(deviceSerial, removalPair);
                        // Count down only after the result is stored, so everything counted is in
                        // the map when await returns, unless the run was cancelled. A failure is
                        // stored as the device's validation error, with no removal configuration.
                        } catch (RuntimeException e) {
                            // This path neither advances progress nor fires a device event, so
                            // progress stays below 1.0 whenever any device fails here.
                            LOGGER.error("", e);
                            deviceConfigureMap.put(deviceSerial, ImmutablePair.makePair(null, new IpSlaDeviceConfigRemovalStatus(deviceSerial, groupScheduleList, isResponder, deviceError, Collections.<Throwable>singletonList(e), null)));
                        } finally {
                            latch.countDown();
                        }
                    }
                };
                executor.submit(runnable);
            }

            // Wait for all device tasks to complete
            latch.await();
        } catch (Exception e) {
            // Reached when the latch wait or a task submission throws; the map is returned as
            // filled so far, with null values for unfinished devices.
            LOGGER.error("", e);
            return deviceConfigureMap;
        } finally {
            // shutdown() accepts no new tasks, but tasks already submitted still run.
            executor.shutdown();
        }

        return deviceConfigureMap;
    }

    public double getProgress() {
        return this.progress;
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
     * Workers call this, so listeners run on the pool threads; a new event is built for each
     * listener.
     */
    public void setProgress(double progress) {
        this.progress = progress;
        // Fire Progress Event
        for (ProgressListener listener : progressListeners) {
            ProgressEvent progressEvent = new ProgressEvent(this, progress);
            listener.progressChanged(progressEvent);
        }
    }

    //--------------------------------------------------------------------------
    // Device Configured Listener
    //--------------------------------------------------------------------------
    public void addDeviceConfiguredListener(ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>> listener) {
        ValidationUtils.checkNull(listener);
        updateListeners.add(listener);
    }

    public boolean removeDeviceConfiguredListener(ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>> listener) {
        ValidationUtils.checkNull(listener);
        // Returns whether the listener was registered.
        return updateListeners.remove(listener);
    }

    private void fireDeviceConfiguredEvent(Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus> deviceConfigStatusPair) {
        // Listeners run on the calling worker thread in registration order; the copy-on-write list
        // lets listeners be added or removed while this loop runs.
        for (ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>> listener : updateListeners) {
            listener.valueUpdated(deviceConfigStatusPair);
        }
    }
}
