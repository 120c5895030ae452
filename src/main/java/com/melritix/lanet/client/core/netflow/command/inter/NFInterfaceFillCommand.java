/*
 * Fills the client cache for one interface with top-N flow data over the window of poll intervals
 * the cache covers. The constructor reads the interface's current aggregation type, stamps it on
 * the request, and makes sure a cache exists for that device, interface, direction and aggregation
 * type. execute builds one key per poll interval, ending at the previous poll, and drops keys
 * whose cached beans already hold every registered top-N key. It then picks or discovers the top-N
 * keys and grabs each missing interval remotely, storing it, clearing placeholders and notifying
 * subscribers. The interface state taken in the constructor is released when execute ends.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.controller.ScheduleDelayer;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheValue;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceCacheModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceFillResult;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.remote.netflow.result.inter.NFInterfaceGrabResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.ArrayList;
import java.util.List;

public class NFInterfaceFillCommand extends NFInterfaceCommand<NFInterfaceGrabRequest> {

	private final NFModel model;
	private final NFInterfaceGrabRequest request;
	private final NFInterfaceCacheModel cacheModel;
	private final NFCacheTypeKey cacheTypeKey;
	
	private final AggregatorBitRateAggregationType aggregateType;
	private final NFInterfaceState interfaceState;
	private final NFFlowInterface direction;
	
	public NFInterfaceFillCommand(
			NFInterfaceController controller, NFModel model, NFInterfaceGrabRequest request,
			NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);

		this.model = model;
		this.request = request;
		
		DeviceSerial serial = getController().getDeviceSerial();
		String interfaceName = this.request.getInterfaceName();
		this.direction = this.request.getFilterDirection();

		// Determine and register the agg type.
		this.interfaceState = this.model.getInterfaceState (
				getController().getDeviceSerial(), this.request.getInterfaceName());
		this.aggregateType = interfaceState.getCurrentAggregationType();
		// Writing the type onto the request keeps the later request.getAggregateType call in
		// updateModelSubscribers in line with the cache key built here.
		this.request.setAggregateType(aggregateType);
		
		// Create a cache if one doesn't exist with the specific TypeKey.
		this.cacheTypeKey = this.model.createInterfaceCacheTypeKey (
				serial, interfaceName, direction, aggregateType);
		// The expiration time is derived from the device's poll interval only when the cache is
		// first created; an existing cache keeps its own.
		if (!this.model.hasCache(this.cacheTypeKey)) {
			long pollInterval = this.model.getPollInterval(getController().getDeviceSerial());
			long expirationTime = NFUtils.getExpirationTime(pollInterval);
			this.model.createCache(this.cacheTypeKey, expirationTime);
		}
		
		this.cacheModel = this.model.getInterfaceCacheModel(this.cacheTypeKey);
	}

	@Override
	public NFInterfaceFillResult execute() {
		NFInterfaceFillResult fillResult = new NFInterfaceFillResult();
		try {

		// Find the keys associated with data not in the cache.
		List<NFInterfaceCacheKey> missingKeys = this.getMissingKeys();

		// Ten is used when top-N keys must be discovered; otherwise the count becomes the number
		// of unmarked keys already registered.
		int topNCount = 10;
		
		// Use the unmarked top N keys; if there are none, find the top ten keys
		// and register them.
		List<String> topNKeys = this.interfaceState.getUnmarkedTopN (
				this.aggregateType, this.direction);
		if (topNKeys.isEmpty()) {
			// If missingKeys is empty or the command is canceled, findTopNKeys returns an empty
			// list, and that empty list is what gets registered.
			topNKeys = this.findTopNKeys(missingKeys);
			this.interfaceState.addTopNKeys(this.aggregateType, this.direction, topNKeys);
		}
		else {
			topNCount = topNKeys.size();
		}
		
		// Always true on this path, so every event sent from this loop is flagged as filling.
		boolean isFilling = true;
		
		// Grab the data for each missing key.
		for (int i = 0; i < missingKeys.size(); i++) {
			NFInterfaceCacheKey missingKey = missingKeys.get(i);
			
			// Build and execute the grab request.
			NFInterfaceGrabRequest grabRequest = new NFInterfaceGrabRequest(getClass().getName(),
					NFCommands.INTERFACE_GRAB_DATA, this.request.getDeviceSerial(),
					this.request.getInterfaceName(), this.request.getFilterDirection(),
					this.aggregateType, getModel().getClientServices().getTimeService().getCurrentTimeMillis());
			grabRequest.setTopNCount(topNCount);
			grabRequest.setTopNKeys(topNKeys);

			// The query time is the missing interval's end time; each iteration fetches exactly
			// one interval.
			grabRequest.setQueryTime(missingKey.getEndTime());
			NFInterfaceGrabResult grabResult = (NFInterfaceGrabResult)getRemote(grabRequest);
			NFInterfaceTaskReturn taskReturn = grabResult.getTaskReturn();
			List<NFInterfaceBean> beans = grabResult.getBeans();

			fillResult.addTaskReturn(taskReturn);
			
			// The stored key uses the end time the server returned, not the end time of
			// missingKey.
			NFInterfaceCacheKey key = new NFInterfaceCacheKey(taskReturn.getEndTime());
			NFInterfaceCacheValue value = new NFInterfaceCacheValue(taskReturn, beans);
			this.cacheModel.update(key, value);

			// Placeholders are removed after each grab and later reported as expired data, so
			// subscribers can drop them.
			List<NFInterfaceCacheValue> placeHolderValues = clearPlaceholderValues();

			// Checked after the cache update, so a grabbed interval stays cached and in
			// fillResult, but no event goes out. The break still reaches fireCommandFinished.
			if (isCanceled()) {
				break;
			}

			updateModelSubscribers(taskReturn, beans, placeHolderValues, isFilling);
		}
		
		fireCommandFinished();

		} finally {
		// Runs even if a remote call throws, releasing the interface state obtained in the
		// constructor.
		this.model.releaseInterfaceState();
		}
		
		return fillResult;
	}

	/**
	 * Walks the keys in list order, newest interval first as built by createAllKeysForInterval,
	 * and asks the server for the top ten entries at each one. It returns the first non-empty key
	 * list. These grabs are not stored in the cache. The result is empty on cancel, or if no
	 * interval yields keys.
	 */
	private List<String> findTopNKeys(List<NFInterfaceCacheKey> keys) {
		for (int i = 0; i < keys.size(); i++) {
			// Build and execute the grab request.
			NFInterfaceGrabRequest request = new NFInterfaceGrabRequest(getClass().getName(),
					NFCommands.INTERFACE_GRAB_DATA, this.request.getDeviceSerial(),
					this.request.getInterfaceName(), this.request.getFilterDirection(),
					this.aggregateType, getModel().getClientServices().getTimeService().getCurrentTimeMillis());

			NFInterfaceCacheKey missingKey = keys.get(i);
			request.setQueryTime(missingKey.getEndTime());

			request.setAggregateType(this.aggregateType);
			request.setTopNCount(10);

			NFInterfaceGrabResult result = (NFInterfaceGrabResult)getRemote(request);
			List<NFInterfaceBean> beans = result.getBeans();
		
			List<String> topNKeys = this.cacheModel.createKeys(beans);
			
			if (isCanceled()) {
				return new ArrayList<String>();
			}
			
			if (topNKeys.size() > 0) {
				return topNKeys;
			}
		}
		
		return new ArrayList<String>();
	}
	
	/**
	 * Collects each placeholder's value before removing it, so the caller can still report that
	 * data.
	 */
	private List<NFInterfaceCacheValue> clearPlaceholderValues() {
		List<NFInterfaceCacheValue> values = new ArrayList<NFInterfaceCacheValue>();
		for (NFInterfaceCacheKey key : this.cacheModel.getKeys()) {
			if (key.isPlaceholder()) {
				values.add(this.cacheModel.get(key));
				this.cacheModel.remove(key);
			}
		}
		
		return values;
	}
	
	/**
	 * Expired cache values and removed placeholders are both attached as expired data. The event
	 * is published only when the command has not been canceled.
	 */
	private void updateModelSubscribers (
			NFInterfaceTaskReturn taskReturn, List<NFInterfaceBean> beans,
			List<NFInterfaceCacheValue> placeHolderValues,
			boolean isFilling)
				 {
		NFInterfaceEvent event = new NFInterfaceEvent(this, taskReturn, beans,
				this.request.getInterfaceName(), this.request.getFilterDirection(),
				this.request.getAggregateType());
		
		if (isFilling) {
			event.setFilling();
		}
		
		for (NFCacheValue expiredValue : this.model.getExpiredValues(this.cacheTypeKey)) {
			NFInterfaceCacheValue expiredInterfaceValue = (NFInterfaceCacheValue)expiredValue;
			event.addExpiredData (
					expiredInterfaceValue.getTaskReturn(), expiredInterfaceValue.getBeans());
		}

		for (NFInterfaceCacheValue placeHolderValue : placeHolderValues) {
			event.addExpiredData(placeHolderValue.getTaskReturn(), placeHolderValue.getBeans());
		}

		if (!isCanceled()) {
			getController().updateModelSubscribers(event);
		}
	}

	/**
	 * @return Returns the Keys that do not have TopN data.
	 */
	private List<NFInterfaceCacheKey> getMissingKeys() {
		// Starts from every interval key in the window and removes those whose cached data is
		// complete. Removal depends on NFInterfaceCacheKey equality matching the generated key of
		// the same end time.
		List<NFInterfaceCacheKey> missingKeys = this.createAllKeysForInterval();
		for (NFInterfaceCacheKey key : this.cacheModel.getKeys()) {
			if (this.hasCachedTopNData(key)) {
				missingKeys.remove(key);
			}
		}
		
		return missingKeys;
	}
	
	private boolean hasCachedTopNData(NFInterfaceCacheKey key) {
		// Placeholders never count as filled, so their intervals are always fetched again.
		if (key.isPlaceholder()) {
			return false;
		}
		
		NFInterfaceCacheValue value = this.cacheModel.get(key);
		
		List<String> beanKeys = new ArrayList<String>();
		for (NFInterfaceBean bean : value.getBeans()) {
			beanKeys.add(bean.getKey());
		}
		
		NFFlowInterface direction = this.request.getFilterDirection();
		// With no registered top-N keys, containsAll on an empty list is true, so any
		// non-placeholder cached interval counts as filled.
		return beanKeys.containsAll(this.interfaceState.getTopNKeys(this.aggregateType, direction));
	}
	
	private List<NFInterfaceCacheKey> createAllKeysForInterval() {
		long pollInterval = this.model.getPollInterval(getController().getDeviceSerial());
		// One extra poll interval is added to the expiration time. For example, if
		// NFUtils.getExpirationTime(60000) were 300000, this gives 360000, and 360000 / 60000
		// yields six keys: end, end-60000, and so on down to end-300000. Integer division drops
		// any remainder.
		long expirationTime = NFUtils.getExpirationTime(pollInterval) + pollInterval;

		long totalIntervals = expirationTime / pollInterval;
		long currentEndTime = getPreviousPollEndTime();

		List<NFInterfaceCacheKey> keys = new ArrayList<NFInterfaceCacheKey>();
		
		for (int i = 0; i < totalIntervals; i++) {
			NFInterfaceCacheKey key = new NFInterfaceCacheKey(currentEndTime);
			keys.add(key);
			
			currentEndTime = currentEndTime - pollInterval;
		}

		return keys;
	}
	
	/**
	 * The end time is the request's query time, or the pause time while polling is paused. For a
	 * 60000 ms interval with a computed delay of 20000 from end time 1000000, the method returns
	 * 960000.
	 */
	private long getPreviousPollEndTime() {
		// If there is a pause, use the time when the poller was paused to get
		// the delay time.
		long endTime = this.request.getQueryTime();
		if (interfaceState.isPollingPaused()) {
			endTime = interfaceState.getPauseTime();
		}

		long pollInterval = this.model.getPollInterval(getController().getDeviceSerial());
		ScheduleDelayer delayer = new ScheduleDelayer(getModel().getClientServices().getTimeService());
		long delay = delayer.calculateDelay(pollInterval, endTime);
		
		return endTime + delay - pollInterval;
	}
}
