package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.collection.Canon;
import com.melritix.commons.collection.CanonBuilder;

import net.jcip.annotations.Immutable;

@Immutable
public final class NetflowInfoElementId extends InfoElementId {
  /**
   * Shared pool used by create(); createNew() never goes through it.
   */
  private static final Canon<NetflowInfoElementId> CANON = new CanonBuilder().create();

  private final long value;
  private final int hashCode;
  private final int fieldId;

  /**
   * Netflow <em>information element identifier</em> bit masks:<br>
   *
   * <ul>
   *   <li>0-15 bits: field identifier</li>
   *   <li>16-47: reserved (set to 0)</li>
   * </ul>
   */
  private NetflowInfoElementId(final int fieldId) {
    // The field id must fit in 16 bits (0 to 65535). Unlike IPFIX, there is no enterprise flag
    // bit, and negative ints are rejected.
    if ((fieldId & ~0xffff) != 0) {
      throw new IllegalArgumentException("invalid netflow field id: " + fieldId);
    }

    this.fieldId = fieldId;

    // Value and hash are computed once here and cached, since the instance never changes.
    this.value = makeValue();
    this.hashCode = makeHashCode(this.value);
  }

  /**
   * Returns the information element identifier for the given field identifier.
   *
   * @param fieldId The field identifier.
   * @return The information element identifier for the given field identifier.
   */
  public static NetflowInfoElementId create(final int fieldId) {
    return CANON.get(new NetflowInfoElementId(fieldId));
  }

  /**
   * Creates a new information element identifier for the given field identifier.
   *
   * @param fieldId The field identifier.
   * @return A new information element identifier for the given field identifier.
   */
  public static NetflowInfoElementId createNew(final int fieldId) {
    // Always a fresh object, so it is never identical (==) to an instance obtained from create().
    return new NetflowInfoElementId(fieldId);
  }

  @Override
  public InfoElementType getInfoElementType() {
    return InfoElementType.NETFLOW;
  }

  @Override
  protected long getTypeUniqueValue() {
    return fieldId;
  }

  /**
   * Returns the field id.
   *
   * @return The field id.
   */
  public int getFieldId() {
    return fieldId;
  }

  @Override
  public long getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public String toString() {
    return "NetflowInfoElementId[fieldId=" + fieldId + "]";
  }
}
