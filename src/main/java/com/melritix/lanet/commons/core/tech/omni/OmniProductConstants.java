/*
 * Builds two lookup tables once, at class load, from the OmniProduct enum. One is a set of
 * lower-case tags used for case-insensitive tag matching. The other maps each product's name to
 * its constant. Adding a product constant extends both tables with no other change.
 */
package com.melritix.lanet.commons.core.tech.omni;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.EnumSet;
import java.util.Set;

public final class OmniProductConstants {

    public static final Set<String> OMNI_PRODUCT_TAGS_LOWER_CASE_SET;
    public static final ImmutableMap<String, OmniProduct> PRODUCT_NAME_TO_PRODUCT_ENUM;

    static {

        // Init OMNI_PRODUCT_TAGS_LOWER_CASE_SET
        final ImmutableSetBuilder<String> productTagsSetBuilder = new ImmutableSetBuilder<>();
        for (final OmniProduct product : EnumSet.allOf(OmniProduct.class)) {
            productTagsSetBuilder.add(product.getProductTag().toLowerCase());
        }
        // The Omnipliance tag is not an OmniProduct, but it is matched as an Omni tag too.
        productTagsSetBuilder.add(OmniConstants.OMNIPLIANCE_TAG.toLowerCase());
        // Lower-casing here pairs with the lower-casing in OmniHelperUtils.isOmniTag, so
        // 'LiveCapture' is stored as 'livecapture'.
        OMNI_PRODUCT_TAGS_LOWER_CASE_SET = productTagsSetBuilder.freeze();

        // Init PRODUCT_NAME_TO_PRODUCT_ENUM
        final ImmutableMapBuilder<String, OmniProduct> mapBuilder = new ImmutableMapBuilder<>();
        for (final OmniProduct product : EnumSet.allOf(OmniProduct.class)) {
            // Keys are the camel-case product names, not the tags, e.g. 'liveCaptureVirtual'.
            mapBuilder.put(product.productName, product);
        }
        PRODUCT_NAME_TO_PRODUCT_ENUM = mapBuilder.freeze();
    }

    /**
     * Each product carries a name, which keys PRODUCT_NAME_TO_PRODUCT_ENUM, and a tag.
     */
    public enum OmniProduct {
        LIVE_WIRE("liveWire", "LiveWire"),
        LIVE_CAPTURE("liveCapture", "LiveCapture"),
        LIVE_CAPTURE_VIRTUAL("liveCaptureVirtual", "LiveCaptureVirtual");

        private final String productName;
        private final String productTag;

        OmniProduct(final String productName, final String productTag) {
            ValidationUtils.checkNull(productName);
            ValidationUtils.checkNull(productTag);
            this.productName = productName;
            this.productTag = productTag;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductTag() {
            return productTag;
        }
    }
}
