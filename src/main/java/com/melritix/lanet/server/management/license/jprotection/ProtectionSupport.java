package com.melritix.lanet.server.management.license.jprotection;

import com.jp.protection.pub.ProductInfo;
import com.melritix.lanet.commons.core.resources.LiveActionCommonStrings;

/**
 * The product facts the licence protection shows in its dialogs and reports: the product name and
 * the copyright notice.
 */
public final class ProtectionSupport {

    private static final ProductInfo PRODUCT_INFO = new ProductInfo(LiveActionCommonStrings.PRODUCT_NAME, LiveActionCommonStrings.COPYRIGHT_NOTICE);

    private ProtectionSupport() {
    }

    public static ProductInfo getProductInfo() {
        return PRODUCT_INFO;
    }
}
