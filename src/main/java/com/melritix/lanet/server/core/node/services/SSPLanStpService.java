/*
 * Serves STP device data to client streams: the data cache refresh is passed to the wrapped STP
 * service, and client listeners are held as stream ids in one recipient list. Events given to
 * dataFired go through the StpDataListener proxy that the list supplies, reaching the streams
 * added through addDataListener.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.StpDataListener;

public class SSPLanStpService implements LanStpService, StpDataListener {

    private final LanStpService stpService;
    private final ClientStreamSender clientStreamSender;
    private final ClientStreamSender.RecipientList listeners;
    private final StpDataListener listener;

    public SSPLanStpService(final LanStpService stpService, final ClientStreamSender clientStreamSender) {

        ValidationUtils.checkNull(stpService);
        ValidationUtils.checkNull(clientStreamSender);

        this.stpService = stpService;
        this.clientStreamSender = clientStreamSender;
        this.listeners = clientStreamSender.createRecipientList();
        this.listener = listeners.getBeanInvocationSender(StpDataListener.class);
    }

    /* LanStpService Implementation */

    @Override
    public void addDataListener(final StpDataListener listener) {
        // The listener is kept only as its client stream id, so removing it later needs a listener
        // that maps to the same id.
        final ClientStreamId clientStreamId = clientStreamSender.getClientStreamId(listener);
        listeners.addRecipient(clientStreamId);
    }

    @Override
    public void removeDataListener(final StpDataListener listener) {
        final ClientStreamId clientStreamId = clientStreamSender.getClientStreamId(listener);
        listeners.removeRecipient(clientStreamId);
    }

    @Override
    public void fireDataCache() {
        stpService.fireDataCache();
    }

    /* StpDataListener Implementation */

    @Override
    public void dataFired(final DeviceDataEvent<StpDeviceDataDto> event) {
        // One call on the proxy sends the event to the recipient list's streams rather than to a
        // single listener.
        listener.dataFired(event);
    }
}
