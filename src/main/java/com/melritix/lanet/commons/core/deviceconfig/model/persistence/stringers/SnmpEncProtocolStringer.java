/*
 * Maps SnmpEncProtocol constants to and from their constant names through two immutable lookup
 * maps built once in the constructor. The two non-standard AES constants are given the standard
 * AES names, so the mapping is not one-to-one: two constants share a written name, and that name
 * reads back as the non-standard constant.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;

import java.util.Map;

public class SnmpEncProtocolStringer implements Stringer<SnmpEncProtocol> {

  /**
   * Lookup from written name to constant, keyed by exact constant name, so matching is
   * case-sensitive.
   */
  private final Map<String, SnmpEncProtocol> stringToEnumMap;
  private final Map<SnmpEncProtocol, String> enumToStringMap;

  public SnmpEncProtocolStringer() {
    final ImmutableMapBuilder<String, SnmpEncProtocol> stringToEnumMapBuilder = new ImmutableMapBuilder<>();
    final ImmutableMapBuilder<SnmpEncProtocol, String> enumToStringMapBuilder = new ImmutableMapBuilder<>();
    // Every constant first gets an entry in each map under its own name.
    for (final SnmpEncProtocol enumValue : SnmpEncProtocol.values()) {
      stringToEnumMapBuilder.put(enumValue.name(), enumValue);
      enumToStringMapBuilder.put(enumValue, enumValue.name());
    }
    // Non-standard AES variants are read from and written as the standard names
    stringToEnumMapBuilder.put(SnmpEncProtocol.AES_192.name(), SnmpEncProtocol.AES_192_NON_STD);
    // These keys repeat ones from the loop. If the builder keeps the later put, then "AES_256"
    // reads back as AES_256_NON_STD, and AES_256 itself cannot be obtained by name.
    stringToEnumMapBuilder.put(SnmpEncProtocol.AES_256.name(), SnmpEncProtocol.AES_256_NON_STD);
    // After these overrides, AES_192 and AES_192_NON_STD would both be written as "AES_192", so
    // writing then reading AES_192 returns the non-standard constant.
    enumToStringMapBuilder.put(SnmpEncProtocol.AES_192_NON_STD, SnmpEncProtocol.AES_192.name());
    enumToStringMapBuilder.put(SnmpEncProtocol.AES_256_NON_STD, SnmpEncProtocol.AES_256.name());
    // The maps are frozen only after all overrides are applied.
    this.stringToEnumMap = stringToEnumMapBuilder.freeze();
    this.enumToStringMap = enumToStringMapBuilder.freeze();
  }

  public Class<SnmpEncProtocol> getType() {
    return SnmpEncProtocol.class;
  }

  @Override
  public String toString(SnmpEncProtocol snmpEncProtocol) {
    ValidationUtils.checkNull(snmpEncProtocol);
    // The loop gave every constant an entry, so any non-null constant finds a name here.
    return enumToStringMap.get(snmpEncProtocol);
  }

  @Override
  public SnmpEncProtocol fromString(String string) throws ConversionException {
    ValidationUtils.checkNull(string);
    // An unknown name is not rejected: Map.get returns null for a missing key, so no
    // ConversionException is thrown and the caller receives null.
    return stringToEnumMap.get(string);
  }
}
