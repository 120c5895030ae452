package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static java.util.Collections.synchronizedMap;

import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardListener;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender.RecipientList;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboard;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardRequest;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shares one dashboard subscription per request key among every client stream that asks for it.
 * Three maps with the same key hold the recipient list, the fan-out listener proxy and the
 * subscriber count, and the add and remove paths keep them in step.
 */
public class SSPAlertsDashboardService implements AlertsDashboardService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientStreamSender clientStreamSender;
    private final AlertsDashboard alertsDashboard;
    private final UserAccountManager userAccountManager;
    /**
     * Each map is synchronized on its own. Entries are added and removed only by the two methods
     * below and the removal callback.
     */
    private final Map<AlertsDashboardRequest, RecipientList> dashboardRecipientListsMap = synchronizedMap(new HashMap<>());
    private final Map<AlertsDashboardRequest, AlertsDashboardListener> dashboardListenersMap = synchronizedMap(new HashMap<>());
    private final Map<AlertsDashboardRequest, Integer> dashboardListenerCountsMap = synchronizedMap(new HashMap<>());

    public SSPAlertsDashboardService(
        final AlertStoreManager alertStore,
        final HistoricalDeviceInfoService historicalService,
        final AlertsManager alertsManager,
        final SdfConfigManager configManager,
        final TimeService timeService,
        final ServerNodeDistributionService nodeDistributionService,
        final UserAccountManager userAccountManager,
        final ClientStreamSender clientStreamSender
    ) {
        checkNull(alertStore);
        checkNull(alertsManager);
        checkNull(configManager);
        checkNull(timeService);
        checkNull(nodeDistributionService);
        checkNull(userAccountManager);
        checkNull(clientStreamSender);

        this.userAccountManager = userAccountManager;
        this.clientStreamSender = clientStreamSender;
        this.alertsDashboard = new AlertsDashboard(configManager, timeService, nodeDistributionService);
    }

    @Override
    public void addListener(final AlertTechnology alertTechnology, final Interval interval, final AlertsDashboardListener listener) {
        final ClientStreamId clientStreamId = clientStreamSender.getClientStreamId(listener);

        final SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        final String usernameOrNull = CurrentSession.getUsernameOrNull();
        // Calls made outside a session with a known user are ignored without logging.
        if (sessionIdOrNull == null || usernameOrNull == null) {
            // Nothing to do
            return;
        }

        // Check if the user exists and get the user
        final UserDeviceAccess uda;
        try {
            uda = userAccountManager.getUserDeviceAccess(usernameOrNull);
        } catch (NoSuchUserException e) {
            LOGGER.error("User " + usernameOrNull + " not authenticated.");
            // Don't add listener if not authenticated
            return;
        }

        // If user doesn't have all view access privilege, then we need to restrict
        // their view data to just the device groups and devices that they can view according to their access rights.
        String username = null;
        // All-view users get a null username in the key, so they all share one request and one
        // dashboard feed. Restricted users get a separate key, and so separate data, per username.
        if (!uda.getEffectiveAllViewAccess()) {
            username = uda.getUsername();
        }
        final AlertsDashboardRequest alertsDashboardRequest = new AlertsDashboardRequest(alertTechnology, interval, username);

        // Generate parts of string that will be used in log messages.
        final String pair = "[" + alertTechnology + ", " + interval + "]";

        // Add new recipient list if not already present.
        RecipientList recipientList = dashboardRecipientListsMap.computeIfAbsent(alertsDashboardRequest,
            key -> clientStreamSender.createRecipientList());

        // Add new alerts dashboard listener if not already present.
        // The dashboard is given this fan-out proxy rather than the caller's listener, so one
        // dashboard listener serves every stream in the recipient list.
        final AlertsDashboardListener finalListener = dashboardListenersMap.computeIfAbsent(alertsDashboardRequest,
            key -> recipientList.getBeanInvocationSender(AlertsDashboardListener.class));

        // Add listener to recipient list and add recipient callback
        // to update the dashboard listener count when listener is removed due to disconnect.
        recipientList.addRecipient(clientStreamId);

        // A new callback is added on every call, so a list with several subscribers holds several
        // callbacks. Each one acts only when its own stream id is in the removed set.
        recipientList.addRecipientCallback(new RecipientListCallback() {

            @Override
            public void recipientRemoved(RecipientRemovedEvent event) {
                // Remove dashboard listener if the recipient that was removed is the current one.
                if (event.getStreamIds().contains(clientStreamId)) {
                    synchronized (dashboardListenerCountsMap) {
                        // A missing or zero count is left as it is, so it never drops below zero.
                        Integer listenerCount = dashboardListenerCountsMap.get(alertsDashboardRequest);
                        if (listenerCount == null || listenerCount <= 0) {
                            return;
                        }
                        listenerCount--;
                        dashboardListenerCountsMap.put(alertsDashboardRequest, listenerCount);

                        // The dashboard listener is dropped only when the count reaches exactly zero.
                        if (listenerCount == 0) {
                            LOGGER.info(pair + " RecipientRemovedEvent received. Removing alerts dashboard listener...");
                            alertsDashboard.removeListener(alertsDashboardRequest, finalListener);
                        }
                    }
                }
            }
        });

        synchronized (dashboardListenerCountsMap) {
            Integer listenerCount = dashboardListenerCountsMap.get(alertsDashboardRequest);
            // Initialize the listener count if not already present.
            if (listenerCount == null) {
                listenerCount = 0;
                dashboardListenerCountsMap.put(alertsDashboardRequest, listenerCount);
            }

            // Add a listener only if there aren't any listeners currently added to the alerts dashboard.
            if (listenerCount == 0) {
                LOGGER.info(pair + " Adding alerts dashboard listener...");
                alertsDashboard.addListener(alertsDashboardRequest, uda, finalListener);
            }
            // Instruct alerts dashboard to send listener last cached data when another listener is added.
            else {
                alertsDashboard.sendCachedData(alertsDashboardRequest);
            }

            // The count rises after the dashboard call. For example, the first subscriber takes it
            // from 0 to 1 and a second from 1 to 2.
            dashboardListenerCountsMap.put(alertsDashboardRequest, ++listenerCount);
        }
        LOGGER.info("*** " + pair + " Finished adding listener. ***");
    }

    @Override
    public void removeListener(final AlertTechnology alertTechnology, final AlertsDashboardListener listener, final Interval interval) {
        checkNull(listener, "AlertsDashboardListener is null");

        final SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        final String usernameOrNull = CurrentSession.getUsernameOrNull();
        if (sessionIdOrNull == null || usernameOrNull == null) {
            // Nothing to do
            return;
        }

        // Check if the user exists and get the user
        final UserDeviceAccess uda;
        try {
            uda = userAccountManager.getUserDeviceAccess(usernameOrNull);
        } catch (NoSuchUserException ex) {
            LOGGER.error("User " + usernameOrNull + " not authenticated.");
            // Don't remove listener if not authenticated
            return;
        }

        // If user doesn't have all view access privilege, then we need to restrict
        // their view data to just the device groups and devices that they can view according to their access rights.
        String username = null;
        if (!uda.getEffectiveAllViewAccess()) {
            username = uda.getUsername();
        }
        // The key must be built exactly as in addListener, or every lookup below misses.
        final AlertsDashboardRequest alertsDashboardRequest = new AlertsDashboardRequest(alertTechnology, interval, username);

        // Remove listener from recipient list. If not all view access, also drop the recipient list once it is empty;
        // with all view access the recipient list is kept.
        final RecipientList recipientList = dashboardRecipientListsMap.get(alertsDashboardRequest);
        if (recipientList != null) {
            recipientList.removeRecipient(clientStreamSender.getClientStreamId(listener));
            // The shared all-view list is kept even when empty, so the next all-view subscriber
            // reuses it together with its callbacks.
            if (username != null && recipientList.size() == 0) {
                dashboardRecipientListsMap.remove(alertsDashboardRequest);
            }
        }

        // Generate parts of string that will be used in log messages.
        final String pair = "[" + alertTechnology + ", " + interval + "]";

        synchronized (dashboardListenerCountsMap) {
            // Decrease the dashboard listener count.
            Integer listenerCount = dashboardListenerCountsMap.get(alertsDashboardRequest);
            if (listenerCount == null || listenerCount <= 0) {
                return;
            }
            listenerCount--;
            dashboardListenerCountsMap.put(alertsDashboardRequest, listenerCount);

            // Remove the listener from alerts dashboard if this is the last listener.
            if (listenerCount == 0) {
                LOGGER.info(pair + " Removing alerts dashboard listener...");
                final AlertsDashboardListener alertsDashboardListener = dashboardListenersMap.get(alertsDashboardRequest);
                alertsDashboard.removeListener(alertsDashboardRequest, alertsDashboardListener);
                // A restricted user's proxy is forgotten, while the all-view proxy is kept and reused
                // by addListener along with its retained recipient list.
                if (username != null) {
                    dashboardListenersMap.remove(alertsDashboardRequest);
                }
            }
        }

        LOGGER.info("*** " + pair + " Finished removing listener. ***");
    }
}
