/*
 * Encodes a dynamic custom application key for Ehcache as a tag byte, the raw address and the
 * port, and decodes it in the same order.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class DynamicCustomAppKeySerializer implements Serializer<DynamicCustomAppKey> {

  /**
   * Ehcache creates serializers through a constructor taking a ClassLoader; the loader is not
   * used.
   */
  public DynamicCustomAppKeySerializer(ClassLoader loader) {}

  @Override
  public ByteBuffer serialize(DynamicCustomAppKey object) throws SerializerException {
    IpAddress ipAddress = object.getIpAddress();
    ByteBuffer buff = null;
    switch (ipAddress.getVersion()) {
      case IPV4:
        // IPv4 layout: tag 0, the 4-byte address int, then the 4-byte port, 9 bytes in all.
        buff = ByteBuffer.allocate(1 + 4 + 4);
        buff.put((byte) 0);
        buff.putInt(((Ipv4Address) ipAddress).getValue());
        break;
      case IPV6:
        // IPv6 layout: tag 1, the 16 address bytes, then the 4-byte port, 21 bytes in all.
        buff = ByteBuffer.allocate(1 + 16 + 4);
        buff.put((byte) 1);
        byte[] value = ((Ipv6Address) ipAddress).getValue();
        buff.put(value);
        break;
      default:
        break;
    }

    int port = object.getPort();
    buff.putInt(port);
    // Flip sets the limit to the bytes written and the position to 0, so the reader starts at the
    // tag.
    buff.flip();
    return buff;
  }

  @Override
  public DynamicCustomAppKey read(ByteBuffer binary) throws ClassNotFoundException, SerializerException {
    byte version = binary.get();
    IpAddress ipAddress;
    // Any tag other than 0 is read as a 16-byte IPv6 address.
    if (version == 0) {
      Integer ipv4Value = binary.getInt();
      ipAddress = new Ipv4Address(ipv4Value);
    }
    else {
      byte[] ipv6Value = new byte[16];
      binary.get(ipv6Value, 0, 16);
      ipAddress = new Ipv6Address(ipv6Value);
    }
    Integer port = binary.getInt();
    return new DynamicCustomAppKey(ipAddress, port);
  }

  @Override
  public boolean equals(DynamicCustomAppKey object, ByteBuffer binary) throws ClassNotFoundException,
      SerializerException {
    return object.equals(read(binary));
  }
}
