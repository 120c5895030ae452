/*
 * Describes one identified device product: its vendor, model, display name, description, device
 * type and SNMP object OID, all fixed at construction. Two shared constants stand for devices that
 * could not be identified and devices that do not speak SNMP. Equality and hashing cover all six
 * fields, so instances can be compared or used as map keys.
 */
package com.melritix.lanet.commons.device.vendor.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.domain.device.DeviceType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Jackson leaves the deviceType property out when mapping this class to and from JSON.
 */
@JsonIgnoreProperties("deviceType")
public class VendorProduct implements Serializable {
   private static final String UNKNOWN = "Unknown";
   /**
    * Fallback product for an unidentified device; it has no object OID, so getObjectOIDString
    * gives an empty string.
    */
   public static final VendorProduct UNKNOWN_VENDOR = new VendorProduct(Vendor.UNKNOWN, UNKNOWN, UNKNOWN, "Unable to identify this device", DeviceType.UNKNOWN, null);

   public static final VendorProduct NON_SNMP_VENDOR = new VendorProduct(Vendor.NON_SNMP, "Non-SNMP", Vendor.NON_SNMP.getVendorName(), "Non-SNMP device", DeviceType.NON_SNMP, null);

   private final String model;

   private final String displayName;

   private final String description;

   private final DeviceType deviceType;

   private final Vendor vendor;

   private final Oid objectOID;

   /**
    * Short form for a known vendor: the display name is the vendor's name, the description is
    * empty and the OID is the vendor's own OID; vendor must not be null since its getters are
    * called here.
    */
   public VendorProduct(Vendor vendor, String model, DeviceType deviceType) {
      this(vendor, model, vendor.getVendorName(), "", deviceType, vendor.getVendorOid());
   }

   public VendorProduct(Vendor vendor, String model, String displayName, String description, DeviceType deviceType, Oid objectOID) {
      // A null model becomes Unknown so getModel, isAsrModel and equals never see null; the other
      // fields are kept as passed, null included.
      this.model = (model == null ? UNKNOWN : model);
      this.description = description;
      this.deviceType = deviceType;
      this.displayName = displayName;
      this.vendor = vendor;
      this.objectOID = objectOID;
   }

   public Vendor getVendor() {
      return vendor;
   }

   public DeviceType getDeviceType() {
      return deviceType;
   }

   public String getModel() {
      return model;
   }

   /**
    * Case-insensitive substring test, e.g. model ASR1001-X lowercases to asr1001-x, which contains
    * asr, so the result is true.
    */
   public boolean isAsrModel() {
      String lowercasemodel = model.toLowerCase();
      return lowercasemodel.contains("asr");
   }

   public String getDescription() {
      return description;
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getObjectOIDString() {
      return (objectOID != null ? objectOID.format() : "");
   }

   public Oid getObjectOID() {
      return objectOID;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof VendorProduct)) {
         return false;
      }
      VendorProduct vp = (VendorProduct) o;
      return Objects.equals(model, vp.model) &&
             Objects.equals(displayName, vp.displayName) &&
             Objects.equals(description, vp.description) &&
             Objects.equals(deviceType, vp.deviceType) &&
             Objects.equals(vendor, vp.vendor) &&
             Objects.equals(objectOID, vp.objectOID);
   }

   @Override
   public int hashCode() {
      // XOR of the same six fields that equals compares, so equal products always hash alike.
      return Objects.hashCode(model) ^ Objects.hashCode(displayName) ^ Objects.hashCode(description) ^ Objects.hashCode(deviceType) ^
             Objects.hashCode(vendor) ^ Objects.hashCode(objectOID);
   }

   @Override
   public String toString() {
      return "VendorProduct [model=" + model + ", displayName=" + displayName + ", description=" + description + ", deviceType=" + deviceType + ", vendor=" + vendor + ", objectOID=" + objectOID +
             "]";
   }

}
