/*
 * Contract for turning a device's object OID and vendor into a VendorProduct, plus close.
 */
package com.melritix.lanet.server.device.vendor.product;

import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;

public interface ProductModelManager {
    VendorProduct getVendorProduct(Oid objectOid, Vendor vendor);

    void close();
}
