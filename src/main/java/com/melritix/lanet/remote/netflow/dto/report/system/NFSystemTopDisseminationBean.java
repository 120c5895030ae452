/*
 * Collects dissemination beans keyed by IP address, one per address. Putting the same address
 * again replaces the earlier bean.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

// Résultat d'un classement top dissémination par IP
@SuppressWarnings("serial")
public class NFSystemTopDisseminationBean implements Serializable {
    /**
     * Because this is a HashMap, getNFSystemDisseminationBeans returns the map's live values view
     * in no defined order. A ranking needs one of the dissemination comparators in this package.
     */
    private final Map<IpAddress, NFSystemDisseminationBean> ipAddressMap = new HashMap<>();

    public void putNFSystemDisseminationBean(IpAddress ipAddress, NFSystemDisseminationBean nFSystemDscpBean) {
        ipAddressMap.put(ipAddress, nFSystemDscpBean);
    }

    public NFSystemDisseminationBean getNFSystemDisseminationBean(IpAddress ipAddress) {
        return ipAddressMap.get(ipAddress);
    }

    public Collection<NFSystemDisseminationBean> getNFSystemDisseminationBeans() {
        return ipAddressMap.values();
    }
}
