/*
 * Holds the product name as one shared string constant.
 */
package com.melritix.lanet.commons.analytics;

public class AnalyticsPlatformConstants {

    public static final String PRODUCT_NAME = "LiveNA";

}
