/*
 * Identifies one object instance by pairing an ObjectIndex with the kind of object it is, for use
 * as a key. Two identifiers are equal only when both index and type match, and the hash code
 * combines both parts.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import java.io.Serializable;

public class InstanceIdentifier implements Serializable {

  public enum InstanceType implements Serializable {
  	ROUTER, INTERFACE, POLICY_MAP, CLASS_MAP, MATCH_STATEMENT, QUEUEING_ACTION, POLICE_ACTION, RED_ACTION, SET_ACTION, TS_ACTION
  }

  private ObjectIndex objectIndex;
  private InstanceType type;

  /**
   * Both parts are required, which lets equals, hashCode and toString use the fields without null
   * checks; nothing else assigns them.
   */
  public InstanceIdentifier(ObjectIndex objectIndex, InstanceType type) {
    if (objectIndex == null) {
      throw new IllegalArgumentException("objectIndex is null");
    }
    if (type == null) {
      throw new IllegalArgumentException("type is null");
    }
    this.objectIndex = objectIndex;
    this.type = type;
  }

  public ObjectIndex getObjectIndex() {
    return this.objectIndex;
  }

  public InstanceType getType() {
    return this.type;
  }

  @Override
  public String toString() {
  	// Gives text such as POLICY_MAP- followed by the index's own string form.
  	return type.toString() + "-" + objectIndex;
  }

  @Override
  public boolean equals(Object obj) {
    if (! (obj instanceof InstanceIdentifier)) {
      return false;
    }
    InstanceIdentifier ii = (InstanceIdentifier) obj;
    return objectIndex.equals(ii.objectIndex) &&
    		type == ii.type;
  }

  @Override
  public int hashCode() {
    return objectIndex.hashCode() ^ type.hashCode();
  }

}
