/*
 * Holds one row linking an interface index to an operation-mode code and to the index of the group
 * interface the port belongs to. The three ints are fixed at construction, and equality and
 * hashing compare all of them. The nested PagpOperationMode enum gives names to the int codes 1, 2
 * and 3. It builds one lookup table in its static initializer for turning a code back into a
 * constant.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public class PagpEtherChannelTableEntry implements IfIndexKeyed, Serializable {
  private final int ifIndex;
  private final int operationMode;
  private final int groupIfIndex;

  public PagpEtherChannelTableEntry(int ifIndex, int operationMode, int groupIfIndex) {
    this.ifIndex = ifIndex;
    this.operationMode = operationMode;
    this.groupIfIndex = groupIfIndex;
  }

  @Override
  public int getIfIndex() {
    return this.ifIndex;
  }

  public int getOperationMode() {
    return this.operationMode;
  }

  public int getGroupIfIndex() {
    return this.groupIfIndex;
  }

  @Override
  public String toString() {
    return "PagpEtherChannel [ifIndex=" + this.ifIndex + ", operationMode=" + this.operationMode + ", groupIfIndex=" + this.groupIfIndex + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if((obj == null) || (this.getClass() != obj.getClass())) {
      return false;
    }
    final PagpEtherChannelTableEntry other = (PagpEtherChannelTableEntry) obj;
    return this.getIfIndex() == other.getIfIndex()
        && this.getOperationMode() == other.getOperationMode()
        && this.getGroupIfIndex() == other.getGroupIfIndex();
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 59 * hash + this.ifIndex;
    hash = 59 * hash + this.operationMode;
    hash = 59 * hash + this.groupIfIndex;
    return hash;
  }

  public enum PagpOperationMode implements Serializable {
    OFF(1),
    MANUAL(2),
    PAGP(3);

    /**
     * Filled once from values() during class initialization and then wrapped read-only, so no
     * lookup can change it.
     */
    private static final Map<Integer, PagpOperationMode> INT_VALUE_TO_ENUM_VALUE_MAP;

    static {
      final Map<Integer, PagpOperationMode> intValueToEnumValueMap = new HashMap<>();
      for (final PagpOperationMode mode : values()){
        final int intValue = mode.getIntValue();
        intValueToEnumValueMap.put(intValue, mode);
      }
      INT_VALUE_TO_ENUM_VALUE_MAP = Collections.unmodifiableMap(intValueToEnumValueMap);
    }

    private int intValue;

    private PagpOperationMode(int intValue) {
      this.intValue = intValue;
    }

    public int getIntValue() {
      return this.intValue;
    }

    /**
     * Looks the code up in the shared table, so 2 gives MANUAL, and a code with no constant, such
     * as 0 or 4, gives null.
     */
    public PagpOperationMode getEnumFromIntValue(int intValue) {
      return INT_VALUE_TO_ENUM_VALUE_MAP.get(intValue);
    }
  }
}
