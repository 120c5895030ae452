/*
 * Runs one Viptela device discovery per call. runDiscovery checks its arguments, takes a
 * ShutdownSynchronizer permit and opens a ViptelaApiConnector from a fresh copy of the current
 * configuration and the proxy settings. It hands that connector to a ViptelaDiscoveryRunner and
 * returns the runner's model. Try-with-resources closes the connector when the run ends or fails,
 * and the permit is released in finally; close marks the manager shut and waits.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViptelaDiscoveryManager {
  private static final Logger LOGGER = LogManager.getLogger();
  private static final String MANAGER_CLOSED = "Viptela Discovery Manager is closed";

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  private final ViptelaConfigManager configManager;
  private final InternetProxyManager internetProxyManager;

  public ViptelaDiscoveryManager(
          ViptelaConfigManager configManager, InternetProxyManager internetProxyManager) {
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(internetProxyManager);
    this.configManager = configManager;
    this.internetProxyManager = internetProxyManager;
  }

  public void close() {
    // Only when shutdown() returns true does this call wait for shutdown.
    if (shutdownSynchronizer.shutdown()) {
      shutdownSynchronizer.waitForShutdown();
    }
  }

  /**
   * Throws ViptelaNotConfiguredException when no configuration is set; an IllegalStateException
   * from a closed ViptelaConfigManager also passes through. Each call takes its own copy of the
   * configuration, so the connector is built from the value current at that moment.
   */
  private ViptelaApiConnector createApiConnector() throws Exception {
    ViptelaConfiguration configuration = configManager.getConfiguration();
    if (configuration == null) {
      throw new ViptelaConfigManager.ViptelaNotConfiguredException();
    }

    return new ViptelaApiConnector(
            configuration, "Device Discovery", internetProxyManager.getConfiguration());
  }

  public ExtendedDiscoveryModel runDiscovery(
          UUID jobId,
          NodeInfo nodeInfo,
          SnmpConnectionSettingsSpec snmpConnectionSettingsSpec,
          List<IpAddressRange> ipAddressRangeList,
          Map<String, String> viptelaSiteIdToNxSiteNameMap,
          IpAddressNameResolver ipAddressNameResolver,
          SdfConfigManager sdfConfigManager,
          UserDefinedEntityProperties userDefinedEntityProperties,
          ApiDiscoveryProcessListener processListener)
          throws Exception {
    ValidationUtils.checkNull(jobId);
    ValidationUtils.checkNull(nodeInfo);
    ValidationUtils.checkNull(snmpConnectionSettingsSpec);
    // ipAddressRangeList goes through checkEmptyCollection rather than checkNull. All these
    // argument checks run before a permit is taken, so a bad argument never holds one.
    ValidationUtils.checkEmptyCollection(ipAddressRangeList);
    ValidationUtils.checkNull(viptelaSiteIdToNxSiteNameMap);
    ValidationUtils.checkNull(ipAddressNameResolver);
    ValidationUtils.checkNull(sdfConfigManager);
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(processListener);

    // Once the manager is closed, new runs are rejected with IllegalStateException.
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(MANAGER_CLOSED);
    }
    // createApiConnector runs inside the try, so a missing configuration still reaches the finally
    // that releases the permit.
    try (ViptelaApiConnector apiConnector = createApiConnector()) {
      LOGGER.info("Running Viptela Discovery for node: {}", nodeInfo.getName());

      ViptelaDiscoveryRunner discoveryRunner =
              new ViptelaDiscoveryRunner(
                      apiConnector, ipAddressNameResolver, sdfConfigManager, userDefinedEntityProperties);

      ExtendedDiscoveryModel discoveryModel =
              discoveryRunner.runDiscovery(
                      jobId,
                      nodeInfo,
                      snmpConnectionSettingsSpec,
                      ipAddressRangeList,
                      viptelaSiteIdToNxSiteNameMap,
                      processListener);

      LOGGER.info("Finished Running Viptela Discovery for node: {}", nodeInfo.getName());

      return discoveryModel;
    } finally {
      shutdownSynchronizer.release();
    }
  }
}
