/*
 * Holds a snapshot of NetFlow-related settings and results for one device as an immutable value:
 * eight flags, a mediatrace ConfigurationState, four lists of interface names, a list of export
 * destinations as address/port pairs, and a nested FlexibleNetflowProperties. Every change goes
 * through a with-method. That method calls the full constructor with the one new value and copies
 * every other field from the current instance. Callers therefore chain calls such as
 * withNetFlowCollectorConfigured(true).withNetFlowExportDestinations(list) and keep the returned
 * object, while the receiver stays unchanged. Lists pass through CollectionUtils.toImmutableList
 * in the constructor, and reads go through boolean queries, snapshot copies or direct getters.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class NetflowProperties implements Serializable {

    /**
     * The eight flags start false in the no-argument constructor, and each one is changed only by
     * building a new instance through its matching with-method.
     */
    private final boolean disableOtherNetFlow;
    private final boolean disableNetFlowCollectorSetting;
    private final boolean isNetFlowEnableSuccesful;
    private final boolean isNetFlowCollectorConfigured;
    private final boolean isNetFlowExportExceeded;
    private final boolean isNetFlowCollectorRemoved;
    private final boolean upgradeFromTnfToFnf;
    private final boolean useTnfOnly;

    /**
     * Defaults to UNKNOWN and is replaced through withMediatraceConfigurationState; neither the
     * constructor nor that method checks it for null.
     */
    private final ConfigurationState mediatraceConfigureState;

    /**
     * This list and the previously-enabled list are read back whole through getters that return
     * copies. The egress and ingress lists below have no getter and are only queried by name.
     */
    private final List<String> netFlowEnabledInterfaces;
    private final List<String> previouslyNetFlowEnabledInterfaces;

    private final List<String> netFlowEgressInterfaces;
    private final List<String> netFlowIngressInterfaces;

    /**
     * Each entry pairs an export address with a port. getNumberOfNetflowExports counts entries, so
     * a duplicated pair counts twice.
     */
    private final List<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;

    /**
     * Stored and returned as the same reference; nothing in this class copies it.
     */
    private final FlexibleNetflowProperties flexibleNetflowProperties;

    /**
     * Sets the empty starting state: all flags false, all lists empty, mediatrace UNKNOWN and a
     * fresh FlexibleNetflowProperties, so no getter returns null on a default instance.
     */
    public NetflowProperties() {
        disableOtherNetFlow = false;
        disableNetFlowCollectorSetting = false;
        isNetFlowEnableSuccesful = false;
        isNetFlowCollectorConfigured = false;
        isNetFlowExportExceeded = false;
        isNetFlowCollectorRemoved = false;
        upgradeFromTnfToFnf = false;
        useTnfOnly = false;
        netFlowEnabledInterfaces = Collections.emptyList();
        previouslyNetFlowEnabledInterfaces = Collections.emptyList();
        netFlowEgressInterfaces = Collections.emptyList();
        netFlowIngressInterfaces = Collections.emptyList();
        mediatraceConfigureState = ConfigurationState.UNKNOWN;
        netFlowExportDestinations = Collections.emptyList();
        flexibleNetflowProperties = new FlexibleNetflowProperties();
    }

    /**
     * Arguments are positional and several share a type (eight booleans, four List<String>), so
     * swapping two still compiles. Here mediatraceConfigureState comes after the interface lists,
     * unlike the field order. Every with-method calls this constructor, so a new field needs a
     * parameter here and a value passed from each with-method.
     */
    public NetflowProperties(
            final boolean disableOtherNetFlow,
            final boolean disableNetFlowCollectorSetting,
            final boolean isNetFlowEnableSuccesful,
            final boolean isNetFlowCollectorConfigured,
            final boolean isNetFlowExportExceeded,
            final boolean isNetFlowCollectorRemoved,
            final boolean upgradeFromTnfToFnf,
            final boolean useTnfOnly,
            final List<String> netFlowEnabledInterfaces,
            final List<String> previouslyNetFlowEnabledInterfaces,
            final List<String> netFlowEgressInterfaces,
            final List<String> netFlowIngressInterfaces,
            final ConfigurationState mediatraceConfigureState,
            final List<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations,
            final FlexibleNetflowProperties flexibleNetflowProperties
    ) {
        this.disableOtherNetFlow = disableOtherNetFlow;
        this.disableNetFlowCollectorSetting = disableNetFlowCollectorSetting;
        this.isNetFlowEnableSuccesful = isNetFlowEnableSuccesful;
        this.isNetFlowCollectorConfigured = isNetFlowCollectorConfigured;
        this.isNetFlowExportExceeded = isNetFlowExportExceeded;
        this.isNetFlowCollectorRemoved = isNetFlowCollectorRemoved;
        this.upgradeFromTnfToFnf = upgradeFromTnfToFnf;
        this.useTnfOnly = useTnfOnly;
        // Every incoming list goes through CollectionUtils.toImmutableList, including on each
        // with-call, since the with-methods pass the current lists back in.
        this.netFlowEnabledInterfaces = CollectionUtils.toImmutableList(netFlowEnabledInterfaces);
        this.previouslyNetFlowEnabledInterfaces = CollectionUtils.toImmutableList(previouslyNetFlowEnabledInterfaces);
        this.netFlowEgressInterfaces = CollectionUtils.toImmutableList(netFlowEgressInterfaces);
        this.netFlowIngressInterfaces = CollectionUtils.toImmutableList(netFlowIngressInterfaces);
        // The state and the nested properties are stored as given, with no null check in this
        // constructor.
        this.mediatraceConfigureState = mediatraceConfigureState;
        this.netFlowExportDestinations = CollectionUtils.toImmutableList(netFlowExportDestinations);
        this.flexibleNetflowProperties = flexibleNetflowProperties;
    }


    public boolean isDisableOtherNetFlow() {
        return disableOtherNetFlow;
    }

    /**
     * This follows the same pattern as every with-method below. The parameter shadows the field,
     * so the one matching name in the argument list takes the new value and all the others come
     * from this instance.
     */
    public NetflowProperties withDisableOtherNetFlow(final boolean disableOtherNetFlow) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Returns a constant: there is no backing field or with-method, so this is false for every
     * instance.
     */
    public boolean isDisableNetFlowMibSetting() {
        return false;
    }

    public boolean isDisableNetFlowCollectorSetting() {
        return disableNetFlowCollectorSetting;
    }

    public NetflowProperties withDisableNetFlowCollectorSetting(final boolean disableNetFlowCollectorSetting) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    public boolean isNetFlowEnableSuccesful() {
        return isNetFlowEnableSuccesful;
    }

    public NetflowProperties withNetFlowEnableSuccesful(final boolean isNetFlowEnableSuccesful) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    public boolean isNetFlowCollectorConfigured() {
        return isNetFlowCollectorConfigured;
    }

    public NetflowProperties withNetFlowCollectorConfigured(final boolean isNetFlowCollectorConfigured) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    public boolean isNetFlowExportExceeded() {
        return isNetFlowExportExceeded;
    }

    public NetflowProperties withNetFlowExportExceeded(final boolean isNetFlowExportExceeded) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    public boolean isNetFlowCollectorRemoved() {
        return isNetFlowCollectorRemoved;
    }

    public NetflowProperties withNetFlowCollectorRemoved(final boolean isNetFlowCollectorRemoved) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Counts the destination list, which is 0 on a default instance.
     */
    public int getNumberOfNetflowExports() {
        return netFlowExportDestinations.size();
    }

    /**
     * Unlike the interface-list with-methods, this one does not pass its argument to
     * ValidationUtils.checkNull first.
     */
    public NetflowProperties withNetFlowExportDestinations(
            final List<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Returns the stored list itself, not a fresh copy as the interface-list getters do.
     */
    public List<ImmutablePair<Ipv4Address, Integer>> getNetflowExportDestinations() {
        return netFlowExportDestinations;
    }

    /**
     * Boxes the port and builds a pair to look up with List.contains, so a match depends on the
     * equals of ImmutablePair and Ipv4Address. For example, asking for an address with port 2055
     * finds an entry only if a pair with an equal address and port 2055 was stored. The order of
     * entries does not matter.
     */
    public boolean hasNetFlowExportDestination(final Ipv4Address address, final int port) {
        final ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(address, port);
        return netFlowExportDestinations.contains(pair);
    }

    /**
     * Does an exact, case-sensitive String match against the egress list; a name absent from it,
     * or any name on a default instance, gives false.
     */
    public boolean isInterfaceNetFlowEgressEnabled(final String interfaceName) {
        return netFlowEgressInterfaces.contains(interfaceName);
    }

    /**
     * Replaces only the ingress list, after passing the argument to ValidationUtils.checkNull.
     */
    public NetflowProperties withNetFlowIngressEnabledInterfaces(final List<String> netFlowIngressInterfaces) {
        ValidationUtils.checkNull(netFlowIngressInterfaces);

        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Does the same lookup as the egress check, against the list set by
     * withNetFlowIngressEnabledInterfaces.
     */
    public boolean isInterfaceNetFlowIngressEnabled(final String interfaceName) {
        return netFlowIngressInterfaces.contains(interfaceName);
    }

    /**
     * Replaces only the egress list, which isInterfaceNetFlowEgressEnabled reads.
     */
    public NetflowProperties withNetFlowEgressEnabledInterfaces(final List<String> netFlowEgressInterfaces) {
        ValidationUtils.checkNull(netFlowEgressInterfaces);

        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Replaces the current enabled list and leaves previouslyNetFlowEnabledInterfaces as it is, so
     * moving the old list there takes a separate withPreviouslyNetFlowEnabledInterfaces call.
     */
    public NetflowProperties withNetFlowEnabledInterfaces(final List<String> netFlowEnabledInterfaces) {
        ValidationUtils.checkNull(netFlowEnabledInterfaces);

        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Copies into a new ArrayList and wraps it unmodifiable. Callers get a snapshot they cannot
     * change, and it does not follow later instances.
     */
    public List<String> getNetFlowEnabledInterfaces() {
        return Collections.unmodifiableList(new ArrayList<>(netFlowEnabledInterfaces));
    }

    public NetflowProperties withPreviouslyNetFlowEnabledInterfaces(final List<String> previouslyNetFlowEnabledInterfaces) {
        ValidationUtils.checkNull(previouslyNetFlowEnabledInterfaces);

        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Returns a snapshot copy, in the same way as getNetFlowEnabledInterfaces.
     */
    public List<String> getPreviouslyNetFlowEnabledInterfaces() {
        return Collections.unmodifiableList(new ArrayList<>(previouslyNetFlowEnabledInterfaces));
    }

    public ConfigurationState getMediatraceConfigurationState() {
        return mediatraceConfigureState;
    }

    /**
     * Example: UNKNOWN, the default, gives false, and CONFIGURED gives true; every other state
     * also gives false.
     */
    public boolean isMediatraceEnabled() {
        return mediatraceConfigureState == ConfigurationState.CONFIGURED;
    }

    public NetflowProperties withMediatraceConfigurationState(final ConfigurationState mediatraceConfigureState) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Returns the held reference; changing the nested settings takes
     * withFlexibleNetflowProperties.
     */
    public FlexibleNetflowProperties getFlexibleNetflowProperties() {
        return flexibleNetflowProperties;
    }

    public NetflowProperties withFlexibleNetflowProperties(final FlexibleNetflowProperties flexibleNetflowProperties) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Changes only this flag. useTnfOnly is independent and set through withUseTnfOnly, so nothing
     * here stops both from being true.
     */
    public NetflowProperties withUpgradeFromTnfToFnf(final boolean upgradeFromTnfToFnf) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    public boolean isUpgradeFromTnfToFnf() {
        return upgradeFromTnfToFnf;
    }

    public NetflowProperties withUseTnfOnly(final boolean useTnfOnly) {
        return new NetflowProperties(
                disableOtherNetFlow, disableNetFlowCollectorSetting, isNetFlowEnableSuccesful,
                isNetFlowCollectorConfigured, isNetFlowExportExceeded, isNetFlowCollectorRemoved,
                upgradeFromTnfToFnf, useTnfOnly,
                netFlowEnabledInterfaces, previouslyNetFlowEnabledInterfaces,
                netFlowEgressInterfaces, netFlowIngressInterfaces,
                mediatraceConfigureState,
                netFlowExportDestinations,
                flexibleNetflowProperties
        );
    }

    /**
     * Named without an is- prefix, unlike the other flag readers, so JavaBeans introspection that
     * looks for isX getters will not treat it as a property.
     */
    public boolean useTnfOnly() {
        return useTnfOnly;
    }
}
