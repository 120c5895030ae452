/*
 * Supplies BSON codecs for Instant and several network and device value types, creating a new
 * codec instance on each request.
 */
package com.melritix.lanet.server.core.alerts2.persistence.database;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.time.Instant;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

public class AlertingCustomCodecProvider implements CodecProvider {

   @Override
   public <T> Codec<T> get(Class<T> clazz, CodecRegistry codecRegistry) {
      // Matches by exact class with ==, so a subclass of a listed type gets no codec from here.
      // All three IP address classes share IpAddressCodec, whose encoder class is IpAddress.
      if(clazz == Instant.class) {
         return (Codec<T>) new InstantCodec();
      } else if(clazz == IpAddress.class || clazz == Ipv4Address.class || clazz == Ipv6Address.class) {
         return (Codec<T>) new IpAddressCodec();
      } else if(clazz == Dscp.class) {
         return (Codec<T>) new DscpCodec();
      } else if(clazz == DeviceSerial.class) {
         return (Codec<T>) new DeviceSerialCodec();
      } else if(clazz == Oid.class) {
         return (Codec<T>) new OidCodec();
      }
      // Returning null tells the CodecRegistry that this provider has no codec for the class, so
      // the registry can ask its other providers.
      return null;
   }
}
