/*
 * Serves NF system dashboard data to remote client listeners. executeQuery runs a single query
 * whose results go only to the calling stream. addListener and removeListener manage live
 * subscriptions instead. Each subscription is keyed by a copy of the request tagged with the
 * user's name when the user lacks all-view access. Callers with an equal key share one recipient
 * list, one bean proxy and one internal listener, and the internal listener is registered with the
 * long-term report config service only once per key. The three maps are kept in step inside the
 * synchronized add and remove methods.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.remote.service.NFSystemDashboardService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPNFSystemDashboardService extends SSPJobService implements NFSystemDashboardService, RecipientListCallback {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Kept as a field as well as passed to the base class, because the dashboard methods build
     * recipient lists and stream ids directly.
     */
    private final ClientStreamSender clientStreamSender;
    private final UserAccountManager userAccountManager;
    private final TimeService timeService;

    /**
     * The three maps below share one key set: an entry is added to all three together in
     * addListener and removed from all three together in removeListener.
     */
    private Map<ServerFlowDashboardRequest, ClientStreamSender.RecipientList> dashboardRecipientListMap = new ConcurrentHashMap<>();
    private Map<ServerFlowDashboardRequest, NFSystemDashboardListener> dashboardBeanInvocationSenderMap = new ConcurrentHashMap<>();
    private Map<ServerFlowDashboardRequest, NFSystemDashboardListener> dashboardInternalListenerMap = new ConcurrentHashMap<>();

    private final ServerFlowLongTermReportConfigService serverFlowLongTermReportConfigService;

    public SSPNFSystemDashboardService(final ServerFlowLongTermReportConfigService serverFlowLongTermReoprtConfigService, final UserAccountManager userAccountManager, final TimeService timeService, final ClientStreamSender clientStreamSender) {
        super(clientStreamSender);
        ValidationUtils.checkNull(serverFlowLongTermReoprtConfigService);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(clientStreamSender);

        this.clientStreamSender = clientStreamSender;
        this.userAccountManager = userAccountManager;
        this.timeService = timeService;

        this.addRecipientCallback(this);

        this.serverFlowLongTermReportConfigService = serverFlowLongTermReoprtConfigService;
    }

    /**
     * The single listener registered with the config service for a request key; each call is
     * relayed to that key's bean proxy, which fans it out to every stream in the key's recipient
     * list.
     */
    class NFSystemDashboardInternalListener implements NFSystemDashboardListener {

        private final ServerFlowDashboardRequest serverFlowDashboardRequest;

        /**
         * The listener stores the keyed request copy, not the caller's original, so its lookups
         * match the map keys.
         */
        private NFSystemDashboardInternalListener(final ServerFlowDashboardRequest serverFlowDashboardRequest) {
            this.serverFlowDashboardRequest = serverFlowDashboardRequest;
        }

        @Override
        public void updateFlexTimeSeries(final ReportTypeDto reportTypeDto, final long startTimeValue, final long endTimeValue, final NFTimeSeriesGrabResult nfTimeSeriesGrabResult) {
            // The proxy is looked up at call time, so streams added to the list after registration
            // also receive updates.
            SSPNFSystemDashboardService.this.dashboardBeanInvocationSenderMap.get(serverFlowDashboardRequest)
                    .updateFlexTimeSeries(reportTypeDto, startTimeValue, endTimeValue, nfTimeSeriesGrabResult);
        }

        @Override
        public void updateFlexResult(final ReportTypeDto reportTypeDto, final long startTimeValue, final long endTimeValue, final FlexFlowOptionsManager flexFlowOptionsManager, final List<SystemFlexEntry> topBytes, final List<SystemFlexEntry> topFlows) {
            SSPNFSystemDashboardService.this.dashboardBeanInvocationSenderMap.get(serverFlowDashboardRequest)
                    .updateFlexResult(reportTypeDto, startTimeValue, endTimeValue, flexFlowOptionsManager, topBytes, topFlows);
        }

        @Override
        public void updateFlexResult(final ReportTypeDto reportTypeDto, final long startTimeValue, final long endTimeValue,
                                     final FlexFlowOptionsManager flexFlowOptionsManager,
                                     final Map<InfoElementId, List<SystemFlexEntry>> dataSets) {
            // Same relay as the other overloads, for results grouped by info element.
            SSPNFSystemDashboardService.this.dashboardBeanInvocationSenderMap.get(serverFlowDashboardRequest)
                    .updateFlexResult(reportTypeDto, startTimeValue, endTimeValue, flexFlowOptionsManager, dataSets);

        }
    }

    @Override
    public void executeQuery(final ServerFlowDashboardRequest serverFlowDashboardRequest, final NFSystemDashboardListener nfSystemDashboardListener) {

        // One-shot query: a temporary recipient list holding only the caller's stream receives the
        // results through listenerProxy.
        final ClientStreamId streamId = clientStreamSender.getClientStreamId(nfSystemDashboardListener);
        final ClientStreamSender.RecipientList recipientList = clientStreamSender.createRecipientList();
        recipientList.addRecipient(streamId);
        final NFSystemDashboardListener listenerProxy = recipientList.getBeanInvocationSender(NFSystemDashboardListener.class);

        final SessionId sessionId = CurrentSession.getSessionIdOrNull();
        final String username = CurrentSession.getUsernameOrNull();
        // With no session or no username, no query runs and the caller gets no results, only the
        // recipient cleanup below.
        if (sessionId != null && username != null) {
            try {
                final UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(username);
                Set<DeviceSerial> deviceSerialsToQueryFor = null;
                // A user with effective all-view access passes a null device set; otherwise the
                // query is given the user's viewable devices.
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    deviceSerialsToQueryFor = userDeviceAccess.getViewDevices();
                }

                serverFlowLongTermReportConfigService.executeDashboardQuery(listenerProxy, serverFlowDashboardRequest, deviceSerialsToQueryFor);

            } catch (final NoSuchUserException e) {
                // An unknown user is only logged; the method still returns normally after the
                // cleanup.
                LOGGER.error("User " + username + " not authenticated.");
            }
        }

        // Reached after the query call returns or after an unknown-user error, releasing the
        // temporary recipient.
        recipientList.removeRecipient(streamId);
    }

    /**
     * Copies every field except the awareness consumer, which is replaced. Maps are keyed by this
     * copy, so requests that are equal under its equals share one subscription.
     */
    private static ServerFlowDashboardRequest newServerFlowDashboardRequest(final ServerFlowDashboardRequest serverFlowDashboardRequest, final String awarenessConsumer) {
        return new ServerFlowDashboardRequest(
                serverFlowDashboardRequest.getDuration(),
                serverFlowDashboardRequest.getQueryEndTime(),
                serverFlowDashboardRequest.getDirection(),
                serverFlowDashboardRequest.getReports(),
                serverFlowDashboardRequest.getReportsToFlexSearch(),
                serverFlowDashboardRequest.getFlexSearch(),
                awarenessConsumer);
    }

    @Override
    public synchronized void addListener(final ServerFlowDashboardRequest serverFlowDashboardRequest, final NFSystemDashboardListener nfSystemDashboardListener) {
        ValidationUtils.checkNull(nfSystemDashboardListener);
        ValidationUtils.checkNull(serverFlowDashboardRequest);

        final SessionId sessionId = CurrentSession.getSessionIdOrNull();
        final String username = CurrentSession.getUsernameOrNull();

        // Subscriptions are only made for a logged-in session; otherwise the call does nothing.
        if (sessionId != null && username != null) {
            try {
                final UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(username);
                String awarenessConsumer = null;
                // Users with all-view access keep a null consumer and share keys with one another.
                // Restricted users are keyed by their own username, so their results stay
                // separate.
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    awarenessConsumer = userDeviceAccess.getUsername();
                }

                final ServerFlowDashboardRequest newServerFlowDashboardRequest = newServerFlowDashboardRequest(serverFlowDashboardRequest, awarenessConsumer);

                ClientStreamSender.RecipientList recipientList = dashboardRecipientListMap.get(newServerFlowDashboardRequest);
                // First subscriber for this key: the list, its proxy and the internal listener are
                // created together so the three maps stay in step.
                if (recipientList == null) {
                    recipientList = clientStreamSender.createRecipientList();
                    dashboardRecipientListMap.put(newServerFlowDashboardRequest, recipientList);
                    dashboardBeanInvocationSenderMap.put(newServerFlowDashboardRequest, recipientList.getBeanInvocationSender(NFSystemDashboardListener.class));
                    dashboardInternalListenerMap.put(newServerFlowDashboardRequest, new NFSystemDashboardInternalListener(newServerFlowDashboardRequest));
                }

                // Registration with the config service happens only while the list is empty,
                // before the caller's stream is added. The first subscriber finds size 0 and
                // registers the internal listener, then becomes size 1; a second subscriber with
                // the same key finds size 1 and skips registration.
                if (recipientList.size() == 0) {
                    serverFlowLongTermReportConfigService.addListener(newServerFlowDashboardRequest, dashboardInternalListenerMap.get(newServerFlowDashboardRequest));
                }

                final ClientStreamId streamId = clientStreamSender.getClientStreamId(nfSystemDashboardListener);
                recipientList.addRecipient(streamId);
            } catch (final NoSuchUserException e) {
                LOGGER.error("User " + username + " not authenticated.");
            }

        }
    }

    @Override
    public synchronized void removeListener(final ServerFlowDashboardRequest serverFlowDashboardRequest, final NFSystemDashboardListener nfSystemDashboardListener) {
        ValidationUtils.checkNull(nfSystemDashboardListener);
        ValidationUtils.checkNull(serverFlowDashboardRequest);

        final SessionId sessionId = CurrentSession.getSessionIdOrNull();
        final String username = CurrentSession.getUsernameOrNull();

        if (sessionId != null && username != null) {
            try {
                final UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(username);
                String awarenessConsumer = null;
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    awarenessConsumer = userDeviceAccess.getUsername();
                }

                final ServerFlowDashboardRequest newServerFlowDashboardRequest = newServerFlowDashboardRequest(serverFlowDashboardRequest, awarenessConsumer);

                final ClientStreamSender.RecipientList recipientList = dashboardRecipientListMap.get(newServerFlowDashboardRequest);

                final ClientStreamId streamId = clientStreamSender.getClientStreamId(nfSystemDashboardListener);
                // A key with no recipient list has nothing subscribed, so the call has no effect.
                if (recipientList != null) {
                    recipientList.removeRecipient(streamId);
                    // When the last stream leaves, the internal listener is unregistered first and
                    // then all three map entries are dropped, so a later addListener starts again
                    // from a fresh list.
                    if (recipientList.size() == 0) {
                        serverFlowLongTermReportConfigService.removeListener(newServerFlowDashboardRequest, dashboardInternalListenerMap.get(newServerFlowDashboardRequest));

                        dashboardRecipientListMap.remove(newServerFlowDashboardRequest);
                        dashboardBeanInvocationSenderMap.remove(newServerFlowDashboardRequest);
                        dashboardInternalListenerMap.remove(newServerFlowDashboardRequest);
                    }
                }
            } catch (final NoSuchUserException e) {
                LOGGER.error("User " + username + " not authenticated.");
            }
        }
    }

    @Override
    public void recipientRemoved(final RecipientRemovedEvent rre) {
    }

    @Override
    public void setFlexSearchString(final String flexSearch) {
        // Forwarded to the shared config service, so the value is not tied to any one caller or
        // subscription.
        serverFlowLongTermReportConfigService.setFlexSearchString(flexSearch);
    }

    @Override
    public String getFlexSearchString() {
        return serverFlowLongTermReportConfigService.getFlexSearchString();
    }
}
