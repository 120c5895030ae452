/*
 * Tracks the highest device count seen on each day, keyed by date in the license's billing time
 * zone, stores those daily maxima in the config store under the current license number, and posts
 * them to the license server. Counts are seeded when the license is or becomes valid, raised on
 * each device-added event, and after a successful post reset to a single entry for today. Every
 * read and change of the map and of today's maximum happens under configLock. Store writes go to a
 * serial executor, so callers holding the lock do not wait on the store. Data under
 * mspLicenseDeviceCounts is moved to licenseDeviceCounts on first read.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.server.core.http.HttpClient2;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.core.Response;

import net.jcip.annotations.GuardedBy;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseDeviceCountManagerImpl extends SdfConfigAdapter
	implements LicenseDeviceCountManager, LicensePropertiesChangeListener {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Node name of the older layout; readDeviceCountsCache moves its contents under
	 * ALL_LICENSE_DEVICE_COUNTS.
	 */
	private static final String MSP_LICENSE_DEVICE_COUNTS = "mspLicenseDeviceCounts";
	private static final String LICENSE_NUMBER = "licenseNumber";
	private static final String MAX_DEVICES = "maxDevices";
	private static final String ALL_LICENSE_DEVICE_COUNTS = "licenseDeviceCounts";
	
	private final ReadWriteLock configLock = new ReentrantReadWriteLock();
	private final PropNodeStore configStore;
	
	private final ServerLicensePropertiesService licensePropertiesService;
	private final SdfConfigManager sdfConfigManager;
	private final SerialExecutor persistenceExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " Persistence Executor",
			Executors.newSingleThreadExecutor());

	/**
	 * Daily maximum device count per billing-zone date; reset after each successful post, so it
	 * holds today plus any days not yet reported.
	 */
	@GuardedBy("configLock")
	private final Map<LocalDate, Integer> maxDeviceCountMap = new HashMap<>();
	/**
	 * Highest count seen today; updateDeviceCount resets it to the live count when today's date
	 * has no entry in the map.
	 */
	@GuardedBy("configLock")
	private int todaysMaxDevices;

	private final InternetProxyManager proxyConfigManager;
	
	public LicenseDeviceCountManagerImpl(PropNodeStore configStore, SdfConfigManager sdfConfigManager,
										 ServerLicensePropertiesService licensePropertiesService,
										 InternetProxyManager proxyConfigManager) throws PropNodeStoreException{
		ValidationUtils.checkNull(configStore);
		ValidationUtils.checkNull(sdfConfigManager);
		ValidationUtils.checkNull(licensePropertiesService);
		ValidationUtils.checkNull(proxyConfigManager);

		this.configStore = configStore;
		this.licensePropertiesService = licensePropertiesService;
		this.sdfConfigManager = sdfConfigManager;
		this.proxyConfigManager = proxyConfigManager;

		// Seeded only for a valid license; otherwise licensePropertiesChanged seeds the cache when
		// the license becomes valid.
		if (licensePropertiesService.getMiscProperties().isLicenseValid()) {
			initDeviceCountCache();
		}

		licensePropertiesService.addListener(this);

	}
	
	private void initDeviceCountCache() throws PropNodeStoreException {
		configLock.writeLock().lock();

		try {
			// Starts from the live count; a larger stored value for today wins below, e.g. 8 live
			// devices and 11 stored gives 11.
			todaysMaxDevices = sdfConfigManager.getTotalDeviceCounts();
			// Replaces the map with stored counts when any exist for this license number; the
			// write lock held here is reentrant, so the nested lock taken inside
			// readDeviceCountsCache does not block.
			readDeviceCountsCache();

			// If no cache, max device count is equal to current device count
			if (!maxDeviceCountMap.isEmpty()) {
				Integer maxDevices = maxDeviceCountMap.get(getTodaysDate());
				if (maxDevices != null && maxDevices > todaysMaxDevices) {
					todaysMaxDevices = maxDevices;
				}
			}

			// Ensure an entry for today exists, as device counts are otherwise only updated when devices are added
			maxDeviceCountMap.put(getTodaysDate(), todaysMaxDevices);
			// Persisted asynchronously; the executor's task takes the read lock, so it writes only
			// after this method releases the write lock.
			writeConfigNoError();
			// Device-added events are listened to only once the cache is seeded;
			// licensePropertiesChanged removes the listener when the license becomes invalid.
			sdfConfigManager.addSdfConfigListener(this);
		} finally {
			configLock.writeLock().unlock();
		}
	}

	public boolean sendDeviceCountToSlm(String licenseKey, String token, String mac, String url) {
		// The write lock is held for the whole HTTP call, so device-added updates wait until the
		// post finishes and cannot add counts that the reset below would drop.
		configLock.writeLock().lock();
		try {
			JSONObject deviceCountsPostData = new JSONObject();
			JSONArray array = new JSONArray();
			// Each entry becomes an object with the ISO date string and its count; HashMap
			// iteration order means entries are not sorted by date.
			maxDeviceCountMap.forEach((date, deviceCount) -> array.put(new JSONObject().put("date", date.toString()).put("deviceCount", deviceCount)));
			deviceCountsPostData.put("key", licenseKey);
			deviceCountsPostData.put("mac", mac);
			deviceCountsPostData.put("data", array);

			HttpResponse response = executeSlmApi(deviceCountsPostData.toString(), token, url);
			// Any status other than 200 keeps the map, so unsent days go out again with the next
			// post; 403 is logged as an invalid license key.
			if(response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
				if (response.getStatusLine().getStatusCode() == Response.Status.FORBIDDEN.getStatusCode()) {
					LOGGER.warn("Failed to post License device usage data to SLM due to invalid license key");
					return false;
				}
				LOGGER.warn(response.getStatusLine().getReasonPhrase() + "Failed to post License device usage data to SLM: " + maxDeviceCountMap);
				return false;
			}

			// After a successful post the reported days are dropped and the map restarts with
			// today's live count.
			maxDeviceCountMap.clear();
			todaysMaxDevices = sdfConfigManager.getTotalDeviceCounts();
			maxDeviceCountMap.put(getTodaysDate(), todaysMaxDevices);
			writeConfigNoError();
			return true;
		} catch (Exception exp) {
			LOGGER.error("Failed to post License device usage data to SLM" + maxDeviceCountMap, exp);
			return false;
		} finally {
			configLock.writeLock().unlock();
		}
	}

	private HttpResponse executeSlmApi(String bodyString, String token, String url) throws Exception {
		// A new client is built for each call from the current proxy configuration, so a proxy
		// change applies to the next post.
		HttpClient client = new HttpClient2(proxyConfigManager.getConfiguration());
		HttpPost httpRequest = new HttpPost(url);
		StringEntity params = new StringEntity(bodyString);

		httpRequest.addHeader("content-type", "application/json");
		httpRequest.addHeader("Authorization", "Bearer " + token);
		httpRequest.setEntity(params);

		return client.execute(httpRequest);
	}
	
	private void readDeviceCountsCache() throws PropNodeStoreException {
		// Runs inside the store's perform callback; the older node takes precedence, is removed,
		// and its counts are rewritten under licenseDeviceCounts.
		configStore.perform(root -> {
			Map<LocalDate, Integer> localMaxDeviceCounts = new HashMap<>();
			boolean isMspLicensePropNode = false;

			if (root.hasChild(MSP_LICENSE_DEVICE_COUNTS)) {
				isMspLicensePropNode = true;
				PropNode licenseDeviceCountRootNode =  root.getChild(MSP_LICENSE_DEVICE_COUNTS);
				localMaxDeviceCounts = readDeviceCountsNode(licenseDeviceCountRootNode);
				// Remove the old node; the counts are rewritten under licenseDeviceCounts
				root.removeChild(MSP_LICENSE_DEVICE_COUNTS);
			}
			else if (root.hasChild(ALL_LICENSE_DEVICE_COUNTS)) {
				PropNode licenseDeviceCountRootNode =  root.getChild(ALL_LICENSE_DEVICE_COUNTS);
				localMaxDeviceCounts = readDeviceCountsNode(licenseDeviceCountRootNode);
			}
			// An empty result leaves the in-memory map as it was, so a missing node or one stored
			// for a different license number does not wipe it.
			if(!localMaxDeviceCounts.isEmpty()) {
				configLock.writeLock().lock();
				maxDeviceCountMap.clear();
				try {
					maxDeviceCountMap.putAll(localMaxDeviceCounts);
					if (isMspLicensePropNode) {
						writeDeviceCountsCache();
					}
				} finally {
					configLock.writeLock().unlock();
				}
			}
			return null;
		});
	}
	
	private void writeDeviceCountsCache() throws PropNodeStoreException {
		configStore.perform(root -> {
			configLock.readLock().lock();
			try {
				// Replaces the whole node, so dates no longer in the map are removed from the
				// store.
				PropNode licenseDeviceCountNode =  root.addOrReplaceChild(ALL_LICENSE_DEVICE_COUNTS);
				licenseDeviceCountNode.putString(LICENSE_NUMBER, licensePropertiesService.getMiscProperties().getLicenseNumber());

				// Each date becomes a child named by its ISO string and holding maxDevices;
				// readDeviceCountsNode parses these names back into dates.
				maxDeviceCountMap.forEach((date, maxDevices) -> {
					PropNode deviceCountNode = licenseDeviceCountNode.addChild(date.toString());
					deviceCountNode.putInt(MAX_DEVICES, maxDevices);
				});
			} finally {
				configLock.readLock().unlock();
			}
			return null;
		});
	}
	
	/**
	 * Failures are logged rather than thrown, so callers holding the lock never see store errors,
	 * and the in-memory counts stay current even if saving fails.
	 */
	private void writeConfigNoError() {
		persistenceExecutor.execute(() -> {
			try {
				writeDeviceCountsCache();
				LOGGER.info("Device counts cache successfully updated in config store : " + getMaxDeviceCountMap());
			} catch (Exception exp) {
				LOGGER.error("failed to update device counts cache", exp);
			}

		});
	}

	private Map<LocalDate, Integer> readDeviceCountsNode(PropNode licenseDeviceCountRootNode) {
		ValidationUtils.checkNull(licenseDeviceCountRootNode);

		String licenseNumber = licenseDeviceCountRootNode.getString(LICENSE_NUMBER);
		Map<LocalDate, Integer> localMaxDeviceCountsMap = new HashMap<>();
		// Counts stored under a different license number are ignored, so a new license starts with
		// an empty history.
		if (licenseNumber.equals(licensePropertiesService.getMiscProperties().getLicenseNumber())) {
			licenseDeviceCountRootNode.getChildren().forEach(deviceCountNode -> {
				try {
					// A date node without maxDevices reads as 0.
					localMaxDeviceCountsMap.put(LocalDate.parse(deviceCountNode.getName()), deviceCountNode.getInt(MAX_DEVICES, 0));
				} catch (DateTimeParseException dtpe) {
					// skip nodes whose name is not a date
					LOGGER.error("Unable to parse stored date in License device counts store.", dtpe);
				}
			});
		}

		return localMaxDeviceCountsMap;
	}

	Map<LocalDate, Integer> getMaxDeviceCountMap() {
		configLock.writeLock().lock();
		try {
			return CollectionUtils.toImmutableMap(maxDeviceCountMap);
		} finally {
			configLock.writeLock().unlock();
		}
	}
	@Override
	public void deviceConfigEvent(DeviceConfigEvent event) {
		// Only additions are handled, so removing devices never lowers a day's recorded maximum.
		if (event.getType() == DeviceConfigEvent.Type.DEVICE_ADDED) {
			updateDeviceCount();
		}
	}

	@Override
	public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
		if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_ADDED) {
			updateDeviceCount();
		}
	}

	private void updateDeviceCount() {
		configLock.writeLock().lock();
		try {
			LocalDate localDate = getTodaysDate();
			// On the same day the larger of the live and recorded counts is kept, e.g. 12 recorded
			// with 10 live stays 12, while 15 live gives 15; on a new day the live count starts
			// the entry.
			if (maxDeviceCountMap.containsKey(localDate)) {
				int currentDevicesCount = sdfConfigManager.getTotalDeviceCounts();
				todaysMaxDevices = currentDevicesCount > todaysMaxDevices ? currentDevicesCount: todaysMaxDevices;
			}
			else {
				todaysMaxDevices = sdfConfigManager.getTotalDeviceCounts();
			}
			maxDeviceCountMap.put(localDate, todaysMaxDevices);
			writeConfigNoError();
		} finally {
			configLock.writeLock().unlock();
		}
	}

	private LocalDate getTodaysDate() {
		return LocalDate.now(licensePropertiesService.getMiscProperties().getBillingTimeZoneId());
	}

	@Override
	public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures, LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
		// When the license turns invalid, device additions stop being tracked; the stored counts
		// stay in place.
		if (oldLicenseMiscProperties.isLicenseValid() && !newLicenseMiscProperties.isLicenseValid()) {
			sdfConfigManager.removeSdfConfigListener(this);
		}
		// When the license turns valid, counts are reloaded and listening resumes; a store failure
		// is logged and leaves tracking off, because the listener is added only after the read
		// succeeds.
		if (!oldLicenseMiscProperties.isLicenseValid() && newLicenseMiscProperties.isLicenseValid()) {
			try {
				initDeviceCountCache();
			} catch (PropNodeStoreException propNodeStoreException) {
				LOGGER.error("Unable to read device cache config from config store ", propNodeStoreException);
			}
		}
	}

}
