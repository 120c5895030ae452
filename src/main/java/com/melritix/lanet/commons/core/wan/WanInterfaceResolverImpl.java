/*
 * Answers whether a device and ifIndex pair is a WAN or XCon interface by keeping two snapshot
 * sets built from tagged interface entities. rebuildResolver reads the entity ids under the WAN
 * and XCon tags, resolves each interface name to an ifIndex through the interface info cache, and
 * publishes fresh frozen sets. The constructor builds once so queries work at once, then registers
 * listeners on both sources, and each change event triggers a full rebuild routed through
 * updateExecutor instead of running on the notifying thread. Queries read the volatile sets
 * without locking, and close deregisters the listeners and shuts the executor down.
 */
package com.melritix.lanet.commons.core.wan;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheEvent;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheListener;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link WanInterfaceResolver} that uses the user defined entity properties and the interface
 * info cache to determine which devices / interfaces are WAN or XCon interfaces. It is rebuilt
 * whenever either of them changes.
 */
public final class WanInterfaceResolverImpl implements WanInterfaceResolver {
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final InterfaceInfoCache interfaceInfoCache;

    /**
     * Replaced as a whole by each rebuild and never mutated, so a query sees one complete
     * snapshot; volatile makes each new set visible to querying threads.
     */
    private volatile ImmutableSet<InterfaceIndexId> wanInterfaces;
    private volatile ImmutableSet<InterfaceIndexId> xConInterfaces;
    private final SerialExecutor updateExecutor = new SkipToLastSerialExecutor("UpdatingSiteResolver.Updater");
    /**
     * Held in a field so the very same proxied instance can be passed to removeChangeListener in
     * close.
     */
    private final UserDefinedEntityPropertiesChangeListener tagListener = ExecutorProxy
            .wrap(new TagListener())
            .async().on(updateExecutor);
    private final InterfaceInfoCacheListener interfaceInfoListener = ExecutorProxy
            .wrap(new InterfaceInfoListener())
            .async().on(updateExecutor);
    /**
     * Guards close so the teardown runs once even if close is called repeatedly or from several
     * threads.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public WanInterfaceResolverImpl(UserDefinedEntityProperties userDefinedEntityProperties,
            InterfaceInfoCache interfaceInfoCache) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(interfaceInfoCache);

        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.interfaceInfoCache = interfaceInfoCache;
        rebuildResolver();
        this.userDefinedEntityProperties.addChangeListener(this.tagListener);
        interfaceInfoCache.addInterfaceInfoCacheListener(this.interfaceInfoListener);
    }

    @Override
    public boolean isWanInterface(DeviceSerial wanDeviceSerial, int ifIndex) {
        ValidationUtils.checkNull(wanDeviceSerial);
        // Example: if device D has an interface tagged WAN whose name the cache resolves to
        // ifIndex 3, isWanInterface(D, 3) is true and isWanInterface(D, 4) is false.
        return this.wanInterfaces.contains(new InterfaceIndexId(wanDeviceSerial, ifIndex));
    }

    @Override
    public boolean isXConInterface(DeviceSerial wanDeviceSerial, int ifIndex) {
        ValidationUtils.checkNull(wanDeviceSerial);
        return this.xConInterfaces.contains(new InterfaceIndexId(wanDeviceSerial, ifIndex));
    }

    private void rebuildResolver() {
        // The builders are local, so a half-built set is never visible; the fields change only at
        // the end.
        ImmutableSetBuilder<InterfaceIndexId> wanInterfaces = new ImmutableSetBuilder<>();
        ImmutableSetBuilder<InterfaceIndexId> xConInterfaces = new ImmutableSetBuilder<>();

        for (EntityId entityId : this.userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance())) {
            // Entities carrying the tag that are not interfaces are ignored, since only interfaces
            // can map to an ifIndex.
            if (!(entityId instanceof InterfaceEntityId))
                continue;
            InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
            DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
            Integer ifIndex = this.interfaceInfoCache.lookupIfIndex(deviceSerial, interfaceEntityId.getInterfaceName());
            // Interfaces whose name the cache cannot resolve are left out; they can appear only
            // after a later event triggers another rebuild.
            if (ifIndex == null)
                continue;
            wanInterfaces.add(new InterfaceIndexId(deviceSerial, ifIndex));
        }

        // Same resolution as the WAN loop, using the XCon tag and filling the XCon builder.
        for (EntityId entityId : this.userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getXConInstance())) {
            if (!(entityId instanceof InterfaceEntityId))
                continue;
            InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
            DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
            Integer ifIndex = this.interfaceInfoCache.lookupIfIndex(deviceSerial, interfaceEntityId.getInterfaceName());
            if (ifIndex == null)
                continue;
            xConInterfaces.add(new InterfaceIndexId(deviceSerial, ifIndex));
        }

        this.wanInterfaces = wanInterfaces.freeze();
        this.xConInterfaces = xConInterfaces.freeze();
    }

    public void close() {
        if (this.closed.compareAndSet(false, true)) {
            // Listeners are removed before the executor is shut down, so the sources stop handing
            // new rebuilds to it.
            this.userDefinedEntityProperties.removeChangeListener(this.tagListener);
            this.interfaceInfoCache.removeInterfaceInfoCacheListener(this.interfaceInfoListener);
            this.updateExecutor.shutdownAndWait();
        }
    }

    private final class TagListener implements UserDefinedEntityPropertiesChangeListener {
        @Override
        public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
            // Any change to user-defined properties triggers a full rebuild; the event's content
            // is not inspected.
            rebuildResolver();
        }
    }

    private final class InterfaceInfoListener implements InterfaceInfoCacheListener {
        @Override
        public void interfaceInfoCacheEvent(InterfaceInfoCacheEvent event) {
            // Interface cache changes can alter name-to-ifIndex lookups, so they also trigger a
            // full rebuild.
            rebuildResolver();
        }
    }
}
