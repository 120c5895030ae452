package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

/**
 * An event describing an action that can cause changes to the interface or device resource graph
 */
@Immutable
public class FlowStoreInsertionEvent {

  private final DeviceSerial serial;
  private final long timeInMillis;
  private final Type type;

  /**
   * No null checks are made, so serial and type may be null if passed as null.
   */
  public FlowStoreInsertionEvent(DeviceSerial serial, long timeInMillis, Type type) {
    this.serial = serial;
    this.timeInMillis = timeInMillis;
    this.type = type;
  }

  /**
   * Gets the serial number of the device that caused the event
   * @return serial number
   */
  public DeviceSerial getSerial() {
    return serial;
  }

  /**
   * Gets the time in millis when the event occurred
   * @return timestamp
   */
  public long getTimeInMillis() {
    return timeInMillis;
  }

  /**
   * Gets the type of this event
   * @return the event type
   */
  public Type getType() {
    return type;
  }

    /**
     * Constant order fixes ordinal() and compareTo. Reordering changes those values for any code
     * that stores or compares them.
     */
    public static enum Type {
        SPANNING_TREE_CHANGE,
        DEVICE_CHANGE,
        DEVICE_STATS_CHANGE,
        INTERFACE_STATS_CHANGE,
        ROUTING_CHANGE,
        IPSLA_CHANGE,
        NBAR_CHANGE,
        TIME_TICK
    }
}
