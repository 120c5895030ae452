/*
 * Holds a flow count measured over a number of seconds at one of three scopes, device, node or
 * system, each built by its own factory over a private constructor. A flows-per-second rate and
 * its formatted string are derived lazily from count and seconds and cached in volatile fields.
 * setCount is the one method that changes the count, and it clears both caches so the next read
 * recomputes them. All instances share one static DecimalFormat, and formatting locks on it.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import java.io.Serializable;
import java.text.DecimalFormat;

public class NFHistoricalPerformanceDataCount implements Serializable {
    public static enum Type {
        DEVICE,
        NODE,
        SYSTEM,
    }

    private static final DecimalFormat DF = new DecimalFormat("#,###.##");
    private final Type type;
    private final String deviceSerial;
    private final String deviceSystemName;
    private final String deviceAddress;
    private final String nodeName;
    /**
     * Only newNodeDataCount sets this; the device and system factories pass 0.
     */
    private volatile int nodeDeviceCount = 0;
    private volatile long count;
    private final long seconds;
    /**
     * Cached rate and string; null means not yet computed or cleared by setCount.
     */
    private volatile Double flowsPerSecond;
    private volatile String flowPerSecondString;


    private NFHistoricalPerformanceDataCount(Type type, String deviceSerial, String deviceSystemName, String deviceAddress, String nodeName, int nodeDeviceCount, long count, long seconds){
        this.type = type;
        this.deviceSerial = deviceSerial;
        this.deviceAddress = deviceAddress;
        this.deviceSystemName = deviceSystemName;
        this.nodeName = nodeName;
        this.nodeDeviceCount = nodeDeviceCount;
        this.count = count;
        this.seconds = seconds;
    }


    public static NFHistoricalPerformanceDataCount newDeviceDataCount(String deviceSerial, String deviceSystemName, String deviceAddress, String nodeName,  long count, long seconds) {
        return new NFHistoricalPerformanceDataCount(Type.DEVICE, deviceSerial, deviceSystemName, deviceAddress, nodeName, 0, count, seconds);
    }

    public static NFHistoricalPerformanceDataCount newNodeDataCount(String nodeName, int nodeDeviceCount, long count, long seconds) {
        return new NFHistoricalPerformanceDataCount(Type.NODE, null, null, null, nodeName, nodeDeviceCount, count, seconds);
    }

    public static NFHistoricalPerformanceDataCount newSystemDataCount(long count, long seconds) {
        return new NFHistoricalPerformanceDataCount(Type.SYSTEM, null, null, null, null, 0, count, seconds);
    }

    public Type getType() {
        return this.type;
    }

    public String getDeviceSerial(){
        return this.deviceSerial;
    }

    public String getDeviceAddress(){
        return this.deviceAddress;
    }

    public String getDeviceSystemName(){
        return this.deviceSystemName;
    }

    public String getNodeName(){
        return this.nodeName;
    }

    public int getNodeDeviceCount() { return this.nodeDeviceCount; }

    public long getCount(){
        return this.count;
    }

    /**
     * Clearing both caches keeps the rate and string in step with the new count; without it they
     * would keep reporting the old count's values.
     */
    public void setCount(long count) {
        this.count = count;
        this.flowsPerSecond = null;
        this.flowPerSecondString = null;
    }

    public String getFlowsPerSecondString(){
        // Reads the volatile cache once into a local; no lock is held around the cache, so racing
        // threads may each compute and store the string.
        String flowPerSecondString= this.flowPerSecondString;
        if(flowPerSecondString == null){
            final double flowsPerSecond = getFlowsPerSecond();
            // DecimalFormat is not thread-safe and DF is shared by every instance, so formatting
            // locks on it; with the pattern #,###.## a rate of 12345.6 prints as 12,345.6.
            synchronized (DF) {
                flowPerSecondString = DF.format(flowsPerSecond);
            }
            this.flowPerSecondString = flowPerSecondString;
        }
        return flowPerSecondString;
    }

    public double getFlowsPerSecond() {
        Double flowsPerSecond = this.flowsPerSecond;
        if(flowsPerSecond == null){
            if (this.seconds > 0) {
                // Example: count 1000 over 300 seconds gives 3.3333, times 100 is 333.33, rounded
                // to 333, divided back to 3.33.
                flowsPerSecond = (double)getCount() / this.seconds;
                flowsPerSecond = Math.round(flowsPerSecond * 100.0) / 100.0;
            }
            else {
                // Zero or negative seconds give a rate of 0.0 instead of dividing.
                flowsPerSecond = 0.0;
            }
            this.flowsPerSecond = flowsPerSecond;
        }
        return flowsPerSecond;
    }

    public boolean hasData() {
        // Only a count above zero counts as data.
        return (this.count > 0) ? true : false;
    }

    public long getSeconds(){
        return this.seconds;
    }


    @Override
    public String toString() {
        return "NFHistoricalPerformanceDataCount [type=" + type + ", deviceSerial=" + deviceSerial + ", deviceSystemName=" + deviceSystemName + ", nodeName=" + nodeName + ", nodeDeviceCount=" + nodeDeviceCount + ", deviceAddress=" + deviceAddress + ", count=" + count + ", seconds=" + seconds + "]";
    }
}
