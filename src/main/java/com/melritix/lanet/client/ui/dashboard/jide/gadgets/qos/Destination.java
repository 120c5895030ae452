package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * This class contains information about a destination with its different parts
 * (LinkName, Device Serial, Interface Name, Label) Additional information: Link capacity -- the bandwidth capacity for configured calculation time Current
 * bandwidth -- the bandwidth used for the interface Bw usage -- the bandwidth usage for calculation time
 */

public class Destination {
    // Part of the link name.
    private final String linkName;

    // Part of the link name
    private final DeviceSerial deviceSerial;

    // Part of the link name
    private final String interfaceName;

    /**
     * Not included in toString.
     */
    private final String interfaceDescription;

    // Part of the link name
    private final String label;

    // Link capacity -- the bandwidth capacity for configured calculation time
    private final Number inputCapacity;

    /**
     * Either capacity may be null; toString prints "not defined" for a null capacity.
     */
    private final Number outputCapacity;

    // Current bandwidth -- the bandwidth used for the interface
    private final Number currentBandwidth;

    // Bw usage -- the bandwidth usage for calculation time
    private final Number bandwidthAve;

    // Bandwidth peak - the bandwidth peak for calculation time
    private final Number peakBandwidth;

    /**
     * The only mutable field, and it starts as true. It is a boxed Boolean, so a null set here
     * makes unboxing the getter's result throw.
     */
    private Boolean isInterfaceSelected = true;

    /**
     * Values are stored as given, with no null checks or copying.
     */
    public Destination(final String linkName, final DeviceSerial device, final String interfaceName, final String interfaceDescription, final String label,
            final Number inputCapacity,
            final Number outputCapacity, final Number currentBandwidth, final Number bandwidthAve, final Number peakBandwidth) {
        this.linkName = linkName;
        deviceSerial = device;
        this.interfaceName = interfaceName;
        this.interfaceDescription = interfaceDescription;
        this.label = label;
        this.inputCapacity = inputCapacity;
        this.outputCapacity = outputCapacity;
        this.currentBandwidth = currentBandwidth;
        this.bandwidthAve = bandwidthAve;
        this.peakBandwidth = peakBandwidth;
    }

    public void setInterfaceSelected(final Boolean flag) {
        isInterfaceSelected = flag;
    }

    public Boolean isInterfaceSelected() {
        return isInterfaceSelected;
    }

    public String getLinkName() {
        return linkName;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getLabel() {
        return label;
    }

    public String getInterfaceDescription() {
        return interfaceDescription;
    }

    public Number getBandwidthAve() {
        return bandwidthAve;
    }

    public Number getInputCapacity() {
        return inputCapacity;
    }

    public Number getOutputCapacity() {
        return outputCapacity;
    }

    public Number getCurrentBandwidth() {
        return currentBandwidth;
    }

    public Number getPeakBandwidth() {
        return peakBandwidth;
    }

    @Override
    public String toString() {
        String msg = "Destination : [ Link name : " + linkName + "\n";
        msg += "                Device Serial : " + deviceSerial + "\n";
        msg += "                Interface : " + interfaceName + "\n";
        msg += "                Label : " + label + "\n";
        String capacity = "not defined";
        // Only the capacities get a placeholder for null. The other bandwidth fields print "null".
        msg += "                InputCapacity : " + (inputCapacity == null ? capacity : inputCapacity) + "\n";
        msg += "                OutputCapacity : " + (outputCapacity == null ? capacity : outputCapacity) + "\n";
        msg += "                Average Bandwidth : " + bandwidthAve + "\n";
        msg += "                Current Bandwidth : " + currentBandwidth + "\n";
        msg += "                Peak Bandwidth : " + peakBandwidth + " ]";
        return msg;
    }
}
