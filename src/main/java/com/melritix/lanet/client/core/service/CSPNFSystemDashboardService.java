/*
 * Client-side NFSystemDashboardService that registers dashboard listeners through a client stream
 * and forwards calls to a remote service. addListener wraps the caller's listener in a local
 * stream, stores that stream's token per request in dashboardListenerMap, and registers the token
 * remotely. executeQuery looks the token up by request and runs the query asynchronously against
 * it, so a query for a request runs only after addListener has stored a token for it.
 * removeListener drops the map entry and unregisters the token. The flex search string is written
 * through the async service and read through the blocking one.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.remote.service.NFSystemDashboardService;
import com.melritix.lanet.remote.service.NFSystemDashboardServiceAsync;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPNFSystemDashboardService implements NFSystemDashboardService {

  private static final Logger LOGGER = LogManager.getLogger();

  private final ClientStreamReceiver receiver;
  private final CamelContext context;
  private final NFSystemDashboardService nfSystemDashboardService;
  private final NFSystemDashboardServiceAsync nfSystemDashboardServiceAsync;

  private final ClientStreamListenerList<NFSystemDashboardListener> nfSystemDashboardStreamListeners;

  /**
   * Maps each request to the stream token registered for it, not to the caller's own listener. It
   * is wrapped in Collections.synchronizedMap so that calls on different threads can read and
   * update it. A second addListener for an equal request replaces the earlier token.
   */
  private final Map<ServerFlowDashboardRequest, NFSystemDashboardListener> dashboardListenerMap;


  public CSPNFSystemDashboardService(NFSystemDashboardService nfSystemDashboardService, NFSystemDashboardServiceAsync nfSystemDashboardServiceAsync,
                                                      ClientStreamReceiver receiver, CamelContext context) {

    ValidationUtils.checkNull(nfSystemDashboardService);
    ValidationUtils.checkNull(nfSystemDashboardServiceAsync);
    ValidationUtils.checkNull(context);

    this.receiver = receiver;
    this.context = context;
    this.nfSystemDashboardService = nfSystemDashboardService;
    this.nfSystemDashboardServiceAsync = nfSystemDashboardServiceAsync;
    this.nfSystemDashboardStreamListeners = new ClientStreamListenerList<>(receiver, context, NFSystemDashboardListener.class);

    dashboardListenerMap = Collections.synchronizedMap(new HashMap<>());

  }

  @Override
  public void executeQuery(ServerFlowDashboardRequest serverFlowDashboardRequest, NFSystemDashboardListener nfSystemDashboardListener) {
    // The listener argument is not used here: the query goes to the token stored by addListener. A
    // request with no entry does nothing at all.
    NFSystemDashboardListener listener = dashboardListenerMap.get(serverFlowDashboardRequest);
    if (listener != null) {
      // A successful query needs no handling; a failed query is logged.
      nfSystemDashboardServiceAsync.executeQuery(serverFlowDashboardRequest, listener, new AsyncCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
        }
        @Override
        public void onFailure(Throwable throwable) {
          LOGGER.warn("Failed to execute dashboard query.", throwable);
        }
      });
    }
  }

  @Override
  public void addListener(ServerFlowDashboardRequest serverFlowDashboardRequest, NFSystemDashboardListener nfSystemDashboardListener) {

    ValidationUtils.checkNull(nfSystemDashboardListener);

    ClientStreamListenerList.ListenerStream<NFSystemDashboardListener> stream =
            nfSystemDashboardStreamListeners.createListenerStream(nfSystemDashboardListener);
    // A null stream means the list made no stream for this listener; the other services treat that
    // as the listener already being added. The method then returns before touching the map or the
    // remote service.
    if (stream == null) {
      return;
    }

    NFSystemDashboardListener streamToken = stream.getStreamToken();
    // The entry is put before the remote call so that executeQuery can find it. The catch below
    // removes it again if registration throws.
    dashboardListenerMap.put(serverFlowDashboardRequest, streamToken);

    try {
      nfSystemDashboardServiceAsync.addListener(serverFlowDashboardRequest, streamToken, null);
    } catch (Exception e) {
      // Roll back both the map entry and the local stream so a failed registration leaves no state
      // behind. The exception is logged and not rethrown.
      LOGGER.warn("Failed to add client stream.", e);
      dashboardListenerMap.remove(serverFlowDashboardRequest);
      stream.remove();
    }
  }

  @Override
  public void removeListener(ServerFlowDashboardRequest serverFlowDashboardRequest, NFSystemDashboardListener nfSystemDashboardListener) {
    ValidationUtils.checkNull(nfSystemDashboardListener);

    ClientStreamListenerList.ListenerStream<NFSystemDashboardListener> stream =
            nfSystemDashboardStreamListeners.getListenerStream(nfSystemDashboardListener);

    // The map entry is dropped even when the listener has no stream or the remote call below
    // fails, so executeQuery stops running for this request either way.
    dashboardListenerMap.remove(serverFlowDashboardRequest);

    if (stream != null) {
      try {
        nfSystemDashboardServiceAsync.removeListener(serverFlowDashboardRequest, stream.getStreamToken(), null);
        // The local stream is removed only after the remote removal returns. If that call throws,
        // the stream stays and the failure is only logged.
        stream.remove();
      } catch (Exception e) {
        LOGGER.warn("Failed to remove client stream.", e);
      }
    }
  }

  @Override
  public void setFlexSearchString(String query) {
    nfSystemDashboardServiceAsync.setFlexSearchString(query, null);
  }

  @Override
  public String getFlexSearchString() {
    return nfSystemDashboardService.getFlexSearchString();
  }
}
