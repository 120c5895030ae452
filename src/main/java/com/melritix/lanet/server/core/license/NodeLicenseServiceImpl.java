/*
 * Keeps a node's license state in one volatile GenericLicenseCheckResult, persists it under the
 * "licenseProperties" node of a PropNodeStore, and turns it into LicenseCheckResult values for the
 * rest of the server. Each constructor seeds a ServerLicensePropertiesServiceImpl with an initial
 * checkLicenseState result, builds a LicenseCheckService around a LicenseCheckCallable given this
 * object, and starts it; shutDown stops it. New results arrive through setLicenseCheckResult,
 * which swaps the field, persists it and forwards it to the server properties service. When the
 * value has changed, it also notifies change listeners, re-runs the state check and refreshes the
 * node web license service.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.GenericLicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseExpirationType;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseState;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.text.Formats;
import com.melritix.lanet.node.web.NodeWebLicenseService;
import com.melritix.lanet.server.config.AppPropNodeStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An implementation of {@link NodeLicenseService} that stores data in the {@link PropNodeStore}
 * supplied during construction. <br>
 */
@ThreadSafe
public class NodeLicenseServiceImpl implements NodeLicenseService, LicensePropertiesServiceSetter
{
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Receives old and new features and misc properties from setLicenseCheckResult, and only when
    * the stored result actually changed.
    */
   private final EventDispatcher<LicensePropertiesChangeListener> listeners = EventDispatcher
         .makeDispatcher(LicensePropertiesChangeListener.class);
   /**
    * Receives a LicenseCheckEvent from every checkLicenseState call; the calls made inside the
    * constructors fire before any listener can have been added.
    */
   private final EventDispatcher<LicenseCheckListener> licenseCheckListeners = EventDispatcher
         .makeDispatcher(LicenseCheckListener.class);
   private final PropNodeStore nodePropNodeStore;
   private final LicenseCheckService licenseCheckService;
   private final boolean isLocalNode;
   private final TimeService timeService;
   private final ServerLicensePropertiesService serverLicensePropertiesService;
   /**
    * Replaced as a whole and never modified here; volatile, so every thread reads the latest
    * assignment made by setLicenseCheckResult.
    */
   private volatile GenericLicenseCheckResult genericLicenseCheckResult;
   /**
    * Assigned only by the second constructor, after the license check service has already been
    * started.
    */
   private volatile NodeWebLicenseService nodeWebLicenseService;

   /**
    * Constructor.
    *
    * @param genericLicenseCheckResult the current check result.
    * @param nodePropNodeStore         the PropNodeStore holding the persisted output of {@link LicenseCheckResult}
    * @param shutdownService           the ShutdownService for this JVM
    * @param isLocalNode               {@code true} if this service is executing on the local node (e.g., a node running on the same
    *                                  server as the core)
    * @param timeService               the {@link TimeService} determining current time
    */
   public NodeLicenseServiceImpl(GenericLicenseCheckResult genericLicenseCheckResult,
                                 PropNodeStore nodePropNodeStore,
                                 ShutdownService shutdownService,
                                 boolean isLocalNode,
                                 TimeService timeService)
   {
      ValidationUtils.checkNull(genericLicenseCheckResult);
      ValidationUtils.checkNull(nodePropNodeStore);
      ValidationUtils.checkNull(shutdownService);
      ValidationUtils.checkNull(timeService);
      this.genericLicenseCheckResult = genericLicenseCheckResult;
      this.nodePropNodeStore = nodePropNodeStore;
      this.isLocalNode = isLocalNode;
      this.timeService = timeService;
      // The simple class name is used as the source for the initial check and for the check
      // service.
      final String source = this.getClass().getSimpleName();
      // checkLicenseState runs before licenseCheckService exists, so it relies only on the fields
      // assigned above; its result seeds the server properties service.
      serverLicensePropertiesService = new ServerLicensePropertiesServiceImpl(source,
            checkLicenseState(source));
      licenseCheckService = createLicenseCheckService(serverLicensePropertiesService);
      // Started only once built; unlike in the second constructor, the check service is not
      // registered as a listener on the server properties service here.
      licenseCheckService.start();
      logDebugMessage(() -> source + " constructed with genericLicenseCheckResult=" + genericLicenseCheckResult);
   }

   /**
    * Constructor.
    *
    * @param nodePropNodeStore   the PropNodeStore holding the persisted output of {@link LicenseCheckResult}
    * @param isLocalNode         {@code true} if this service is executing on the local node (e.g., a node running on the same
    *                            server as the core)
    * @param timeService         the {@link TimeService} determining current time
    * @param nodeWebLicenseService the service notified of license property updates
    */
   public NodeLicenseServiceImpl(PropNodeStore nodePropNodeStore,
                                 boolean isLocalNode,
                                 TimeService timeService,
                                 NodeWebLicenseService nodeWebLicenseService)
   {
      ValidationUtils.checkNull(nodePropNodeStore);
      ValidationUtils.checkNull(timeService);
      ValidationUtils.checkNull(nodeWebLicenseService);
      this.nodePropNodeStore = nodePropNodeStore;
      this.isLocalNode = isLocalNode;
      this.timeService = timeService;

      try
      {
         // Falls back to the default cloud result both when the store has no saved license node
         // and, through the catch, when reading the store fails, so construction continues either
         // way.
         this.genericLicenseCheckResult = getLicenseCheckResultFromPropNodeStore();
      }
      catch (PropNodeStoreException pnse)
      {
         this.genericLicenseCheckResult = LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT;
         LOGGER.error("An error occurred while reading in the license state--using default settings", pnse);
      }

      final String source = this.getClass().getSimpleName();
      serverLicensePropertiesService = new ServerLicensePropertiesServiceImpl(source,
            checkLicenseState(source));
      licenseCheckService = createLicenseCheckService(serverLicensePropertiesService);
      // Subscribes the check service to the server properties service before starting it, so the
      // subscription is in place from its first run.
      serverLicensePropertiesService.addListener(licenseCheckService);
      licenseCheckService.start();
      logDebugMessage(() -> source + " constructed with genericLicenseCheckResult=" + genericLicenseCheckResult);
      // Assigned after start() and then sent the initial features and misc properties, so the web
      // side matches the loaded state from the outset.
      this.nodeWebLicenseService = nodeWebLicenseService;
      this.nodeWebLicenseService.updateLicenseProperties(getLicenseFeatures(), getMiscProperties());
   }

   @Override
   public LicenseFrameworkType getType()
   {
      // Derived from the current result's misc properties, so it changes whenever
      // setLicenseCheckResult installs a result with a different framework type.
      return genericLicenseCheckResult.getLicenseMiscProperties().getLicenseFrameworkType();
   }

   private ScheduledExecutorService createScheduledExecutorService()
   {
      final ThreadFactory threadFactory = new SequentialNameThreadFactory(this.getClass()
            .getSimpleName() + " Shutdown Scheduler");
      final int corePoolSize = 1;
      return Executors.newScheduledThreadPool(corePoolSize, threadFactory);
   }

   private GenericLicenseCheckResult getLicenseCheckResultFromPropNodeStore() throws PropNodeStoreException
   {
      final GenericLicenseCheckResult genericLicenseCheckResult = nodePropNodeStore.perform(new PropNodeOp<GenericLicenseCheckResult>()
      {
         @Override
         public GenericLicenseCheckResult perform(PropNode root) throws Exception
         {
            final String nodeName = "licenseProperties";
            // A missing node means nothing non-default was saved, because
            // persistLicenseSettingsToPropNodeStore removes the node for the default; returning
            // the default here completes that round trip.
            if (root.hasChild(nodeName))
            {
               final PropNode licensePropertiesNode = root.getChild(nodeName);
               return NodeLicensePersistenceUtils.restoreGenericLicenseCheckResult(licensePropertiesNode);
            }
            else
            {
               return LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT;
            }
         }
      });
      return genericLicenseCheckResult;
   }

   private void persistLicenseSettingsToPropNodeStore() throws PropNodeStoreException
   {
      // The default cloud result is never written: the absence of the node stands for it, so
      // storing the default removes any old node instead, and
      // getLicenseCheckResultFromPropNodeStore reads whatever is written here.
      if (!genericLicenseCheckResult
            .equals(LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT))
      {
         nodePropNodeStore.perform(new PropNodeOp<Void>()
         {
            @Override
            public Void perform(PropNode root) throws Exception
            {
               final String nodeName = "licenseProperties";
               PropNode licensePropertiesNode = root.addOrReplaceChild(nodeName);
               NodeLicensePersistenceUtils.persistGenericLicenseCheckResult(licensePropertiesNode, genericLicenseCheckResult);
               return null;
            }
         });
      }
      else
      {
         nodePropNodeStore.perform(new PropNodeOp<Object>()
         {
            @Override
            public Object perform(PropNode root) throws Exception
            {
               final String nodeName = "licenseProperties";
               if (root.hasChild(nodeName))
               {
                  root.removeChild(nodeName);
               }
               return null;
            }
         });
      }
   }

   /**
    * Helper to persist the security settings through {@link AppPropNodeStore.SecureFile}.
    */
   private void persistSecureFile()
   {
      // Hands this whole service to the secure-file helper; setLicenseCheckResult calls it after
      // every store write attempt, even when that write failed.
      AppPropNodeStore.SecureFile.persistSecurity(this);
   }

   private LicenseCheckService createLicenseCheckService(ServerLicensePropertiesService serverLicensePropertiesService)
   {
      final String source = this.getClass().getSimpleName();
      // The callable receives this instance, and the check service is bound to the server
      // properties service passed in.
      LicenseCheckCallable callable = new LicenseCheckCallable<JProtectionStateProperty>(this.getClass()
            .getSimpleName(), this);
      return new LicenseCheckService(source, callable, serverLicensePropertiesService);
   }

   private void logDebugMessage(Supplier<String> message)
   {
   }

   @Override
   public void addListener(LicensePropertiesChangeListener listener)
   {
      listeners.addListener(listener);
   }

   @Override
   public void removeListener(LicensePropertiesChangeListener listener)
   {
      listeners.removeListener(listener);
   }

   @Override
   public LicenseFeatures getLicenseFeatures()
   {
      return genericLicenseCheckResult.getLicenseFeatures();
   }

   @Override
   public LicenseMiscProperties getMiscProperties()
   {
      return genericLicenseCheckResult.getLicenseMiscProperties();
   }

   @Override
   public void setLicenseCheckResult(String source, GenericLicenseCheckResult genericLicenseCheckResult)
   {
      // Null is rejected before anything changes, so together with the constructors the stored
      // result is never null.
      ValidationUtils.checkNull(genericLicenseCheckResult);
      logDebugMessage(() -> "setLicenseCheckResult() invoked with genericLicenseCheckResult="
            + genericLicenseCheckResult);
      // The old features and misc properties are captured before the swap, so listeners receive
      // old and new values as a pair.
      final LicenseFeatures oldLicenseFeatures = getLicenseFeatures();
      final LicenseMiscProperties oldLicenseMiscProperties = getMiscProperties();

      final GenericLicenseCheckResult oldGenericLicenseCheckResult = this.genericLicenseCheckResult;
      // The new result takes effect in memory before it is persisted; if the store write fails,
      // the error is only logged and the new result stays in place.
      this.genericLicenseCheckResult = genericLicenseCheckResult;
      try
      {
         persistLicenseSettingsToPropNodeStore();
      }
      catch (PropNodeStoreException pnse)
      {
         LOGGER.error("An error occurred while persisting the license state", pnse);
      }
      persistSecureFile();

      // pass the new result on to the server license properties service
      final Map<JProtectionStateProperty, Object> stateProperties = CollectionUtils.emptyImmutableMap();
      // The server properties service receives a LicenseCheckResult built from the same fields
      // with an empty state-property map, and with this class's simple name as source rather than
      // the caller's.
      serverLicensePropertiesService.setLicenseCheckResult(this.getClass().getSimpleName(),
            new LicenseCheckResult<JProtectionStateProperty>(genericLicenseCheckResult.getLicenseState(),
                  genericLicenseCheckResult.getLicenseOkWarnings(),
                  genericLicenseCheckResult.getLicenseFailureCauses(), stateProperties,
                  genericLicenseCheckResult.getLicenseFeatures(),
                  genericLicenseCheckResult.getLicenseMiscProperties(),
                  genericLicenseCheckResult.getUxLicenseProperties()));

      // A FAILURE is logged on every call, even when the result equals the previous one.
      if (LicenseState.FAILURE.equals(genericLicenseCheckResult.getLicenseState()))
      {
         LOGGER.error("License check failed because "
               + NodeLicensePersistenceUtils.getLicenseStateFailureCauseMessage(timeService,
               genericLicenseCheckResult));
      }

      // Change handling uses equals on the whole result: setting an equal result again still
      // persists and forwards it, but fires no change event, runs no new check and sends no web
      // update.
      if (!this.genericLicenseCheckResult.equals(oldGenericLicenseCheckResult))
      {
         listeners.getDispatchingProxy()
               .licensePropertiesChanged(oldLicenseFeatures, this.getLicenseFeatures(),
                     oldLicenseMiscProperties,
                     this.getMiscProperties());
         logDebugMessage(() -> "licensePropertiesChanged() invoked with licenseFeatures="
               + getLicenseFeatures() + " and\n\nlicenseMiscProperties=" + getMiscProperties());
         // Re-running the check fires a fresh LicenseCheckEvent for the new result; its return
         // value is not needed here.
         checkLicenseState(this.getClass()
               .getSimpleName());
         // the first constructor does not supply a node-web license service
         if (this.nodeWebLicenseService != null)
         {
            this.nodeWebLicenseService.updateLicenseProperties(getLicenseFeatures(), getMiscProperties());
         }
      }
   }

   @Override
   public LicenseCheckResult checkLicenseState(String source)
   {
      logDebugMessage(() -> "checkLicenseState() invoked");
      // Works on a snapshot, so the state test and the built result come from the same object even
      // if setLicenseCheckResult swaps the field meanwhile.
      final GenericLicenseCheckResult localLicenseCheckResult = genericLicenseCheckResult;
      final Map<JProtectionStateProperty, Object> stateProperties = Collections.emptyMap();
      // A stored FAILURE is returned without applying the expiration rules, so its recorded
      // failure causes are kept unchanged.
      if (localLicenseCheckResult.getLicenseState().equals(LicenseState.FAILURE))
      {
         LOGGER.error("License failure due to "
               + NodeLicensePersistenceUtils.getLicenseStateFailureCauseMessage(timeService,
               genericLicenseCheckResult));
         LicenseCheckResult<JProtectionStateProperty> result = new LicenseCheckResult<>(localLicenseCheckResult.getLicenseState(),
               localLicenseCheckResult.getLicenseOkWarnings(),
               localLicenseCheckResult.getLicenseFailureCauses(), stateProperties,
               localLicenseCheckResult.getLicenseFeatures(),
               localLicenseCheckResult.getLicenseMiscProperties(),
               localLicenseCheckResult.getUxLicenseProperties());
         // Every branch fires a LicenseCheckEvent with the caller's source before returning, so
         // listeners see each result that is returned.
         fireLicenseCheckResultEvent(source, result);
         return result;
      }
      // mix in the expiration logic
      long expirationDate = getMiscProperties().getActualExpirationDate();
      // Expiration applies only to a positive date strictly in the past: with expirationDate 1000,
      // a current time of 1001 takes this branch while 1000 does not, and a date of 0 never
      // expires.
      if (expirationDate > 0 && timeService.getCurrentTimeMillis() > expirationDate)
      {
         LOGGER.error("License expiring on " + Formats.getStandardDateTimeFormat().format(expirationDate));
         LicenseExpirationType licenseExpirationType = getMiscProperties().getActualExpirationType();
         // Copies into LinkedHashSets, so the stored result's sets stay untouched and their order
         // is kept while warnings are removed and causes added.
         Set<LicenseStateOkWarning> licenseStateOkWarnings = new LinkedHashSet<>(
               localLicenseCheckResult.getLicenseOkWarnings());
         Set<LicenseStateFailureCause> licenseStateFailureCauses = new LinkedHashSet<>(
               localLicenseCheckResult.getLicenseFailureCauses());
         // A NORMAL expiry swaps the expiration-period warning for LICENSE_TIME_EXPIRED, an
         // ACTIVATION_GRACE_PERIOD expiry swaps the grace-period warning for NEEDS_ACTIVATION, and
         // any other type leaves both copied sets as they are.
         if (licenseExpirationType.equals(LicenseExpirationType.NORMAL))
         {
            licenseStateOkWarnings.remove(LicenseStateOkWarning.WITHIN_EXPIRATION_WARNING_PERIOD);
            licenseStateFailureCauses.add(LicenseStateFailureCause.LICENSE_TIME_EXPIRED);
         }
         else if (licenseExpirationType
               .equals(LicenseExpirationType.ACTIVATION_GRACE_PERIOD))
         {
            licenseStateOkWarnings.remove(LicenseStateOkWarning.WITHIN_ACTIVATION_GRACE_PERIOD);
            licenseStateFailureCauses.add(LicenseStateFailureCause.NEEDS_ACTIVATION);
         }
         // The license state is copied unchanged; only the warning and cause sets differ from the
         // stored result.
         LicenseCheckResult<JProtectionStateProperty> result = new LicenseCheckResult<>(localLicenseCheckResult.getLicenseState(),
               licenseStateOkWarnings,
               licenseStateFailureCauses, stateProperties,
               localLicenseCheckResult.getLicenseFeatures(),
               localLicenseCheckResult.getLicenseMiscProperties(),
               localLicenseCheckResult.getUxLicenseProperties());
         fireLicenseCheckResultEvent(source, result);
         return result;
      }

      // Neither failed nor expired: the stored result is reported as is, with an empty
      // state-property map as in the other branches.
      LicenseCheckResult<JProtectionStateProperty> result = new LicenseCheckResult<>(localLicenseCheckResult.getLicenseState(),
            localLicenseCheckResult.getLicenseOkWarnings(),
            localLicenseCheckResult.getLicenseFailureCauses(), stateProperties,
            localLicenseCheckResult.getLicenseFeatures(), localLicenseCheckResult.getLicenseMiscProperties(),
            localLicenseCheckResult.getUxLicenseProperties());
      fireLicenseCheckResultEvent(source, result);
      return result;
   }

   @Override
   public void addLicenseCheckListener(LicenseCheckListener<JProtectionStateProperty> listener)
   {
      // Unlike addListener for property changes, a null check listener is rejected here.
      ValidationUtils.checkNull(listener);
      licenseCheckListeners.addListener(listener);
   }

   @Override
   public void removeLicenseCheckListener(LicenseCheckListener<JProtectionStateProperty> listener)
   {
      ValidationUtils.checkNull(listener);
      licenseCheckListeners.removeListener(listener);
   }

   private void fireLicenseCheckResultEvent(String source, LicenseCheckResult<JProtectionStateProperty> result)
   {
      if (result != null)
      {
         licenseCheckListeners.getDispatchingProxy()
               .licenseCheckEvent(new LicenseCheckEvent(source, result));
      }
   }

   @Override
   public void shutDown()
   {
      // Stops the LicenseCheckService that the constructor started; the listeners and the stored
      // result are left as they are.
      licenseCheckService.shutdown();
   }

   @Override public boolean hasSlmTrialLicenseNoticeBeenGiven(String licenseNumber)
   {
      return false;
   }

   @Override public void setSlmTrialLicenseNoticeGiven(String licenseNumber, boolean noticeGiven)
   {

   }

   @Override public boolean hasMaintenanceExpirationNoticeBeenGiven(String licenseNumber)
   {
      return false;
   }

   @Override public void setMaintenanceExpirationNoticeGiven(String licenseNumber, boolean noticeGiven)
   {

   }

   @Override public boolean hasSlmMaintenanceExpirationNoticeBeenGiven(String licenseNumber)
   {
      return false;
   }

   @Override public void setSlmMaintenanceExpirationNoticeGiven(String licenseNumber, boolean noticeGiven)
   {

   }

   @Override public boolean hasSlmLicenseExpirationNoticeBeenGiven(String licenseNumber)
   {
      return false;
   }

   @Override public void setSlmLicenseExpirationNoticeGiven(String licenseNumber, boolean noticeGiven)
   {

   }

}
