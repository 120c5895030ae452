/*
 * Builds the configuration update commands for one discovered device and stores them back on that
 * device's model. call() strips IP SLA components and QoS pre-classify from the stored config
 * model and wraps the result in a SimpleConfigChanger. It then applies change ops through the
 * changer in a fixed order: SNMP ifIndex persistence, NetFlow export, MLS, cache, Flexible NetFlow
 * template or removal work chosen by polling type, Mediatrace, per-interface NetFlow, and NBAR.
 * The shared canceled flag is checked between stages, and call() returns null once it is set.
 * Otherwise the changer's accumulated update commands replace the model's previous ones and the
 * same DeviceModel is returned.
 */
package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeNetFlowExportVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.discovery.model.ConfigurationState;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a single DeviceModel and replaces its config properties in place through
 * setConfigProperties while call runs, so the caller sees the results on the object it passed in.
 */
public class BuildUpdateCommandsTask implements ProcessTask<DeviceModel> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every ChangeOp built in call comes from this one shared factory instance.
     */
    private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    // Raw model building tools

    private static final EnumSet<RuleBasedValidator.Rule> NO_RULES = EnumSet.noneOf(RuleBasedValidator.Rule.class);
    /**
     * The three validators are separate RuleBasedValidator instances, all built from NO_RULES, an
     * empty EnumSet, so none of them has any RuleBasedValidator.Rule enabled.
     */
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(NO_RULES);
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(NO_RULES);
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(NO_RULES);
    /**
     * The kit receives null in its warning-validator position.
     */
    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = null;
    /**
     * Change ops pass through this RuleBasedTransformer, which wraps a CascadingTransformer, as
     * part of the change kit.
     */
    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());
    /**
     * Uses the same CONFIG_VALIDATOR instance as the kit's config validator, paired with a
     * GenericUpdateFactory.
     */
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(
            CONFIG_VALIDATOR,
            new GenericUpdateFactory());
    /**
     * Static, so every task instance and every changer created in call share this one kit.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(
            CHANGE_TRANSFORMER,
            ENTITY_VALIDATOR,
            CHANGE_VALIDATOR,
            CONFIG_VALIDATOR,
            WARNING_CONFIG_VALIDATOR,
            UPDATE_GENERATOR);

    /**
     * Stored but not read anywhere in call.
     */
    private final SnmpManager snmpManager;
    private final ProductModelManager productModelManager;
    private final ServerSettings serverSettings;
    private final DeviceModel deviceModel;
    /**
     * Passed in rather than created here, so whoever builds the task can also set or read it; call
     * polls it between stages.
     */
    private final AtomicBoolean canceled;
    /**
     * Together with QosProperties.isEnableCef, gates the NBAR stage.
     */
    private final boolean qosMonitorLicenseSupport;
    /**
     * Gates the whole NetFlow and Mediatrace stage.
     */
    private final boolean netflowLicenseSupport;
    /**
     * Combined with the client IP to identify, add or remove this client's NetFlow export
     * destination.
     */
    private final int netFlowExportPort;

    public BuildUpdateCommandsTask(
            SnmpManager snmpManager,
            ProductModelManager productModelManager,
            ServerSettings serverSettings,
            DeviceModel deviceModel,
            boolean qosMonitorLicenseSupport,
            boolean netflowLicenseSupport,
            AtomicBoolean canceled,
            int netFlowExportPort) {
        // Only the object arguments are checked; the two booleans and the port are primitives and
        // cannot be null.
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(canceled);
        // All fields are final and assigned once here, so the collaborators and flags stay fixed
        // for the task's lifetime.
        this.snmpManager = snmpManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.deviceModel = deviceModel;
        this.qosMonitorLicenseSupport = qosMonitorLicenseSupport;
        this.netflowLicenseSupport = netflowLicenseSupport;
        this.canceled = canceled;
        this.netFlowExportPort = netFlowExportPort;
    }

    @Override
    public void cancel() {
        // Only sets the flag; a running call stops at its next canceled check, not immediately.
        canceled.set(true);
    }

    @Override
    public DeviceModel getDeviceModel() {
        // Returns the same instance that call mutates and returns.
        return deviceModel;
    }

    /**
     * Runs all change stages against one changer and publishes its update commands. Every canceled
     * check exits with null, but any setConfigProperties calls made before that point stay on the
     * device model.
     */
    @Override
    public DeviceModel call() throws Exception {

        LOGGER.info("updateDevice:" + deviceModel.getDeviceInfoModel().getAddress().format() + ", "
                + deviceModel.getDeviceInfoModel().getSystemName() + ", "
                + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());

        LOGGER.debug("========================================================");
        LOGGER.debug("starting {}", () -> deviceModel.getDeviceInfoModel().getAddress());
        // Kept as the starting point; configModel below is reassigned to the stripped copy.
        final ConfigModel configModelBefore = deviceModel.getConfigProperties().getConfigModel();

        ConfigModel configModel = configModelBefore;

        // strip IP SLA components and QoS pre-classify from the working config model
        configModel = ConfigModelUtils.removeIpslaComponents(configModel);

        // After these two steps, configModel is the snapshot the changer starts from, and later
        // has/contains checks read it rather than the changer's evolving model.
        configModel = ConfigModelUtils.removeQoSPreClassify(configModel);




        // First cancellation point; no change has been made to the changer yet.
        if (canceled.get()) {
            return null;
        }

        LOGGER.info("Starting Build Commands");


        // The previous polling type is read only in the NONE case, to decide whether the client's
        // collector export must be removed.
        NetflowPollingType previousPollingType = deviceModel.getNetflowPreviousPollingType();
        NetflowPollingType currentPollingType = deviceModel.getDeviceSettingsModel().getNetflowPollingType();
        //what the user selected in the device settings tab

        final boolean isNetflowCollectorCapable = deviceModel.getDeviceInfoModel().isNetflowCollectorCapable();

        //the changes should be done via the changer
        ConfigChanger changer = new SimpleConfigChanger(CONFIG_CHANGE_KIT, configModel);


        QosProperties qosProperties = deviceModel.getConfigProperties().getQosProperties();

        // Persistent SNMP ifIndex is requested only when the model has no setting at all. The log
        // line reports whether the factory returned null, but performChange is called in both
        // cases.
        if (configModel.getSnmpServerIfIndex() == null) {
            ChangeOp change = OP_FACTORY.makeChangeSnmpServerIfIndexOp(new SnmpServerIfIndex(true));
            LOGGER.info(change == null ? "Not Doing SnmpIfIndex change" : "Doing SnmpIfIndex change");
            changer.performChange(change);
        }



        // interfaces selected by the user in the interface tab
        List<String> selectedList = new ArrayList<>(deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames());

        if (canceled.get()) {
            return null;
        }

        // Everything from here to the end of the NetFlow block runs only with NetFlow licence
        // support.
        if (netflowLicenseSupport) {
            LOGGER.info("Doing Netflow analysis");

            NetflowProperties netflowProp = deviceModel.getConfigProperties().getNetflowProperties();
            FlexibleNetflowProperties fnfProp = deviceModel.getConfigProperties().getNetflowProperties().getFlexibleNetflowProperties();

            // Resets the collector-removed marker to false up front; only the NONE branch below
            // can set it back to true.
            this.deviceModel.setConfigProperties(deviceModel.getConfigProperties().
                    withNetflowProperties(deviceModel.getConfigProperties().getNetflowProperties().
                            withNetFlowCollectorRemoved(false)) );



            // clientIp may be null, and the COLLECTOR paths check for that before using it.
            Ipv4Address clientIp = deviceModel.getDeviceInfoModel().getClientIp();
            Ipv4Address deviceIp = deviceModel.getDeviceInfoModel().getDeviceInfo().getAddress();

            boolean useTnfOnly = netflowProp.useTnfOnly();
            boolean upgradeFromTnfToFnf = netflowProp.isUpgradeFromTnfToFnf();
            boolean isFnfAvailable = fnfProp.isFlexibleNetflowAvailable();
            boolean isNbarCapable = deviceModel.getDeviceInfoModel().isNbarCapable();
            boolean unifiedPerfmonCapable = deviceModel.getDeviceInfoModel().isUnifiedPerfmonCapable();
            // Starts equal to useTnfOnly and can become true in the TNF-to-FNF upgrade path. It
            // controls the later loop that removes NetFlow from interfaces.
            boolean allowTnfInterfaceRemoval = useTnfOnly;

			// Derived from the device IP and the changer's clean config model, and handed only to
			// FnfTemplate.apply.
			String sourceInterface = FlexibleNetflowUtils.getSourceInterface(deviceIp, changer.getCleanConfigModel());
            // Only COLLECTOR and NONE have cases; any other polling type makes no NetFlow export
            // changes here.
            switch (currentPollingType) {
                case COLLECTOR:
                    // A device that cannot act as a collector gets no COLLECTOR changes.
                    if (!isNetflowCollectorCapable) {
                        break;
                    }
                    if (useTnfOnly) {
                        // Applying Traditional NetFlow Configuration Template

                        // user selected netflow enabled interfaces
                        Set<String> selectedNfEnabledList = CollectionUtils.setIntersection(selectedList, netflowProp.getNetFlowEnabledInterfaces());

                        // The traditional NetFlow changes below are made only when at least one
                        // selected interface is also NetFlow-enabled.
                        boolean hasNfEnabledSelectedInterfaces = !selectedNfEnabledList.isEmpty();

                        if (hasNfEnabledSelectedInterfaces) {
                            // Parsed as "not configured, or configured as version 1". For example,
                            // version 1 or no version becomes 9, while version 5 is left
                            // untouched.
                            if (!configModel.isNetFlowExportVersionConfigured() ||
                                    configModel.isNetFlowExportVersionConfigured() && configModel.getNetFlowExportVersion() == 1) {

                                changer.performChange(new ChangeNetFlowExportVersionOp(9));
                            }



                            // Adds the client's export only when it is missing, and caps exports
                            // at two. With one existing export, 1 < 2 and the destination is
                            // added; with two, the exceeded flag is set on the model instead.
                            if (clientIp != null && !netflowProp.hasNetFlowExportDestination(clientIp, netFlowExportPort)) {
                                if (netflowProp.getNumberOfNetflowExports() >= 2) {
                                    deviceModel.setConfigProperties(deviceModel.getConfigProperties().
                                        withNetflowProperties(deviceModel.getConfigProperties().getNetflowProperties().
                                        withNetFlowExportExceeded(true)));

                                    // clientIp is effectively final, so the lambda can capture it
                                    // for lazy formatting.
                                    LOGGER.debug("{} already has two exports. the client cannot configure the export", () -> clientIp.format());

                                } else {
                                    ChangeOp enableCollectorChange = OP_FACTORY.makeAddNetFlowExportDestinationOp(clientIp, netFlowExportPort);
                                    changer.performChange(enableCollectorChange);
                                }
                            }

                            // MLS-capable devices get one compound op with fixed values: NDE
                            // sender version 5, long aging 64 and normal aging 32, plus full
                            // interface flow mask and NDE interface.
                            if (deviceModel.getDeviceInfoModel().isMlsNetflowCapable()) {
                                LOGGER.debug("building mls netflow commands for {}", () -> deviceModel.getIpAddress());
                                ChangeOp mlsChanges = OP_FACTORY.makeCompoundOp(
                                        OP_FACTORY.makeAddNetFlowMlsOp(),
                                        OP_FACTORY.makeAddMlsNdeSenderVersionOp(5),
                                        OP_FACTORY.makeAddMlsAgingLongOp(64),
                                        OP_FACTORY.makeAddMlsAgingNormalOp(32),
                                        OP_FACTORY.makeAddMlsFlowIpInterfaceFullOp(),
                                        OP_FACTORY.makeAddMlsNdeInterfaceOp());
                                changer.performChange(mlsChanges);
                            }

                            // netflow cache timeouts
                            ChangeOp flowCaches = OP_FACTORY.makeCompoundOp(
                                OP_FACTORY.makeAddNetflowCacheTimeoutActiveOp(1),
                                OP_FACTORY.makeAddNetflowCacheTimeoutInactiveOp(15)
                            );
                            // The cache timeout ops with fixed values 1 and 15 are applied every
                            // time this path runs, whatever timeouts are already configured.
                            changer.performChange(flowCaches);

                            //adding the source interface
                            Ipv4Address address = deviceModel.getDeviceInfoModel().getAddress();
                            // The first interface whose IP equals the device's address becomes the
                            // export source; the break stops at that match, and no source op is
                            // made if none matches.
                            for (ImmutableInterfaceNode inode : deviceModel.getDeviceSettingsModel().getInterfaceNodes()) {
                                if (Objects.equals( inode.getIpAddress(), address)) {
                                    final String interfaceName = inode.getName();
                                    ChangeOp flowExportSrc = OP_FACTORY.makeAddNetFlowExportSourceOp(interfaceName);
                                    changer.performChange(flowExportSrc);
                                    break;
                                }
                            }

                        }

			        } else {

						// Flexible NetFlow path, taken only when the device reports FNF available.
						if ( isFnfAvailable ) {

                            // Applying Flexible netFlow Configuration Template

							if ( upgradeFromTnfToFnf && clientIp != null && netflowProp.hasNetFlowExportDestination(clientIp, netFlowExportPort) ){
								// The if has no braces, so it covers only the assignment. When the
								// client's TNF export is the only one, interface removal is
								// enabled for later; the TNF destination is removed either way.
								if ( netflowProp.getNumberOfNetflowExports() == 1 )
	                                allowTnfInterfaceRemoval = true;
								ChangeOp removeTnfExportDestinationChange = OP_FACTORY.makeRemoveNetFlowExportDestinationOp(clientIp, netFlowExportPort);
								changer.performChange(removeTnfExportDestinationChange);
							}


							// The FNF template is applied only when a client IP is known, since it
							// is passed as the export target.
							if ( clientIp != null ) {
                                final String systemName = deviceModel.getDeviceInfoModel().getSystemName();

                                // Only the NORMAL template type is mapped, to the FNF monitored
                                // interfaces.
                                Map<FnfTemplate.TemplateType, List<String>> templateToInterfaces = new HashMap<>();
                                templateToInterfaces.put(FnfTemplate.TemplateType.NORMAL, fnfProp.getMonitoredInterfaces());

								// The changer is handed to the template together with the
								// interface mapping, capability flags, export port, client IP,
								// source interface, FNF config type, selected interfaces and
								// system name.
								FnfTemplate.apply(
                                        changer,
                                        templateToInterfaces,
                                        isNbarCapable,
										unifiedPerfmonCapable,
										netFlowExportPort,
										clientIp,
										sourceInterface,
										null,
										deviceModel.getDeviceInfoModel().getFnfConfigType(),
										selectedList,
                                        systemName,
										false);

							}



						}

			       }
                    break;
                // The else-if makes the two removals exclusive: removing top talkers takes
                // precedence, and the collector export is removed only when that branch is not
                // taken.
                case NONE:
                    //Ready to disable netFlow data collection and delete all netFlow commands on the device
                	if ( netflowProp.isDisableNetFlowMibSetting() && configModel.hasIpFlowTopTalkers() ) {
                		ChangeOp disableTopTalkerChange = OP_FACTORY.makeRemoveFlowTopTalkersOp();
                		changer.performChange(disableTopTalkerChange);
                	} else if ( previousPollingType == NetflowPollingType.COLLECTOR && netflowProp.isDisableNetFlowCollectorSetting() && configModel.hasNetFlowExportDestination(clientIp, netFlowExportPort) ) {
            			ChangeOp disableCollectorChange = OP_FACTORY.makeRemoveNetFlowExportDestinationOp(clientIp, netFlowExportPort);
                        changer.performChange(disableCollectorChange);

                        // Records on the model that the client's collector export was removed in
                        // this run.
                        this.deviceModel.setConfigProperties(deviceModel.getConfigProperties().
                                withNetflowProperties(deviceModel.getConfigProperties().getNetflowProperties().
                                        withNetFlowCollectorRemoved(true)) );


                	}
                    break;
            }

            // Mediatrace commands
            if ((deviceModel.getDeviceInfoModel().isMediatraceCapable() && netflowProp.getMediatraceConfigurationState() == ConfigurationState.CONFIGURE)) {
                // Initiator and responder are each added only when missing from the stripped
                // snapshot. The initiator is built from the device's own address.
                if (configModel.getMediatraceInitiator() == null || !configModel.getMediatraceInitiator().isInitiatorSet()) {
                    MediatraceInitiator mediatraceInitiator = new MediatraceInitiator(deviceModel.getDeviceInfoModel().getAddress(), false);
                    ChangeOp addMediatraceInitiatorChangeOp = OP_FACTORY.makeAddMediatraceInitiator(mediatraceInitiator);
                    changer.performChange(addMediatraceInitiatorChangeOp);
                }
                if (!configModel.isMediatraceResponder()) {
                    ChangeOp addMediatraceResponderChangeOp = OP_FACTORY.makeAddMediatraceResponder();
                    changer.performChange(addMediatraceResponderChangeOp);
                }

            }

            // Cancellation check between the export and interface stages.
            if (canceled.get()) {
                return null;
            }

            // adding and removing netflow on selected interfaces
            if ((deviceModel.getDeviceInfoModel().isNetflowTopNCapable() || deviceModel.getDeviceInfoModel().isNetflowCollectorCapable())
                    && deviceModel.getDeviceSettingsModel().getDeviceSettings().isNetflowPollingTypeSet()) {

                // The per-interface work needs a top-N or collector capable device with a polling
                // type explicitly set in the device settings.
                List<String> netFlowList = netflowProp.getNetFlowEnabledInterfaces();
                List<String> netFlowPrevList = netflowProp.getPreviouslyNetFlowEnabledInterfaces();

                for (String name : netFlowList) {
                    // When useTnfOnly is false the loop breaks at its first pass, so no interface
                    // is added.
                    if (!useTnfOnly) {
                        break;
                    }
                    // Ingress and egress are added separately, each only if absent, for names that
                    // are both NetFlow-enabled and selected.
                    if (selectedList.contains(name)) {
                        if (!configModel.getNetFlowEgressEnabledInterfaces().contains(name)) {
                            ChangeOp change = OP_FACTORY.makeAddNetFlowEgressInterfaceOp(name);
                            changer.performChange(change);

                        }
                        if (!configModel.getNetFlowIngressEnabledInterfaces().contains(name)) {
                            ChangeOp change = OP_FACTORY.makeAddNetFlowIngressInterfaceOp(name);
                            changer.performChange(change);
                        }
                    }
                }

                for (String name : netFlowPrevList) {
                    // Breaks at its first pass unless allowTnfInterfaceRemoval is set.
                    if (!allowTnfInterfaceRemoval) {
                        break;
                    }
                    if (selectedList.contains(name)) {
                        // netflow enabled prev list but not in netflow enabled now list
                        if (!netFlowList.contains(name)) {
                            if (configModel.getNetFlowEgressEnabledInterfaces().contains(name)) {
                                ChangeOp change = OP_FACTORY.makeRemoveNetFlowEgressInterfaceOp(name);
                                changer.performChange(change);
                            }
                            if (configModel.getNetFlowIngressEnabledInterfaces().contains(name)) {
                                ChangeOp change = OP_FACTORY.makeRemoveNetFlowIngressInterfaceOp(name);
                                changer.performChange(change);
                            }
                        }
                    }
                }
            }
        }


        if (canceled.get()) {
            return null;
        }

        // NBAR work requires both the QoS monitor licence and CEF enabled in the QoS properties.
        if (qosMonitorLicenseSupport && qosProperties.isEnableCef()) {

            LOGGER.info("Doing NBAR analysis");

            List<String> nbarEnabledList = qosProperties.getNbarEnabledInterfaces();
            List<String> nbarPrevEnabledList = qosProperties.getNbarPreviouslyEnabledInterfaces();
            List<String> ifsToRemoveNbar = new ArrayList<>();
            List<String> ifsToAddNbar = new ArrayList<>();

            //select only selected interfaces that need to add or remove NBAR
            for (String name : selectedList) {
                //if in current nbar list but not in previous scan: add to nbar add list
                if (nbarEnabledList.contains(name)) {
                    // The contains checks keep each name at most once, even if selectedList
                    // repeats it.
                    if (!nbarPrevEnabledList.contains(name) && !ifsToAddNbar.contains(name)) {
                        ifsToAddNbar.add(name);
                    }
                }

                //if in previous scan but not in current nbar list: add to nbar remove list
                if (nbarPrevEnabledList.contains(name)) {
                    if (!nbarEnabledList.contains(name) && !ifsToRemoveNbar.contains(name)) {
                        ifsToRemoveNbar.add(name);
                    }
                }

                // not in current nbar list: add to nbar remove list
                if (!nbarEnabledList.contains(name) && !ifsToRemoveNbar.contains(name)) {
                    ifsToRemoveNbar.add(name);
                }
            }



            //add NBAR to interfaces
            for (String name : ifsToAddNbar) {
                // Checks the changer's current model, which includes changes made so far, so NBAR
                // is never added to an interface where it is already on.
                if (!changer.getConfigModel().isInterfaceNbarEnabled(name)) {
                    ChangeOp change = OP_FACTORY.makeAddNbarInterfaceOp(name);
                    changer.performChange(change);
                }
            }
            //remove NBAR from interfaces
            for (String name : ifsToRemoveNbar) {
                // Removal is requested only where NBAR is currently enabled, so names that never
                // had it produce no op.
                if (changer.getConfigModel().isInterfaceNbarEnabled(name)) {
                    ChangeOp change = OP_FACTORY.makeRemoveNbarInterfaceOp(name);
                    changer.performChange(change);
                }
            }
        }

        // Last cancellation point; after it, the model's update commands are replaced.
        if (canceled.get()) {
            return null;
        }

        LOGGER.info("About to Generate Commands");

        // clear all update commands
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().clearUpdateCommands());


        // run the changer

        LOGGER.info("Running Changer Commands");
        // The earlier clear means the stored commands are exactly what the changer produced in
        // this run, with none left over from before.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().
                withUpdateCommands(changer.getUpdateCommands()));

        LOGGER.debug("finished {}", () -> deviceModel.getDeviceInfoModel().getAddress());

        // Returns the same instance the task was built with, now carrying the new update commands
        // and any NetFlow flags set above.
        return deviceModel;

    }






}
