package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.collection.Canon;
import com.melritix.commons.collection.CanonBuilder;

import net.jcip.annotations.Immutable;

/**
 * An IPFIX <em>information element identifier</em> uniquely identifies an IPFIX
 * information element.  It is composed of:
 *
 * <ol>
 *   <li>a <em>field identifier</em>, assigned by IANA or by a vendor,</li>
 *   <li>an <em>enterprise number</em> assigned by IANA to each requesting organization,
 *       when the information element is <em>enterprise specific</em>.</li>
 * </ol>
 */
@Immutable
public final class IpfixInfoElementId extends InfoElementId {
  /**
   * Shared pool used by create(); createNew() never goes through it.
   */
  private static final Canon<IpfixInfoElementId> CANON = new CanonBuilder().create();

  private final long value;
  private final int hashCode;
  private final long compositeFieldId;

  /**
   * Information element bit masks:<br>
   *
   * <ul>
   *   <li>0-14 bits: field identifier</li>
   *   <li>15 bit: enterprise flag</li>
   *   <li>16-47: enterprise unique id (only set when the enterprise flag bit is set)</li>
   * </ul>
   */
  private static final int ENTERPRISE_FLAG_MASK = 0x8000;

  private static final int ENTERPRISE_NUMBER_SHIFT = 16;

  private IpfixInfoElementId(final int fieldId) {
    // The field id must fit in 15 bits (0 to 32767), because bit 15 holds the enterprise flag. For
    // example, 0x8000 and any negative int are rejected.
    if ((fieldId & ~0x7fff) != 0) {
      throw new IllegalArgumentException("invalid ipfix field id: " + fieldId);
    }

    // A standard id leaves bit 15 and everything above it clear, which is what isStandard() tests.
    this.compositeFieldId = fieldId;

    // Value and hash are computed once here and cached, since the instance never changes.
    this.value = makeValue();
    this.hashCode = makeHashCode(this.value);
  }

  private IpfixInfoElementId(final int enterpriseNumber, final int fieldId) {
    if ((fieldId & ~0x7fff) != 0) {
      throw new IllegalArgumentException("invalid ipfix field id: " + fieldId);
    }

    // Example: enterpriseNumber 9 and fieldId 1 give 1 | 0x8000 | (9 << 16) = 0x98001. The cast to
    // long comes before the shift so the number's upper bits are not shifted out of an int.
    this.compositeFieldId = fieldId | ENTERPRISE_FLAG_MASK | ((long)enterpriseNumber << ENTERPRISE_NUMBER_SHIFT);

    this.value = makeValue();
    this.hashCode = makeHashCode(this.value);
  }

  /**
   * Returns the information element identifier for the given standard IPFIX field identifier.
   *
   * @param fieldId The field identifier of a standard IPFIX information element.
   * @return The information element identifier for the given standard ipfix field identifier.
   */
  public static IpfixInfoElementId create(final int fieldId) {
    // Goes through CANON, unlike createNew().
    return CANON.get(new IpfixInfoElementId(fieldId));
  }

  /**
   * Returns the information element identifier for the given enterprise-specific IPFIX field
   * identifier.
   *
   * @param enterpriseNumber The enterprise number assigned by IANA.
   * @param fieldId          The enterprise-specific field identifier.
   * @return The information element identifier for the given enterprise-specific IPFIX field
   * identifier.
   */
  public static IpfixInfoElementId create(final int enterpriseNumber, final int fieldId) {
    return CANON.get(new IpfixInfoElementId(enterpriseNumber, fieldId));
  }

  /**
   * Creates a new information element identifier for the given standard IPFIX field identifier.
   *
   * @param fieldId The field identifier of a standard IPFIX information element.
   * @return The information element identifier for the given standard ipfix field identifier.
   */
  public static IpfixInfoElementId createNew(final int fieldId) {
    // Always a fresh object, so it is never identical (==) to an instance obtained from create().
    return new IpfixInfoElementId(fieldId);
  }

  /**
   * Creates a new information element identifier for the given enterprise-specific IPFIX field
   * identifier.
   *
   * @param enterpriseNumber The enterprise number assigned by IANA.
   * @param fieldId          The enterprise-specific field identifier.
   * @return The information element identifier for the given enterprise-specific IPFIX field
   * identifier.
   */
  public static IpfixInfoElementId createNew(final int enterpriseNumber, final int fieldId) {
    return new IpfixInfoElementId(enterpriseNumber, fieldId);
  }

  @Override
  public InfoElementType getInfoElementType() {
    return InfoElementType.IPFIX;
  }

  @Override
  protected long getTypeUniqueValue() {
    return compositeFieldId;
  }

  /**
   * Returns the field identifier.
   *
   * @return The field identifier.
   */
  public int getFieldId() {
    // Keeps the low 15 bits, which drops the flag and the enterprise number; 0x98001 yields 1.
    return (int)(compositeFieldId & 0x7fffL);
  }

  /**
   * Returns <code>true</code> when the information element is a standard information element.
   *
   * @return <code>true</code> when the information element is a standard information element.
   */
  public boolean isStandard() {
    return (compositeFieldId & ENTERPRISE_FLAG_MASK) == 0;
  }

  /**
   * Returns <code>true</code> when the information element is an enterprise-specific information
   * element.
   *
   * @return <code>true</code> when the information element is an enterprise-specific information
   * element.
   */
  public boolean isEnterpriseSpecific() {
    return (compositeFieldId & ENTERPRISE_FLAG_MASK) != 0;
  }

  /**
   * Returns the enterprise number assigned by IANA.
   *
   * @return The enterprise number assigned by IANA.
   * @throws IllegalStateException If the information element is not enterprise-specific.
   */
  public int getEnterpriseNumber() {
    // Standard ids carry no enterprise number, so asking for one is an error.
    if (!isEnterpriseSpecific()) {
      throw new IllegalStateException("not an enterprise-specific info element id");
    }

    // The unsigned shift drops the field id and flag bits; 0x98001 >>> 16 yields 9.
    return (int)(compositeFieldId >>> ENTERPRISE_NUMBER_SHIFT);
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
    // Only the enterprise branch calls getEnterpriseNumber(), which would throw for a standard id.
    if (isStandard()) {
      return "IpfixInfoElementId[fieldId=" + getFieldId() + "]";
    } else {
      return "IpfixInfoElementId[enterpriseNumber=" + getEnterpriseNumber() + ",fieldId=" + getFieldId() + "]";
    }
  }
}
