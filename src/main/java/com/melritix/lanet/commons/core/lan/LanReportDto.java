/*
 * Holds the inbound and outbound LanReportDatum series for one interface of a device, or just the
 * two series with no device attached. The full constructor checks all five arguments and stores
 * the given ImmutableLists. The constructor that takes only lists converts plain lists through
 * CollectionUtils.toImmutableList.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.List;

/**
 * Lan Interface Report Data Transfer Object.
 */
public class LanReportDto implements Serializable {

	private final DeviceSerial deviceSerial;
	private final String interfaceIndex;
	private final String interfaceName;
	/**
	 * Inbound series of the interface; dataOut holds the outbound one.
	 */
	private final ImmutableList<LanReportDatum> dataIn;
	private final ImmutableList<LanReportDatum> dataOut;

	public LanReportDto(DeviceSerial deviceSerial, String interfaceIndex, String interfaceName, ImmutableList<LanReportDatum> dataIn,
	                    ImmutableList<LanReportDatum> dataOut) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(interfaceIndex);
		ValidationUtils.checkNull(dataIn);
		ValidationUtils.checkNull(dataOut);

		this.deviceSerial = deviceSerial;
		this.interfaceIndex = interfaceIndex;
		this.interfaceName = interfaceName;
		this.dataIn = dataIn;
		this.dataOut = dataOut;
	}

	/**
	 * This constructor leaves deviceSerial null and sets the index and name to empty strings. Code
	 * that calls getDeviceSerial on an object built this way must handle null.
	 */
	public LanReportDto(List<LanReportDatum> dataIn, List<LanReportDatum> dataOut) {
		ValidationUtils.checkNull(dataIn);
		ValidationUtils.checkNull(dataOut);

		this.deviceSerial = null;
		this.interfaceIndex = "";
		this.interfaceName = "";
		this.dataIn = CollectionUtils.toImmutableList(dataIn);
		this.dataOut = CollectionUtils.toImmutableList(dataOut);
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public String getInterfaceIndex() {
		return interfaceIndex;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public ImmutableList<LanReportDatum> getDataIn() {
		return dataIn;
	}

	public ImmutableList<LanReportDatum> getDataOut() {
		return dataOut;
	}

	@Override
	public String toString() {
		String msg = "LanReportDto=[";
		msg += "deviceSerial=" + this.deviceSerial;
		msg += ", interfaceIndex=" + this.interfaceIndex;
		msg += ", interfaceName=" + this.interfaceName;
		msg += ", dataIn=" + this.dataIn;
		msg += ", dataOut=" + this.dataOut;
		msg += "]";

		return msg;
	}
}
