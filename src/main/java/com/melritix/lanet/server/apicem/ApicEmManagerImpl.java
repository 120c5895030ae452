/*
 * Keeps one connector to an APIC-EM / DNA-C controller and uses it to run discovery, list
 * applications and policies as REST resources, and fetch health and issue data. The connector is
 * held in a volatile field. load builds it from the configuration, the config listener rebuilds or
 * clears it on change events, and a null connector means not configured. Most public operations
 * bracket their work with shutdownSynchronizer acquire and release, so close can stop new calls
 * and wait for running ones. When the dnac.enabled property is true, a background poll job fetches
 * devices into entityMap, and getDeviceSerialToDnaCIdMap reads that map. load must run before any
 * call can find a connector.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.apicem.apicemmodels.ApicEmActionProperty;
import com.melritix.lanet.server.apicem.apicemmodels.ApicEmPolicy;
import com.melritix.lanet.server.apicem.apicemmodels.ApicEmPolicyApplication;
import com.melritix.lanet.server.apicem.apicemmodels.ApicEmPolicyResource;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCDeviceHealth;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCIssue;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCSiteHealth;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.dnac.dnacmodels.DnacApplication;
import com.melritix.lanet.server.dnac.dnacmodels.DnacNetworkApplication;
import com.melritix.lanet.server.rest.resources.ApplicationResource;
import com.melritix.lanet.server.rest.resources.PolicyResource;
import com.melritix.lanet.server.viptela.ApiDiscoveryManager;
import com.melritix.lanet.server.viptela.ServerApiPollManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApicEmManagerImpl implements ApiDiscoveryManager
{
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Message for the IllegalStateException thrown whenever shutdownSynchronizer.acquire fails,
     * which each gated method treats as the manager being closed.
     */
    private static final String MANAGER_CLOSED = "APIC-EM Manager is closed";

    /**
     * First-action value a policy must carry before its relevance level is compared; see
     * meetsRelevanceRequirement.
     */
    private static final String SET_PROPERTY = "SET_PROPERTY";
    /**
     * Query parameter key passed to connector.getPolicies; it is only added when a scope is given.
     */
    private static final String POLICY_SCOPE = "policyScope";

    /**
     * The device poll job first runs one minute after it is scheduled, then every five minutes.
     */
    private static final long DEVICE_ID_POLL_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();
    private static final long DEVICE_ID_INITIAL_DELAY_INTERVAL_MILLIS = Duration.ofMinutes(1).toMillis();

    /**
     * Read once in the constructor with a default of false; only when it is true do load and
     * CONFIG_CHANGED events schedule the device poll job.
     */
    public static final String HIDE_DNAC_PROPERTY_KEY = "dnac.enabled";

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final ServerApiPollManager serverApiPollManager;
    private final ApicEmConfigManager configManager;
    private final ApicEmConfigListener configListener;
    private final ApicEmDiscoveryService apicEmDiscoveryService;
    private final InternetProxyManager internetProxyManager;

    /**
     * Written by the poll job through setDeviceSerialToDnaCIdMap and read by
     * getDeviceSerialToDnaCIdMap; no other code path touches it.
     */
    private final DnaCEntityMap entityMap = new DnaCEntityMap();
    /**
     * Flips from false to true once, so repeated load calls and config changes add the poll job to
     * serverApiPollManager at most once.
     */
    private final AtomicBoolean pollingScheduled = new AtomicBoolean(false);
    private final boolean isDnacEnabled;

    /**
     * Replaced on the config listener's thread and read by request threads, hence volatile; null
     * means no usable configuration.
     */
    private volatile ApicEmApiConnector connector;

    /**
     * Only validates the collaborators and reads the DNA-C property; no configuration is read and
     * no connector is made until load.
     */
    public ApicEmManagerImpl(ApicEmConfigManager apicEmConfigManager, ServerApiPollManager serverApiPollManager, InternetProxyManager internetProxyManager)
    {
        ValidationUtils.checkNull(apicEmConfigManager);
        ValidationUtils.checkNull(serverApiPollManager);
        ValidationUtils.checkNull(internetProxyManager);

        configManager = apicEmConfigManager;
        apicEmDiscoveryService = new ApicEmDiscoveryServiceImpl();
        configListener = new ApicEmConfigListenerImpl();
        this.serverApiPollManager = serverApiPollManager;
        this.internetProxyManager = internetProxyManager;
        this.isDnacEnabled = ApplicationProperties.getBooleanProperty(HIDE_DNAC_PROPERTY_KEY, false);
    }

    /**
     * A missing configuration is not an error here: it leaves the connector null and later calls
     * report not configured. Any other exception from configManager.load or createNewConnector
     * propagates to the caller after the finally block runs.
     */
    public void load() throws Exception
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            // Load the config manager first
            configManager.load();

            // Create the connector object
            connector = createNewConnector();

            if (this.isDnacEnabled)
            {
                schedulePolling();
            }
        }
        catch (final ApicEmNotConfiguredException notConfiguredException)
        {
            // Well, this happens.
            connector = null;
            LOGGER.info("ApicEm not configured");
        }
        finally
        {
            // The listener is registered in finally, so it is added even when the configuration is
            // absent or loading failed; a later CONFIG_CHANGED event can then still build a
            // connector.
            configManager.addConfigListener(configListener);
            shutdownSynchronizer.release();
        }
    }

    private void schedulePolling()
    {
        // Any failure, including a missing connector, is logged and becomes a null result instead
        // of an exception. Scheduled at most once.
        if (!pollingScheduled.compareAndSet(false, true))
        {
            return;
        }
        // The supplier looks up the connector on every run, so a connector replaced by a config
        // event is used on the next poll, and a cleared one only produces a logged warning. The
        // devices pass through unchanged (identity) to the entity map setter, on the poll interval
        // and initial delay above.
        serverApiPollManager.addNewJob(() -> {
            try
            {
                return getConnectorOrThrowNotConfiguredException().getDevices();
            }
            catch (Exception e)
            {
                LOGGER.warn("Unable to poll DNA-C device entity mappings", e);
                return null;
            }
        },
                Function.identity(),
                entityMap::setDeviceSerialToDnaCIdMap,
                DEVICE_ID_POLL_INTERVAL_MILLIS,
                DEVICE_ID_INITIAL_DELAY_INTERVAL_MILLIS);
    }

    /**
     * Only when shutdown() returns true is the listener removed, so config events stop rebuilding
     * the connector, and waitForShutdown is called for the in-flight operations that acquired
     * before it.
     */
    public void close()
    {
        if (shutdownSynchronizer.shutdown())
        {
            configManager.removeConfigListener(configListener);
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Only hands the configuration to configManager; the connector itself changes only when
     * configEvent receives a CONFIG_CHANGED event.
     */
    public void updateConfiguration(final ApicEmConfiguration apicEmConfiguration) throws ApicEmConfigManager.ApicEmConfigInvalidOperationException
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            configManager.updateConfiguration(apicEmConfiguration);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks a configuration through configManager without storing it or touching the connector.
     */
    public void validateConfiguration(final ApicEmConfiguration apicEmConfiguration) throws ApicEmConfigManager.ApicEmConfigInvalidOperationException
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            configManager.validateConfigs(apicEmConfiguration);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns whatever configManager.clearConfiguration returns; the connector is set to null only
     * by a CONFIG_CLEARED event.
     */
    public ApicEmConfiguration clearConfiguration()
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            return configManager.clearConfiguration();
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * A null configuration becomes ApicEmNotConfiguredException, which load catches and the
     * listener logs. The proxy configuration is read now, so the new connector keeps these proxy
     * settings until it is rebuilt.
     */
    private ApicEmApiConnector createNewConnector() throws Exception
    {
        ApicEmConfiguration configuration = configManager.getConfiguration();
        if (configuration == null)
        {
            throw new ApicEmNotConfiguredException();
        }

        return new ApicEmApiConnector(configuration, internetProxyManager.getConfiguration());
    }

    /**
     * Arguments are checked before acquire. With no connector, ApicEmNotConfiguredException
     * reaches the caller as a checked exception.
     */
    @Override
    public ExtendedDiscoveryModel runDiscovery(final NodeInfo nodeInfo, final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) throws Exception
    {
        ValidationUtils.checkAllNull(nodeInfo, snmpConnectionSettingsSpec);

        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            return apicEmDiscoveryService.runApicEmDiscovery(getConnectorOrThrowNotConfiguredException(), nodeInfo, snmpConnectionSettingsSpec);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Maps every application the connector returns to a resource that carries only id and name, in
     * the connector's order.
     */
    public List<ApplicationResource> getApplications() throws ApicEmNotConfiguredException
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            List<ApplicationResource> apps = new ArrayList<>();
            List<DnacApplication> applications = getConnectorOrThrowNotConfiguredException().getApplications();
            for (DnacApplication app : applications)
            {
                apps.add(buildApplicationResource(app));
            }
            return apps;
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Keeps an application only when it has a rank and ApicEmAppRank maps that rank to a favorite;
     * unranked applications and ranks with no ApicEmAppRank entry are left out.
     */
    public List<ApplicationResource> getFavoriteApplications() throws ApicEmNotConfiguredException
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            List<ApplicationResource> favoriteApps = new ArrayList<>();
            List<DnacApplication> applications = getConnectorOrThrowNotConfiguredException().getApplications();
            for (DnacApplication app : applications)
            {
                Integer rank = extractRank(app);
                if (isRankedFavorite(rank))
                {
                    favoriteApps.add(buildApplicationResource(app));
                }
            }
            return favoriteApps;
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same selection as getFavoriteApplications, but tested with isCustom on the mapped rank.
     */
    public List<ApplicationResource> getCustomApplications() throws ApicEmNotConfiguredException
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            List<ApplicationResource> customApps = new ArrayList<>();
            List<DnacApplication> applications = getConnectorOrThrowNotConfiguredException().getApplications();
            for (DnacApplication app : applications)
            {
                Integer rank = extractRank(app);
                if (isRankedCustom(rank))
                {
                    customApps.add(buildApplicationResource(app));
                }
            }
            return customApps;
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The rank comes from the first network application whose rank is not null. Example: ranks
     * [null, 3, 5] give 3. A null application, or one with no ranked entries, gives null.
     */
    private Integer extractRank(final DnacApplication application)
    {
        if (application == null)
        {
            return null;
        }

        DnacNetworkApplication networkApplication = application.getNetworkApplications().stream()
                                                               .filter(dnacNetworkApplication -> dnacNetworkApplication.getRank() != null)
                                                               .findFirst()
                                                               .orElse(null);

        return networkApplication != null ? networkApplication.getRank() : null;
    }

    private ApplicationResource buildApplicationResource(DnacApplication application)
    {
        ApplicationResource.Builder appBuilder = new ApplicationResource.Builder();
        return appBuilder.setId(application.getId())
                         .setName(application.getName())
                         .build();
    }

    /**
     * A null rank, or a rank for which getApicEmAppRankFromRank returns null, is never a favorite.
     */
    private static boolean isRankedFavorite(Integer rank)
    {
        if (rank == null)
        {
            return false;
        }

        ApicEmAppRank appRank = ApicEmAppRank.getApicEmAppRankFromRank(rank);
        return appRank != null && appRank.isFavorite();
    }

    /**
     * Same null handling as isRankedFavorite, tested with isCustom.
     */
    private static boolean isRankedCustom(Integer rank)
    {
        if (rank == null)
        {
            return false;
        }

        ApicEmAppRank appRank = ApicEmAppRank.getApicEmAppRankFromRank(rank);
        return appRank != null && appRank.isCustom();
    }

    /**
     * A null scope sends an empty query map, so no scope filter is sent. The relevance filter is
     * applied here on the returned policies, not by the controller.
     */
    public List<PolicyResource> getPolicies(String policyScope, String relevance) throws ApicEmNotConfiguredException
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }
        try
        {
            List<PolicyResource> policyResources = new ArrayList<>();

            Map<String, String> queryParams = new HashMap<>();
            if (policyScope != null)
            {
                queryParams.put(POLICY_SCOPE, policyScope);
            }

            List<ApicEmPolicy> policies = getConnectorOrThrowNotConfiguredException().getPolicies(queryParams);
            for (ApicEmPolicy policy : policies)
            {
                if (meetsRelevanceRequirement(policy, relevance))
                {
                    policyResources.add(buildPolicyResource(policy));
                }
            }

            return policyResources;
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The applications of all matching policies are merged in a HashSet, so duplicates across
     * policies collapse as far as ApplicationResource equality allows. The result order is the
     * set's iteration order, not the policy order. Policies with no resource add nothing.
     */
    public List<ApplicationResource> getPolicyApplications(String policyScope, String relevance) throws ApicEmNotConfiguredException
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            Set<ApplicationResource> applicationResources = new HashSet<>();

            Map<String, String> queryParams = new HashMap<>();
            if (policyScope != null)
            {
                queryParams.put(POLICY_SCOPE, policyScope);
            }

            List<ApicEmPolicy> policies = getConnectorOrThrowNotConfiguredException().getPolicies(queryParams);
            for (ApicEmPolicy policy : policies)
            {
                if (meetsRelevanceRequirement(policy, relevance))
                {
                    ApicEmPolicyResource policyResource = policy.getResource();
                    List<ApicEmPolicyApplication> applications = policyResource == null ? null : policyResource.getApplications();

                    List<ApplicationResource> policyApplicationResources = buildApplicationResources(applications);
                    applicationResources.addAll(policyApplicationResources);
                }
            }

            List<ApplicationResource> results = new ArrayList<>();
            results.addAll(applicationResources);
            return results;
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * A null relevance accepts every policy. Otherwise only index 0 of the actions is checked:
     * actions [SET_PROPERTY] with relevance level "X" match "X", but [OTHER, SET_PROPERTY] never
     * match. Empty actions, a missing action property or a null level also give false.
     */
    private boolean meetsRelevanceRequirement(ApicEmPolicy policy, String relevance)
    {
        ValidationUtils.checkNull(policy);

        if (relevance == null)
        {
            return true;
        }

        List<String> actions = policy.getActions();

        if (!actions.isEmpty() && actions.get(0).equals(SET_PROPERTY))
        {
            ApicEmActionProperty actionProperty = policy.getActionProperty();
            String relevanceLevel = actionProperty == null ? null : actionProperty.getRelevanceLevel();
            if (relevance.equals(relevanceLevel))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A missing action property yields a null relevance level, and a missing resource yields an
     * empty application list rather than null.
     */
    private PolicyResource buildPolicyResource(ApicEmPolicy policy)
    {
        PolicyResource.Builder policyBuilder = new PolicyResource.Builder();
        ApicEmActionProperty actionProperty = policy.getActionProperty();
        String relevanceLevel = actionProperty == null ? null : actionProperty.getRelevanceLevel();
        ApicEmPolicyResource policyResource = policy.getResource();
        List<ApicEmPolicyApplication> applications = policyResource == null ? null : policyResource.getApplications();
        List<ApplicationResource> applicationResources = buildApplicationResources(applications);
        return policyBuilder.setId(policy.getId())
                            .setName(policy.getPolicyName())
                            .setPolicyScope(policy.getPolicyScope())
                            .setRelevanceLevel(relevanceLevel)
                            .setApplications(applicationResources)
                            .build();
    }

    private ApplicationResource buildApplicationResource(ApicEmPolicyApplication policyApplication)
    {
        ApplicationResource.Builder appBuilder = new ApplicationResource.Builder();
        return appBuilder.setId(policyApplication.getId())
                         .setName(policyApplication.getAppName())
                         .build();
    }

    /**
     * Always returns a list; a null input gives an empty list, so callers can addAll without a
     * null check.
     */
    private List<ApplicationResource> buildApplicationResources(List<ApicEmPolicyApplication> applications)
    {
        List<ApplicationResource> applicationResources = new ArrayList<>();
        if (applications != null)
        {
            for (ApicEmPolicyApplication app : applications)
            {
                applicationResources.add(buildApplicationResource(app));
            }
        }
        return applicationResources;
    }

    public boolean isDnacEnabled()
    {
        return this.isDnacEnabled;
    }

    /**
     * The health and issue methods declare no checked exception, so the not-configured case
     * surfaces as IllegalStateException through getConnectorOrThrowIllegalState.
     */
    public List<DnaCSiteHealth> getSiteHealthScores(final Long timeStamp)
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            return getConnectorOrThrowIllegalState().getSiteHealth(timeStamp);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    public List<DnaCDeviceHealth> getDeviceHealthScores(final Long startTimeMillis,
                                                        final Long endTimeMillis)
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            return getConnectorOrThrowIllegalState().getDeviceHealthScores(startTimeMillis, endTimeMillis);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    public List<DnaCIssue> getIssues(final Long startTimeMillis,
                                     final Long endTimeMillis,
                                     final String managementIpAddress)
    {
        if (!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try
        {
            return getConnectorOrThrowIllegalState().getIssues(startTimeMillis, endTimeMillis, managementIpAddress);
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Converts the checked not-configured exception into an unchecked one, keeping it as the
     * cause.
     */
    private ApicEmApiConnector getConnectorOrThrowIllegalState()
    {
        try
        {
            return getConnectorOrThrowNotConfiguredException();
        }
        catch (ApicEmNotConfiguredException e)
        {
            throw new IllegalStateException("APIC-EM not configured", e);
        }
    }

    /**
     * Not gated by shutdownSynchronizer, so it can be called after close; it returns whatever the
     * last poll stored in entityMap.
     */
    public ImmutableMap<DeviceSerial, DnaCEntityMap.DnaCNetworkDeviceIdentifier> getDeviceSerialToDnaCIdMap()
    {
        return entityMap.getDeviceSerialToDnaCIdMap();
    }

    private ApicEmApiConnector getConnectorOrThrowNotConfiguredException() throws ApicEmNotConfiguredException
    {
        // Only reference connector once, so we always get current reference.
        ApicEmApiConnector connector = this.connector;
        if (connector == null)
        {
            throw new ApicEmNotConfiguredException();
        }

        return connector;
    }

    /**
     * Checked signal that no configuration exists; load swallows it, and the application, policy
     * and discovery methods pass it to callers.
     */
    public static class ApicEmNotConfiguredException extends Exception
    {
    }

    /**
     * A CONFIG_CHANGED event rebuilds the connector, and a CONFIG_CLEARED event drops it. Event
     * types other than these two are ignored.
     */
    private class ApicEmConfigListenerImpl implements ApicEmConfigListener
    {
        @Override
        public void configEvent(ApicEmConfigEvent event)
        {
            if (event.getType() == ApicEmConfigEvent.ApicEmConfigEventType.CONFIG_CHANGED)
            {
                try
                {
                    // If createNewConnector throws, for example because the new configuration is
                    // null, the assignment never happens and the previous connector stays in use;
                    // the failure is only logged.
                    connector = createNewConnector();
                    if (isDnacEnabled)
                    {
                        schedulePolling();
                    }
                }
                catch (Exception e)
                {
                    LOGGER.warn("ApicEm config changed, unable to create client for connector to use", e);
                }
            }
            else if (event.getType() == ApicEmConfigEvent.ApicEmConfigEventType.CONFIG_CLEARED)
            {
                // The poll job keeps running after this; each run then logs a warning and returns
                // null until a new connector is built.
                connector = null;
            }
        }
    }
}
