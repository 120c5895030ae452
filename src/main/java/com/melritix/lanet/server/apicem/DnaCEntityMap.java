package com.melritix.lanet.server.apicem;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;
import com.melritix.lanet.server.apicem.mappers.ApicEmDeviceInfoMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

/**
 * Holds a thread safe {@link DeviceSerial} to {@link DnaCNetworkDeviceIdentifier} {@link Map}
 * that can be constructed empty or contain an immutable snapshot of DNA Center network devices.
 */
public class DnaCEntityMap {

	private final Object deviceMapLock = new Object();
	@GuardedBy("deviceMapLock")
	private ImmutableMap<DeviceSerial, DnaCNetworkDeviceIdentifier> deviceSerialToDnaCIdMap;

	/**
	 * Default empty constructor that assigns deviceSerialToDnaCIdMap to an immutable empty {@link Map};
	 */
	public DnaCEntityMap() {
		deviceSerialToDnaCIdMap = CollectionUtils.emptyImmutableMap();
	}

	/**
	 * Constructor that creates an immutable snapshot of a provided {@link Map}
	 *
	 * @param deviceSerialToDnaCIdMap The map to snapshot into an immutable map
	 */
	public DnaCEntityMap(Map<DeviceSerial, DnaCNetworkDeviceIdentifier> deviceSerialToDnaCIdMap) {
		ValidationUtils.checkNull(deviceSerialToDnaCIdMap);

		this.deviceSerialToDnaCIdMap = CollectionUtils.toImmutableMap(deviceSerialToDnaCIdMap);
	}

	/**
	 * Replaces the internal DeviceSerial to DnaCId map with one built from the provided devices.<br>
	 * This will map the {@link DeviceSerial} of each {@link DnacNetworkDevice} to its {@link DnaCNetworkDeviceIdentifier}
	 *
	 * @param networkDeviceList The list of network devices to extract data from
	 */
	public void setDeviceSerialToDnaCIdMap(List<DnacNetworkDevice> networkDeviceList) {
		if (networkDeviceList != null) {
			Map<DeviceSerial, DnaCNetworkDeviceIdentifier> deviceSerialToDnaCIdMap = networkDeviceList.stream()
					.filter(Objects::nonNull)
					.filter(device -> getDeviceSerialOrNull(device) != null)
					.collect(Collectors.toMap(
							DnaCEntityMap::getDeviceSerialOrNull,
							apicEmNetworkDevice -> new DnaCNetworkDeviceIdentifier(apicEmNetworkDevice.getId(), apicEmNetworkDevice.getManagementIpAddress()),
							(oldValue, newValue) -> newValue
					));

			synchronized (deviceMapLock) {
				this.deviceSerialToDnaCIdMap = CollectionUtils.toImmutableMap(deviceSerialToDnaCIdMap);
			}
		}
	}

	private static DeviceSerial getDeviceSerialOrNull(DnacNetworkDevice device) {
		try {
			return ApicEmDeviceInfoMapper.getDeviceSerial(device);
		} catch (Exception e) {
			return null;
		}
	}

	public ImmutableMap<DeviceSerial, DnaCNetworkDeviceIdentifier> getDeviceSerialToDnaCIdMap() {
		synchronized (deviceMapLock) {
			return deviceSerialToDnaCIdMap;
		}
	}

	/**
	 * Holds the identifiers of a DNA Center's network device
	 */
	@Immutable
	public static final class DnaCNetworkDeviceIdentifier {

		private final String id;
		private final String managementIpAddress;

		public DnaCNetworkDeviceIdentifier(String id, String managementIpAddress) {
			ValidationUtils.checkEmptyString(id);
			ValidationUtils.checkEmptyString(managementIpAddress);

			this.id = id;
			this.managementIpAddress = managementIpAddress;
		}

		public String getId() {
			return id;
		}

		public String getManagementIpAddress() {
			return managementIpAddress;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DnaCNetworkDeviceIdentifier that = (DnaCNetworkDeviceIdentifier) o;
			return Objects.equals(id, that.id) &&
					Objects.equals(managementIpAddress, that.managementIpAddress);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, managementIpAddress);
		}

		@Override
		public String toString() {
			return "DnaCNetworkDeviceIdentifier{" +
					"id='" + id + '\'' +
					", managementIpAddress='" + managementIpAddress + '\'' +
					'}';
		}
	}
}
