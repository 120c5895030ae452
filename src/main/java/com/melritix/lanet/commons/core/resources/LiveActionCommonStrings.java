package com.melritix.lanet.commons.core.resources;

public class LiveActionCommonStrings {

    public static final String PRODUCT_NAME = "LiveNX";

    public static final String LOG_START = "START ***********************************************************";
    public static final String LOG_END = "END ##############################################################";
    /**
     * Shown in place of a value when there is no data.
     */
    public static final String NO_DATA_PLACEHOLDER = "--";

    // System properties
    public static final String SYSTEM_PROPERTIES_DEV_LICENSE_KEY = "app.license.developer";

    public static final String COPYRIGHT_NOTICE = "Copyright \u00a9 2008-2020 LiveAction, Inc., All Rights Reserved";
    public static final String JIDE_COPYRIGHT_NOTICE = "Portions \u00a9 2002-2016 JIDE Software, Inc, All Rights Reserved";

    /**
     * Private, so the class is never instantiated and only holds constants.
     */
    private LiveActionCommonStrings() {
    }

}
