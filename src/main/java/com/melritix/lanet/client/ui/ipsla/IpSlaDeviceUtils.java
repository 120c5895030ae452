/*
 * Static helpers for IP SLA screens that read the configuration manager and the hierarchy monitor
 * model. They decide whether a device can run IP SLA tests and list routers, either all or only
 * capable ones, sorted by host name. They also list a router's interfaces that have both an
 * address and a mask, and find the interface name that owns a given address. Missing models or
 * routers give empty results; getDeviceInterfaceName additionally validates its arguments.
 */
package com.melritix.lanet.client.ui.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.device.IpInterfaceInfo;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IpSlaDeviceUtils {

	/**
	 * Shared comparator used to order routers by host name, so both device lists come back in the
	 * same order.
	 */
	public static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

	/**
	 * Monitor-only devices are rejected before any device info lookup. Otherwise only NORMAL or
	 * MONITOR counts as capable; any other type, including null, fails both inequality checks and
	 * returns false.
	 */
	public static boolean isDeviceIpSlaCapable(final SdfConfigManager configManager, final DeviceSerial deviceSerial) {
		if (configManager.isMonitorOnlyDevice(deviceSerial)) {
			return false;
		}

		final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
		final IpSlaCommandType ipslaType = deviceInfo.getIpSlaType();

		if ((IpSlaCommandType.NORMAL != ipslaType) && (IpSlaCommandType.MONITOR != ipslaType)) {
			return false;
		}

		return true;
	}

	private static List<RouterMonitorModel> getDevices(final SdfConfigManager configManager, final HierarchyMonitorModel monitorModel, final boolean ipSlaCapableOnly) {
		final List<RouterMonitorModel> list = new ArrayList<RouterMonitorModel>();
		// A null manager or model yields an empty, modifiable list instead of an exception.
		if ((configManager == null) || (monitorModel == null)) {
			return list;
		}

		for (final RouterMonitorModel rmm : monitorModel.getRouters()) {
			// Only in capable-only mode are routers that fail isDeviceIpSlaCapable skipped;
			// getAllDevices keeps every router.
			if (ipSlaCapableOnly && ((ipSlaCapableOnly && !isDeviceIpSlaCapable(configManager, rmm.getSerial())))) {
				continue;
			}

			list.add(rmm);
		}

		Collections.sort(list, new Comparator<RouterMonitorModel>() {
			@Override
			public int compare(final RouterMonitorModel o1, final RouterMonitorModel o2) {
				final String name1 = o1.getHostName();
				final String name2 = o2.getHostName();
				return PRIMARY_COLLATOR.compare(name1, name2);
			}
		});

		return list;
	}

	public static List<RouterMonitorModel> getIpSlaDevices(final SdfConfigManager configManager, final HierarchyMonitorModel monitorModel) {
		return getDevices(configManager, monitorModel, true);
	}

	public static List<RouterMonitorModel> getAllDevices(final SdfConfigManager configManager, final HierarchyMonitorModel monitorModel) {
		return getDevices(configManager, monitorModel, false);
	}

	/**
	 * Null arguments or an unknown router give an empty list. Interfaces missing either the IP
	 * address or the subnet mask are left out, and the rest are sorted by IpInterfaceInfo's
	 * natural order.
	 */
	public static List<IpInterfaceInfo> getDeviceIpInterfaceList(final HierarchyMonitorModel monitorModel, final DeviceSerial deviceSerial) {
		final List<IpInterfaceInfo> ipList = new ArrayList<IpInterfaceInfo>();
		if (monitorModel == null || deviceSerial == null) {
			return ipList;
		}

		final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
		if (rmm != null) {
			final InterfaceInfoMap interfaceInfoMap = rmm.getInterfaceInfoMap();

			for (final InterfaceInfo interfaceInfo : interfaceInfoMap.values()) {
				if (interfaceInfo.getIpAddress() != null && interfaceInfo.getSubnetMask() != null) {
					final IpInterfaceInfo ifInfo = new IpInterfaceInfo(interfaceInfo.getInterfaceName(), interfaceInfo.getIpAddress(), interfaceInfo.getSubnetMask());
					ipList.add(ifInfo);
				}
			}

			Collections.sort(ipList);
		}
		return ipList;
	}

	/**
	 * Null arguments are rejected by ValidationUtils.checkNull. An unknown router or an address
	 * matching no interface yields an empty string. If several interfaces share the address, the
	 * first one met in the map's iteration order wins.
	 */
	public static String getDeviceInterfaceName(final HierarchyMonitorModel monitorModel, final DeviceSerial deviceSerial, final IpAddress ipAddress) {
		ValidationUtils.checkNull(monitorModel);
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(ipAddress);

		final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
		if (rmm == null) {
			return "";
		}
		final InterfaceInfoMap interfaceInfoMap = rmm.getInterfaceInfoMap();
		for (final InterfaceInfo interfaceInfo : interfaceInfoMap.values()) {
			if (ipAddress.equals(interfaceInfo.getIpAddress())) {
				return interfaceInfo.getInterfaceName();
			}
		}
		return "";
	}
}
