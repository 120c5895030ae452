/*
 * Lets remote clients follow and change the flow colour mappings held by a
 * ReplicateFlowColorMappingManager. As in the buffer status service, the constructor creates one
 * recipient list and registers its bean-invocation sender as a single change listener on the
 * manager. Each subscribed stream is an entry on that list, keyed by the client stream id the
 * sender derives from the listener. addStream adds the entry and then has the manager fire its
 * state, so the newcomer gets the current mappings. setNetflowColorMappings checks all six mapping
 * groups, applies them to the manager, and then writes them to file.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappingStoreException;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;
import com.melritix.lanet.remote.service.FlowColorMappingManagerService;
import com.melritix.lanet.server.core.services.ReplicateFlowColorMappingManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPFlowColorMappingManager implements FlowColorMappingManagerService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ReplicateFlowColorMappingManager flowColorMappingManager;
    private final ClientStreamSender sender;
    /**
     * Every subscribed stream is a recipient here, and change events from the manager reach all of
     * them through this one list.
     */
    private final ClientStreamSender.RecipientList recipientList;

    public SSPFlowColorMappingManager(ReplicateFlowColorMappingManager flowColorMappingManager, ClientStreamSender sender) {
        ValidationUtils.checkNull(flowColorMappingManager);
        ValidationUtils.checkNull(sender);

        this.flowColorMappingManager = flowColorMappingManager;
        this.sender = sender;
        this.recipientList = this.sender.createRecipientList();
        // The proxy is built for ReplicateFlowColorMappingManagerListener but registered as a
        // NetflowColorMappingChangeListener. The cast is checked at runtime, so construction fails
        // with ClassCastException if the proxy does not implement that interface.
        this.flowColorMappingManager.addListener((NetflowColorMappingChangeListener) this.recipientList.getBeanInvocationSender(ReplicateFlowColorMappingManagerListener.class));
    }

    @Override
    public void addStream(ReplicateFlowColorMappingManagerListener listener) {
        ValidationUtils.checkNull(listener);

        this.recipientList.addRecipient(this.sender.getClientStreamId(listener));
        // The recipient is added before the state is fired. Firing first would send the current
        // mappings to the existing streams only and miss the new one.
        this.flowColorMappingManager.fireState();
    }

    @Override
    public void removeStream(ReplicateFlowColorMappingManagerListener listener) {
        ValidationUtils.checkNull(listener);
        // The stream id is derived the same way as in addStream, so passing the same listener
        // removes the same recipient.
        this.recipientList.removeRecipient(this.sender.getClientStreamId(listener));
    }

    @Override
    public void setNetflowColorMappings(DscpColorMappings dscpColorMappings, PortColorMappings portColorMappings, IpAddressColorMappings ipAddressColorMappings, ByteCountColorMappings byteCountColorMappings, RateColorMappings rateColorMappings, PerformanceColorMappings performanceColorMappings) {
        // All six groups are checked before the manager is touched, so a failed check leaves both
        // memory and file as they were.
        ValidationUtils.checkNull(dscpColorMappings);
        ValidationUtils.checkNull(portColorMappings);
        ValidationUtils.checkNull(ipAddressColorMappings);
        ValidationUtils.checkNull(byteCountColorMappings);
        ValidationUtils.checkNull(rateColorMappings);
        ValidationUtils.checkNull(performanceColorMappings);

        this.flowColorMappingManager.setNetflowColorMappings(dscpColorMappings, portColorMappings, ipAddressColorMappings, byteCountColorMappings, rateColorMappings, performanceColorMappings);

        // The mappings are applied in memory before the file is written. A store failure is
        // logged and reported to the caller. Memory and listeners then hold the new mappings
        // while the file may still hold older ones.
        try {
            this.flowColorMappingManager.storeNetflowColorMappingToFile();
        } catch (NetflowColorMappingStoreException e) {
            LOGGER.error("error storing the changes sent from the remote client", e);
            // The failure is logged here and rethrown unchecked, with the store exception kept as
            // its cause.
            throw new IllegalStateException("error storing the changes sent from the remote client", e);
        }

    }
}
