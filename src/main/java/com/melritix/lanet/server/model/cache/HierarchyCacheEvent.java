/*
 * Serializable record of one thing that happened to a device's hierarchy cache entry: its kind, a
 * millisecond time, the serial, and an optional router node. Fields are final, and the node is
 * only handed out as a deep copy, so readers cannot change the stored node. The nested Type enum
 * marks which kinds come from a load attempt.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;

import java.io.Serializable;

public final class HierarchyCacheEvent implements Serializable {

  private final Type type;
  private final long timeMillis;
  private final DeviceSerial serial;
  private final RouterNode routerNode;

  public HierarchyCacheEvent(
      Type type, long timeMillis, DeviceSerial serial, RouterNode routerNode) {
    // Type and serial are required. timeMillis is not checked, and routerNode may be null.
    if (type == null) {
      throw new IllegalArgumentException("type is null");
    }
    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }
    this.type = type;
    this.timeMillis = timeMillis;
    this.serial = serial;
    this.routerNode = routerNode;
  }

  public Type getType() {
    return this.type;
  }

  public long getTimeMillis() {
    return this.timeMillis;
  }

  public DeviceSerial getDeviceSerial() {
    return this.serial;
  }

  public RouterNode getRouterNode() {
    // Deep-copies on every call, so repeated calls return distinct copies. Null stays null.
    return this.routerNode != null ? this.routerNode.deepCopy() : null;
  }

  public String toString() {
    // Unlike the getter, this prints the held node through its own toString without copying it.
    return this.getClass().getSimpleName()
        + "["
        + "type="
        + this.type
        + ", timeMillis="
        + this.timeMillis
        + ", serial="
        + this.serial.getSerialString()
        + ", routerNode="
        + this.routerNode
        + "]";
  }

  /**
   * The flag is true only for the three outcomes of a load attempt (failed, changed, unchanged)
   * and false for the other three.
   */
  public enum Type {
    LOAD_FAILED(true),
    LOADED_CHANGED(true),
    LOADED_UNCHANGED(true),
    INVALIDATED(false),
    VALID_EXISTING_ENTRY(false),
    INVALID_EXISTING_ENTRY(false);

    private final boolean loadedOrFailed;

    private Type(boolean loadedOrFailed) {
      this.loadedOrFailed = loadedOrFailed;
    }

    public boolean isLoadedOrFailed() {
      return this.loadedOrFailed;
    }
  }
}
