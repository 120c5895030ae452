/*
 * Relays NetFlow display-filter changes from the server manager to client streams. The constructor
 * registers one proxy, taken from a recipient list, as the manager's change listener, so each
 * change the manager reports goes to every stream in the list. Adding a stream also asks the
 * manager to fire its current state, while repository updates are passed straight to the manager.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFReplicateDisplayFilterChangeListener;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.remote.service.NFDisplayFilterService;

import java.util.List;

public class SSPNFDisplayFilterService implements NFDisplayFilterService {


    private final NFDisplayFilterServerManager displayFilterManager;
    private final ClientStreamSender sender;
    private final ClientStreamSender.RecipientList listeners;

    public SSPNFDisplayFilterService(final NFDisplayFilterServerManager displayFilterManager, final ClientStreamSender sender) {

        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(sender);

        this.displayFilterManager = displayFilterManager;
        this.sender = sender;
        this.listeners = this.sender.createRecipientList();

        // Registered once per service, so changes reach the streams added later through
        // addFilterChangeStream.
        this.displayFilterManager.addNetflowFilterChangeListener((NFDisplayFilterChangeListener) listeners.getBeanInvocationSender(NFReplicateDisplayFilterChangeListener.class));
    }

    // Registers the client's stream as a recipient
    @Override
    public void addFilterChangeStream(final NFReplicateDisplayFilterChangeListener listener) {

        ValidationUtils.checkNull(listener);

        // The stream is added before the state is fired, so the new client is among the recipients
        // of that state.
        listeners.addRecipient(sender.getClientStreamId(listener));

        // Fire the filter state change
        displayFilterManager.fireState();
    }

    @Override
    public void removeFilterChangeStream(final NFReplicateDisplayFilterChangeListener listener) {

        ValidationUtils.checkNull(listener);

        // Removing the stream stops further changes to it; the manager's listener stays registered
        // for the other streams.
        listeners.removeRecipient(sender.getClientStreamId(listener));
    }

    @Override
    public void updateRepository(final List<ProtocolApplicationDefinition> definitionList, final List<NFDisplayFilter> displayFilterList) {

        ValidationUtils.checkNull(definitionList);
        ValidationUtils.checkNull(displayFilterList);

        // Both lists are checked for null above, so the manager never receives a null list from
        // here.
        displayFilterManager.updateRepositorySet(definitionList, displayFilterList);
    }
}
