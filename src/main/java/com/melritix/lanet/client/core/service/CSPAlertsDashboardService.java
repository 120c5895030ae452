/*
 * Client-side adapter for the alerts dashboard. It routes each listener to a client stream for its
 * alert technology and interval, then registers that stream's token with the wrapped dashboard
 * service. The constructor builds one ClientStreamListenerList for every technology/interval
 * combination. addListener makes listener callbacks asynchronous on the EDT, creates a stream in
 * the matching list and registers its token. If registration throws, it removes that stream.
 * removeListener finds the stream, unregisters it from the service, and then removes it locally.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ExecutorProxy;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardListener;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList.ListenerStream;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.report.Interval;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPAlertsDashboardService implements AlertsDashboardService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final AlertsDashboardService service;

    /**
     * The keys cover every AlertTechnology and AlertsDashboardInterval pair. They are all created
     * in the constructor and later only looked up.
     */
    private final Map<ImmutablePair<AlertTechnology, AlertsDashboardInterval>,
            ClientStreamListenerList<AlertsDashboardListener>> dashboardListenerListsMap;

    public CSPAlertsDashboardService(final AlertsDashboardService service,
                                     final ClientStreamReceiver receiver, final CamelContext context) {
        checkNull(service);
        checkNull(receiver);
        checkNull(context);

        this.service = service;
        // One listener list for each alertTechnology/interval pair.
        dashboardListenerListsMap = Collections.synchronizedMap(new HashMap<>());

        // With N technologies and M intervals this builds N×M lists. They all share the same
        // receiver and Camel context.
        for (AlertTechnology technology : AlertTechnology.values()) {
            for (AlertsDashboardInterval interval : AlertsDashboardInterval.values()) {
                dashboardListenerListsMap.put(new ImmutablePair<>(technology, interval),
                        new ClientStreamListenerList<>(receiver, context, AlertsDashboardListener.class));
            }
        }
    }

    @Override
    public void addListener(final AlertTechnology alertTechnology, final Interval interval, AlertsDashboardListener listener) {
        checkNull(listener);
        // The listener is wrapped before the stream is created, so the stream holds the wrapped
        // form, which runs its calls asynchronously on the EDT.
        listener = ExecutorProxy.wrap(listener).async().onEdt();
        // The lookup pairs the technology with the Interval argument. It matches a prebuilt list
        // only when that interval equals one of the AlertsDashboardInterval keys.
        final ListenerStream<AlertsDashboardListener> stream = dashboardListenerListsMap.get(new ImmutablePair<>(alertTechnology,
                interval)).createListenerStream(listener);
        if (stream != null) {
            try {
                service.addListener(alertTechnology, interval, stream.getStreamToken());
            } catch (final Exception e) {
                // A stream whose server registration threw is removed. The error is logged and not
                // rethrown.
                stream.remove();
                LOGGER.error("", e);
            }
        }
    }

    @Override
    public void removeListener(final AlertTechnology alertTechnology, AlertsDashboardListener listener, final Interval interval) {
        checkNull(listener);
        // The listener is wrapped the same way as in addListener before its stream is looked up.
        listener = ExecutorProxy.wrap(listener).async().onEdt();
        final ListenerStream<AlertsDashboardListener> stream = dashboardListenerListsMap.get(new ImmutablePair<>(alertTechnology,
                interval)).getListenerStream(listener);
        if (stream != null) {
            try {
                service.removeListener(alertTechnology, stream.getStreamToken(), interval);
                // The local stream is removed only after the service call returns. If that call
                // throws, the stream stays and the error is only logged.
                stream.remove();
            } catch (final Exception e) {
                LOGGER.error("", e);
            }
        }
    }
}
