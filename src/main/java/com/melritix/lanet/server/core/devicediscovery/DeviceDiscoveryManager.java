/*
 * Tracks device discovery jobs for a server: it starts one job at a time (APIC-EM, Viptela, IP
 * range or seed device), keeps each job's status and progress in jobInfoMap, and stores finished
 * results per node in jobResultsCache under the job's UUID. The start methods are synchronized and
 * reject a new job while any stored job is RUNNING. Each then drops the initiating user's older
 * jobs and registers the new job as RUNNING. APIC-EM runs inline; the other job types hand the
 * work to a background thread that stores the result and sets SUCCESS or ERROR. ProgressProvider
 * implementations collect events for their own job id, so callers can poll job resources and
 * partial device lists while a job runs. Semantic data on results comes either from the auto
 * semantic engine or from stored user-defined entity properties.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.AutoSemanticEngine;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryJobType;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager.DeviceIdentificationType;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager.NextHopDiscoveryParams;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager.RangeDiscoveryParams;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.UDEPCapacityServiceImpl;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.rest.resources.DeviceDiscoveryJobResource;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory.IndexedDeviceToStringTagsResolver;
import com.melritix.lanet.server.rest.resources.GroupResource;
import com.melritix.lanet.server.viptela.ApiDiscoveryManager;
import com.melritix.lanet.server.viptela.ApiDiscoveryProcessListener;
import com.melritix.lanet.server.viptela.ViptelaDiscoveryManager;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModel;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkEmptyCollection;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager.JobStatus.CANCELLED;
import static com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager.JobStatus.ERROR;
import static com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager.JobStatus.RUNNING;
import static com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager.JobStatus.SUCCESS;
import static java.util.stream.Collectors.toSet;

public class DeviceDiscoveryManager {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Maps a job UUID to the discovery result of each node. The start methods write a single-entry
   * map when their job finishes, while addUpdateDiscoveryJob merges one node at a time into an
   * existing map.
   */
  private final ConcurrentHashMap<UUID, Map<NodeId, ExtendedDiscoveryModel>> jobResultsCache = new ConcurrentHashMap<>();
  /**
   * Holds every known job in any status until a clear call, close, or a new job by the same user
   * removes it. isAnyJobRunning scans these values to enforce the one-running-job rule.
   */
  private final ConcurrentHashMap<UUID, DiscoveryJobInfo> jobInfoMap = new ConcurrentHashMap<>();
  private final SdfConfigManager configManager;
  private final DiscoveryManager discoveryManager;
  private final ApicEmManagerImpl apicEmManager;
  private final ViptelaDiscoveryManager viptelaManager;
  private final AutoSemanticEngine autoSemanticEngine;
  private final DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager;
  private final AdvisoryForwarder advisoryForwarder;
  private final IpAddressNameResolver ipAddressNameResolver;
  private final UserDefinedEntityProperties userDefinedEntityProperties;
  private final CapacityService capacityService;
  private final ServerGroupService groupService;

  public DeviceDiscoveryManager(final DiscoveryManager discoveryManager,
                                final SdfConfigManager configManager,
                                final HierarchyMonitorModel hierarchyMonitorModel,
                                final ApicEmManagerImpl apicEmManager,
                                final ViptelaDiscoveryManager viptelaManager,
                                final AutoSemanticEngine autoSemanticEngine,
                                final DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager,
                                final AdvisoryForwarder advisoryForwarder,
                                final IpAddressNameResolver ipAddressNameResolver,
                                final UserDefinedEntityProperties userDefinedEntityProperties,
                                final ServerGroupService groupService) {
    checkNull(discoveryManager);
    checkNull(configManager);
    checkNull(hierarchyMonitorModel);
    checkNull(apicEmManager);
    checkNull(viptelaManager);
    checkNull(autoSemanticEngine);
    checkNull(deviceDiscoveryConfigurationManager);
    checkNull(advisoryForwarder);
    checkNull(ipAddressNameResolver);
    checkNull(userDefinedEntityProperties);
    checkNull(groupService);

    this.discoveryManager = discoveryManager;
    this.configManager = configManager;
    this.apicEmManager = apicEmManager;
    this.viptelaManager = viptelaManager;
    this.autoSemanticEngine = autoSemanticEngine;
    this.deviceDiscoveryConfigurationManager = deviceDiscoveryConfigurationManager;
    this.advisoryForwarder = advisoryForwarder;
    this.ipAddressNameResolver = ipAddressNameResolver;
    this.userDefinedEntityProperties = userDefinedEntityProperties;
    // The capacity service reads interface capacities from the same user-defined properties;
    // performExistingSemanticsLookup uses it.
    this.capacityService = new UDEPCapacityServiceImpl(userDefinedEntityProperties);
    this.groupService = groupService;
  }

  /**
   * Returns a copy of the devices the job's listener has collected so far, so results can be shown
   * while the job runs. An unknown job id gives null rather than an empty list, and APIC-EM jobs
   * always give an empty list because their task keeps no device cache.
   */
  public ImmutableList<DeviceModel> getInProgressJobResults(final UUID jobId) {
    checkNull(jobId);
    final DiscoveryJobInfo jobInfo = jobInfoMap.get(jobId);
    if (jobInfo != null) {
      return toImmutableList(jobInfo.getDeviceModelCache());
    }
    return null;
  }

  public Optional<DeviceDiscoveryJobResource> findJob(final UUID jobId) {
    checkNull(jobId);
    final DiscoveryJobInfo activeJobInfo = jobInfoMap.get(jobId);
    if( activeJobInfo != null) {
      // The resource is built fresh on each call from the current status and listener progress, so
      // it is a snapshot that does not update afterwards.
      return Optional.ofNullable(activeJobInfo.getJobResource());
    }
    return Optional.empty();
  }

  /**
   * Keeps jobs started by the given user and, when includeNoneUser is true, also jobs with no
   * initiating user. UserDiscoveryJobInfo rejects a null user, so such jobs can only enter through
   * addUpdateDiscoveryJob with another DiscoveryJobInfo.
   */
  public ImmutableList<DeviceDiscoveryJobResource> getJobsForUser(final LiveActionUser user,
                                                                  final boolean includeNoneUser) {
    checkNull(user);
    List<DeviceDiscoveryJobResource> usersJobsList = jobInfoMap.values().stream()
            .filter(job -> {
              final LiveActionUser initiatingUser = job.getInitiatingUser();
              return user.equals(initiatingUser) || (includeNoneUser && initiatingUser == null);
            })
            .map(DiscoveryJobInfo::getJobResource)
            .collect(Collectors.toList());
    return toImmutableList(usersJobsList);
  }

  /**
   * Adds or updates an existing discovery job's result
   * in cache with extendedDiscoveryModel per node. Updates DiscoveryJobInfo as well.
   *
   * @param jobInfo
   * @param nodeId
   * @param model
   */
  public void addUpdateDiscoveryJob(final DiscoveryJobInfo jobInfo, final NodeId nodeId, final ExtendedDiscoveryModel model) {
    checkAllNull(jobInfo, nodeId, model);
    final UUID jobId = jobInfo.getJobId();
    // Registers or replaces the job info under its id, so later status and progress queries see
    // this instance.
    jobInfoMap.put(jobId, jobInfo);

    // Merges rather than replaces: if the job already holds node A and node B is added, the map
    // becomes {A, B}; adding A again swaps only A's model.
    Map<NodeId, ExtendedDiscoveryModel> extendedDiscoveryModels = jobResultsCache.get(jobId);
    if (extendedDiscoveryModels == null) {
      extendedDiscoveryModels = new HashMap<>();
    }
    extendedDiscoveryModels.put(nodeId, model);
    // Needed for a newly created map; for an existing one it stores the same instance again.
    jobResultsCache.put(jobId, extendedDiscoveryModels);
  }

  /**
   * The result is empty until the job has finished or addUpdateDiscoveryJob has stored a model,
   * and again after the job has been cleared.
   */
  public Optional<Map<NodeId, ExtendedDiscoveryModel>> findDiscoveryModel(final UUID jobId) {
    checkNull(jobId);
    return Optional.ofNullable(jobResultsCache.get(jobId));
  }

  /**
   * Runs single APIC-EM device discovery to generate an ExtendedDiscoveryModel.
   * The model is cached and the job resource returned.
   *
   * @param nodeInfo
   * @param snmpConnectionSettingsSpec
   * @param initiatingUser the user who initiated the job
   * @return the DeviceDiscoveryJobResource
   * @throws Exception
   */
  public synchronized DeviceDiscoveryJobResource runApicEmJob(final NodeInfo nodeInfo,
                                                              final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec,
                                                              final LiveActionUser initiatingUser) throws Exception {
    checkNull(nodeInfo);
    checkNull(snmpConnectionSettingsSpec);
    checkNull(initiatingUser);

    // Checked inside the synchronized method, so no other synchronized start can register a job
    // between this check and the put below. A job only stops counting as running once its status
    // leaves RUNNING.
    if(isAnyJobRunning()) {
      throw new DiscoveryInProgressException();
    }

    // Removes this user's earlier jobs and results, none of which can be running at this point
    // because of the check above.
    clearCacheForUser(initiatingUser);

    final UUID jobId = discoveryManager.generateRequestId();

    final SingleUseApiDiscoveryTask apicEmTask = new SingleUseApiDiscoveryTask(apicEmManager);
    // Uses the task as progress provider, so the job reports 0 of 0 until run returns and then the
    // device count of the result.
    final UserDiscoveryJobInfo jobInfo = new UserDiscoveryJobInfo(jobId, nodeInfo, DiscoveryJobType.APICEM,
            initiatingUser, Instant.now(), apicEmTask, DeviceIdentificationType.DISCOVERY);
    jobInfo.setStatus(RUNNING);
    jobInfoMap.put(jobId, jobInfo);

    // The discovery runs on the calling thread while this object's lock is held, so cancelJob, the
    // clear methods and other starts wait until it returns.
    try {
      ExtendedDiscoveryModel discoveryModel = apicEmTask.run(nodeInfo, snmpConnectionSettingsSpec);
      // add the job to the cache
      final Map<NodeId, ExtendedDiscoveryModel> nodeExtendedDiscoveryModel = new HashMap<>();
      nodeExtendedDiscoveryModel.put(nodeInfo.getNodeId(), discoveryModel);
      // The result is stored before the status becomes SUCCESS, so a caller that sees SUCCESS also
      // finds the model.
      jobResultsCache.put(jobId, nodeExtendedDiscoveryModel);
      jobInfo.setStatus(SUCCESS);
    } catch (Exception e) {
      // On failure the job stays in the map with ERROR so it can still be queried, and the
      // exception goes on to the caller.
      jobInfo.setStatus(ERROR);
      throw e;
    }

    return jobInfo.getJobResource();
  }

  public synchronized DeviceDiscoveryJobResource runViptelaJob(final NodeInfo nodeInfo,
                                                               final LiveActionUser initiatingUser,
                                                               final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec,
                                                               final List<IpAddressRange> ipAddressRanges,
                                                               final Map<String, String> viptelaSiteIdToNxSiteNameMap) throws Exception {

    checkNull(nodeInfo);
    checkNull(initiatingUser);
    checkNull(snmpConnectionSettingsSpec);
    checkEmptyCollection(ipAddressRanges);
    checkNull(viptelaSiteIdToNxSiteNameMap);

    if(isAnyJobRunning()) {
      throw new DiscoveryInProgressException();
    }

    clearCacheForUser(initiatingUser);

    final UUID jobId = discoveryManager.generateRequestId();

    // The listener only records events that carry this job id. Its count of devices listed by the
    // API becomes the expected total in progress.
    final ViptelaApiDiscoveryProgressListener processListener = new ViptelaApiDiscoveryProgressListener(jobId);

    final UserDiscoveryJobInfo jobInfo = new UserDiscoveryJobInfo(jobId, nodeInfo, DiscoveryJobType.VIPTELA,
            initiatingUser, Instant.now(), processListener, DeviceIdentificationType.DISCOVERY);
    // The thread is only created here; it is started after the job is registered.
    final Thread thread = createApiDiscoveryThread(nodeInfo, jobInfo, () -> viptelaManager.runDiscovery(jobId, nodeInfo, snmpConnectionSettingsSpec, ipAddressRanges, viptelaSiteIdToNxSiteNameMap, ipAddressNameResolver, configManager, userDefinedEntityProperties, processListener));
    // Status and map entry are set before start for two reasons: a concurrent start sees the job
    // as running, and a thread that finishes at once does not have its SUCCESS or ERROR
    // overwritten by this RUNNING.
    jobInfo.setStatus(RUNNING);
    jobInfoMap.put(jobId, jobInfo);
    thread.start();

    return jobInfo.getJobResource();
  }

  /**
   * Runs an API discovery in a new thread. On success it stores the model as the job's only node
   * entry and sets SUCCESS. On any Exception it sets ERROR without rethrowing, so the failure is
   * visible only through the job status.
   */
  private Thread createApiDiscoveryThread(final NodeInfo nodeInfo, final UserDiscoveryJobInfo jobInfo, final ApiDiscoveryJobRunnable discoveryTask) {
    return ThreadManagement.createThread(() -> {
      try {
        final ExtendedDiscoveryModel discoveryModel = discoveryTask.run();
        // add the job to the cache
        final Map<NodeId, ExtendedDiscoveryModel> nodeExtendedDiscoveryModel = new HashMap<>();
        nodeExtendedDiscoveryModel.put(nodeInfo.getNodeId(), discoveryModel);
        jobResultsCache.put(jobInfo.getJobId(), nodeExtendedDiscoveryModel);
        jobInfo.setStatus(SUCCESS);
      } catch (Exception e) {
        jobInfo.setStatus(ERROR);
      }
    });
  }

  /**
   * Starts a new IP range device discovery job in the background.
   *
   * @param ipRangeParams
   * @param previousDeviceModels
   * @param nodeInfo             Node Info to perform the discovery on
   * @param initiatingUser       the user who initiated the job
   * @return the DeviceDiscoveryJobResource
   * @throws DiscoveryInProgressException Discovery in progress
   * @throws NodeUnavailableException     Node is not available
   */
  public synchronized DeviceDiscoveryJobResource startIpRangeJob(final RangeDiscoveryParams ipRangeParams,
                                                                 final List<DeviceModel> previousDeviceModels,
                                                                 final NodeInfo nodeInfo,
                                                                 final LiveActionUser initiatingUser)
          throws DiscoveryInProgressException, NodeUnavailableException {
    checkNull(ipRangeParams);
    checkNull(nodeInfo);
    checkNull(initiatingUser);
    if(isAnyJobRunning()) {
      throw new DiscoveryInProgressException();
    }

    // Before running a new device discovery job, verify settings.
    DiscoveryManagerUtils.sendDeviceDiscoveryConfigurationErrorIfNeeded(deviceDiscoveryConfigurationManager, advisoryForwarder);

    clearCacheForUser(initiatingUser);

    final UUID jobId = discoveryManager.generateRequestId();
    // Sums the addresses in all site ranges as the expected total for progress; for example, one
    // range of ten addresses plus two single addresses gives 12.
    final long expectedCount = createEstimatedCount(ipRangeParams);
    final DiscoveryCachedResultProgressListener cachedResultProgressListener = createListenerWrapper(jobId, expectedCount);

    final UserDiscoveryJobInfo jobInfo = new UserDiscoveryJobInfo(jobId, nodeInfo, DiscoveryJobType.IP_RANGE,
            initiatingUser, Instant.now(), cachedResultProgressListener, ipRangeParams.getDeviceIdentificationType());

    // The site IP ranges are passed on so the auto semantic engine can use them when tagging the
    // results of a DISCOVERY job.
    final Thread thread = createDiscoveryThread(nodeInfo, jobInfo, () -> discoveryManager.rangeDiscovery(jobId, previousDeviceModels, ipRangeParams, cachedResultProgressListener), ipRangeParams.getIpAddressRangeList());
    jobInfo.setStatus(RUNNING);
    jobInfoMap.put(jobId, jobInfo);
    thread.start();

    return jobInfo.getJobResource();
  }

  /**
   * Starts a new seed device discovery job in the background.
   *
   * @param seedDeviceParams
   * @param nodeInfo              Node Info to perform the discovery on
   * @param initiatingUser        the user who initiated the job
   * @return the DeviceDiscoveryJobResource
   * @throws DiscoveryInProgressException Discovery in progress
   * @throws NodeUnavailableException     Node is not available
   */
  public synchronized DeviceDiscoveryJobResource startSeedDeviceJob(final NextHopDiscoveryParams seedDeviceParams,
                                                                    final NodeInfo nodeInfo,
                                                                    final LiveActionUser initiatingUser)
          throws DiscoveryInProgressException, NodeUnavailableException {
    checkNull(seedDeviceParams);
    checkNull(nodeInfo);
    checkNull(initiatingUser);

    if(isAnyJobRunning()) {
      throw new DiscoveryInProgressException();
    }

    // Before running a new device discovery job, verify settings.
    DiscoveryManagerUtils.sendDeviceDiscoveryConfigurationErrorIfNeeded(deviceDiscoveryConfigurationManager, advisoryForwarder);

    clearCacheForUser(initiatingUser);

    final UUID jobId = discoveryManager.generateRequestId();
    // A seed device job follows next hops, so its total is unknown and its progress carries no
    // expected count.
    final Long expectedCount = null;
    final DiscoveryCachedResultProgressListener cachedResultProgressListener = createListenerWrapper(jobId, expectedCount);
    final UserDiscoveryJobInfo jobInfo = new UserDiscoveryJobInfo(jobId, nodeInfo, DiscoveryJobType.SEED_DEVICE,
            initiatingUser, Instant.now(), cachedResultProgressListener, DeviceIdentificationType.DISCOVERY);
    // A seed job has no site ranges, so semantic tagging gets an empty list.
    final Thread thread = createDiscoveryThread(nodeInfo, jobInfo, () -> discoveryManager.nextHopDiscovery(jobId, seedDeviceParams, cachedResultProgressListener), Collections.emptyList());
    jobInfo.setStatus(RUNNING);
    jobInfoMap.put(jobId, jobInfo);
    thread.start();

    return jobInfo.getJobResource();
  }

  /**
   * Only a RUNNING job is cancelled: the request is cancelled in the discovery manager by id and
   * the status is set to CANCELLED, which lets new jobs start. Unknown or finished jobs are
   * ignored. A null id makes ConcurrentHashMap.get throw NullPointerException.
   */
  public synchronized void cancelJob(final UUID jobId) {
    final DiscoveryJobInfo jobInfo = jobInfoMap.get(jobId);
    if (jobInfo != null && jobInfo.getStatus().equals(RUNNING)) {
      discoveryManager.cancelRequest(jobId);
      jobInfo.setStatus(CANCELLED);
    }
  }

  /**
   * Clear a job from the cache and job map.  Cannot clear a job if it is currently running.
   *
   * @param jobId
   * @throws DiscoveryInProgressException
   */
  public synchronized void clearJobFromCache(final UUID jobId) throws DiscoveryInProgressException {
    checkNull(jobId);

    // An unknown job id is not an error; both removals below then do nothing.
    final DiscoveryJobInfo job = jobInfoMap.get(jobId);
    if (job != null && job.getStatus() == RUNNING) {
      throw new DiscoveryInProgressException();
    }

    // Clear from cache result
    jobResultsCache.remove(jobId);
    // Clear from job cache
    jobInfoMap.remove(jobId);
  }

  /**
   * For all jobs, clear from cache and job map.  Cannot clear a job if it is currently running.
   *
   * @throws DiscoveryInProgressException
   */
  public synchronized void clearAllJobsFromCache() throws DiscoveryInProgressException {
    // All or nothing: one running job blocks clearing of every job.
    if (isAnyJobRunning()) {
      throw new DiscoveryInProgressException();
    }

    // Clear from cache
    jobResultsCache.clear();

    // Clear from job cache
    jobInfoMap.clear();
  }

  /**
   * Called only from the start methods, after their running check. It collects the ids of every
   * job the user started and removes them from both maps; jobs of other users stay.
   */
  private synchronized void clearCacheForUser(final LiveActionUser user) {
    checkNull(user);

    final Set<UUID> jobIdsToDelete = jobInfoMap.values().stream()
            .filter(job -> user.equals(job.getInitiatingUser()))
            .map(DiscoveryJobInfo::getJobId)
            .collect(toSet());

    jobResultsCache.keySet().removeAll(jobIdsToDelete);
    jobInfoMap.keySet().removeAll(jobIdsToDelete);
  }

  /**
   * Empties both maps without the running check that clearAllJobsFromCache applies, and without
   * cancelling any discovery.
   */
  public void close() {
    jobInfoMap.clear();
    jobResultsCache.clear();
  }

  /**
   * RUNNING is the only status that blocks new jobs and job clearing. The others are end states,
   * set by the job's own code or by cancelJob.
   */
  public enum JobStatus {
    RUNNING,          // Discovery job is running
    SUCCESS,          // Running completed with no error
    ERROR,            // Running completed with error
    CANCELLED         // Job was cancelled
  }

  /**
   * A job record shared between the request threads that read it and the discovery thread that
   * sets its status. All fields except status are fixed at construction.
   */
  @ThreadSafe
  private static class UserDiscoveryJobInfo implements DiscoveryJobInfo {
    private final UUID jobId;
    private final NodeInfo nodeInfo;
    private final LiveActionUser initiatingUser;
    private final Instant jobCreatedTimeStamp;
    private final ProgressProvider listener;
    private final DiscoveryJobType jobType;
    private final DeviceIdentificationType deviceIdentificationType;
    /**
     * Volatile because the discovery thread writes it and request threads read it. It starts as
     * RUNNING even before setStatus is called.
     */
    private volatile JobStatus status = RUNNING;

    public UserDiscoveryJobInfo(final UUID jobId,
                                final NodeInfo nodeInfo,
                                final DiscoveryJobType jobType,
                                final LiveActionUser initiatingUser,
                                final Instant jobCreatedTimeStamp,
                                final ProgressProvider listener,
                                final DeviceIdentificationType deviceIdentificationType) {
      checkNull(jobId);
      checkNull(initiatingUser);
      checkNull(jobCreatedTimeStamp);
      checkNull(listener);
      checkNull(jobType);
      checkNull(deviceIdentificationType);

      this.jobId = jobId;
      this.nodeInfo = nodeInfo;
      this.jobType = jobType;
      this.initiatingUser = initiatingUser;
      this.jobCreatedTimeStamp = jobCreatedTimeStamp;
      this.listener = listener;
      this.deviceIdentificationType = deviceIdentificationType;
    }

    @Override
    public JobStatus getStatus() {
      return status;
    }

    @Override
    public UUID getJobId() {
      return jobId;
    }

    @Override
    public LiveActionUser getInitiatingUser() {
      return initiatingUser;
    }

    @Override
    public void setStatus(final JobStatus newStatus) {
      checkNull(newStatus);
      this.status = newStatus;
    }

    @Override
    public DeviceDiscoveryJobResource getJobResource() {
      // Builds a new resource on each call from the current status and the listener's current
      // progress.
      return new DeviceDiscoveryJobResource(jobId, nodeInfo, status, initiatingUser, jobCreatedTimeStamp, listener.getProgress(), jobType, deviceIdentificationType);
    }

    @Override
    public List<DeviceModel> getDeviceModelCache() {
      return listener.getDeviceModelCache();
    }
  }

  /**
   * Lets job records report progress and partial devices without knowing which kind of job runs.
   * It is implemented by the APIC-EM task and the two listeners below.
   */
  private interface ProgressProvider {
    DiscoveryProgress getProgress();

    List<DeviceModel> getDeviceModelCache();
  }

  /**
   * Progress provider for a blocking API discovery that produces the whole model in one call and
   * reports nothing before it ends.
   */
  private static class SingleUseApiDiscoveryTask implements ProgressProvider {
    private final ApiDiscoveryManager apiDiscoveryManager;
    /**
     * Volatile so that a progress query on another thread sees the model once run has stored it.
     */
    private volatile ExtendedDiscoveryModel discoveredModel;

    public SingleUseApiDiscoveryTask(final ApiDiscoveryManager apiDiscoveryManager) {
      checkNull(apiDiscoveryManager);
      this.apiDiscoveryManager = apiDiscoveryManager;
    }

    @Override
    public DiscoveryProgress getProgress() {
      // Before run returns, both counts are 0. Afterwards both equal the number of devices in the
      // result, for example 7 and 7, with no expected total.
      return discoveredModel == null ? new DiscoveryProgress(0, 0, null) : new DiscoveryProgress(discoveredModel.getExtendedDeviceModelMap().size(), discoveredModel.getExtendedDeviceModelMap().size(), null);
    }

    @Override
    public List<DeviceModel> getDeviceModelCache() {
      // This kind of discovery reports no devices one at a time, so partial results are always
      // empty.
      return Collections.emptyList();
    }

    public ExtendedDiscoveryModel run(final NodeInfo nodeInfo,
                                      final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) throws Exception {
      checkNull(nodeInfo);
      checkNull(snmpConnectionSettingsSpec);

      // Stored before returning so getProgress switches to the final counts; if runDiscovery
      // throws, the field stays null.
      discoveredModel = apiDiscoveryManager.runDiscovery(nodeInfo, snmpConnectionSettingsSpec);
      return discoveredModel;
    }
  }

  /**
   * Collects Viptela API events for one job. The device list reported by the API gives the
   * expected total, and devices reported as discovered give the done count.
   */
  private static class ViptelaApiDiscoveryProgressListener implements ApiDiscoveryProcessListener, ProgressProvider {
    private final UUID jobId;
    private final List<ViptelaApiDeviceModel> newDevices = new CopyOnWriteArrayList<>();
    private final List<DeviceModel> deviceModelCache = new CopyOnWriteArrayList<>();

    public ViptelaApiDiscoveryProgressListener(final UUID jobId) {
      checkNull(jobId);
      this.jobId = jobId;
    }

    @Override
    public void newDeviceApiModelEvent(final UUID requestId, final List<ViptelaApiDeviceModel> newDevices) {
      // Events for other request ids are ignored, because each listener instance serves the single
      // job id it was built with.
      if( jobId.equals(requestId)) {
        this.newDevices.addAll(newDevices);
      }
    }

    @Override
    public void deviceDiscoveredEvent(final UUID requestId, final DeviceDiscoveredEvent deviceDiscoveredEvent) {
      if( jobId.equals(requestId)) {
        this.deviceModelCache.add(deviceDiscoveredEvent.getDeviceModel());
      }
    }

    @Override
    public DiscoveryProgress getProgress() {
      // For example, if the API listed 4 devices and 2 are discovered, progress is (2, 2, 4). With
      // no listed devices yet, the expected count is null rather than 0.
      final long expectedCount = newDevices.size();
      return new DiscoveryProgress(deviceModelCache.size(), deviceModelCache.size(), expectedCount == 0 ? null : expectedCount);
    }

    @Override
    public List<DeviceModel> getDeviceModelCache() {
      // Returns the live list, not a copy; getInProgressJobResults makes the copy.
      return deviceModelCache;
    }
  }

  /**
   * Progress listener for range and seed jobs. Events arrive from discovery threads and are stored
   * in concurrent collections, filtered by job id.
   */
  @ThreadSafe
  private static class DiscoveryCachedResultProgressListener implements DeviceDiscoveryProcessListener, ProgressProvider {

    private final UUID jobId;
    private final List<DeviceModel> deviceModelCache = new CopyOnWriteArrayList<>();
    /**
     * A set, so repeated start events for the same address count once.
     */
    private final Set<IpAddress> startedIpAddress = new ConcurrentHashSet<>();

    /**
     * Null when the total is unknown, as for seed device jobs.
     */
    private final Long expectedCount;

    public DiscoveryCachedResultProgressListener(final UUID jobId, Long expectedCount) {
      checkNull(jobId);
      this.jobId = jobId;
      this.expectedCount = expectedCount;
    }

    @Override
    public void deviceStartDiscoveryEvent(final UUID requestId, final DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
      if(jobId.equals(requestId)) {
        final IpAddress ipAddress = deviceStartDiscoveryEvent.getIpAddress();
        startedIpAddress.add(ipAddress);
      }
    }

    @Override
    public void deviceDiscoveredEvent(final UUID requestId, final DeviceDiscoveredEvent deviceDiscoveredEvent) {
      if(jobId.equals(requestId)) {
        deviceModelCache.add(deviceDiscoveredEvent.getDeviceModel());
      }
    }

    @Override
    public List<DeviceModel> getDeviceModelCache() {
      return deviceModelCache;
    }

    @Override
    public DiscoveryProgress getProgress() {
      final int startedIpsCount = startedIpAddress.size();
      final int finishedDevicesCount = deviceModelCache.size();

      // Started is never reported below finished. With 5 addresses started and 3 devices found it
      // reports (5, 3, expected); with 4 devices found but only 2 start events it reports (4, 4,
      // expected).
      return new DiscoveryProgress(Math.max(startedIpsCount, finishedDevicesCount), finishedDevicesCount, this.expectedCount);
    }
  }

  private static long createEstimatedCount(final RangeDiscoveryParams ipRangeParams) {
    checkNull(ipRangeParams);

    final ImmutableList<SiteIpRangesResource> siteIpRangesList = ipRangeParams.getIpAddressRangeList();

    long estimatedCount = 0;

    for (SiteIpRangesResource siteIpRanges : siteIpRangesList) {
      for (IpAddressRange ipAddressRange : siteIpRanges.getIpRanges()) {
        if (ipAddressRange.isRange()) {
          final IpAddress start = ipAddressRange.getStart();
          final IpAddress end = ipAddressRange.getEnd();

          estimatedCount += (end.getIpv4Address().getValue() - start.getIpv4Address().getValue() + 1);
        } else {
          estimatedCount += 1; // IP Address
        }
      }
    }

    return estimatedCount;
  }

  private DiscoveryCachedResultProgressListener createListenerWrapper(UUID jobId, Long expectCount) {
    return new DiscoveryCachedResultProgressListener(jobId, expectCount);
  }

  /**
   * Thrown by the start methods and clearAllJobsFromCache while any job is RUNNING, and by
   * clearJobFromCache while that particular job is RUNNING.
   */
  public static class DiscoveryInProgressException extends Exception {
  }

  /**
   * Scans all stored jobs. The start and clear methods call it while holding this object's lock,
   * so the check and their following updates are not interleaved with another of those methods.
   */
  private boolean isAnyJobRunning() {
    return jobInfoMap.values().stream().anyMatch(job -> job.getStatus().equals(RUNNING));
  }

  /**
   * Wraps a discovery manager call so createDiscoveryThread can run range and seed discovery the
   * same way.
   */
  private interface DiscoveryJobRunnable {
    DiscoveryManagerResult run() throws NodeUnavailableException;
  }

  /**
   * Wraps an API discovery call so createApiDiscoveryThread can run it on its thread and store the
   * returned model.
   */
  private interface ApiDiscoveryJobRunnable {
    ExtendedDiscoveryModel run() throws Exception;
  }

  /**
   * Runs a discovery manager job in a new thread and turns its result into an extended model for
   * the node. DISCOVERY jobs then get tags from the auto semantic engine using the site ranges;
   * other identification types get values already stored for known devices. The model is stored as
   * the job's only node entry before the status becomes SUCCESS, so a caller that sees SUCCESS
   * finds the result.
   */
  private Thread createDiscoveryThread(final NodeInfo nodeInfo, final UserDiscoveryJobInfo jobInfo, final DiscoveryJobRunnable discoveryTask, final List<SiteIpRangesResource> siteIpRangesList) {
    return ThreadManagement.createThread(() -> {
      try {
        DiscoveryManagerResult result = discoveryTask.run();
        ExtendedDiscoveryModel discoveryModel = DiscoveryManagerUtils.generateExtendedDiscoveryModel(result, nodeInfo);
        if (jobInfo.deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.DISCOVERY) {
          discoveryModel = autoSemanticEngine.populateSemanticTagging(discoveryModel, siteIpRangesList);
        } else {
          performExistingSemanticsLookup(discoveryModel);
        }
        // add the job to the cache
        final Map<NodeId, ExtendedDiscoveryModel> nodeExtendedDiscoveryModel = new HashMap<>();
        nodeExtendedDiscoveryModel.put(nodeInfo.getNodeId(), discoveryModel);
        jobResultsCache.put(jobInfo.getJobId(), nodeExtendedDiscoveryModel);
        jobInfo.setStatus(SUCCESS);
      } catch (NodeUnavailableException e) {
        jobInfo.setStatus(ERROR);
        LOGGER.warn("Discovery job called with bad nodeid");
      } catch (Exception e) {
        jobInfo.setStatus(ERROR);
        throw e;
      }
    });
  }

  /**
   * Changes the model in place. For each discovered device it fills site, data-center flag, group
   * and string tags from the user-defined entity properties and the group service. It then fills
   * each of that device's interfaces with label, capacities, WAN type, service provider and tags.
   */
  private void performExistingSemanticsLookup(final ExtendedDiscoveryModel discoveryModel) {
    checkNull(discoveryModel);
    final IndexedDeviceToSiteResolver deviceToSiteCache = new IndexedDeviceToSiteResolver(userDefinedEntityProperties);
    discoveryModel.getExtendedDeviceModelMap().forEach((deviceSerial, extendedDeviceDiscoveryModel) -> {
      final EntityTag site = deviceToSiteCache.getSite(deviceSerial);
      // The data-center flag and group are only looked up for devices that have a site; a device
      // without a site keeps those fields unset.
      if (site != null) {
        extendedDeviceDiscoveryModel.setSite(site.getDisplayName());
        final Predicate<EntityTag> siteDataCenterPredicate = DeviceResourceFactory.createSiteDataCenterPredicate(userDefinedEntityProperties);
        final boolean isDataCenterSite = siteDataCenterPredicate.test(site);
        extendedDeviceDiscoveryModel.setDataCenterSite(isDataCenterSite);

        GroupResource groupResource = null;
        final GroupIdentifier groupId = groupService.getGroupIdWithMember(deviceSerial);
        // A device that belongs to no group gets no group name.
        if (groupId != null) {
          final Group2 group = groupService.getGroup(groupId);
          groupResource = DeviceResourceFactory.generateGroupResource(siteDataCenterPredicate, userDefinedEntityProperties, group, false, true);
          extendedDeviceDiscoveryModel.setGroup(groupResource.getName());
        }
      }

      // String tags are looked up whether or not the device has a site.
      final IndexedDeviceToStringTagsResolver deviceToStringTagsCache = new IndexedDeviceToStringTagsResolver(userDefinedEntityProperties);
      final Set<EntityTag> tagsEntities = deviceToStringTagsCache.getStringTags(deviceSerial);
      if (tagsEntities != null && !tagsEntities.isEmpty()) {
        extendedDeviceDiscoveryModel.setStringTags(getStringTagsFromEntities(tagsEntities));
      }

      final Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> extendedInterfaceModelMap = discoveryModel.getExtendedInterfaceModelMap();
      final List<ExtendedInterfaceDiscoveryModel> extendedInterfaceDiscoveryModels = extendedInterfaceModelMap.get(deviceSerial);
      // Devices without interface entries in the model skip the interface step.
      if (extendedInterfaceDiscoveryModels != null) {
        extendedInterfaceDiscoveryModels.forEach(extendedInterfaceDiscoveryModel -> {
          InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, extendedInterfaceDiscoveryModel.getName());
          Set<EntityTag> label = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.LABEL);
          final Long inputCapacity = capacityService.getInputCapacityInBps(interfaceEntityId);
          final Long outputCapacity = capacityService.getOutputCapacityInBps(interfaceEntityId);
          final Set<EntityTag> wan = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.WAN);
          final Set<EntityTag> xCon = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.XCON);
          // WAN tags win over cross-connect tags: an interface with both gets STANDARD, one with
          // only XCON tags gets XCON, and one with neither gets NONE.
          WanType wanType = WanType.NONE;
          if (!wan.isEmpty()) {
            wanType = WanType.STANDARD;
          } else if (!xCon.isEmpty()) {
            wanType = WanType.XCON;
          }
          final Set<EntityTag> serviceProvider = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.SERVICE_PROVIDER);
          final Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.STR);

          // When several labels exist, the first one the set's iterator yields is used; service
          // providers below are chosen the same way.
          if (label != null && !label.isEmpty()) {
            extendedInterfaceDiscoveryModel.setLabel(label.iterator().next().getDisplayName());
          }
          // Capacities are only set when the service returns a value; otherwise the field is left
          // as it was.
          if (inputCapacity != null) {
            extendedInterfaceDiscoveryModel.setInputCapacity(inputCapacity);
          }
          if (outputCapacity != null) {
            extendedInterfaceDiscoveryModel.setOutputCapacity(outputCapacity);
          }
          extendedInterfaceDiscoveryModel.setWanType(wanType);
          if (serviceProvider != null && !serviceProvider.isEmpty()) {
            extendedInterfaceDiscoveryModel.setServiceProvider(serviceProvider.iterator().next().getDisplayName());
          }
          if (tags != null && !tags.isEmpty()) {
            extendedInterfaceDiscoveryModel.setStringTags(getStringTagsFromEntities(tags));
          }
        });
      }
    });
  }

  /**
   * Joins tag display names in iteration order with a comma and a space, so tags named core and
   * edge give "core, edge". An empty set gives an empty string.
   */
  private String getStringTagsFromEntities(final Set<EntityTag> entityTags) {
    checkNull(entityTags);
    return entityTags.stream()
            .map(EntityTag::getDisplayName)
            .collect(Collectors.joining(", "));
  }
}
