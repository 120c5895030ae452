/*
 * Holds the state of a wizard that applies a policy template to a device configuration model, and
 * derives the wizard's results. Three TemplateApplier instances share the config model, service
 * port and template. One applies the template alone, one applies it with a fixed test shaping to
 * probe whether shaping is possible, and one applies it with the shaping the user chose. Each
 * setter forwards its value to the appliers that use it. The result getters read from the shaping
 * applier when a user shaping is set and applied, fall back to the plain applier, and throw when
 * neither succeeded.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TemplateWizardModel {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String POLICY_FILE_EXTENSION = "qos-policy";
	private static final String POLICY_FILE_SUFFIX = "." + POLICY_FILE_EXTENSION;

	/**
	 * Average shaping at 100 percent, used only by the test applier, so isShapingSupported can
	 * report whether the selected template takes shaping at all before the user picks one.
	 */
	private static final Shaping TEST_SHAPING = new Shaping(Shaping.Type.AVERAGE, 100L, Shaping.RateUnit.PERCENT, null, null, null, null, null);

	private final DeviceSerial serial;
	private final ClientServices services;
	private final List<String> selectedInterfaceNames;
	private final boolean nbarCapable;

	private ConfigModel configModel;
	private InterfaceServicePort servicePort;
	private boolean monitorUsingNbar;
	private boolean templateFilesLoaded;
	private PolicyFile selectedTemplateFile;
	private PolicyModel selectedTemplate;
	private Shaping shaping;
	private boolean savedChanges;

	private final TemplateApplier simpleApplier;
	private final TemplateApplier testShapingApplier;
	private final TemplateApplier shapingApplier;

	public TemplateWizardModel(DeviceSerial serial, ClientServices services, List<String> selectedInterfaceNames, boolean nbarCapable, ConfigModel configModel) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (services == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (selectedInterfaceNames == null) {
			throw new IllegalArgumentException("selectedInterfaceNames is null");
		}
		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		}
		this.serial = serial;
		this.services = services;
		this.selectedInterfaceNames = CollectionUtils.toImmutableList(selectedInterfaceNames);
		this.nbarCapable = nbarCapable;
		// NBAR monitoring starts on exactly when the device is NBAR capable; setMonitorUsingNbar
		// can later change it without rechecking capability.
		this.monitorUsingNbar = nbarCapable;
		this.configModel = configModel;

		this.simpleApplier = new TemplateApplier(configModel, false, true);
		this.testShapingApplier = new TemplateApplier(configModel, false, false);
		// The test applier receives its shaping once, here; afterwards only the config model,
		// service port and template are forwarded to it.
		this.testShapingApplier.setShaping(TEST_SHAPING);
		this.shapingApplier = new TemplateApplier(configModel, false, true);
	}

	public DeviceSerial getSerial() {
		return this.serial;
	}

	public List<String> getSelectedInterfaceNames() {
		return this.selectedInterfaceNames;
	}

	public ConfigModel getConfigModel() {
		return this.configModel;
	}

	public void setConfigModel(ConfigModel configModel) {
		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		}
		// The current service port must also exist on the incoming model, so the appliers never
		// refer to a port the model lacks; on failure no field changes.
		if (this.servicePort != null && !configModel.hasServicePort(this.servicePort)) {
			throw new IllegalArgumentException("no such service port on config model: " + this.servicePort);
		}

		// Appliers are updated only when the model differs by equals, so setting an equal model
		// again leaves them untouched.
		if (!Objects.equals(this.configModel, configModel)) {
			this.configModel = configModel;
			this.simpleApplier.setConfigModel(configModel);
			this.testShapingApplier.setConfigModel(configModel);
			this.shapingApplier.setConfigModel(configModel);
		}
	}

	public InterfaceServicePort getServicePort() {
		return this.servicePort;
	}

	public void setServicePort(InterfaceServicePort servicePort) {
		// A null port is accepted and clears the selection; a non-null port must exist on the
		// current model and belong to an interface selected for management.
		if (servicePort != null && !this.configModel.hasServicePort(servicePort)) {
			throw new IllegalArgumentException("no such service port on config model: " + servicePort);
		}
		if (servicePort != null && !this.selectedInterfaceNames.contains(servicePort.getName())) {
			throw new IllegalArgumentException("interface is not selected for management: " + servicePort.getName());
		}
		if (!Objects.equals(this.servicePort, servicePort)) {
			this.servicePort = servicePort;
			this.simpleApplier.setServicePort(servicePort);
			this.testShapingApplier.setServicePort(servicePort);
			this.shapingApplier.setServicePort(servicePort);
		}
	}

	public boolean isNbarSupported() {
		return this.nbarCapable;
	}

	public boolean isMonitorUsingNbar() {
		return this.monitorUsingNbar;
	}

	public void setMonitorUsingNbar(boolean monitorUsingNbar) {
		this.monitorUsingNbar = monitorUsingNbar;
	}

	public boolean isTemplateFilesLoaded() {
		return this.templateFilesLoaded;
	}

	public void setTemplateFilesLoaded(boolean templateFilesLoaded) {
		this.templateFilesLoaded = templateFilesLoaded;
	}

	public PolicyFile getSelectedTemplateFile() {
		return this.selectedTemplateFile;
	}

	public void setSelectedTemplateFile(PolicyFile selectedTemplateFile) {
		// The base policy name is the file name without the .qos-policy suffix: "voice.qos-policy"
		// (16 chars) loses its last 11 chars and becomes "voice". A name without the suffix passes
		// through whole, a null file passes null, and the test applier gets no base name.
		this.selectedTemplateFile = selectedTemplateFile;
		String name = null;
		if (selectedTemplateFile != null) {
			name = selectedTemplateFile.getName();
			if (StringUtils.endsWithIgnoreCase(name, POLICY_FILE_SUFFIX)) {
				name = name.substring(0, name.length() - POLICY_FILE_SUFFIX.length());
			}
		}
		this.simpleApplier.setBasePolicyName(name);
		this.shapingApplier.setBasePolicyName(name);
	}

	/**
	 * Overrides the name derived in setSelectedTemplateFile, for the simple and shaping appliers
	 * only; the selected file is not changed.
	 */
	public void setBasePolicyName(String basePolicyName) {
		this.simpleApplier.setBasePolicyName(basePolicyName);
		this.shapingApplier.setBasePolicyName(basePolicyName);
	}

	public PolicyModel getSelectedTemplate() {
		return this.selectedTemplate;
	}

	public void setSelectedTemplate(PolicyModel selectedTemplate) {
		this.selectedTemplate = selectedTemplate;
		// All three appliers take the template, so the plain result and the shaping probe are both
		// recomputed against it.
		this.simpleApplier.setPolicyModel(selectedTemplate);
		this.testShapingApplier.setPolicyModel(selectedTemplate);
		this.shapingApplier.setPolicyModel(selectedTemplate);
	}

	public Shaping getShaping() {
		return this.shaping;
	}

	public void setShaping(Shaping shaping) {
		this.shaping = shaping;
		// Only the shaping applier takes the user's shaping; a null shaping makes
		// isSelectedTemplateWithShapingSuccessful false, so results fall back to the simple
		// applier.
		this.shapingApplier.setShaping(shaping);
	}

	public boolean isSelectedTemplateSuccessful() {
		return this.simpleApplier.isApplied();
	}

	public boolean isShapingSupported() {
		return this.testShapingApplier.isApplied();
	}

	public boolean isSelectedTemplateWithShapingSuccessful() {
		// Both a chosen shaping and a successful apply are needed; with shaping null this is false
		// whatever the applier reports.
		return this.shaping != null && this.shapingApplier.isApplied();
	}

	public List<UpdateCommand> getUpdateCommands() {
		// The shaping result wins over the plain one; when neither applier succeeded an
		// IllegalStateException is thrown, so callers check isSelectedTemplateSuccessful first.
		if (isSelectedTemplateWithShapingSuccessful()) {
			return this.shapingApplier.getUpdateCommands();
		}
		if (isSelectedTemplateSuccessful()) {
			return this.simpleApplier.getUpdateCommands();
		}
		throw new IllegalStateException("can't get update commands");
	}

	public ConfigModel getUpdatedModel() {
		// Same order of preference as getUpdateCommands, so with unchanged state the model,
		// policy, commands and conflict resolutions all come from the same applier.
		if (isSelectedTemplateWithShapingSuccessful()) {
			return this.shapingApplier.getResultConfigModel();
		}
		if (isSelectedTemplateSuccessful()) {
			return this.simpleApplier.getResultConfigModel();
		}
		throw new IllegalStateException("can't get update commands");
	}

	public PolicyModel getPolicy() {
		// Follows the same shaping-then-plain order and throws when neither applier succeeded.
		if (isSelectedTemplateWithShapingSuccessful()) {
			return this.shapingApplier.getResultPolicyModel();
		}
		if (isSelectedTemplateSuccessful()) {
			return this.simpleApplier.getResultPolicyModel();
		}
		throw new IllegalStateException("can't get policy");
	}

	public List<PolicyConflictResolution> getConflictResolutions() {
		// Follows the same shaping-then-plain order and throws when neither applier succeeded.
		if (isSelectedTemplateWithShapingSuccessful()) {
			return this.shapingApplier.getConflictResolutions();
		}
		if (isSelectedTemplateSuccessful()) {
			return this.simpleApplier.getConflictResolutions();
		}
		throw new IllegalStateException("can't get conflict resolutions");
	}

	public boolean isSavedChanges() {
		return this.savedChanges;
	}

	public void setSavedChanges(boolean savedChanges) {
		this.savedChanges = savedChanges;
	}

}
