/*
 * Builds the class chart for one interface direction from historical QoS data. getData sets a
 * window of 32 polling intervals ending at end and issues a CLASS_MATCH historical request through
 * QosInterfaceDataQueryTask. From the result it assembles datasets in a fixed order: pre-policy
 * datasets renamed "Before QoS", drop datasets renamed "Drops" and colored red, then the class
 * match datasets unchanged. INPUT reads the inbound policy charts, and any other direction reads
 * the outbound ones.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosClassChartQueryTask {
	private final static Logger LOGGER = LogManager.getLogger();
	private final SdfConfigManager configManager;
	private final DeviceSerial deviceSerial;
	private final String deviceName;
	private final Collection<String> path;
	/**
	 * Despite its name this is a FlowStore; it is handed to QosInterfaceDataQueryTask as the store
	 * to read from.
	 */
	private final FlowStore snmpStore;
	private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
	private final SiteResolver siteResolver;
	private final ServerToNodeSettingsService serverToNodeSettingsService;
	private final InterfaceDirection direction;
	private final String interfaceName;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	/**
	 * End of the chart window in milliseconds, later turned into a Date.
	 */
	private final long end;
	private final QosObjectPair objectPair;

	public QosClassChartQueryTask(SdfConfigManager configManager, DeviceSerial deviceSerial, String deviceName,
			Collection<String> path, long end, String interfaceName, InterfaceDirection direction, FlowStore snmpStore,
			SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, SiteResolver siteResolver,
			HistoricalDeviceInfoService historicalDeviceInfoService,
			ServerToNodeSettingsService serverToNodeSettingsService, QosObjectPair objectPair) {
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(deviceName);
		ValidationUtils.checkNull(path);
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(direction);
		ValidationUtils.checkNull(snmpStore);
		ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
		ValidationUtils.checkNull(siteResolver);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(serverToNodeSettingsService);

		this.configManager = configManager;
		this.deviceSerial = deviceSerial;
		this.deviceName = deviceName;
		this.path = path;
		this.end = end;
		this.snmpStore = snmpStore;
		this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
		this.siteResolver = siteResolver;
		this.direction = direction;
		this.interfaceName = interfaceName;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.serverToNodeSettingsService = serverToNodeSettingsService;
		this.objectPair = objectPair;
	}

	public QosClassChartDto getChartData() {
		return getData();
	}

	/**
	 * With no device settings the interval is 30000, so start lies 960000 ms, or 16 minutes,
	 * before end. A device polled every 60000 ms gets a 32-minute window.
	 */
	private QosClassChartDto getData() {
		// query window spans 32 polling intervals
		long start = end - (32 * getPollingIntervalForSerial(deviceSerial.getSerialString()));

		// The request is named after this class, and its last argument is passed as null.
		QosHistoricalChartRequest request = new QosHistoricalChartRequest(this.getClass().getName(), deviceSerial,
				interfaceName, direction, new Date(start), new Date(end), QoSHistoricalChartType.CLASS_MATCH, objectPair,
				null);

		AtomicBoolean isCancelled = new AtomicBoolean(false);

		QosInterfaceDataQueryTask task = new QosInterfaceDataQueryTask(snmpStore, historicalDeviceInfoService,
				snmpStoreSchemaVersionManager, siteResolver, serverToNodeSettingsService, request, isCancelled);

		// get the historical data
		QosHistoricalChartDto data = task.getData();

		QosClassChartDto qosClassChartDto = new QosClassChartDto(deviceSerial, deviceName, path, objectPair);
		Collection<QosDatasetDto> qosChartDto = new ArrayList<>();

		// Any direction other than INPUT falls through to the outbound branch.
		if (direction == InterfaceDirection.INPUT) {
			// Each chart type is looked up with Map.get, so a type missing from the result would
			// surface as a NullPointerException. Copying into a new list copies only references,
			// so the renames also change the dataset objects held in data.
			List<QosDatasetDto> datasets = new ArrayList<>(
					data.getInPolicyDto().getChartMap().get(QosChartType.IN_PRE_POLICY).getDatasets());
			for (QosDatasetDto dto : datasets) {
				dto.setName("Before QoS");
			}
			qosChartDto.addAll(datasets);

			datasets = new ArrayList<>(
					data.getInPolicyDto().getChartMap().get(QosChartType.IN_DROP_POLICY).getDatasets());
			for (QosDatasetDto dto : datasets) {
				dto.setName("Drops");
				// Passing the literal "Drops" gives the same red color as the outbound branch,
				// which passes the name it has just set.
				dto.setColor(getColor("Drops"));
			}
			qosChartDto.addAll(datasets);

			// Class match datasets keep their own names and colors and come after the before-QoS
			// and drop datasets.
			qosChartDto.addAll(data.getChartMap().get(QosChartType.IN_PREPOLICY_MATCH).getDatasets());
		} else {
			List<QosDatasetDto> datasets = new ArrayList<>(
					data.getOutPolicyDto().getChartMap().get(QosChartType.OUT_PRE_POLICY).getDatasets());
			for (QosDatasetDto dto : datasets) {
				dto.setName("Before QoS");
			}
			qosChartDto.addAll(datasets);
			datasets = new ArrayList<>(
					data.getOutPolicyDto().getChartMap().get(QosChartType.OUT_DROP_POLICY).getDatasets());
			for (QosDatasetDto dto : datasets) {
				dto.setName("Drops");
				dto.setColor(getColor(dto.getName()));
			}
			qosChartDto.addAll(datasets);

			qosChartDto.addAll(data.getChartMap().get(QosChartType.OUT_PREPOLICY_MATCH).getDatasets());
		}

		qosClassChartDto.addDataSets(qosChartDto);

		return qosClassChartDto;
	}

	/**
	 * Exact, case-sensitive match: only a name equal to "Drops" is red, and every other name is
	 * black.
	 */
	private Color getColor(String datasetName) {
		if (datasetName.equals("Drops")) {
			return Color.RED;
		}
		return Color.BLACK;

	}

	/**
	 * Falls back to 30000 when the config manager has no settings for the device; the result is
	 * subtracted from end in milliseconds.
	 */
	private long getPollingIntervalForSerial(String serial) {
		DeviceSettings deviceSettings = configManager.getDeviceSettings(new DeviceSerial(serial));
		if (deviceSettings == null) {
			return 30000;
		}

		return deviceSettings.getPollInterval();
	}
}
