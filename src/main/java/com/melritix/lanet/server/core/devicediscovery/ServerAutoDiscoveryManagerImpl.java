package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.AutoDiscoveryResult;
import com.melritix.lanet.commons.core.discovery.AutoSemanticEngine;
import com.melritix.lanet.commons.core.discovery.DiscoveryJobType;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.notifications.AutoDiscoverySubject;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.rest.resources.DeviceDiscoveryJobResource;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

/**
 * Orchestrates the single job of the "Server Side" of the Auto Discovery sub-domain, but the
 * result information is aggregated at the server level.  We do this by storing the DiscoveryResults
 * in the nodeDiscoveryResultMap, and total count of (attempt) in the nodeJobInfoMap.  Both of them are
 * keyed by the NodeId of the Worker Node that performed the Discovery.
 */
public class ServerAutoDiscoveryManagerImpl implements ServerAutoDiscoveryManager {

  // One job ID shared by all auto discovery results for the lifetime of this class
  public static final UUID AUTO_DISCOVERY_JOB_ID = UUID.randomUUID();
  private static final String ERROR_MANAGER_CLOSED = "Auto Discovery Manager is closed";

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  private final SdfConfigManager configManager;
  private final DeviceDiscoveryManager deviceDiscoveryManager;
  private final NotificationService notificationService;
  private final NodeManager nodeManager;
  private final AutoSemanticEngine autoSemanticEngine;
  private final Object objectLock = new Object();
  /**
   * Both maps hold at most one entry per worker node, and each result replaces both entries for
   * that node together.
   */
  @GuardedBy("objectLock") private final Map<NodeId, AutoDiscoveryJobInfo> nodeJobInfoMap;
  @GuardedBy("objectLock") private final Map<NodeId, DiscoveryManagerResult> nodeDiscoveryResultMap;

  public ServerAutoDiscoveryManagerImpl(
      SdfConfigManager configManager,
      DeviceDiscoveryManager deviceDiscoveryManager,
      NotificationService notificationService,
      NodeManager nodeManager,
      AutoSemanticEngine autoSemanticEngine) {
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(deviceDiscoveryManager);
    ValidationUtils.checkNull(notificationService);
    ValidationUtils.checkNull(nodeManager);

    this.configManager = configManager;
    this.deviceDiscoveryManager = deviceDiscoveryManager;
    this.notificationService = notificationService;
    this.nodeManager = nodeManager;
    this.autoSemanticEngine = autoSemanticEngine;
    nodeDiscoveryResultMap = new HashMap<>();
    nodeJobInfoMap = new HashMap<>();
  }

  @Override
  public void autoDiscoveryCompleted(AutoDiscoveryResult autoDiscoveryResult) {
    // After close, acquire fails and callers get IllegalStateException. The release in finally
    // pairs with every successful acquire.
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_MANAGER_CLOSED);
    }

    try {
      // The notification runs after objectLock is released.
      AutoDiscoveryJobInfo jobInfo = processAutoDiscoveryResult(autoDiscoveryResult);
      notificationService.sendNotification(AutoDiscoverySubject.AUTO_DISCOVERY_SUBJECT, jobInfo);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  private AutoDiscoveryJobInfo processAutoDiscoveryResult(AutoDiscoveryResult autoDiscoveryResult) {
    NodeId nodeId = autoDiscoveryResult.getNodeId();
    // Node info is looked up before taking objectLock.
    NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
    synchronized (objectLock) {
      // The progress attempted count will be the summation total of the devices in the
      // autoDiscoveryResult + the total number already stored in the job info for this node
      long newAttempted;
      long prevAttempted;
      AutoDiscoveryJobInfo nodeJobInfo = nodeJobInfoMap.get(nodeId);
      if (nodeJobInfo == null) {
        // The first result for a node counts attempts from zero.
        prevAttempted = 0;
      } else {
        prevAttempted = nodeJobInfo.getProgress().getAttemptedCount();
      }

      DiscoveryManagerResult discoveryManagerResult = autoDiscoveryResult.getDiscoveryManagerResult();
      // Attempted adds every reported device and failed address, repeats included. For example, 10
      // already stored plus a result with 3 devices and 2 failures gives 15.
      newAttempted =
          discoveryManagerResult.getDiscoveredDevices().size()
              + discoveryManagerResult.getFailedIpAddresses().size();
      // The progress success count will be final size of the discoveryResultMap in the automatic
      // case.
      DiscoveryManagerResult nodeDiscoveryManagerResult = nodeDiscoveryResultMap.get(nodeId);
      // Earlier results for this node are merged in before filtering, so success reflects
      // everything seen for the node so far.
      if (nodeDiscoveryManagerResult != null) {
        discoveryManagerResult =
            mergeDiscoveryManagerResults(nodeDiscoveryManagerResult, discoveryManagerResult);
      }

      // Only add new (i.e. non-existing) devices to the job model.
      DiscoveryManagerResult resultWithoutExistingDevices =
          DiscoveryManagerUtils.createResultWithoutExistingDevices(
              configManager, discoveryManagerResult, nodeId);

      // Success is the size of the merged, filtered result, not a running sum. It can fall when
      // devices found earlier have since been added to device config.
      long totalSuccessful = resultWithoutExistingDevices.getDiscoveredDevices().size();

      nodeJobInfo =
          new AutoDiscoveryJobInfo(
              AUTO_DISCOVERY_JOB_ID,
              nodeInfo,
              autoDiscoveryResult.getJobTimeStamp(),
              new DiscoveryProgress(prevAttempted + newAttempted, totalSuccessful, null));
      // The filtered result is what gets stored, so devices now in config are also left out of
      // later merges for this node.
      nodeDiscoveryResultMap.put(nodeId, resultWithoutExistingDevices);
      nodeJobInfoMap.put(nodeId, nodeJobInfo);
      ExtendedDiscoveryModel discoveryModel =
          DiscoveryManagerUtils.generateExtendedDiscoveryModel(
              resultWithoutExistingDevices, nodeInfo);
      discoveryModel = autoSemanticEngine.populateSemanticTagging(discoveryModel);

      // The job update runs under objectLock, so results are applied in the order they are
      // processed.
      deviceDiscoveryManager.addUpdateDiscoveryJob(nodeJobInfo, nodeId, discoveryModel);
      return nodeJobInfo;
    }
  }

  /**
   * Devices are keyed by serial, so a device present in both results keeps the model from
   * additional. Failed addresses are deduplicated, and the order of both output lists is not kept.
   */
  private static DiscoveryManagerResult mergeDiscoveryManagerResults(
      DiscoveryManagerResult existing,
      DiscoveryManagerResult additional) {
    ValidationUtils.checkAllNull(existing, additional);
    Map<DeviceSerial, DeviceModel> combinedDiscoveredDevices = new HashMap<>();
    existing.getDiscoveredDevices().forEach(model -> {
      DeviceSerial serial = model.getDeviceInfoModel().getSerial();
      combinedDiscoveredDevices.put(serial, model);
    });
    additional.getDiscoveredDevices().forEach(model -> {
      DeviceSerial serial =model.getDeviceInfoModel().getSerial();
      combinedDiscoveredDevices.put(serial, model);
    });

    Set<IpAddress> failedIpAddresses = new HashSet<>();
    failedIpAddresses.addAll(existing.getFailedIpAddresses());
    failedIpAddresses.addAll(additional.getFailedIpAddresses());

    return new DiscoveryManagerResult(
        combinedDiscoveredDevices.values().stream().collect(Collectors.toList()),
        failedIpAddresses.stream().collect(Collectors.toList()),
        true);
  }

  @Override
  public void close() {
    // The maps are cleared only when shutdown() returns true, and under the same lock that guards
    // them.
    if (shutdownSynchronizer.shutdown()) {
      shutdownSynchronizer.waitForShutdown();
      synchronized (objectLock) {
        nodeDiscoveryResultMap.clear();
        nodeJobInfoMap.clear();
      }
    }
  }

  /**
   * Represents a Job that is based on an "auto" discovery, since all discovery happens automatically
   * (ie., not initiated by a user)
   */
  @Immutable
  public static class AutoDiscoveryJobInfo implements DiscoveryJobInfo {
    /**
     * Every field is final. A new instance is built for each result instead of updating an
     * existing one.
     */
    private final UUID jobId;
    private final NodeInfo nodeInfo;
    private final Instant jobCreatedTimeStamp;
    private final DiscoveryProgress progress;

    public AutoDiscoveryJobInfo(UUID jobId, NodeInfo nodeInfo, Instant timeStamp, DiscoveryProgress progress) {
      ValidationUtils.checkAllNull(jobId, nodeInfo, timeStamp, progress);
      this.jobId = jobId;
      this.nodeInfo = nodeInfo;
      this.jobCreatedTimeStamp = timeStamp;
      this.progress = progress;
    }

    @Override
    public UUID getJobId() {
      return jobId;
    }

    public NodeInfo getNodeInfo() {
      return nodeInfo;
    }

    public DiscoveryProgress getProgress() {
      return progress;
    }

    @Override
    public DeviceDiscoveryManager.JobStatus getStatus() {
      // Auto discovery jobs are considered to always be in the SUCCESS state
      return DeviceDiscoveryManager.JobStatus.SUCCESS;
    }

    @Override
    public void setStatus(DeviceDiscoveryManager.JobStatus newStatus) {
      // The status of an Auto Discovery job can never be changed
      throw new UnsupportedOperationException();
    }

    @Override
    public LiveActionUser getInitiatingUser() {
      // The Auto Discovery is not run with a specific user
      return null;
    }

    /**
     * Collections.EMPTY_LIST is a shared immutable list, so callers cannot add to it.
     */
    @Override
    public List<DeviceModel> getDeviceModelCache() {
      // Discovered device models are not cached for Auto Discovery
      return Collections.EMPTY_LIST;
    }

    @Override
    public DeviceDiscoveryJobResource getJobResource() {
      // Status is fixed to SUCCESS and job type to AUTO, matching getStatus.
      return new DeviceDiscoveryJobResource(
          jobId,
          nodeInfo,
          DeviceDiscoveryManager.JobStatus.SUCCESS,
          null,
          jobCreatedTimeStamp,
          progress,
          DiscoveryJobType.AUTO,
          DiscoveryManager.DeviceIdentificationType.DISCOVERY);
    }
  }
}
