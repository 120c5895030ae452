/*
 * Answers storage questions for the node's data directory: total and usable disk space, each
 * store's directory path, and each store's stored and purgeable byte counts. Paths come from the
 * application data directory plus a fixed subdirectory name, without consulting the store objects.
 * Sizes are read from the injected stores on every call, and the SNMP figures add the bandwidth
 * store to the SNMP store.
 */
package com.melritix.lanet.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.node.services.DataStorePropertiesService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import java.io.File;

public class NodeDataStorePropertiesServiceImpl implements DataStorePropertiesService {

	final private FileLocations fileLocations;
	final private FlowStore snmpStore;
	final private FlowStore flowStore;
	final private AlertStoreManager alertStore;
	final private FlowStore longTermFlowStore;
	final private FlowStore bandwidthStore;

	/**
	 * All six collaborators are required; a null fails in ValidationUtils.checkNull before any
	 * field is set.
	 */
	public NodeDataStorePropertiesServiceImpl(final FileLocations fileLocations, final FlowStore snmpStore,
			final FlowStore flowStore, final AlertStoreManager alertStore, final FlowStore longTermFlowStore,
			final FlowStore bandwidthStore) {
		super();
		ValidationUtils.checkNull(fileLocations);
		ValidationUtils.checkNull(snmpStore);
		ValidationUtils.checkNull(flowStore);
		ValidationUtils.checkNull(alertStore);
		ValidationUtils.checkNull(longTermFlowStore);
		ValidationUtils.checkNull(bandwidthStore);

		this.fileLocations = fileLocations;
		this.snmpStore = snmpStore;
		this.flowStore = flowStore;
		this.alertStore = alertStore;
		this.longTermFlowStore = longTermFlowStore;
		this.bandwidthStore = bandwidthStore;
	}

	@Override
	public long getDataDirTotalSpace() {
		return fileLocations.getAppDataDir().getTotalSpace();
	}

	@Override
	public long getDataDirFreeSpace() {
		// Reports usable rather than raw free space, meaning bytes this process may write; like
		// getTotalSpace it returns 0 when the directory names no partition.
		return fileLocations.getAppDataDir().getUsableSpace();
	}

	@Override
	public String getSnmpStoreLocationPath() {
		// The data directory is rebuilt from its absolute path, so the result is absolute, such as
		// the data directory followed by snmpstore.
		final File dataDir = new File(fileLocations.getAppDataDir().getAbsolutePath());
		final File flowDir = new File(dataDir, "snmpstore");
		return flowDir.getAbsolutePath();
	}

	@Override
	public long getSnmpStoreTotalSpace() {
		// SNMP totals include the bandwidth store: 300 bytes in SNMP plus 200 in bandwidth reports
		// 500.
		return snmpStore.getStoredSize() + bandwidthStore.getStoredSize();
	}

	@Override
	public long getSnmpStoreTotalClosedSpace() {
		// Closed space is the purgeable part of both stores, added the same way.
		return snmpStore.getPurgeableStoredSize() + bandwidthStore.getPurgeableStoredSize();
	}

	@Override
	public String getFlowStoreLocationPath() {
		final File dataDir = new File(fileLocations.getAppDataDir().getAbsolutePath());
		final File flowDir = new File(dataDir, "flowstore");
		return flowDir.getAbsolutePath();
	}

	@Override
	public long getFlowStoreTotalSpace() {
		return flowStore.getStoredSize();
	}

	@Override
	public long getFlowStoreTotalClosedSpace() {
		return flowStore.getPurgeableStoredSize();
	}

	@Override
	public String getAlertStoreLocationPath() {
		final File dataDir = new File(fileLocations.getAppDataDir().getAbsolutePath());
		final File flowDir = new File(dataDir, "alertstore2");
		return flowDir.getAbsolutePath();
	}

	@Override
	public long getAlertStoreTotalSpace() {
		return alertStore.getStoredSize();
	}

	@Override
	public long getAlertStoreTotalClosedSpace() {
		return alertStore.getPurgeableStoreSize();
	}

	@Override
	public String getDashboardStoreLocationPath() {
		final File dataDir = new File(fileLocations.getAppDataDir().getAbsolutePath());
		final File storeDir = new File(dataDir, "longtermstore-fivemin");
		return storeDir.getAbsolutePath();
	}

	/**
	 * Dashboard sizes are those of the long-term flow store.
	 */
	@Override
	public long getDashboardStoreTotalSpace() {
		return longTermFlowStore.getStoredSize();
	}

	@Override
	public long getDashboardStoreTotalClosedSpace() {
		return longTermFlowStore.getPurgeableStoredSize();
	}

	@Override
	public boolean validateBackupDirectory(final String backupDirectoryPath) {
		// Null or empty paths fail without touching the filesystem; a blank path such as " "
		// passes this check and is tested as a file.
		if ((backupDirectoryPath == null) || (backupDirectoryPath.length() == 0)) {
			return false;
		}
		final File dir = new File(backupDirectoryPath);
		// A path naming a regular file returns false; writability is not checked.
		return (dir.exists() && dir.isDirectory());
	}
}
