/*
 * Exposes a flow data direction match type from whichever component implements it.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;

public interface NFDataDirectionVendor {
    NFDataDirectionMatchType getNfDataDirection();
}
