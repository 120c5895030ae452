/*
 * Resolves a numeric DPI application id to its Viptela application descriptor.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiApplication;

public interface ViptelaDpiApplicationResolver {

    ViptelaAppDpiApplication resolveFromAppId(int appId);
}
