/*
 * Presents a remote config-model service as a local async cache keyed by device serial. The
 * superclass gets a loader that returns null and an executor that discards work. getValue and
 * loadValue therefore fetch values from the remote service and store the result themselves. Change
 * events arrive two ways: addStream and removeStream tie a listener to a server-side stream token,
 * while fireConfigModelCacheEvents hands event lists to listeners added through
 * addConfigModelCacheListener. Several cache operations just throw UnsupportedOperationException.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.AbstractAsyncCache;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.remote.service.ConfigModelCacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPConfigModelCache extends AbstractAsyncCache<DeviceSerial, ConfigModel> implements ConfigModelCache {

    private final ConfigModelCacheService service;

    private final ClientStreamListenerList<ConfigModelCacheListener> streamListenerList;

    /**
     * Plain ArrayList without locking, kept in registration order; adding the same listener twice
     * means it receives each event list twice.
     */
    private final List<ConfigModelCacheListener> listeners = new ArrayList<ConfigModelCacheListener>();

    private static final Logger LOGGER = LogManager.getLogger();

    public CSPConfigModelCache(ConfigModelCacheService service, ClientStreamListenerList<ConfigModelCacheListener> streamListenerList) {
        // The superclass receives a loader that yields null for every key and an executor that
        // drops submitted work, so it loads nothing by itself.
        super(makeLoader(), makeExecutor(), null, new SystemClock(), true, false);

        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(streamListenerList);

        this.service = service;
        this.streamListenerList = streamListenerList;
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAsyncCacheListener(AsyncCacheListener<DeviceSerial, ConfigModel> listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigModel getValue(DeviceSerial key) throws AsyncCacheLoadException {
        // Long.MAX_VALUE is the widest age limit, so any stored value is accepted before the
        // remote service is asked.
        return getValue(key, Long.MAX_VALUE);
    }

    @Override
    public ConfigModel getValue(DeviceSerial key, long maxAgeMillis) throws AsyncCacheLoadException {
        // A null from the local store sends the request on to the remote service with one blocking
        // call, and its result is stored before being returned.
        ConfigModel value = getCachedValue(key, maxAgeMillis);

        if (value == null) {
            try {
                ConfigModel configModel = service.getValue(key);
                storeCachedValue(key, configModel);
                return configModel;
            } catch (Exception e) {
                // Any exception, checked or runtime, is wrapped, so callers only have to handle
                // AsyncCacheLoadException.
                throw new AsyncCacheLoadException(e);
            }
        } else {
            return value;
        }
    }

    @Override
    public ConfigModel loadValue(DeviceSerial key) throws AsyncCacheLoadException {
        // Unlike getValue, this skips the local store, always asks the remote service and then
        // overwrites the stored copy with the answer.
        ValidationUtils.checkNull(key);

        try {
            ConfigModel configModel = service.loadValue(key);
            storeCachedValue(key, configModel);
            return configModel;
        } catch (Exception e) {
            throw new AsyncCacheLoadException(e);
        }
    }

    @Override
    public void invalidateCachedValue(DeviceSerial key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadCachedValue(DeviceSerial key) {
        // Delegated to the remote service only; the local store is not touched here.
        service.loadCachedValue(key);
    }

    @Override
    public void reloadCachedValue(DeviceSerial key) {
        service.reloadCachedValue(key);
    }

    public void addStream(ConfigModelCacheListener listener) {
        ValidationUtils.checkNull(listener);
        // A new proxy is built on each call, and the stream is created for that proxy rather than
        // for the raw listener.
        ConfigModelCacheListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ConfigModelCacheListener> stream = streamListenerList.createListenerStream(listenerProxy);
        // A null stream means nothing was created, so there is nothing to register with the
        // server.
        if (stream != null) {
            try {
                service.addConfigModelCacheStream(stream.getStreamToken());
            } catch (Exception e) {
                // If server registration fails, the local stream is removed so that no
                // unregistered stream is left; the error is logged, not rethrown.
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    public void removeStream(ConfigModelCacheListener listener) {
        ValidationUtils.checkNull(listener);
        // The listener is wrapped again the same way and the stream is looked up by this new
        // proxy, so finding it depends on the list matching it to the proxy made in addStream.
        ConfigModelCacheListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ConfigModelCacheListener> stream = streamListenerList.getListenerStream(listenerProxy);
        if (stream != null) {
            try {
                service.removeConfigModelCacheStream(stream.getStreamToken());
                stream.remove();
            } catch (Exception e) {
                // The local stream is removed whether or not the server call succeeded.
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    @Override
    public void addConfigModelCacheListener(ConfigModelCacheListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.add(listener);
    }

    @Override
    public void removeConfigModelCacheListener(ConfigModelCacheListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.remove(listener);
    }

    public void fireConfigModelCacheEvents(List<ConfigModelCacheEvent> events) {
        ValidationUtils.checkNull(events);

        // Each listener receives the same events list, in registration order.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).configModelCacheEvents(events);
        }
    }

    @Override
    public void fireState() {
        throw new UnsupportedOperationException();
    }

    private static Function<DeviceSerial, ConfigModel> makeLoader() {
        return (id) -> null;
    }

    /**
     * execute drops every Runnable without running it, and the lifecycle methods report the
     * executor as never shut down or terminated.
     */
    private static ExecutorService makeExecutor() {
        return new AbstractExecutorService() {

            @Override
            public void execute(Runnable command) {}

            @Override
            public List<Runnable> shutdownNow() {
                return null;
            }

            @Override
            public void shutdown() {}

            @Override
            public boolean isTerminated() {
                return false;
            }

            @Override
            public boolean isShutdown() {
                return false;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return false;
            }
        };
    }
}
