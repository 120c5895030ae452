/*
 * Wraps a VsomService and republishes its state to registered client streams. Queries and refresh
 * cancellation go straight to the wrapped service. Changes to the server set, and both refreshData
 * forms, first update the wrapped service and then push fresh snapshots through listener objects
 * taken from two recipient lists, one for server mappings and one for device mappings. Listeners
 * are registered by an id derived from the caller's session, so add and remove must run in the
 * same session.
 */
package com.melritix.lanet.commons.core.vsom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;

public class SSPVsomService implements VsomServerService {

    /**
     * Holds the real server and device state; every query method here reads straight through it.
     */
    private VsomService vsomImplementation;
    private VsomServerMappingListener vsomServerBeanInvocationSender;
    private ClientStreamSender.RecipientList vsomServerList;

    private VsomDeviceMappingListener vsomDeviceBeanInvocationSender;
    private ClientStreamSender.RecipientList vsomCameraList;

    private ClientStreamSender sender;

    public SSPVsomService(VsomService vsomImplementation, ClientStreamSender sender) {
        this.vsomImplementation = vsomImplementation;

        // Two separate lists keep server and device subscribers apart, and each listener object
        // below is taken from its own list.
        vsomServerList = sender.createRecipientList();
        vsomServerBeanInvocationSender = vsomServerList.getBeanInvocationSender(VsomServerMappingListener.class);
        vsomCameraList = sender.createRecipientList();
        vsomDeviceBeanInvocationSender = vsomCameraList.getBeanInvocationSender(VsomDeviceMappingListener.class);
    }

    @Override
    public boolean isVsom(MappingAddress address) {
        return vsomImplementation.isVsom(address);
    }

    @Override
    public List<VsomDevice> getDevices() {
        return vsomImplementation.getDevices();
    }

    @Override
    public String getVsomResolution(String ipAddress) {
        return vsomImplementation.getVsomResolution(ipAddress);
    }

    @Override
    public void addVsomServer(VsomServer newServer) {
        // The delegate is updated before the snapshots are taken, so both events carry lists that
        // include the new server. Devices are sent first, then servers, each stamped with the
        // current time in milliseconds.
        vsomImplementation.addVsomServer(newServer);

        vsomDeviceBeanInvocationSender
                .mappingsUpdated(new VsomDeviceMappingEvent(getDevices(), System.currentTimeMillis()));
        vsomServerBeanInvocationSender
                .mappingUpdated(new VsomServerMappingEvent(getServers(), System.currentTimeMillis()));
    }

    @Override
    public void removeVsomServer(VsomServer server) {
        // Same order as adding: the delegate changes first, then a device snapshot and a server
        // snapshot are taken after the removal.
        vsomImplementation.removeVsomServer(server);

        vsomDeviceBeanInvocationSender
                .mappingsUpdated(new VsomDeviceMappingEvent(getDevices(), System.currentTimeMillis()));
        vsomServerBeanInvocationSender
                .mappingUpdated(new VsomServerMappingEvent(getServers(), System.currentTimeMillis()));
    }

    @Override
    public List<VsomServer> getServers() {
        return vsomImplementation.getServers();
    }

    @Override
    public String refreshData(String queryId) {
        // Only a device event follows a refresh. It is sent whether or not the delegate's text
        // reports an error, and that text is returned unchanged.
        String errorMessage = vsomImplementation.refreshData(queryId);

        vsomDeviceBeanInvocationSender
                .mappingsUpdated(new VsomDeviceMappingEvent(getDevices(), System.currentTimeMillis()));

        return errorMessage;
    }

    @Override
    public String refreshData(List<VsomServer> server, String queryId) {
        String errorMessage = vsomImplementation.refreshData(server, queryId);

        vsomDeviceBeanInvocationSender
                .mappingsUpdated(new VsomDeviceMappingEvent(getDevices(), System.currentTimeMillis()));

        return errorMessage;
    }

    @Override
    public void addServerListener(VsomServerMappingListener listener) {
        vsomServerList.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void addDeviceListener(VsomDeviceMappingListener listener) {
        vsomCameraList.addRecipient(getClientStreamId(listener));
    }

    /**
     * Builds a recipient id from the current Shiro subject's session id and the size of the
     * argument cast to Collection. The argument must therefore be a Collection. Removal rebuilds
     * the same id only in the same session and with an object of the same size as at registration.
     */
    private static ClientStreamId getClientStreamId(Object o) {
        ValidationUtils.checkNull(o);

        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection<?>) o).size();
        return new ClientStreamId(sessionId, streamId);
    }

    @Override
    public void removeServerListener(VsomServerMappingListener listener) {
        vsomServerList.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeDeviceListener(VsomDeviceMappingListener listener) {
        vsomCameraList.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public Map<String, String> getIpMap() {
        return vsomImplementation.getIpMap();
    }

    @Override
    public void cancelRefresh(String queryId) {
        vsomImplementation.cancelRefresh(queryId);
    }

    @Override
    public String getQueryId() {
        return vsomImplementation.getQueryId();
    }

}
