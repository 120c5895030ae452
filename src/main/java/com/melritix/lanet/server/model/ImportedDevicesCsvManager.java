package com.melritix.lanet.server.model;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.processor.extended.ExtendedDiscoveryProcessor;
import com.melritix.lanet.commons.core.discovery.processor.extended.ExtendedDiscoveryProcessorResultDto;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.EditableGroupService;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.akka.util.IdGenerator;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager to interact with the Discovery Manager to import devices in bulk and
 * update their properties using CSV file content. The <code>ExtendedDiscoveryModel</code>
 * generated after parsing the content of the CSV file is sent to this class
 * to be processed. This manager schedules the processing of the
 * <code>ExtendedDiscoveryModel</code>. This ensures that an
 * <code>ExtendedDiscoveryModel</code> is not kept indefinitely in case the
 * front-end application does not send the corresponding request to process it.
 *
 * <p>Registering the <code>ExtendedDiscoveryModel</code> into this object
 * yields a <code>requestId</code> that can be used later on to trigger the
 * processing of the model. If the processing is not triggered in a given time
 * interval, the model is purged.</p>
 */
public class ImportedDevicesCsvManager {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Maps each pending request id to its parsed model and the expiration task scheduled for it. An
   * entry lives only until it is processed, removed or expired. The map is concurrent because the
   * scheduler thread removes entries while callers add and take them.
   */
  private final Map<Integer, ImmutablePair<ExtendedDiscoveryModel, ScheduledFuture<?>>> requestIdToDeviceModelMap = new ConcurrentHashMap<>();

  private final IdGenerator idGenerator = new IdGenerator();
  private final ScheduledExecutorService scheduler;
  private final Duration expirationDuration;
  private final SdfConfigManager configManager;
  private final NodeManager nodeManager;
  private final UserDefinedEntityProperties userDefinedEntityProperties;
  private final SitesManager sitesManager;
  private final LicensePropertiesService licensePropertiesService;
  private final EditableGroupService groupService;

  public ImportedDevicesCsvManager(final ScheduledExecutorService scheduler,
                                   final Duration expirationDuration,
                                   final SdfConfigManager configManager,
                                   final NodeManager nodeManager,
                                   final UserDefinedEntityProperties userDefinedEntityProperties,
                                   final SitesManager sitesManager,
                                   final LicensePropertiesService licensePropertiesService,
                                   final EditableGroupService groupService) {
    ValidationUtils.checkNull(scheduler);
    ValidationUtils.checkNull(expirationDuration);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(nodeManager);
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(sitesManager);
    ValidationUtils.checkNull(licensePropertiesService);
    ValidationUtils.checkNull(groupService);
    this.scheduler = scheduler;
    this.expirationDuration = expirationDuration;
    this.configManager = configManager;
    this.nodeManager = nodeManager;
    this.userDefinedEntityProperties = userDefinedEntityProperties;
    this.sitesManager = sitesManager;
    this.licensePropertiesService = licensePropertiesService;
    this.groupService = groupService;
  }

  /**
   * Registers a model and returns the id used later to process it. Every call gets a new id, so
   * registering the same model twice gives two independent requests, each with its own expiration.
   */
  public int addExtendedDiscoveryModel(final ExtendedDiscoveryModel discoveryModel) {
    ValidationUtils.checkNull(discoveryModel);
    final int id = idGenerator.get();
    final ScheduledFuture<?> scheduledFuture = scheduler.schedule(new ExpirationTask(id),
        expirationDuration.toMillis(), TimeUnit.MILLISECONDS);
    requestIdToDeviceModelMap.put(
        id, ImmutablePair.makePair(discoveryModel, scheduledFuture));
    return id;
  }

  public ExtendedDiscoveryProcessorResultDto processRequest(final int requestId)
      throws RequestIdNotFoundException, InvalidChangeException {
    // The entry is removed rather than read, so processing happens only once. Of processRequest,
    // removeRequest and the expiration task, only the first to remove the id gets the pair; the
    // others find nothing.
    final ImmutablePair<ExtendedDiscoveryModel, ScheduledFuture<?>> pair = requestIdToDeviceModelMap.remove(requestId);
    if (pair != null) {
      final ScheduledFuture<?> scheduledFuture = pair.getSecond();
      // cancel(false) does not interrupt an expiration task that is already running. Such a task
      // then finds the id gone and only logs a warning.
      scheduledFuture.cancel(false);
      final ExtendedDiscoveryModel extendedDiscoveryModel = pair.getFirst();
      final ExtendedDiscoveryProcessor extendedDiscoveryProcessor = new ExtendedDiscoveryProcessor(
          configManager, nodeManager, userDefinedEntityProperties, licensePropertiesService, groupService);
      extendedDiscoveryProcessor.setAdditionalServerService(sitesManager);
      // An InvalidChangeException from the processor reaches the caller after the entry is gone,
      // so the same id cannot be retried; the CSV has to be registered again.
      return extendedDiscoveryProcessor.addDevices(extendedDiscoveryModel, null, deviceConfigs -> {
      });
    } else {
      String message = "requestId " + requestId + " not found";
      // An id below peekNext() counts as one handed out earlier, so it was already processed,
      // removed or expired. Only in that case is the re-import hint added to the message.
      if (requestId < idGenerator.peekNext()) {
        message += ". The imported CSV information is no longer available " +
            "(this information is cached for 15 minutes before being deleted). Please " +
            "re-import the CSV file.";
      }
      throw new RequestIdNotFoundException(message);
    }
  }

  /**
   * Drops a pending request without processing it. The expiration task uses this same path. It
   * throws for an id that is unknown, already processed or already expired.
   */
  public void removeRequest(final int requestId) throws RequestIdNotFoundException {
    // We remove the requestId. If the timer goes off, the requestId will no longer
    // be in the map so the attempt to remove will yield a null value
    final ImmutablePair<ExtendedDiscoveryModel, ScheduledFuture<?>> pair = requestIdToDeviceModelMap.remove(requestId);
    if (pair != null) {
      final ScheduledFuture<?> scheduledFuture = pair.getSecond();
      scheduledFuture.cancel(false);
    } else {
      throw new RequestIdNotFoundException("requestId " + requestId + " not found");
    }
  }

  /**
   * Runs once, after expirationDuration, to purge its request. If processRequest or removeRequest
   * got there first, the id is missing and the exception is only logged, since nothing on the
   * scheduler thread can act on it.
   */
  private class ExpirationTask implements Runnable {

    private final int requestId;

    public ExpirationTask(final int requestId) {
      this.requestId = requestId;
    }

    @Override
    public void run() {
      try {
        removeRequest(requestId);
      } catch (final RequestIdNotFoundException e) {
        LOGGER.warn("Problem when expiring task: {}", e.getMessage());
      }
    }
  }
}
