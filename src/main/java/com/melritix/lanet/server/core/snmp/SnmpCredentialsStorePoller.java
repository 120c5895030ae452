package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Tries every stored credential profile against one device and returns the first profile whose
 * SNMP get succeeds.
 */
public class SnmpCredentialsStorePoller {

  private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

  /// SNMP MANAGERS ///
  private final SnmpManager snmpManager;
  private final SnmpCredentialsStore snmpCredentialsStore;

  public SnmpCredentialsStorePoller(SnmpManager snmpManager, SnmpCredentialsStore snmpCredentialsStore) {
    ValidationUtils.checkNull(snmpManager);
    ValidationUtils.checkNull(snmpCredentialsStore);
    this.snmpManager = snmpManager;
    this.snmpCredentialsStore = snmpCredentialsStore;
  }

  /**
   * Analyze the device and attempts to guess the SNMP credentials to be used to query it. The
   * profile list is tested in parallel, but respects the order of the profiles.
   */
  public ConfiguredSnmpConnectionSettings detectFirstWorkingProfile(Ipv4Address targetAddress) {
    ValidationUtils.checkNull(targetAddress);
    // The store's list order sets the start delays below, so earlier profiles begin first.
    List<ConfiguredSnmpConnectionSettings> orderedProfiles = snmpCredentialsStore.getAllProfiles();

    if (!orderedProfiles.isEmpty()) {
      // an executor used to test all profiles concurrently
      ExecutorCompletionService<ConfiguredSnmpConnectionSettings> ecs =
              new ExecutorCompletionService<>(ThreadManagement.getSharedExecutorService());
      // a time out scheduler used to give more priority to the earlier profiles
      final List<ScheduledFuture<Future<ConfiguredSnmpConnectionSettings>>> scheduledFutures = new ArrayList<>();
      // Each profile is submitted one second after the previous one: with three profiles, at 0, 1
      // and 2 seconds. The result is whichever check completes successfully first, so a later
      // profile can win if an earlier one is still timing out.
      int delaySeconds = 0;
      for (final ConfiguredSnmpConnectionSettings profile : orderedProfiles) {
        ScheduledFuture<Future<ConfiguredSnmpConnectionSettings>> scheduledFuture = ThreadManagement.getSharedScheduledExecutorService().schedule(
                () -> ecs.submit(new CredentialDetectionTask(targetAddress, profile, snmpManager)),
                delaySeconds++, TimeUnit.SECONDS);
        scheduledFutures.add(scheduledFuture);
      }
      // Exactly one completion is taken per scheduled profile, so take() is never called once
      // every task has reported.
      int totalResults = scheduledFutures.size();
      int handledResults = 0;
      try {
        while (handledResults < totalResults) {
          // Counted before the attempt, so a result that throws still counts and the loop cannot
          // wait for a completion that will never come.
          handledResults++;
          try {
            // Blocks until some submitted check finishes, including checks the scheduler has not
            // submitted yet.
            Future<ConfiguredSnmpConnectionSettings> future = ecs.take();
            if (future != null) {
              final ConfiguredSnmpConnectionSettings profile = future.get();
              // A null profile means that check caught an SnmpException; keep waiting for the
              // others.
              if (profile != null) {
                // this attempt succeeded, the remaining futures are cancelled below.
                return profile;
              }
            }
          } catch (final InterruptedException ex) {
            // the caller asked to stop: keep the interrupt status and end the search
            Thread.currentThread().interrupt();
            break;
          } catch (final CancellationException ex) {
            // ignore, move on to the next result
          } catch (final Exception ex) {
            // ignore, just log a stack trace
            POLLING_LOGGER.warn("Exception while testing SNMP credential store profile with IP " + targetAddress.format(), ex);
          }
        }
      } finally {
        // Runs on a successful return and on every other exit, so no profile is submitted or left
        // waiting once the search ends.
        cancelScheduledFutures(targetAddress, scheduledFutures);
      }
    }

    // Reached when the store has no profiles or no profile answered.
    return null;
  }

  private void cancelScheduledFutures(Ipv4Address targetAddress,
                                      final List<ScheduledFuture<Future<ConfiguredSnmpConnectionSettings>>> scheduledFutures) {
    ValidationUtils.checkNull(targetAddress);
    ValidationUtils.checkNull(scheduledFutures);
    for (final ScheduledFuture<Future<ConfiguredSnmpConnectionSettings>> scheduledFuture : scheduledFutures) {
      if (!scheduledFuture.isDone()) {
        // The submission has not run yet; cancelling it keeps the check from ever being submitted.
        scheduledFuture.cancel(true);
      } else {
        try {
          // The scheduled future's value is the Future of the submitted check. cancel(false) stops
          // checks that have not started but lets a running check finish.
          Future<ConfiguredSnmpConnectionSettings> future = scheduledFuture.get();
          if (!future.isDone()) {
            future.cancel(false);
          }
        } catch (final InterruptedException e) {
          // do nothing, just exit, this is not critical
        } catch (final ExecutionException e) {
          POLLING_LOGGER.warn("Exception while testing SNMP credential store profile with IP " + targetAddress.format(), e);
        }
      }
    }
  }

  /**
   * A task that attempts to detect whether a profile works or not
   */
  private static class CredentialDetectionTask implements Callable<ConfiguredSnmpConnectionSettings> {

    private final Ipv4Address targetAddress;
    private final ConfiguredSnmpConnectionSettings profile;
    private final SnmpManager snmpManager;

    public CredentialDetectionTask(Ipv4Address targetAddress,
                                   ConfiguredSnmpConnectionSettings profile,
                                   SnmpManager snmpManager) {
      ValidationUtils.checkNull(targetAddress);
      ValidationUtils.checkNull(profile);
      ValidationUtils.checkNull(snmpManager);
      this.targetAddress = targetAddress;
      this.profile = profile;
      this.snmpManager = snmpManager;
    }

    @Override
    public ConfiguredSnmpConnectionSettings call() throws Exception {
      // poll the sysObjectID once, without retries, to check whether the profile works
      try {
        SnmpTarget snmpTarget = snmpManager.getSnmpTarget(profile.getSettings().getConnectionInfo(targetAddress));
        // A single attempt with a 10 second timeout bounds how long a failing profile keeps a
        // thread busy.
        snmpTarget.setRetries(0);
        snmpTarget.setTimeoutSeconds(10);
        // The .0 suffix addresses the scalar instance of sysObjectID, which a plain SNMP get
        // needs.
        snmpTarget.setOid(SnmpValues.sysObjectID.getOid().append(0));
        snmpTarget.getVarBind();
        // Any successful get counts as working credentials; the returned value is not inspected.
        return profile;
      } catch (SnmpException ex) {
        // device is unreachable, return null
        return null;
      }
    }

  }

}
