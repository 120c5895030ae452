/*
 * Reloads config models for a set of devices through a ConfigModelCache and waits until each
 * device has reported back, either behind a progress window or as a bare task. call registers this
 * object as a cache listener, asks the cache to reload each device, then blocks on a latch. Cache
 * events arriving in configModelCacheEvents record loaded or failed devices, publish progress and
 * count the latch down once per device. cancel drains the latch so call returns early. The result
 * pairs the cancelled flag with the map of models loaded so far.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.progress.ProgressEvent;
import com.melritix.commons.concurrent.progress.ProgressListener;
import com.melritix.commons.concurrent.progress.TaskProgressCancellable;
import com.melritix.commons.ui.ProgressWindow;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigModelsLoader extends TaskProgressCancellable<ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>>>
		implements ConfigModelCacheListener {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Working copy of the requested serials; its size is the progress total, and membership
	 * decides which cache events count.
	 */
	private List<DeviceSerial> devicesToLoad;
	private List<DeviceSerial> failedDevices;
	private Map<DeviceSerial, ConfigModel> loadedDevices;
	private ConfigModelCache cache;
	/**
	 * Set only once every requested device has a loaded model; failures leave it false.
	 */
	private boolean isDone;
	private boolean wasCancelled;
	private final CountDownLatch latch;
	/**
	 * Devices that have already counted the latch down, so repeat events for a device don't
	 * release it twice.
	 */
	private final Set<DeviceSerial> reportedDevices = new HashSet<>();

	private ConfigModelsLoader(Collection<DeviceSerial> devicesToLoad, ConfigModelCache cache) {
		this.cache = cache;
		this.devicesToLoad = new ArrayList<DeviceSerial>(devicesToLoad);
		this.loadedDevices = new HashMap<>();
		this.failedDevices = new ArrayList<>();
		this.isDone = false;
		this.wasCancelled = false;
		// One count per device; the first cache event for a listed device counts down once,
		// repeats do not. An empty collection makes call return at once with an empty map.
		this.latch = new CountDownLatch(new HashSet<>(devicesToLoad).size());
	}

	/**
	 * Runs the loader behind a document-modal progress window whose note follows progress events.
	 * Returns null if setup or the run throws.
	 */
	public static ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>> showProgressWindow(
			Collection<DeviceSerial> devicesToLoad, ConfigModelCache configModelCache, SdfConfigManager configManager,
			Window parent, String msg, boolean allowCancellation) {
		try {

			String note = getNote(devicesToLoad, configManager);
			// Passed to UiUtils with the cancel flag; true only for two or more devices.
			final boolean multiDevices = devicesToLoad.size() > 1 ? true : false;
			final ProgressWindow progressWindow = new ProgressWindow(parent, msg, note,
					Dialog.ModalityType.DOCUMENT_MODAL);

			ProgressListener progressListener = new ProgressListener() {

				@Override
				public void progressChanged(final ProgressEvent event) {
					// Progress events arrive on the thread that delivers cache events, so window
					// updates are moved onto the Swing event thread. The two messages carry the
					// done and total counts from updateProgress, giving for example "Loaded 3 of 4
					// devices".
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							progressWindow.setProgress(event.getProgress());
							String completedNum = event.getFirstMessage();
							String totalNum = event.getSecondMessage();
							progressWindow.setNote("Loaded " + completedNum + " of " + totalNum + " devices");
						}
					});
				}
			};

			return UiUtils.runWithProgressWindowAndListener(
					new ConfigModelsLoader(devicesToLoad, configModelCache), progressWindow, progressListener, msg,
					allowCancellation, multiDevices);
		} catch (Exception e) {
			LOGGER.error("Unable to load config models...", e);
			return null;
		}
	}

	/**
	 * Builds the task without a window, for callers that run it themselves.
	 */
	public static ConfigModelsLoader getConfigModelsLoaderTask(Collection<DeviceSerial> devicesToLoad,
			ConfigModelCache configModelCache) {
		return new ConfigModelsLoader(devicesToLoad, configModelCache);
	}

	/**
	 * With one device whose info is known, the note is its system name. In every other case,
	 * including zero devices or unknown info, it is the count text such as "Loading 5 devices".
	 */
	private static String getNote(Collection<DeviceSerial> devicesToLoad, SdfConfigManager configManager) {
		String note = "Loading " + devicesToLoad.size() + " devices";
		final boolean multiDevices = devicesToLoad.size() > 1 ? true : false;
		if (!multiDevices) {
			String deviceName = null;
			for (DeviceSerial serial : devicesToLoad) {
				DeviceInfo info = configManager.getDeviceInfo(serial);
				if (info != null) {
					deviceName = info.getSystemName();
					break;
				}
			}
			if (deviceName != null) {
				note = deviceName;
			}
			return note;
		}
		return note;
	}
	
	@Override
	public ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>> call() {

		// The listener is added before any reload so that events from a fast reload are not
		// missed.
		cache.addConfigModelCacheListener(this);

		LOGGER.debug("Reloading {} config models is done!", () -> devicesToLoad.size());
		for (DeviceSerial serial : devicesToLoad) {
			cache.reloadCachedValue(serial);
		}

		try {
			// Returns once every distinct device has sent an event of any type, or once cancel
			// drains the count.
			latch.await();
			cache.removeConfigModelCacheListener(this);
			return new ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>>(wasCancelled, loadedDevices);
		} catch (InterruptedException e) {
			cache.removeConfigModelCacheListener(this);
			// Restores the interrupt flag for callers up the stack, and null tells them there is
			// no result.
			Thread.currentThread().interrupt();
			return null;
		}

	}

	@Override
	public void cancel() {
		// Setting the flag before draining makes the pair returned by call report true, along with
		// whatever models had arrived.
		wasCancelled = true;
		cache.removeConfigModelCacheListener(this);
		while (latch.getCount() > 0) {
			latch.countDown();
		}
	}

	public boolean isDone() {
		return isDone;
	}

	private boolean internalIsDone() {
		// Counts only successful loads against the request: 3 loaded of 4 gives false even when
		// the fourth failed.
		return loadedDevices.keySet().size() == devicesToLoad.size();
	}

	public Map<DeviceSerial, ConfigModel> getLoadedConfigModels() {
		return loadedDevices;
	}

	private void updateProgress() {
		// Loaded plus failed over total: 2 loaded and 1 failed out of 4 gives 0.75, with messages
		// "3" and "4". This runs only for listed devices, so an empty list never divides by zero.
		double progress = (((loadedDevices.size()) + failedDevices.size()) * 1.0f) / devicesToLoad.size();
		setProgress(progress, "" + (loadedDevices.size() + failedDevices.size()), "" + devicesToLoad.size());
	}

	private boolean isValidDevice(DeviceSerial serial) {
		return devicesToLoad.contains(serial);
	}

	@Override
	public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {

		for (ConfigModelCacheEvent event : events) {
			DeviceSerial ds = event.getDeviceSerial();
			ConfigModel cm = event.getConfigModel();

			if (isValidDevice(ds)) {
				switch (event.getType()) {

				case LOADED_CHANGED:
				case LOADED_UNCHANGED:
					// The first model received wins; later events for the same device are ignored,
					// and so are events without a model.
					if (!loadedDevices.keySet().contains(ds) && cm != null) {
						LOGGER.debug("{} config model updated", () -> ds.getSerialString());
						loadedDevices.put(ds, cm);
					}
					break;

				case LOAD_FAILED:
					// A device that has already loaded is not marked failed by a later failure.
					if (!loadedDevices.keySet().contains(ds)) {
						LOGGER.debug("{} config model failed to load", () -> ds.getSerialString());
						failedDevices.add(ds);
					}
					break;
				default:
					break;
				}

				// Progress and the latch update on every event for a listed device, whatever its
				// type.
				updateProgress();
				if (reportedDevices.add(ds)) {
					latch.countDown();
				}

				// Once every device has loaded, the listener removes itself.
				if (this.internalIsDone()) {
					LOGGER.debug("loading config models is done!");
					isDone = true;
					cache.removeConfigModelCacheListener(this);
				}
			}
		}
	}
}
