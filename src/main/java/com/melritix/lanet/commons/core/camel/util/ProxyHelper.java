/*
 * Gives a typed proxy for one interface by delegating to Camel's bean ProxyHelper, passing false
 * as its boolean flag.
 */
package com.melritix.lanet.commons.core.camel.util;

import org.apache.camel.Endpoint;

public final class ProxyHelper {

    private ProxyHelper() {}

    public static <T> T createProxy(final Endpoint endpoint, final Class<? extends T> clazz) throws Exception {
        return (T) org.apache.camel.component.bean.ProxyHelper.createProxy(endpoint, false, new Class[] { clazz });
    }

}
