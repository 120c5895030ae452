/*
 * Dashboard count block labelled with the name of the system test it belongs to; the name is fixed
 * when the block is constructed.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;

public class IpslaDashboardSystemBlock extends IpslaDashboardBlock {

    private final String systemTestName;

    public IpslaDashboardSystemBlock(String systemTestName) {
        super();
        ValidationUtils.checkNull(systemTestName);
        this.systemTestName = systemTestName;
    }

    public String getSystemTestName() {
        return systemTestName;
    }

}
