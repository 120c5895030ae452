package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.OptionsRecordListener;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTask;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTaskResult;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.io.File;
import java.util.List;

/**
 * Alert storage built on the flow store. Mounting and closing come from FlowStoreManager, and
 * alerts and options records arrive through the listener interfaces.
 */
public interface AlertStoreManager extends FlowStoreManager, AlertListener, OptionsRecordListener {

	public boolean storeAlert(DeviceSerial deviceSerial, Alert alert);

	public boolean storeAlerts(DeviceSerial deviceSerial, List<Alert> alerts);

	public long getStoredSize();

	public long getPurgeableStoreSize();

	/**
	 * These overrides keep the FlowStoreManager signatures unchanged and are restated so the whole
	 * storage contract reads in one place.
	 */
	@Override
	public boolean isMountable(File mount);

	@Override
	public void mount(File mount) throws FlowStoreException;

	@Override
	public void unmount(File mount) throws FlowStoreException;

	@Override
	public void setMountPriority(File mount, int index) throws FlowStoreException;

	@Override
	public List<File> getMounts();

	@Override
	public void close();

	public void backup(File folder) throws FlowStoreException;

	/**
	 * Purge all alerts that occurred before the given timestamp
	 * 
	 * @param timestamp - milliseconds since epoch
	 * @throws FlowStoreException
	 */
	public void purgeBefore(long timestamp) throws FlowStoreException;

	/**
	 * The retrieveAlerts overloads differ in result shape: a list capped by limit, an iterable
	 * tied to a query id, or an iterator with no query id.
	 */
	public List<Alert> retrieveAlerts(String queryId, int limit, FlowStoreQueryParams params);

	/**
	 * Process alerts using a cursor and a limit specifying how many records can be returned for the callback. The query
	 * params are passed into the processor allowing the processor to batch further queries or stop the retrieval of
	 * alerts.
	 * 
	 * @param queryId
	 * @param limit
	 * @param params
	 * @param processor
	 */
	public <T> AlertStoreTaskResult<T> processAlerts(String queryId, int limit, FlowStoreQueryParams params,
			AlertStoreTask<T> processor);

	public NFStoreIterable<DataRecord> retrieveAlerts(String queryId, FlowStoreQueryParams params);

	public ResourceIterator<DataRecord> retrieveAlerts(FlowStoreQueryParams params);

	/**
	 * Both time bounds are in milliseconds since epoch, like purgeBefore.
	 */
	public ResourceIterator<DataRecord> querySamples(List<DeviceSerial> deviceSerials, long startMillis, long endMillis);

	public NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> retrieveAlertsIterable(FlowStoreQueryParams params);

	public List<DeviceSerial> getDeviceSerials();

	/**
	 * These take the same query id accepted by the retrieval methods and processAlerts.
	 * createQueryId supplies a new one.
	 */
	public void startQuery(String queryId);

	public void stopQuery(String queryId);

	public void cancelQuery(String queryId);

	public String createQueryId();

	/**
	 * Methods to support the options template manager
	 * 
	 * @param serial
	 * @param records
	 */
	public void storeOptionsRecord(DeviceSerial serial, List<DataRecord> records);

	/**
	 * Exposes the underlying FlowStore, the type the AlertStoreQueryUtil queries run against.
	 */
	@Override
	public FlowStore getFlowStore();

}
