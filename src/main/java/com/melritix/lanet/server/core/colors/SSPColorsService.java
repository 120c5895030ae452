/*
 * Decorates another ColorsService for client streams: queries and saves go straight to the wrapped
 * service, while each colour-change listener becomes a recipient in a stream recipient list. One
 * internal relay listener is registered with the wrapped service while at least one client is
 * subscribed. The relay caches the latest event and forwards it to all recipients through the bean
 * invocation sender. Each addColorChangeListener needs a matching removeColorChangeListener,
 * because a counter decides when the relay is attached and detached.
 */
package com.melritix.lanet.server.core.colors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.colors.ColorChangeEvent;
import com.melritix.lanet.commons.core.colors.ColorChangeListener;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColor;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;

import org.apache.shiro.SecurityUtils;

public class SSPColorsService implements ColorsService {

    private final ColorsService service;
    private final ClientStreamSender.RecipientList recipientList;
    /**
     * Proxy whose colorsChanged calls are sent to every recipient in recipientList.
     */
    private final ColorChangeListener beanInvocationSender;

    private final ColorChangeListener listener = new ColorChangeListener() {
        @Override
        public void colorsChanged(ColorChangeEvent event) {
            ValidationUtils.checkNull(event);

            // Kept so that clients subscribing later can be sent the last known palette.
            cachedEvent = event;
            beanInvocationSender.colorsChanged(event);
        }
    };

    /**
     * Number of subscribed clients; the relay is attached when it goes from zero to one and
     * detached when it returns to zero.
     */
    private int listenerCount;
    private ColorChangeEvent cachedEvent;

    public SSPColorsService(ColorsService service, ClientStreamSender sender) {
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(sender);

        this.service = service;

        recipientList = sender.createRecipientList();
        beanInvocationSender = recipientList.getBeanInvocationSender(ColorChangeListener.class);
    }

    @Override
    public ColorChangeEvent loadColors() {
        return service.loadColors();
    }

    @Override
    public void saveColor(LiveActionColor nbarProtocolColor) {
        ValidationUtils.checkNull(nbarProtocolColor);

        service.saveColor(nbarProtocolColor);
    }

    @Override
    public void addColorChangeListener(ColorChangeListener listener) {
        ValidationUtils.checkNull(listener);

        recipientList.addRecipient(getClientStreamId(listener));
        // Only the first client registers the relay. Later clients get the cached event replayed
        // instead. That event goes to the whole recipient list; nothing is replayed if no change
        // has arrived yet.
        if (listenerCount == 0) {
            service.addColorChangeListener(this.listener);
        } else if (cachedEvent != null) {
            beanInvocationSender.colorsChanged(cachedEvent);
        }
        listenerCount++;
    }

    @Override
    public void removeColorChangeListener(ColorChangeListener listener) {
        ValidationUtils.checkNull(listener);

        recipientList.removeRecipient(getClientStreamId(listener));
        listenerCount--;
        // Detaching stops events from the wrapped service; cachedEvent is kept, but the next first
        // subscriber only re-registers the relay and gets no replay.
        if (listenerCount == 0) {
            service.removeColorChangeListener(this.listener);
        }
    }

    private static ClientStreamId getClientStreamId(Object o) {
        ValidationUtils.checkNull(o);

        // A recipient id combines the current Shiro session id with the listener's size, so the
        // listener must be a Collection, and an add and its remove must give the same session and
        // size to refer to the same recipient.
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection<?>) o).size();
        return new ClientStreamId(sessionId, streamId);
    }

    @Override
    public Map<String, LiveActionColor> getColorsMap() {
        // Queries are passed straight to the wrapped service without caching here.
        return service.getColorsMap();
    }

    @Override
    public Color getColor(String name) {
        ValidationUtils.checkNull(name);

        return service.getColor(name);
    }

    @Override
    public LiveActionColor getLiveActionColor(String name) {
        ValidationUtils.checkNull(name);

        return service.getLiveActionColor(name);
    }

    @Override
    public Color getDefaultColor(String name) {
        ValidationUtils.checkNull(name);

        return service.getDefaultColor(name);
    }
}
