/*
 * Config for the SPECIFIC_DEVICES association: it holds device serials as plain strings from JSON
 * and converts them to DeviceSerial objects when the association is built.
 */
package com.melritix.lanet.server.rest.requests.poller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SpecificDevicesOidAssociationConfigRequest implements OidAssociationConfigRequest {
   private List<String> deviceSerials;

   public List<String> getDeviceSerials() {
      return deviceSerials;
   }

   public void setDeviceSerials(List<String> deviceSerials) {
      this.deviceSerials = deviceSerials;
   }

   /**
    * Returns an empty list when no serials were set; otherwise it returns one new DeviceSerial per
    * string, in the same order.
    */
   @JsonIgnore
   List<DeviceSerial> getParsedDeviceSerials() {
      if (deviceSerials == null) {
         return Collections.emptyList();
      }

      return deviceSerials.stream().map(DeviceSerial::new).collect(Collectors.toList());
   }
}
