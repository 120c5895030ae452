/*
 * Callback form of VsomServerService: each method takes the same arguments as its synchronous
 * counterpart plus an AsyncCallback. The callback is typed with the synchronous return type, boxed
 * for boolean and Void for void methods. Nothing is returned directly, so results such as the
 * refresh error text or the query id reach the caller only through the callback.
 */
package com.melritix.lanet.commons.core.vsom;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.List;
import java.util.Map;

public interface VsomServerServiceAsync {

    void addServerListener(VsomServerMappingListener listener, AsyncCallback<Void> callback);

    void removeServerListener(VsomServerMappingListener listener, AsyncCallback<Void> callback);

    void addDeviceListener(VsomDeviceMappingListener listener, AsyncCallback<Void> callback);

    void removeDeviceListener(VsomDeviceMappingListener listener, AsyncCallback<Void> callback);

    void isVsom(MappingAddress address, AsyncCallback<Boolean> callback);

    void getDevices(AsyncCallback<List<VsomDevice>> callback);

    void getVsomResolution(String ipAddress, AsyncCallback<String> callback);

    void addVsomServer(VsomServer server, AsyncCallback<Void> callback);

    void removeVsomServer(VsomServer server, AsyncCallback<Void> callback);

    void getServers(AsyncCallback<List<VsomServer>> callback);

    void getIpMap(AsyncCallback<Map<String, String>> callback);

    /**
     * The callback receives the refresh's error text, matching the String the synchronous
     * refreshData returns.
     */
    void refreshData(String queryId, AsyncCallback<String> callback);

    void refreshData(List<VsomServer> servers, String queryId, AsyncCallback<String> callback);

    void cancelRefresh(String queryId, AsyncCallback<Void> callback);
    
    void getQueryId(AsyncCallback<String> asyncCallback);
}
