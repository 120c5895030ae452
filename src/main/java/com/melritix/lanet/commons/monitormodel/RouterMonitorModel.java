/*
 * Holds the monitoring state of one router. A DeviceInfo supplies identity, naming and product
 * data, and most getters delegate to it. The class also keeps a node status, CPU and memory health
 * flags, six configuration timestamps, four drop flags and an optional interface configuration,
 * all set from outside. JAXB maps it to a "Router" root element. copy() builds a new instance
 * field by field but shares the DeviceInfo and InterfaceConfiguration references. When both sides
 * have a DeviceInfo, equality and hashing depend only on the device serial.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@XmlRootElement(name = "Router")
public class RouterMonitorModel implements Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Non-null after the two-argument constructor or setDeviceInfo. Only the no-argument
	 * constructor leaves it null, and then every delegating getter, and toString, throws
	 * NullPointerException.
	 */
	private DeviceInfo deviceInfo;
	private String description;

	/**
	 * Starts as NORMAL and changes only through setTrueStatus.
	 */
	private QosNodeStatus trueStatus = QosNodeStatus.NORMAL;
	private boolean isVirtualDevice = false;

	private boolean cpuHealthy = true;
	private boolean memoryHealthy = true;

	/**
	 * The three raw and three config timestamps are stored and returned exactly as given. Nothing
	 * here derives one group from the other or checks their order.
	 */
	private long rawConfigLastChanged;
	private long rawConfigLastSaved;
	private long rawStartupLastChanged;
	private long configLastChanged;
	private long configLastSaved;
	private long configStartupChanged;

	/**
	 * These four flags are independent. hasDrops is set directly and is not computed from the
	 * interface, class or VLAN flags.
	 */
	private boolean ifDrop;
	private boolean classDrop;
	private boolean hasVlanDrops;
	private boolean hasDrops;

	private InterfaceConfiguration interfaceConfiguration;

	public RouterMonitorModel() {
	}

	/**
	 * Rejects a null DeviceInfo up front so the delegating getters can rely on it. The description
	 * may be null.
	 */
	public RouterMonitorModel(final DeviceInfo deviceInfo, final String description) {
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo is null");
		}
		this.deviceInfo = deviceInfo;
		this.description = description;
	}

	/**
	 * Primitive and enum fields are copied by value. The DeviceInfo reference is shared, so a
	 * change made through one model's getDeviceInfo() is seen by the copy too.
	 */
	private RouterMonitorModel(RouterMonitorModel routerMonitorModel) {
		deviceInfo = routerMonitorModel.deviceInfo;
		description = routerMonitorModel.description;
		trueStatus = routerMonitorModel.trueStatus;
		isVirtualDevice = routerMonitorModel.isVirtualDevice;
		cpuHealthy = routerMonitorModel.cpuHealthy;
		memoryHealthy = routerMonitorModel.memoryHealthy;
		rawConfigLastChanged = routerMonitorModel.rawConfigLastChanged;
		rawConfigLastSaved = routerMonitorModel.rawConfigLastSaved;
		rawStartupLastChanged = routerMonitorModel.rawStartupLastChanged;
		configLastChanged = routerMonitorModel.configLastChanged;
		configLastSaved = routerMonitorModel.configLastSaved;
		configStartupChanged = routerMonitorModel.configStartupChanged;
		ifDrop = routerMonitorModel.ifDrop;
		classDrop = routerMonitorModel.classDrop;
		hasVlanDrops = routerMonitorModel.hasVlanDrops;
		hasDrops = routerMonitorModel.hasDrops;
		interfaceConfiguration = routerMonitorModel.interfaceConfiguration; //TODO Shallow copy, is this fine ??
	}

	public RouterMonitorModel copy() {
		return new RouterMonitorModel(this);
	}

	public Ipv4Address getAddress() {
		return deviceInfo.getAddress();
	}

	/**
	 * The element's value comes from the DeviceInfo system description, not from the description
	 * field.
	 */
	@XmlElement(name = "Description")
	public String getDescription() {
		return deviceInfo.getSystemDescription();
	}

	public void setIsVirtualDevice(boolean isVirtualDevice) {
		this.isVirtualDevice = isVirtualDevice;
	}

	public boolean isVirtualDevice() {
		return isVirtualDevice;
	}

	/**
	 * Static and independent of any instance: it returns NORMAL whatever the model's own
	 * trueStatus is.
	 */
	public static QosNodeStatus getVirtualDeviceStatus() {
		return QosNodeStatus.NORMAL;
	}

	public String getSystemName() {
		return deviceInfo.getSystemName();
	}

	public String getHostName() {
		return deviceInfo.getHostName();
	}

	public String getSystemNameOrAddress() {
		return deviceInfo.getSystemNameOrAddress();
	}

	public String getHostNameOrAddress() {
		return deviceInfo.getHostNameOrAddress();
	}

	public DeviceSerial getSerial() {
		return deviceInfo.getSerial();
	}

	public String getSerialString() {
		return deviceInfo.getSerial().getSerialString();
	}

	public String getLocation() {
		return deviceInfo.getSystemLocation();
	}

	public OS getIosVersion() {
		return deviceInfo.getIosVersion();
	}

	public VendorProduct getDeviceModel() {
		return deviceInfo.getVendorProduct();
	}

	public void setTrueStatus(QosNodeStatus status) {
		// TODO check illegal argument
		this.trueStatus = status;
	}

	public boolean isCPUHealthy() {
		return cpuHealthy;
	}

	public void setRawConfigLastChanged(long lastChanged) {
		this.rawConfigLastChanged = lastChanged;
	}

	public long getRawConfigLastChanged() {
		return rawConfigLastChanged;
	}

	public void setConfigLastChanged(long lastChanged) {
		this.configLastChanged = lastChanged;
	}

	public long getConfigLastChanged() {
		return configLastChanged;
	}

	public void setRawConfigLastSaved(long lastSaved) {
		this.rawConfigLastSaved = lastSaved;
	}

	public long getRawConfigLastSaved() {
		return rawConfigLastSaved;
	}

	public void setRawStartupLastChanged(long lastChanged) {
		this.rawStartupLastChanged = lastChanged;
	}

	public long getRawStartupLastChanged() {
		return rawStartupLastChanged;
	}

	public void setConfigLastSaved(long lastSaved) {
		this.configLastSaved = lastSaved;
	}

	public long getConfigLastSaved() {
		return configLastSaved;
	}

	public void setConfigStartupChanged(long startupChanged) {
		this.configStartupChanged = startupChanged;
	}

	public long getConfigStartupChanged() {
		return configStartupChanged;
	}

	public void setCPUHealthy(boolean healthy) {
		this.cpuHealthy = healthy;
	}

	public boolean isMemoryHealthy() {
		return memoryHealthy;
	}

	public void setMemoryHealthy(boolean healthy) {
		this.memoryHealthy = healthy;
	}

	public boolean hasDrops() {
		return hasDrops;
	}

	public void setHasDrops(boolean hasDrops) {
		this.hasDrops = hasDrops;
	}

	public boolean hasIfDrops() {
		return ifDrop;
	}

	public void setHasIfDrops(boolean drop) {
		this.ifDrop = drop;
	}

	public boolean hasClassDrops() {
		return classDrop;
	}

	public void setHasClassDrops(boolean drop) {
		this.classDrop = drop;
	}

	public boolean hasVlanDrops() {
		return hasVlanDrops;
	}

	public void setHasVlanDrops(boolean hasVlanDrops) {
		this.hasVlanDrops = hasVlanDrops;
	}

	public QosNodeStatus getTrueStatus() {
		return trueStatus;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo is null");
		}
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Never returns null. With no interface configuration set, it returns the shared empty map
	 * instance instead.
	 */
	public InterfaceInfoMap getInterfaceInfoMap() {
		if (interfaceConfiguration == null) {
			return InterfaceInfoMap.getEmptyInstance();
		}
		return interfaceConfiguration.getInterfaceInfoMap();
	}

	public void setInterfaceConfiguration(InterfaceConfiguration interfaceConfiguration) {
		this.interfaceConfiguration = interfaceConfiguration;
	}

	public InterfaceConfiguration getInterfaceConfiguration() {
		return interfaceConfiguration;
	}

	@Override
	public boolean equals(Object obj) {
		// The exact-class check means an instance of a subclass never equals a RouterMonitorModel.
		// If either side lacks a DeviceInfo, only the same object counts as equal. Otherwise two
		// models with the same serial are equal even if, for example, one is CRITICAL and the
		// other NORMAL.
		if ((obj != null) && (obj.getClass() == RouterMonitorModel.class)) {
			RouterMonitorModel rmm = (RouterMonitorModel)obj;
			if ((deviceInfo == null) || (rmm.deviceInfo == null)) {
				return this == rmm;
			}
			return this.getSerial().equals(rmm.getSerial());
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 7;
		// Depends only on the serial, to match equals. Without a DeviceInfo the result is 37 * 7 +
		// 0 = 259. Otherwise it is 259 plus the serial's hash code.
		result = prime * result + ((deviceInfo != null) ? deviceInfo.getSerial().hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Returns the host name alone, so two different routers with the same host name print
		// identically.
		return getHostName();
	}

	/**
	 * Lists every field except interfaceConfiguration, each as a name, a value and a space, so the
	 * result ends with a trailing space.
	 */
	public String debug() {
		StringBuilder result = new StringBuilder();
		result.append("deviceInfo ").append(deviceInfo).append(' ');
		result.append("description ").append(description).append(' ');
		result.append("trueStatus ").append(trueStatus).append(' ');
		result.append("isVirtualDevice ").append(isVirtualDevice).append(' ');
		result.append("cpuHealthy ").append(cpuHealthy).append(' ');
		result.append("memoryHealthy ").append(memoryHealthy).append(' ');
		result.append("rawConfigLastChanged ").append(rawConfigLastChanged).append(' ');
		result.append("rawConfigLastSaved ").append(rawConfigLastSaved).append(' ');
		result.append("rawStartupLastChanged ").append(rawStartupLastChanged).append(' ');
		result.append("configLastChanged ").append(configLastChanged).append(' ');
		result.append("configLastSaved ").append(configLastSaved).append(' ');
		result.append("configStartupChanged ").append(configStartupChanged).append(' ');
		result.append("ifDrop ").append(ifDrop).append(' ');
		result.append("classDrop ").append(classDrop).append(' ');
		result.append("hasVlanDrops ").append(hasVlanDrops).append(' ');
		result.append("hasDrops ").append(hasDrops).append(' ');
		return result.toString();
	}

}
