package com.melritix.lanet.client.core.colors;

import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.FutureAsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.colors.ColorChangeEvent;
import com.melritix.lanet.commons.core.colors.ColorChangeListener;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.ColorsServiceAsync;
import com.melritix.lanet.commons.core.colors.LiveActionColor;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.camel.CamelContext;

/**
 * Client-side ColorsService. It keeps a copy of the server's color map, so lookups made while
 * painting never go to the server. The copy is filled by loadColors and replaced by each change
 * the server streams; every change is passed on to the color change listeners and to the view
 * subscribers on the EDT. Saves go to the server, which streams the change back.
 */
public class CSPColorsService implements ColorsService {

    private final ColorsServiceAsync colorsServiceAsync;
    private final EventDispatcher<ColorChangeListener> listeners = EventDispatcher.makeDispatcher(ColorChangeListener.class, new EdtExecutor());
    private final List<ViewSubscriber> viewSubscribers = new CopyOnWriteArrayList<ViewSubscriber>();

    private volatile Map<String, LiveActionColor> colorsMap = Collections.emptyMap();

    public CSPColorsService(final ColorsServiceAsync colorsServiceAsync, final ClientStreamReceiver receiver, final CamelContext context) {
        ValidationUtils.checkNull(colorsServiceAsync);
        ValidationUtils.checkNull(receiver);
        ValidationUtils.checkNull(context);

        this.colorsServiceAsync = colorsServiceAsync;

        final ClientStreamListenerList<ColorChangeListener> clientStreamListener = new ClientStreamListenerList<ColorChangeListener>(receiver, context, ColorChangeListener.class);
        ColorChangeListener processor = new ColorChangeListenerProxy();
        processor = ExecutorProxy.wrap(processor).async().onEdt();
        final ClientStreamListenerList.ListenerStream<ColorChangeListener> listenerStream = clientStreamListener.createListenerStream(processor);
        colorsServiceAsync.addColorChangeListener(listenerStream.getStreamToken(), null);
    }

    /**
     * Fetches the whole color map from the server and makes it the local copy.
     */
    @Override
    public ColorChangeEvent loadColors() {
        final FutureAsyncCallback<ColorChangeEvent> callback = new FutureAsyncCallback<ColorChangeEvent>();
        colorsServiceAsync.loadColors(callback);
        final ColorChangeEvent event;
        try {
            event = callback.get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while loading colors", ie);
        } catch (ExecutionException ee) {
            throw new IllegalStateException("failed to load colors", ee.getCause());
        }
        if (event != null) {
            colorsChanged(event);
        }
        return event;
    }

    @Override
    public void saveColor(final LiveActionColor color) {
        ValidationUtils.checkNull(color);

        // The local copy is updated at once so the new color shows before the server's change
        // arrives.
        final Map<String, LiveActionColor> newMap = new HashMap<String, LiveActionColor>(colorsMap);
        newMap.put(color.getName(), color);
        colorsChanged(new ColorChangeEvent(newMap));
        colorsServiceAsync.saveColor(color, null);
    }

    @Override
    public void addColorChangeListener(final ColorChangeListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeColorChangeListener(final ColorChangeListener listener) {
        listeners.removeListener(listener);
    }

    public void addViewSubscriber(final ViewSubscriber subscriber) {
        ValidationUtils.checkNull(subscriber);
        if (!viewSubscribers.contains(subscriber)) {
            viewSubscribers.add(subscriber);
        }
    }

    public void removeViewSubscriber(final ViewSubscriber subscriber) {
        viewSubscribers.remove(subscriber);
    }

    @Override
    public Map<String, LiveActionColor> getColorsMap() {
        return colorsMap;
    }

    @Override
    public LiveActionColor getLiveActionColor(final String name) {
        ValidationUtils.checkNull(name);
        return colorsMap.get(name);
    }

    @Override
    public Color getColor(final String name) {
        ValidationUtils.checkNull(name);
        final LiveActionColor color = colorsMap.get(name);
        return color == null ? null : color.getColor();
    }

    /**
     * Same rule as the server: the name is hashed onto one of the palette entries Class_0 to
     * Class_19, and DEFAULT_COLOR is used when the palette lacks it.
     */
    @Override
    public Color getDefaultColor(final String name) {
        ValidationUtils.checkNull(name);
        final Color color = getColor("Class_" + Math.abs(name.hashCode() % 20));
        return color == null ? LiveActionColorUtils.DEFAULT_COLOR : color;
    }

    private void colorsChanged(final ColorChangeEvent event) {
        colorsMap = Collections.unmodifiableMap(new HashMap<String, LiveActionColor>(event.getColorsMap()));
        listeners.getDispatchingProxy().colorsChanged(event);
        final ViewEvent viewEvent = new ColorsViewEvent(this);
        for (final ViewSubscriber subscriber : viewSubscribers) {
            subscriber.update(viewEvent);
        }
    }

    private class ColorChangeListenerProxy implements ColorChangeListener {

        @Override
        public void colorsChanged(final ColorChangeEvent event) {
            CSPColorsService.this.colorsChanged(event);
        }
    }

    /**
     * Tells view subscribers that the colors changed; they read the new colors from the service.
     */
    private static class ColorsViewEvent implements ViewEvent {
        private final Object source;

        ColorsViewEvent(final Object source) {
            this.source = source;
        }

        @Override
        public Object getSource() {
            return source;
        }
    }
}
