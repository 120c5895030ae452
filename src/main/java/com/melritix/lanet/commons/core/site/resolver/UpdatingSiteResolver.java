package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheEvent;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link SiteResolver} implementation that creates an underlying {@link SiteResolver} and rebuilds it when the
 * configuration that backs it changes.
 */
@ThreadSafe
public final class UpdatingSiteResolver implements SiteResolver {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Entity properties that represent source/destination sites.
   */
  private final UserDefinedEntityProperties userDefinedEntityProperties;

  /**
   * The interface info cache. May be null.
   */
  private final InterfaceInfoCache interfaceInfoCache;

  /**
   * Function that takes the current site list as input and creates an underlying site resolver.
   */
  private final Function<List<SiteInfo>, SiteResolver> createDelegate;

  /**
   * Remembers the site resolver delegate that is in force for any given snapshot of time.
   */
  @SuppressWarnings({"FieldCanBeLocal", "squid:S1450"})
  private volatile SiteResolver resolver;

  /**
   * Serial executor that handles updates in a dedicated thread.
   */
  private final SerialExecutor updateExecutor = new SkipToLastSerialExecutor("UpdatingSiteResolver.Updater");

  /**
   * Listener that receives notification when tags change.
   */
  private final UserDefinedEntityPropertiesChangeListener tagListener = ExecutorProxy.wrap(new TagListener())
      .async().on(updateExecutor);

  /**
   * Listener that receives notification when interface info cache changes.
   */
  private final InterfaceInfoCacheListener interfaceInfoListener = ExecutorProxy.wrap(new InterfaceInfoListener())
      .async().on(updateExecutor);

  /**
   * Whether object has been closed.
   */
  private final AtomicBoolean closed = new AtomicBoolean();

  /**
   * Create a new site resolver that resolves according to the given tags or interface alias entries.
   *
   * @param userDefinedEntityProperties The tagging configuration that we use to lookup interface aliases. May not be
   *                                    null.
   * @param interfaceInfoCache          The interface info cache. May be null. If the interface info cache is null, we
   *                                    will only use tags for the site resolver.
   * @param createDelegate              function that creates the underlying delegate site resolver. The function is
   *                                    called again when our configuration changes. Must not be null.
   */
  public UpdatingSiteResolver(UserDefinedEntityProperties userDefinedEntityProperties,
                              InterfaceInfoCache interfaceInfoCache,
                              Function<List<SiteInfo>, SiteResolver> createDelegate) {

    // Only these two are checked; a null interfaceInfoCache is allowed and means the sites come
    // from tags alone.
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(createDelegate);

    // The fields must be set before rebuildResolver runs, because it reads all three.
    this.userDefinedEntityProperties = userDefinedEntityProperties;
    this.interfaceInfoCache = interfaceInfoCache;
    this.createDelegate = createDelegate;

    // create the resolver
    rebuildResolver();

    // listen for changes
    userDefinedEntityProperties.addChangeListener(tagListener);
    // The resolver was built before these listeners were added, so a change made between the build
    // and the registration is not seen until the next event arrives.
    if (interfaceInfoCache != null) {
      interfaceInfoCache.addInterfaceInfoCacheListener(interfaceInfoListener);
    }
  }


  /**
   * The volatile field is read once per call, with no lock, so each lookup uses whichever delegate
   * was published last.
   */
  @Override
  public SiteAddressLookup resolveSourceSite(Ipv4Address sourceAddress, DeviceSerial exporter) {
    // The consumer will get a direct reference to the resolver. We must make sure we have the best one, that might
    // change.
    return resolver.resolveSourceSite(sourceAddress, exporter);
  }

  @Override
  public SiteAddressLookup resolveDestSite(Ipv4Address destAddress, Ipv4Address nextHopAddress) {
    // The consumer will get a direct reference to the resolver. We must make sure we have the best one, that might
    // change.
    return resolver.resolveDestSite(destAddress, nextHopAddress);
  }

  /**
   * Rebuild the underlying site resolver
   */
  private void rebuildResolver() {
    // This runs once on the constructing thread and then only from the listeners, which run on
    // updateExecutor, so rebuilds never overlap each other.
    List<SiteInfo> sites;
    if (interfaceInfoCache == null) {
      sites = SiteResolverUtils.getSites(userDefinedEntityProperties);
    } else {
      sites = SiteResolverUtils.getSites(userDefinedEntityProperties, interfaceInfoCache);
    }
    // The delegate is fully built before this single volatile write, so readers see either the old
    // delegate or the complete new one, never a partial one.
    resolver = createDelegate.apply(sites);
  }

  /**
   * Close and free underlying resources and wait until no more updates can happen. After calling close() the object may
   * still be used during execution of the calling thread, but this thread must not spawn other threads that may use the
   * object.
   */
  public void close() {
    // Only the first call does the work; any later call returns at once without waiting for
    // updates to finish.
    if (closed.compareAndSet(false, true)) {
      // remove listeners
      userDefinedEntityProperties.removeChangeListener(tagListener);
      // The listeners are removed before the executor shuts down, so no new change is handed to a
      // stopped executor.
      if (interfaceInfoCache != null) {
        interfaceInfoCache.removeInterfaceInfoCacheListener(interfaceInfoListener);
      }

      // force the updater to stop, waits only until no more updates can happen
      updateExecutor.shutdownAndWait();
    }
  }

  /**
   * Instances of this class get notified on tag changes.
   */
  private final class TagListener implements UserDefinedEntityPropertiesChangeListener {

    @Override
    public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
      // The event's contents are ignored; every change triggers a full rebuild from the current
      // configuration.
      UpdatingSiteResolver.this.rebuildResolver();
    }
  }

  /**
   * Instances of this class get notified on interface cache changes.
   */
  private final class InterfaceInfoListener implements InterfaceInfoCacheListener {

    @Override
    public void interfaceInfoCacheEvent(InterfaceInfoCacheEvent event) {
      // As with tags, any cache event triggers a full rebuild, whatever changed.
      UpdatingSiteResolver.this.rebuildResolver();
    }
  }
}
