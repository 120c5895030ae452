/*
 * Holds one row of a LAN report table: a device and interface with its average and total inbound
 * and outbound figures. It also has top-N and displayed flags that callers may change after
 * construction. Sorting with compareTo puts the largest value of one metric first, and the row's
 * direction and report type pick that metric. Equality and hashing cover the names, index,
 * averages, flags and serial, but not the totals, direction or report type.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;

import java.util.Objects;

public class LanReportRowBean implements Comparable<LanReportRowBean>{

	private boolean isTopN;
	private boolean isDisplayed;
	private final String deviceName;
	private final String interfaceName;
	private final int interfaceIndex;
	private final float averageIn;
	private final float averageOut;
	private float totalOut;
	private float totalIn;
	private LanReportType reportType;
	private String direction;
	private DeviceSerial deviceSerial;

	/**
	 * Convenience form with no device serial, so getDeviceSerial returns null for rows built here.
	 */
	public LanReportRowBean(LanReportType reportType, String direction, String deviceName, String interfaceName, int ifIndex,
	                        float averageIn, float averageOut, float totalIn, float totalOut) {
		this(reportType, direction, null, deviceName, interfaceName, ifIndex, averageIn, averageOut, totalIn, totalOut);
	}

	public LanReportRowBean(LanReportType reportType, String direction, DeviceSerial deviceSerial, String deviceName,
	                        String interfaceName, int ifIndex, float averageIn, float averageOut, float totalIn, float totalOut) {
		ValidationUtils.checkNull(deviceName);
		ValidationUtils.checkNull(interfaceName);

		this.direction = direction;
		this.reportType = reportType;
		// Rows start out displayed. isTopN keeps Java's default of false until setIsTopN is
		// called.
		this.isDisplayed = true;
		this.deviceName = deviceName;
		this.interfaceName = interfaceName;
		this.interfaceIndex = ifIndex;
		this.averageIn = averageIn;
		this.averageOut = averageOut;
		this.totalIn = totalIn;
		this.totalOut = totalOut;
		this.deviceSerial = deviceSerial;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public String getInterfaceName() {
		return this.interfaceName;
	}

	public float getAverageIn() {
		return this.averageIn;
	}

	public float getAverageOut() {
		return this.averageOut;
	}

	public float getTotalIn() {
		return this.totalIn;
	}

	public float getTotalOut() {
		return this.totalOut;
	}

	public int getInterfaceIndex() {
		return this.interfaceIndex;
	}

	public void setIsTopN(boolean isTopN) {
		this.isTopN = isTopN;
	}

	public boolean isTopN() {
		return this.isTopN;
	}

	public void setIsDisplayed(boolean isDisplayed) {
		this.isDisplayed = isDisplayed;
	}

	public boolean isDisplayed() {
		return this.isDisplayed;
	}

	/**
	 * The numeric index stands in when the interface name is empty, e.g. device sw1 with an empty
	 * name and index 12 gives sw1 - 12.
	 */
	public String getIdentifier(){
		return this.deviceName + " - " + (this.interfaceName.isEmpty() ? this.interfaceIndex : this.interfaceName);
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public String getDirection() {
		return this.direction;
	}

	@Override
	public int compareTo(LanReportRowBean that) {
		// Only this row's direction and reportType pick the metric. Inbound with DROPS sorts by
		// totalIn and Inbound otherwise by averageIn. Any other direction sorts by totalOut for
		// DROPS and by averageOut otherwise. The arguments are swapped to sort in descending
		// order, e.g. averageIn 5 against 9 gives Float.compare(9, 5) = 1, so the row with 5 comes
		// after. direction must be non-null here.
		if (this.direction.equals("Inbound")){
			if (this.reportType == LanReportType.DROPS){
				//Big in first
			 return Float.compare(that.totalIn, this.totalIn);
			}

			//Big in first
		 return Float.compare(that.averageIn, this.averageIn);
		}

		if (this.reportType == LanReportType.DROPS){
			//Big in first
			return Float.compare(that.totalOut, this.totalOut);
		}

		//Big in first
		return Float.compare(that.averageOut, this.averageOut);
	}

	@Override
        public boolean equals(Object obj){
		// instanceof lets subclass instances compare equal. Float.compare treats NaN as equal to
		// NaN and 0.0 as different from -0.0, which matches Float.hashCode.
		if (!(obj instanceof LanReportRowBean)){
            return false;
		}

        LanReportRowBean that = (LanReportRowBean)obj;
		return this.deviceName.equals(that.deviceName)
				&& this.interfaceName.equals(that.interfaceName)
				&& this.interfaceIndex == that.interfaceIndex
				&& Float.compare(this.averageIn, that.averageIn) == 0
				&& Float.compare(this.averageOut, that.averageOut) == 0
				&& this.isTopN == that.isTopN
				&& this.isDisplayed == that.isDisplayed
				&& Objects.equals(this.deviceSerial, that.deviceSerial);
	}

	@Override
        public int hashCode(){
	    // XOR of the same fields that equals uses, so equal rows hash alike. isTopN and
	    // isDisplayed are included, so changing them alters the hash of a row already held in a
	    // hash-based collection.
	    return Objects.hashCode(this.deviceName) ^ Objects.hashCode(this.interfaceName)
                ^ this.interfaceIndex ^ Objects.hashCode(this.averageIn) ^ Objects.hashCode(this.averageOut)
                ^ Objects.hashCode(this.isTopN) ^ Objects.hashCode(this.isDisplayed)
				^ (this.deviceSerial != null ? Objects.hashCode(this.deviceSerial) : 0);
	}

	@Override
        public String toString(){
		String msg = "LanReportRowBean=[";
		msg += "isTopN=" + this.isTopN;
		msg += ", isDisplayed=";
		msg += this.isDisplayed;
		msg += ", deviceName=" + this.deviceName;
		msg += ", interfaceName=";
		msg += this.interfaceName;
		msg += ", interfaceIndex=" + this.interfaceIndex;
		msg += ", averageIn=";
		msg += this.averageIn;
        msg += ", averageOut=" + this.averageOut;
        msg += ", deviceSerial=" + this.deviceSerial;
		msg += "]";
		return msg;
	}
}
