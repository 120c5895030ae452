/*
 * Holds the device serials and per-serial interface names resolved from a flex filter, as an
 * immutable value compared by content. The static factory sorts each filter entity by which of its
 * two fields are set. It groups interface names per serial in mutable builders, then freezes them
 * into the immutable set and map the constructor takes.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;

@Immutable
public final class ResolvedEntitiesContainer {

    /**
     * Serials that appeared in an entity without an interface name.
     */
    private final ImmutableSet<DeviceSerial> serials;

    /**
     * Interface names per serial, from entities that had both fields set; a serial can be a key
     * here and also appear in serials.
     */
    private final ImmutableMap<DeviceSerial, ImmutableSet<String>> interfaces;

    /**
     * Package-private; outside this package, instances come from buildFromFlexFilterEntities.
     */
    ResolvedEntitiesContainer(
            ImmutableSet<DeviceSerial> serials,
            ImmutableMap<DeviceSerial, ImmutableSet<String>> interfaces) {

        checkAllNull(serials, interfaces);

        this.serials = serials;
        this.interfaces = interfaces;

    }

    public ImmutableSet<DeviceSerial> getSerials() {
        return serials;
    }

    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getInterfaces() {
        return interfaces;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ResolvedEntitiesContainer that = (ResolvedEntitiesContainer) o;
        return Objects.equals(serials, that.serials) &&
                Objects.equals(interfaces, that.interfaces);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serials, interfaces);
    }

    public static ResolvedEntitiesContainer buildFromFlexFilterEntities(List<FlexFilterEntity> filterEntities) {
        checkNull(filterEntities);

        final ImmutableSetBuilder<DeviceSerial> serialsBuilder = new ImmutableSetBuilder<>();
        final Map<DeviceSerial, ImmutableSetBuilder<String>> serialToInterfaceBuilder = new HashMap<>();

        // Example: (S1, null), (S1, eth0), (S2, eth1), (null, eth2) give serials {S1} and
        // interfaces {S1: {eth0}, S2: {eth1}}; the last entity is dropped because it has no
        // serial.
        for (final FlexFilterEntity entity : filterEntities) {
            final DeviceSerial serial = entity.getDeviceSerial();
            final String interfaceName = entity.getInterfaceName();

            if (serial != null) {
                if (interfaceName != null) {
                    // computeIfAbsent creates one builder per serial the first time that serial is
                    // seen, so later names for the same serial join that builder.
                    final ImmutableSetBuilder<String> interfaces = serialToInterfaceBuilder
                            .computeIfAbsent(serial, k -> new ImmutableSetBuilder<>());

                    interfaces.add(interfaceName);
                } else {
                    serialsBuilder.add(serial);
                }
            }
        }

        final ImmutableMapBuilder<DeviceSerial, ImmutableSet<String>> serialToInterfaceMap = new ImmutableMapBuilder<>();

        // The second pass freezes each builder, so the container exposes only immutable sets.
        for (Map.Entry<DeviceSerial, ImmutableSetBuilder<String>> entry : serialToInterfaceBuilder.entrySet()) {
            serialToInterfaceMap.put(entry.getKey(), entry.getValue().freeze());
        }

        return new ResolvedEntitiesContainer(serialsBuilder.freeze(), serialToInterfaceMap.freeze());
    }
}
