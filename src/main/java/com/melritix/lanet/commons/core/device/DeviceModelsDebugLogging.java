/*
 * Supplies debug constants: a log prefix, switches that are all off, and a read-only map of four
 * sample devices built once when the class loads. Each map entry is a DeviceInfo carrying a
 * serial, an address and a system name, keyed by that serial.
 */
package com.melritix.lanet.commons.core.device;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logging across the board for collection, node, snmp store and shared models.
 * 
 */
public class DeviceModelsDebugLogging {
	
	private DeviceModelsDebugLogging() {	
	}

	/**
	 * With no argument, getLogger names the logger after this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

  public static final String DEVICE_MODELS_ID = "***DeviceModelsDebugging*** ";
	/**
	 * Assigned exactly once, at the end of the static block, as an unmodifiable view.
	 */
	public static final Map<DeviceSerial, DeviceInfo> TEST_DEVICES_MAP;

	public static final boolean SHOW_HIERARCHY_CACHE_EVENTS = false;

	public static final boolean SHOW_MONITOR_MODEL_INVOCATIONS = false;
	public static final boolean SHOW_MONITOR_MODEL_EVENTS = false;
	
	public static final boolean SHOW_CONFIG_MANAGER_INVOCATIONS = false;
	public static final boolean SHOW_CONFIG_MANAGER_EVENTS = false;
	
	public static final boolean SHOW_CONFIG_MODEL_EVENTS = false;
	
	public static final boolean SHOW_ROUTER_MONITOR_MODEL_CHANGE_EVENTS = false;
	
	static {
		
		// LinkedHashMap keeps entries in the order they are put, so iteration follows the four
		// blocks below.
		Map<DeviceSerial, DeviceInfo> testDevicesMap = new LinkedHashMap<DeviceSerial, DeviceInfo>();
		try {
			DeviceInfo deviceInfo = new DeviceInfo();
			DeviceSerial deviceSerial = new DeviceSerial("9LRK559WU7V");
			Ipv4Address deviceAddress = Ipv4Address.parse("172.17.1.81");
			String systemName = "CSR1K-DMVPN_HQ-81.corp.example";
			deviceInfo.setSerial(deviceSerial);
			deviceInfo.setAddress(deviceAddress);
			deviceInfo.setSystemName(systemName);
			// Each entry is put only after its values are built, so a parse failure leaves out
			// that device and every one after it.
			testDevicesMap.put(deviceSerial, deviceInfo);

			deviceInfo = new DeviceInfo();
			deviceSerial = new DeviceSerial("9Z8PXN6OP3W");
			deviceAddress = Ipv4Address.parse("172.17.1.82");
			systemName = "CSR1K-DMVPN_CLOUD-82.corp.example";
			deviceInfo.setSerial(deviceSerial);
			deviceInfo.setAddress(deviceAddress);
			deviceInfo.setSystemName(systemName);
			testDevicesMap.put(deviceSerial, deviceInfo);

			deviceInfo = new DeviceInfo();
			deviceSerial = new DeviceSerial("9X7GURVS2CK");
			deviceAddress = Ipv4Address.parse("172.17.1.83");
			systemName = "CSR1K-DMVPN_SITE-83.corp.example";
			deviceInfo.setSerial(deviceSerial);
			deviceInfo.setAddress(deviceAddress);
			deviceInfo.setSystemName(systemName);
			testDevicesMap.put(deviceSerial, deviceInfo);

			deviceInfo = new DeviceInfo();
			deviceSerial = new DeviceSerial("96RXT2TXD67");
			deviceAddress = Ipv4Address.parse("172.17.1.84");
			systemName = "CSR1K-DMVPN_SITE-84.corp.example";
			deviceInfo.setSerial(deviceSerial);
			deviceInfo.setAddress(deviceAddress);
			deviceInfo.setSystemName(systemName);
			testDevicesMap.put(deviceSerial, deviceInfo);

		}
		catch (ParseException pe) {
			// A ParseException is logged at debug level with an empty message and not rethrown, so
			// class loading still succeeds, possibly with a partial map.
			LOGGER.debug("", pe);
		}
		
		// The wrapper rejects put and remove, so callers cannot change the sample devices.
		TEST_DEVICES_MAP = Collections.unmodifiableMap(testDevicesMap);
	}




}
