package com.melritix.lanet.server.rest.requests.poller;

/**
 * Simple request object to be able to test an OID against a
 * device by serial.
 */
public class TestOidRequest {

   /**
    * Both fields stay plain strings, and nothing in this class parses them.
    */
   private String deviceSerial;

   private String oid;

   public String getDeviceSerial() {
      return deviceSerial;
   }

   public void setDeviceSerial(String deviceSerial) {
      this.deviceSerial = deviceSerial;
   }

   public String getOid() {
      return oid;
   }

   public void setOid(String oid) {
      this.oid = oid;
   }
}
