/*
 * Holds a device's flexible netflow state: whether it is available, the flow records, exporters
 * and monitors already configured, the collector address, port and vrf, NBAR capability, and the
 * interfaces to monitor. Every field is final and each with-method builds a new instance through
 * the full constructor, which turns null lists into empty immutable lists. The usual path is
 * withExistingFlowObjects to load the configured flow objects, then initializeFnfProperties to
 * choose monitored interfaces. Interfaces come either from an existing template monitor, plus
 * traditional netflow interfaces on upgrade, or from traditional netflow alone. The Selection
 * getters split the configured objects into template and custom ones by asking FnfTemplate.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class FlexibleNetflowProperties implements Serializable {

	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Filter for the existing-object getters: TEMPLATE keeps objects
	 * FnfTemplate.isValidTemplateObject accepts, CUSTOM keeps the rest, ALL applies no filter; the
	 * getters treat a null selection as ALL.
	 */
	public enum Selection {
		CUSTOM,
		TEMPLATE,
		ALL
	};

	private final boolean isFlexibleNetflowAvailable;
	private final List<FlowRecordConfig> existingFlowRecords;
	private final List<FlowExporter> existingFlowExporters;
	private final List<FlowMonitor> existingFlowMonitors;

	private final boolean isNbarCapable;
	private final int netflowPort;
	private final Ipv4Address serverAddress;
	/**
	 * Interface names checked by isInterfaceMonitored with exact string matching;
	 * initializeFnfProperties fills it in once.
	 */
	private final List<String> monitoredInterfaces;

	/**
	 * Once true, initializeFnfProperties returns the same instance and ignores its arguments.
	 */
	private final boolean isInitialized;
	private final String vrf;

	/**
	 * Starting value before anything is known about the device: unavailable, uninitialized, empty
	 * lists, null server address and vrf, port 0.
	 */
	public FlexibleNetflowProperties() {
		isFlexibleNetflowAvailable = false;
		existingFlowRecords = CollectionUtils.emptyImmutableList();
		existingFlowExporters = CollectionUtils.emptyImmutableList();
		existingFlowMonitors = CollectionUtils.emptyImmutableList();
		monitoredInterfaces = CollectionUtils.emptyImmutableList();
		isInitialized = false;
		isNbarCapable = false;
		serverAddress = null;
		vrf = null;
		netflowPort = 0;
	}

	/**
	 * The four lists pass through CollectionUtils, and null becomes an empty immutable list, so
	 * getters never return null lists; serverAddress and vrf are stored as given and may be null.
	 */
	public FlexibleNetflowProperties(final boolean isFlexibleNetflowAvailable,
	                                 final List<FlowRecordConfig> existingFlowRecords,
	                                 final List<FlowExporter> existingFlowExporters,
	                                 final List<FlowMonitor> existingFlowMonitors,
	                                 final List<String> monitoredInterfaces,
	                                 final boolean isInitialized,
	                                 final boolean isNbarCapable,
	                                 final Ipv4Address serverAddress,
	                                 final String vrf,
	                                 final int netflowPort) {
		this.isFlexibleNetflowAvailable = isFlexibleNetflowAvailable;
		this.existingFlowRecords = (existingFlowRecords == null) ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(existingFlowRecords);
		this.existingFlowExporters = (existingFlowExporters == null) ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(existingFlowExporters);
		this.existingFlowMonitors = (existingFlowMonitors == null) ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(existingFlowMonitors);
		this.monitoredInterfaces = (monitoredInterfaces == null) ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(monitoredInterfaces);

		this.isInitialized = isInitialized;
		this.isNbarCapable = isNbarCapable;
		this.serverAddress = serverAddress;
		this.vrf = vrf;
		this.netflowPort = netflowPort;
	}

	public boolean isFlexibleNetflowAvailable() {
		return isFlexibleNetflowAvailable;
	}
	/**
	 * Changes only the availability flag; flow objects, interfaces and collector settings carry
	 * over unchanged.
	 */
	public FlexibleNetflowProperties withIsFlexibleNetflowAvailable(boolean isFlexibleNetflowAvailable) {
		return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, existingFlowRecords, existingFlowExporters, existingFlowMonitors, monitoredInterfaces, isInitialized, isNbarCapable, serverAddress, vrf, netflowPort);
	}

	/**
	 * Runs only on an uninitialized instance and returns a new one marked initialized. The
	 * parameters shadow the fields, so the result takes the argument port, address, NBAR flag and
	 * vrf while keeping the current flow lists and availability. netflowProps is dereferenced on
	 * both branches, so it must be non-null here.
	 */
	public FlexibleNetflowProperties initializeFnfProperties(final int netflowPort,
	                                                         final Ipv4Address serverAddress,
	                                                         final boolean isNbarCapable,
	                                                         final String vrf,
	                                                         final NetflowProperties netflowProps) {
		if (!isInitialized) {
			LOGGER.info("Initializing flexible netflow properties.");

			List<String> interfaceToMonitor;
			// The template check reads this instance's current NBAR flag and server address, not
			// the arguments passed to this call.
			if (this.hasExistingFnfTemplateSettings()) {
				LOGGER.trace("Using existing fnf template monitored interfaces.");
				interfaceToMonitor = applyExistingFnfTemplateMonitoredInterfaces(FnfTemplate.TemplateType.NORMAL, netflowProps);
			} else {
				LOGGER.trace("Using traditional netflow configured interfaces to monitor flexible netflow.");
				interfaceToMonitor = netflowProps.getPreviouslyNetFlowEnabledInterfaces();
			}

			return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, existingFlowRecords, existingFlowExporters, existingFlowMonitors,
					interfaceToMonitor, true, isNbarCapable, serverAddress, vrf, netflowPort);
		}
		return this;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Takes interfaces from the first template monitor valid for templateType, ingress first, then
	 * egress, without removing names that appear in both. On an upgrade from traditional netflow
	 * it appends each previously enabled interface not already listed. Example: ingress [Gi0/1],
	 * egress [Gi0/1, Gi0/2], previous [Gi0/2, Gi0/3] gives [Gi0/1, Gi0/1, Gi0/2, Gi0/3]. With no
	 * valid template monitor and no upgrade, the result is empty.
	 */
	private List<String> applyExistingFnfTemplateMonitoredInterfaces(final FnfTemplate.TemplateType templateType, final NetflowProperties netflowProps) {
		final List<FlowMonitor> templateFlowMonitors = getExistingFlowMonitors(Selection.TEMPLATE);
		List<String> monitoredInterfaces = new ArrayList<>();
		for (final FlowMonitor fm : templateFlowMonitors) {
			if (FnfTemplate.isValidTemplateForType(templateType, fm)) {
				monitoredInterfaces.addAll(fm.getIngressMonitoredInterfaces());
				monitoredInterfaces.addAll(fm.getEgressMonitoredInterfaces());
				// Only the first matching monitor contributes; later valid monitors are not read.
				break;
			}
		}

		List<String> prevTnfInterfaces = new ArrayList<>();
		if (netflowProps.isUpgradeFromTnfToFnf()) {
			prevTnfInterfaces.addAll(netflowProps.getPreviouslyNetFlowEnabledInterfaces());

			// The contains check keeps the template order first and skips names already present,
			// at the cost of a linear scan per previous interface.
			for (final String pti : prevTnfInterfaces) {
				if (!monitoredInterfaces.contains(pti))
					monitoredInterfaces.add(pti);
			}
		}

		return monitoredInterfaces;
	}

	private FlexibleNetflowProperties withServerAddress(Ipv4Address callHomeServer) {
		return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, existingFlowRecords, existingFlowExporters, existingFlowMonitors, monitoredInterfaces, isInitialized, isNbarCapable, callHomeServer, vrf, netflowPort);
	}

	public Ipv4Address getServerAddress() {
		return serverAddress;
	}

	private FlexibleNetflowProperties withNbarCapable(boolean isNbarCapable) {
		return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, existingFlowRecords, existingFlowExporters, existingFlowMonitors, monitoredInterfaces, isInitialized, isNbarCapable, serverAddress, vrf, netflowPort);
	}

	public boolean isNbarCapable() {
		return isNbarCapable;
	}

	private FlexibleNetflowProperties withNetflowPort(final int netflowPort) {
		return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, existingFlowRecords, existingFlowExporters, existingFlowMonitors, monitoredInterfaces, isInitialized, isNbarCapable, serverAddress, vrf, netflowPort);
	}

	public int getNetflowPort() {
		return netflowPort;
	}

	private FlexibleNetflowProperties withVrf(String vrf) {
		return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, existingFlowRecords, existingFlowExporters, existingFlowMonitors, monitoredInterfaces, isInitialized, isNbarCapable, serverAddress, vrf, netflowPort);
	}

	public String getVrf() {
		return vrf;
	}

	/**
	 * Replaces the list without touching isInitialized, so it does not mark the instance
	 * initialized; a null argument becomes an empty list.
	 */
	public FlexibleNetflowProperties withMonitoredInterfaces(final List<String> interfacesToMonitor) {
		return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, existingFlowRecords, existingFlowExporters, existingFlowMonitors, interfacesToMonitor, isInitialized, isNbarCapable, serverAddress, vrf, netflowPort);
	}

	public boolean isInterfaceMonitored(final String anInterface) {
		return monitoredInterfaces.contains(anInterface);
	}

	public List<String> getMonitoredInterfaces() {
		return monitoredInterfaces;
	}

	/**
	 * Replaces all three flow lists from the model, which must be non-null; on an already
	 * initialized instance the monitored interfaces are not recomputed from the new objects.
	 */
	public FlexibleNetflowProperties withExistingFlowObjects(final ConfigModel model) {
		return new FlexibleNetflowProperties(isFlexibleNetflowAvailable, model.getFlowRecordConfigs(), model.getFlowExporters(), model.getFlowMonitors(), monitoredInterfaces, isInitialized, isNbarCapable, serverAddress, vrf, netflowPort);
	}

	/**
	 * ALL returns the stored list itself; TEMPLATE or CUSTOM builds a new mutable list on every
	 * call, keeping the stored order. Example: records [T1, C1, T2] with T1 and T2 accepted as
	 * templates give [T1, T2] for TEMPLATE and [C1] for CUSTOM.
	 */
	public List<FlowRecordConfig> getExistingFlowRecordConfigs(final Selection selection) {
		Selection isSelection = selection == null ? Selection.ALL : selection;
		if (Selection.ALL == isSelection) {
			return existingFlowRecords;
		}

		List<FlowRecordConfig> frs = new ArrayList<>();
		for (final FlowRecordConfig fr : existingFlowRecords) {
			boolean isTemplate = FnfTemplate.isValidTemplateObject(fr);
			if (isTemplate && Selection.TEMPLATE.equals(isSelection))
				frs.add(fr);
			else
				if (!isTemplate && Selection.CUSTOM.equals(isSelection))
					frs.add(fr);
		}

		return frs;
	}

	/**
	 * Splits exporters by the same template test as the record configs.
	 */
	public List<FlowExporter> getExistingFlowExporters(final Selection selection) {
		Selection isSelection = selection == null ? Selection.ALL : selection;
		if (Selection.ALL == isSelection)
			return existingFlowExporters;

		List<FlowExporter> fes = new ArrayList<>();
		for (final FlowExporter fe : existingFlowExporters) {
			boolean isTemplate = FnfTemplate.isValidTemplateObject(fe);
			if (isTemplate && Selection.TEMPLATE.equals(isSelection))
				fes.add(fe);
			else
				if (!isTemplate && Selection.CUSTOM.equals(isSelection))
					fes.add(fe);
		}

		return fes;
	}

	/**
	 * Splits monitors by the same template test; applyExistingFnfTemplateMonitoredInterfaces reads
	 * the TEMPLATE subset.
	 */
	public List<FlowMonitor> getExistingFlowMonitors(final Selection selection) {
		Selection isSelection = selection == null ? Selection.ALL : selection;
		if (Selection.ALL == isSelection)
			return existingFlowMonitors;

		List<FlowMonitor> fms = new ArrayList<>();
		for (final FlowMonitor fm : existingFlowMonitors) {
			boolean isTemplate = FnfTemplate.isValidTemplateObject(fm);
			if (isTemplate && Selection.TEMPLATE.equals(isSelection))
				fms.add(fm);
			else
				if (!isTemplate && Selection.CUSTOM.equals(isSelection))
					fms.add(fm);
		}

		return fms;
	}

	/**
	 * Checks the NORMAL template type against all three flow lists and this instance's NBAR flag
	 * and server address, passing null for the other three arguments.
	 */
	public boolean hasExistingFnfTemplateSettings() {
		return FnfTemplate.hasExistingFnfTemplateSettings(FnfTemplate.TemplateType.NORMAL, existingFlowRecords, existingFlowExporters, existingFlowMonitors, null, null, null, isNbarCapable, serverAddress);
	}

	/**
	 * Passes the unfiltered lists; the custom test itself belongs to FnfTemplate.
	 */
	public boolean hasCustomFnfSettings() {
		return FnfTemplate.hasCustomFnfSettings(existingFlowRecords, existingFlowExporters, existingFlowMonitors);
	}

	/**
	 * vrf does not appear in this text.
	 */
	@Override
	public String toString() {
		return "FlexibleNetflowProperties[" +
				"isFlexibleNetflowAvailable=" + isFlexibleNetflowAvailable +
				", flowRecords=" + existingFlowRecords +
				", flowExporters=" + existingFlowExporters +
				", flowMonitors=" + existingFlowMonitors +
				", isNbarCapable=" + isNbarCapable +
				", netflowPort=" + netflowPort +
				", serverAddress=" + serverAddress +
				", isInitialized=" + isInitialized +
				", monitoredInterfaces=" + monitoredInterfaces + "]";
	}

	/**
	 * vrf is not compared, so two instances that differ only in vrf are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FlexibleNetflowProperties)) return false;
		FlexibleNetflowProperties fe = (FlexibleNetflowProperties) o;
		return Objects.equals(isFlexibleNetflowAvailable, fe.isFlexibleNetflowAvailable) &&
				Objects.equals(existingFlowRecords, fe.existingFlowRecords) &&
				Objects.equals(existingFlowExporters, fe.existingFlowExporters) &&
				Objects.equals(existingFlowMonitors, fe.existingFlowMonitors) &&
				Objects.equals(isNbarCapable, fe.isNbarCapable) &&
				Objects.equals(netflowPort, fe.netflowPort) &&
				Objects.equals(serverAddress, fe.serverAddress) &&
				Objects.equals(isInitialized, fe.isInitialized) &&
				Objects.equals(monitoredInterfaces, fe.monitoredInterfaces);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal instances hash alike. The two booleans fold in
		// as 1 and 2 so that they set different bits.
		return Objects.hashCode(isFlexibleNetflowAvailable) ^
				Objects.hashCode(existingFlowRecords) ^
				Objects.hashCode(existingFlowExporters) ^
				Objects.hashCode(existingFlowMonitors) ^
				Objects.hashCode(netflowPort) ^
				Objects.hashCode(serverAddress) ^
				Objects.hashCode(monitoredInterfaces) ^
				(isNbarCapable ? 1 : 0) ^
				(isInitialized ? 2 : 0);
	}
}
