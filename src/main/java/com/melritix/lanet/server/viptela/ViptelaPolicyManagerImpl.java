/*
 * Fetches Viptela policy data through a new API connector built on each call from the current
 * Viptela and proxy configurations. Every public method first acquires the shutdown synchronizer
 * and throws IllegalStateException if it is refused. Each method then opens the connector in
 * try-with-resources and releases the synchronizer in finally. getPolicyDefinitions joins the
 * policy list with, optionally, the ids of the app-route definitions, and it swaps a feature
 * policy's definition text for the policy preview fetched from the API.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.rest.resources.SdwanPolicyType;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyDefintionModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyModel;

import io.grpc.netty.shaded.io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ViptelaPolicyManagerImpl implements ViptelaPolicyManager {

    /**
     * Message of the IllegalStateException thrown by each public method when the synchronizer
     * refuses to be acquired.
     */
    private static final String MANAGER_CLOSED = "Viptela policy Manager is closed";

    private final ViptelaConfigManager configManager;
    private final InternetProxyManager internetProxyManager;

    /**
     * Each public method takes this guard before it opens a connector and gives it back in
     * finally, so every successful acquire is matched by one release.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Definition type requested from the API when getPolicyDefinitions is asked for app-route
     * policies only.
     */
    private final String APP_ROUTE = "approute";

    /**
     * Both collaborators must be non-null. The configuration is read again on every call, not kept
     * here, so a configuration change shows up on the next request.
     */
    public ViptelaPolicyManagerImpl(ViptelaConfigManager configManager, InternetProxyManager internetProxyManager) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(internetProxyManager);
        this.configManager = configManager;
        this.internetProxyManager = internetProxyManager;
    }


    @Override
    public List<ViptelaApiPolicyModel> retrievePolicyData() throws Exception {
        // The acquire sits outside the try, so a refused acquire has nothing to release and opens
        // no connector.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        // The connector is closed before the finally block runs. An exception from
        // createApiConnector, such as the not-configured one, still reaches finally and releases
        // the guard.
        try (ViptelaApiConnector apiConnector = createApiConnector()) {
            List<ViptelaApiPolicyModel> policies = apiConnector.getPolicies();
            return policies;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<ViptelaApiPolicyDefintionModel> retrievePolicyDefinition(String type) throws Exception {
        // A null type is rejected before the guard is touched.
        ValidationUtils.checkNull(type);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try (ViptelaApiConnector apiConnector = createApiConnector()) {
            List<ViptelaApiPolicyDefintionModel> policyDefinitions = apiConnector.getPolicyDefinitions(type);
            return policyDefinitions;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public String retrievePolicyPreview(String policyId) throws Exception {
        // A null id is rejected before the guard is touched.
        ValidationUtils.checkNull(policyId);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try (ViptelaApiConnector apiConnector = createApiConnector()) {
            String policyPreview = apiConnector.getPolicyPreview(policyId);
            return policyPreview;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds one ViptelaPolicyDefinition per policy that has definition text, using a single
     * connector for every API call made in this method.
     */
    @Override
    public List<ViptelaPolicyDefinition> getPolicyDefinitions(boolean appRouteOnly) throws Exception {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try (ViptelaApiConnector apiConnector = createApiConnector()) {
            List<ViptelaApiPolicyModel> policies = apiConnector.getPolicies();

            // This list is filled only when appRouteOnly is set. Otherwise it stays empty and no
            // filtering is done.
            List<String> appRouteDefinitionIds = new ArrayList<>();
            if (appRouteOnly) {
                List<ViptelaApiPolicyDefintionModel> approuteDefinitions = apiConnector.getPolicyDefinitions(APP_ROUTE);
                appRouteDefinitionIds.addAll(approuteDefinitions.stream().map(ViptelaApiPolicyDefintionModel::getDefinitionId).collect(Collectors.toList()));
            }

            List<ViptelaPolicyDefinition> policyDefinitions = new ArrayList<>();

            for (ViptelaApiPolicyModel policyModel : policies) {
                String policyDefinition = policyModel.getPolicyDefinition();
                // Policies with null or empty definition text are left out entirely.
                if (!StringUtil.isNullOrEmpty(policyDefinition)) {

                    // A display name that is not recognised falls back to UNKNOWN, so type is
                    // never null after this.
                    SdwanPolicyType type = SdwanPolicyType.getEnumFromDisplayName(policyModel.getPolicyType());
                    if (type == null) {
                        type = SdwanPolicyType.UNKNOWN;
                    }

                    String policyId = policyModel.getPolicyId();
                    if (SdwanPolicyType.FEATURE.equals(type)) {
                        // Example: if the app-route ids are "a1" and "b2", a feature policy whose
                        // text contains "b2" is kept. A policy whose text holds neither id is
                        // skipped before any preview call is made.
                        if (appRouteOnly && !containDefinitionId(policyDefinition, appRouteDefinitionIds)) {
                            continue;
                        }

                        policyDefinition = apiConnector.getPolicyPreview(policyId);
                    }

                    // Only the preview path can give null here, because empty text was already
                    // filtered out; such policies are dropped.
                    if (policyDefinition == null) {
                        continue;
                    }

                    policyDefinitions.add(new ViptelaPolicyDefinition(type, policyModel, policyDefinition));
                }
            }

            return policyDefinitions;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks whether any id appears as a substring of the definition text. An empty id list gives
     * false.
     */
    private static boolean containDefinitionId(String policyDefinition, List<String> definitionIds) {
        ValidationUtils.checkNull(policyDefinition);
        ValidationUtils.checkNull(definitionIds);
        return definitionIds.stream().anyMatch(definitionId -> policyDefinition.contains(definitionId));
    }

    /**
     * A missing configuration stops the call with ViptelaNotConfiguredException before any
     * connection is made.
     */
    private ViptelaApiConnector createApiConnector() throws Exception {
        ViptelaConfiguration configuration = configManager.getConfiguration();
        if (configuration == null) {
            throw new ViptelaConfigManager.ViptelaNotConfiguredException();
        }
        return new ViptelaApiConnector(configuration, "App Route Policy", internetProxyManager.getConfiguration());
    }
}
