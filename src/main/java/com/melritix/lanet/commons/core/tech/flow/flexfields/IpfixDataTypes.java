/*
 * Exposes the IPFIX field data types as typed constants, each taken from the matching
 * IpfixDataType constant's getFieldDataType() and cast to a FieldDataType of its Java value class.
 * The casts are unchecked, so the generic parameter is only as accurate as the data type behind
 * it. If the two disagree, the error shows up later as a ClassCastException where a value is used,
 * not here at class load.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

/**
 * Provides access to the field data types of the IPFIX information element data model.
 */
public final class IpfixDataTypes {
  /**
   * The private constructor blocks instantiation, so the class is only ever used through its
   * static constants.
   */
  private IpfixDataTypes() {
    // do nothing
  }

  // Unsigned integers

  public static final FieldDataType<UnsignedByte> OCTET = (FieldDataType<UnsignedByte>)IpfixDataType.OCTET.getFieldDataType();
  /**
   * Unsigned wire types map to the UnsignedShort, UnsignedInteger and UnsignedLong wrappers rather
   * than Java's signed primitives.
   */
  public static final FieldDataType<UnsignedShort> UNSIGNED16 = (FieldDataType<UnsignedShort>)IpfixDataType.UNSIGNED16.getFieldDataType();
  public static final FieldDataType<UnsignedInteger> UNSIGNED32 = (FieldDataType<UnsignedInteger>)IpfixDataType.UNSIGNED32.getFieldDataType();
  public static final FieldDataType<UnsignedLong> UNSIGNED64 = (FieldDataType<UnsignedLong>)IpfixDataType.UNSIGNED64.getFieldDataType();

  // Signed integers

  public static final FieldDataType<Byte> SIGNED8 = (FieldDataType<Byte>)IpfixDataType.SIGNED8.getFieldDataType();
  /**
   * Signed wire types map directly to the boxed Java primitives of the same width.
   */
  public static final FieldDataType<Short> SIGNED16 = (FieldDataType<Short>)IpfixDataType.SIGNED16.getFieldDataType();
  public static final FieldDataType<Integer> SIGNED32 = (FieldDataType<Integer>)IpfixDataType.SIGNED32.getFieldDataType();
  public static final FieldDataType<Long> SIGNED64 = (FieldDataType<Long>)IpfixDataType.SIGNED64.getFieldDataType();

  // Network-related formats

  public static final FieldDataType<MacAddress> MAC_ADDRESS = (FieldDataType<MacAddress>)IpfixDataType.MAC_ADDRESS.getFieldDataType();
  public static final FieldDataType<Ipv4Address> IPV4_ADDRESS = (FieldDataType<Ipv4Address>)IpfixDataType.IPV4_ADDRESS.getFieldDataType();
  public static final FieldDataType<Ipv6Address> IPV6_ADDRESS = (FieldDataType<Ipv6Address>)IpfixDataType.IPV6_ADDRESS.getFieldDataType();

  // Floating points format

  public static final FieldDataType<Float> FLOAT32 = (FieldDataType<Float>)IpfixDataType.FLOAT32.getFieldDataType();
  public static final FieldDataType<Double> FLOAT64 = (FieldDataType<Double>)IpfixDataType.FLOAT64.getFieldDataType();

  // List data types

  public static final FieldDataType<BasicList> BASIC_LIST = (FieldDataType<BasicList>)IpfixDataType.BASIC_LIST.getFieldDataType();

  // Misc data types

  public static final FieldDataType<Boolean> BOOLEAN = (FieldDataType<Boolean>)IpfixDataType.BOOLEAN.getFieldDataType();
  /**
   * OCTET_ARRAY values are the commons io ByteBuffer, not java.nio.ByteBuffer.
   */
  public static final FieldDataType<String> STRING = (FieldDataType<String>)IpfixDataType.STRING.getFieldDataType();
  public static final FieldDataType<ByteBuffer> OCTET_ARRAY = (FieldDataType<ByteBuffer>)IpfixDataType.OCTET_ARRAY.getFieldDataType();

  /**
   * All four time precisions share the DateTime value class, so a value's class cannot tell them
   * apart. A caller must keep the constant itself to know the precision to encode.
   */
  public static final FieldDataType<DateTime> DATE_TIME_SECONDS = (FieldDataType<DateTime>)IpfixDataType.DATE_TIME_SECONDS.getFieldDataType();
  public static final FieldDataType<DateTime> DATE_TIME_MILLIS = (FieldDataType<DateTime>)IpfixDataType.DATE_TIME_MILLIS.getFieldDataType();
  public static final FieldDataType<DateTime> DATE_TIME_MICROS = (FieldDataType<DateTime>)IpfixDataType.DATE_TIME_MICROS.getFieldDataType();
  public static final FieldDataType<DateTime> DATE_TIME_NANOS = (FieldDataType<DateTime>)IpfixDataType.DATE_TIME_NANOS.getFieldDataType();
}
