/*
 * Tags a discovered device with a product tag when its vendor model name is a key in the product
 * lookup table. A model name that is null or not in the table leaves the device's tags as they
 * were. The same instance is changed in place and returned.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.tech.omni.OmniProductConstants;

public class AutoDeviceDiscoverySemanticEngine implements SemanticEngine<ExtendedDeviceDiscoveryModel> {

    @Override
    public ExtendedDeviceDiscoveryModel populateSemanticTagging(ExtendedDeviceDiscoveryModel deviceDiscoveryModel) {
        ValidationUtils.checkNull(deviceDiscoveryModel);

        String deviceModelName = deviceDiscoveryModel.getDeviceModel().getDeviceInfoModel().getVendorProduct().getModel();
        if (deviceModelName != null) {
            OmniProductConstants.OmniProduct product = OmniProductConstants.PRODUCT_NAME_TO_PRODUCT_ENUM.get(deviceModelName);
            if (product != null) {
                deviceDiscoveryModel.setStringTags(product.getProductTag());
            }
        }
        return deviceDiscoveryModel;
    }

}
