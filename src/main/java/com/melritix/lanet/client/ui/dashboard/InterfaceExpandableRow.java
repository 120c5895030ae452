/*
 * Table row for one network interface of a device, filled from InterfaceMonitorModel snapshots.
 * The constructor fixes the device serial and row name, then updateInterface copies address,
 * description, status and the four drop flags. getValueAt maps column indexes onto those fields,
 * onto tags held by the base row, and onto status icons. Capacities are read from tags on each
 * call rather than stored.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceExpandableRow extends BaseExpandableRow {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	
	// The serial uniquely identifies the device.
	private final DeviceSerial serial;
	 
	/**
	 * This field and those below are refreshed only by updateInterface.
	 */
	private Ipv4Address ipAddress;
	
	private String description;
	
	private QosNodeStatus trueStatus;
	
	private boolean hasClassDropIn;
	private boolean hasClassDropOut;
	private boolean hasIfDropIn;
	private boolean hasIfDropOut;

	/**
	 * updateInterface compares against serial, so the serial must be assigned before that call.
	 */
	public InterfaceExpandableRow(InterfaceMonitorModel inter) {
		super(inter.getName());
		 serial = inter.getDeviceSerial();
		 updateInterface(inter);
	}
	
	public void updateInterface(InterfaceMonitorModel inter) {
		// Snapshots for another device or another interface name are ignored silently, so a row
		// never takes data from a different interface.
		if (serial.equals(inter.getDeviceSerial()) && getName().equals(inter.getName())) {
			ipAddress = inter.getIpAddress();
			description = inter.getDescription();
			trueStatus = inter.getTrueStatus();
			hasClassDropIn = inter.hasClassDropsIn();
			hasClassDropOut = inter.hasClassDropsOut();
			hasIfDropIn = inter.hasIfDropsIn();
			hasIfDropOut = inter.hasIfDropsOut();
		}
	}

	@Override
	public Object getValueAt(int columnIndex) {
		// Column 0 returns the row itself. Column 1 yields null when no address is known. Columns
		// 13 and 14 yield null, and columns 2, 8, 9, 12 and any other unlisted index yield an
		// empty string.
		switch (columnIndex) {
		case 0:	return this;
		case 1:
			Ipv4Address address = getAddress();
			
			return address != null ? address.format() : null;
		case 3:
			// A missing label tag shows as an empty string rather than null.
			EntityTag labelTag = this.getTag(EntityTag.EntityTagType.LABEL);
			return (labelTag == null ? "" : labelTag.getName());
		
		case 4:		
			// Returned as a Long, the type InterfaceCapacityRenderer.displayFormat accepts.
			return this.getInputCapacity();
		case 5:		
			return this.getOutputCapacity();
		case 6:
			return wanType.getDisplayName();
		case 7:
			EntityTag spTag = this.getTag(EntityTag.EntityTagType.SERVICE_PROVIDER);
			return (spTag == null ? "" : spTag.getName());
		case 10:
			return this.getStringRepresentation(getStringTags());
		case 11:
			return this.getDescription();
		case 13:
			return null;
		case 14:
			return null;
		case 15:
			return getInterDropIcon();
		case 16:
			return getClassDropIcon();
		}
		return "";
	}
	
	public DeviceSerial getDeviceSerial() {
		return serial;
	}

	@Override
	public Ipv4Address getAddress() {
		return ipAddress;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public QosNodeStatus getStatus() {
		return trueStatus;
	}

	public Long getInputCapacity() {
		// Parsed from the INPUT_CAPACITY tag on every call, so a changed tag shows without a call
		// to updateInterface.
		EntityTag capacityTag = this.getTag(EntityTag.EntityTagType.INPUT_CAPACITY);
		return InterfaceHelperUtils.parseCapacityTagAsLong(capacityTag);
	}

	public Long getOutputCapacity() {
		EntityTag capacityTag = this.getTag(EntityTag.EntityTagType.OUTPUT_CAPACITY);
		return InterfaceHelperUtils.parseCapacityTagAsLong(capacityTag);
	}

	@Override
	public Icon getIcon() {
		ImageIcon baseIcon;

		// Each listed QosNodeStatus picks its own image, and any value not listed falls back to
		// the normal interface icon.
		switch (trueStatus) {
		case NORMAL:
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
			break;

		case DOWN:
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_down.png");
			break;

		case CONGESTED:
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_congested.png");
			break;

		case CRITICAL:
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_critical.png");
			break;

		case INACTIVE:
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_inactive.png");
			break;
			
		case LOADING:
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
			break;

		default:
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
		}

		return baseIcon;
	}

	public Icon getInterDropIcon() {
		ImageIcon baseIcon;
		// DOWN, INACTIVE and LOADING override the drop flags. For any other status the LED is
		// green only when neither direction has interface drops; for example, hasIfDropIn true
		// with hasIfDropOut false gives orange.
		if(QosNodeStatus.DOWN == trueStatus) { // Down
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
		}
		else if(QosNodeStatus.INACTIVE == trueStatus) { // Inactive
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
		}
		else if(QosNodeStatus.LOADING == trueStatus) { // Loading
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png"); 
		}
		else {
			baseIcon = (!hasIfDropIn && !hasIfDropOut) ?
					SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
				    : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
		}
		
		return baseIcon;
	}

	public Icon getClassDropIcon() {
		ImageIcon baseIcon;
		// Uses the same status precedence as getInterDropIcon, but the green or orange choice
		// depends on the class drop flags.
		if(QosNodeStatus.DOWN == trueStatus) { // Down
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
		}
		else if(QosNodeStatus.INACTIVE == trueStatus) { // Inactive
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
		}
		else if(QosNodeStatus.LOADING == trueStatus) { // Loading
			baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png"); 
		}
		else {
		    baseIcon = (!hasClassDropIn && !hasClassDropOut) ?
		    		SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
		    		: SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
		}
		
		return baseIcon;
	}
	
	@Override
	public String toString() {
		// Lists the serial, the name and every field copied by updateInterface. Tags and
		// capacities are left out.
		return getClass().getSimpleName() + "[serial=" + serial + ", name=" + super.getName() + ", ipAddress=" + getAddress() + ", description=" +
				getDescription() + ", trueStatus=" + trueStatus + ", hasClassDropIn=" + hasClassDropIn + ", hasClassDropOut=" + hasClassDropOut +
				", hasIfDropIn=" + hasIfDropIn + ", hasIfDropOut=" + hasIfDropOut + "]";
	}

}
