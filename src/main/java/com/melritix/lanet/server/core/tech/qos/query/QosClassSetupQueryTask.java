/*
 * Prepares a QoS class chart query from a chart path. The constructor derives the interface
 * direction from whether the path contains "Inbound" and takes the interface name from the path's
 * third element. getChartData looks up the device's host name and runs a QosClassChartQueryTask
 * built from the services in QosNodeDataServices.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDto;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosClassSetupQueryTask {

	private final static Logger LOGGER = LogManager.getLogger();
	/**
	 * Kept as a serial string and turned back into a DeviceSerial in getChartData.
	 */
	private final String deviceSerial;
	private final Collection<String> path;
	private final QosNodeDataServices services;
	private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
	private final String interfaceName;
	private final InterfaceDirection direction;
	private final long end;
	private final QosObjectPair objectPair;
	private final SiteResolver siteResolver;
	private final ServerToNodeSettingsService serverToNodeSettingsService;

	public QosClassSetupQueryTask(QosNodeDataServices services, SiteResolver siteResolver,
			SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
			ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerial deviceSerial, Collection<String> path,
			QosObjectPair objectPair) {
		// Without an explicit end, the window ends at construction time, not at the time
		// getChartData runs.
		this(services, siteResolver, snmpStoreSchemaVersionManager, serverToNodeSettingsService, deviceSerial, path,
				System.currentTimeMillis(), objectPair);
	}

	public QosClassSetupQueryTask(QosNodeDataServices services, SiteResolver siteResolver,
			SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
			ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerial deviceSerial, Collection<String> path,
			long end, QosObjectPair objectPair) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(siteResolver);
		ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
		ValidationUtils.checkNull(serverToNodeSettingsService);
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(path);
		ValidationUtils.checkNull(objectPair);

		this.services = services;
		this.siteResolver = siteResolver;
		this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
		this.serverToNodeSettingsService = serverToNodeSettingsService;
		this.deviceSerial = deviceSerial.getSerialString();
		this.path = path;
		this.end = end;
		// Any path element equal to "Inbound" selects INPUT, otherwise OUTPUT. For path [a, b, c,
		// "Inbound"] the direction is INPUT and the interface name is c.
		this.direction = path.contains("Inbound") ? InterfaceDirection.INPUT : InterfaceDirection.OUTPUT;
		// Position follows the path collection's iteration order, and a path with fewer than three
		// elements throws IndexOutOfBoundsException here.
		this.interfaceName = new ArrayList<>(path).get(2);
		this.objectPair = objectPair;
	}

	/**
	 * A new QosClassChartQueryTask is built on each call, so configuration and settings are read
	 * fresh every time.
	 */
	public QosClassChartDto getChartData() {
		LOGGER.debug("Query QoS class data: {} {}", deviceSerial, path);
		final SdfConfigManager configManager = this.services.getConfigManager();
		DeviceSerial deviceSerial = new DeviceSerial(this.deviceSerial);
		// Assumes the config manager knows the device; a null device info would throw here before
		// any query is made.
		String deviceName = configManager.getDeviceInfo(deviceSerial).getHostName();

		QosClassChartQueryTask task = new QosClassChartQueryTask(configManager, deviceSerial, deviceName, path, end,
				interfaceName, direction, services.getSnmpStore(), snmpStoreSchemaVersionManager, siteResolver,
				services.getHistoricalDeviceInfoService(), serverToNodeSettingsService, objectPair);

		return task.getChartData();
	}
}
