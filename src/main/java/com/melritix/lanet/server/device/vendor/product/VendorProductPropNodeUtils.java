/*
 * Stores a VendorProduct as string keys in a PropNode and rebuilds one from such a node. Writing
 * lowercases the vendor name and turns the device type into text through an enum stringer. Reading
 * fills missing keys with empty strings and UNKNOWN defaults, resolves the vendor first from the
 * stored object OID and then by name, and builds the result through
 * VendorProductModelManager.createVendorProduct.
 */
package com.melritix.lanet.server.device.vendor.product;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VendorProductPropNodeUtils {

    private static final Stringer<DeviceType> DEVICE_TYPE_STRINGER = new EnumStringer<>(DeviceType.class);
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A null product writes nothing, leaving the node unchanged; a non-null product must have a
     * non-null vendor.
     */
    public static void setVendorProduct(VendorProduct vendorProduct, PropNode vendorProductNode) {
        if (vendorProduct != null) {
            // Stored lowercased; reading looks this name up through DynamicVendorMap only when the
            // OID gives no vendor.
            vendorProductNode.putString("vendor", vendorProduct.getVendor().getVendorName().toLowerCase());
            vendorProductNode.putString("model", vendorProduct.getModel());
            vendorProductNode.putString("displayName", vendorProduct.getDisplayName());
            vendorProductNode.putString("description", vendorProduct.getDescription());
            vendorProductNode.putString("deviceType", DEVICE_TYPE_STRINGER.toString(vendorProduct.getDeviceType()));
            vendorProductNode.putString("objectOID", vendorProduct.getObjectOIDString());
        }
    }

    public static VendorProduct getVendorProduct(DeviceSerial deviceSerial, PropNode vendorProductNode) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(vendorProductNode);

        // Defaults for absent keys: empty strings satisfy createVendorProduct's null checks;
        // objectOID stays null when none is stored.
        Oid objectOID = null;
        String model = "";
        String displayName = "";
        String description = "";
        Vendor vendor = Vendor.UNKNOWN;
        DeviceType deviceType = DeviceType.UNKNOWN;

        if (vendorProductNode != null) {
            if (vendorProductNode.hasString("model")) {
                model = vendorProductNode.getString("model");
            }
            if (vendorProductNode.hasString("displayName")) {
                displayName = vendorProductNode.getString("displayName");
            }
            if (vendorProductNode.hasString("description")) {
                description = vendorProductNode.getString("description");
            }
            // An empty OID string is skipped like a missing one. A parse failure is logged with
            // the device serial, leaving objectOID null and the vendor UNKNOWN.
            if (vendorProductNode.hasString("objectOID") && !"".equals(vendorProductNode.getString("objectOID"))) {
                try {
                    objectOID = Oid.parse(vendorProductNode.getString("objectOID"));
                    vendor = DynamicVendorMap.getVendor(objectOID);
                } catch (ParseException pe) {
                    LOGGER.warn("Failed to parse systemObjectID \"{}\" for {}", vendorProductNode.getString("objectOID"), deviceSerial.getSerialString());
                }
            }
            // The name lookup runs only when the OID path left the vendor UNKNOWN; a null lookup
            // result keeps UNKNOWN.
            if (Vendor.UNKNOWN.equals(vendor) && vendorProductNode.hasString("vendor")) {
                String vendorString = vendorProductNode.getString("vendor");
                Vendor foundParsedVendor = DynamicVendorMap.getVendor(vendorString);
                if (foundParsedVendor != null) {
                    vendor = foundParsedVendor;
                }
            }
            // An unrecognised deviceType string is logged, and the type stays UNKNOWN.
            try {
                if (vendorProductNode.hasString("deviceType")) {
                    deviceType = DEVICE_TYPE_STRINGER.fromString(vendorProductNode.getString("deviceType"));
                }
            } catch (ConversionException ex) {
                LOGGER.warn("Error converting string to enum", ex);
            }
        }
        return VendorProductModelManager.createVendorProduct(vendor, model, displayName, description, deviceType, objectOID);
    }

}
