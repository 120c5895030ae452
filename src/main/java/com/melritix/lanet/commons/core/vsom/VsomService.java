/*
 * Core VSOM operations: checking whether an address belongs to VSOM, listing devices and servers,
 * adding and removing servers, and starting or cancelling refreshes tracked by a query id.
 */
package com.melritix.lanet.commons.core.vsom;

import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.List;
import java.util.Map;

public interface VsomService {

    boolean isVsom(MappingAddress address);

    List<VsomDevice> getDevices();
    

    String getVsomResolution(String ipAddress);

    void addVsomServer(VsomServer server);

    void removeVsomServer(VsomServer server);

    List<VsomServer> getServers();

    Map<String, String> getIpMap();

    /**
     * Both refresh forms return a String, which SSPVsomService passes back to its caller as an
     * error message.
     */
    String refreshData(String queryId);
    String refreshData(List<VsomServer> servers, String queryId);
    void cancelRefresh(String queryId);
    
    String getQueryId();
}
