package com.melritix.lanet.client.ui.wizard.policy.template;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.StructuralChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@code TemplateApplier} applies a policy template to a configuration model.
 * <p>
 * If no shaping is set, the template policy is added as-is to the config model. Otherwise it is added as a child
 * policy, nested in the class-default mapping of a parent policy that carries the shaping.
 * <p>
 * If a service port is set, the resulting policy is attached to it. The update commands required to apply the
 * changes are generated, together with the conflict resolutions if requested.
 */
public class TemplateApplier {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

	/**
	 * Fixed at construction; when false, the resolution list is never built and its getter returns
	 * null.
	 */
	private final boolean generateConflictResolutions;
	private final boolean generateValidationErrors;

	private ConfigModel configModel;
	private InterfaceServicePort servicePort;
	private String basePolicyName;
	private PolicyModel policyModel;
	private Shaping shaping;

	private boolean configModelValidated;
	private boolean configModelValid;

	private boolean upToDate;

	private boolean applied;
	private ConfigModel resultConfigModel;
	private PolicyModel resultPolicyModel;
	private Set<ValidationError> validationErrors;
	private List<PolicyConflictResolution> conflictResolutions;
	private List<UpdateCommand> updateCommands;

	/**
	 * Constructs a policy template applier.
	 * 
	 * @param configModel The configuration model
	 * @param generateValidationErrors {@code true} to have validation errors generated
	 * @param generateConflictResolutions {@code true} to have the conflict resolutions generated
	 */
	public TemplateApplier(ConfigModel configModel, boolean generateValidationErrors, boolean generateConflictResolutions) {

		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		}

		this.configModel = configModel;
		this.generateValidationErrors = generateValidationErrors;
		this.generateConflictResolutions = generateConflictResolutions;
	}

	/**
	 * Returns the configuration model.
	 * 
	 * @return The configuration model
	 */
	public ConfigModel getConfigModel() {
		return configModel;
	}

	/**
	 * Sets the configuration model.
	 * 
	 * @param configModel The configuration model
	 */
	public void setConfigModel(ConfigModel configModel) {

		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		}

		// The current service port must also exist on the new model, so a port set earlier stays
		// valid.
		if ((servicePort != null) && !configModel.hasServicePort(servicePort)) {
			throw new IllegalArgumentException("no such service port on config model: " + servicePort);
		}

		if (!Objects.equals(this.configModel, configModel)) {
			this.configModel = configModel;

			// A new model has to pass validation again before the next update.
			configModelValidated = false;
			upToDate = false;
		}
	}

	/**
	 * Returns the service port to be used for the resulting policy.
	 * 
	 * @return Value or {@code null}
	 */
	public ServicePort getServicePort() {
		return servicePort;
	}

	/**
	 * Sets the service port to be used for the resulting policy.
	 * Require: {@code servicePort} exists on the configuration model
	 * Ensure: {@code servicePort.equals(getServicePort())}
	 * 
	 * @param servicePort Service port or {@code null}
	 */
	public void setServicePort(InterfaceServicePort servicePort) {

		// Checked against the current config model; set the config model first when both change.
		if ((servicePort != null) && !configModel.hasServicePort(servicePort)) {
			throw new IllegalArgumentException("no such service port on config model: " + servicePort);
		}

		if (!Objects.equals(this.servicePort, servicePort)) {
			this.servicePort = servicePort;

			upToDate = false;
		}
	}

	/**
	 * Returns the policy model to be used as template.
	 * 
	 * @return A policy model
	 */
	public PolicyModel getPolicyModel() {
		return policyModel;
	}

	/**
	 * Sets the {@link #getPolicyModel policy model} to be used as template.
	 * 
	 * @param policyModel A policy model
	 */
	public void setPolicyModel(PolicyModel policyModel) {

		if (!Objects.equals(this.policyModel, policyModel)) {
			this.policyModel = policyModel;

			upToDate = false;
		}
	}

	/**
	 * Returns the base name used to generate the resulting policy names.
	 * 
	 * @return The base policy name or {@code null}
	 */
	public String getBasePolicyName() {
		return basePolicyName;
	}

	/**
	 * Sets the base name used to generate the resulting policy names.
	 * 
	 * @param basePolicyName The base policy name or {@code null}
	 */
	public void setBasePolicyName(String basePolicyName) {
		if (!Objects.equals(this.basePolicyName, basePolicyName)) {
			this.basePolicyName = basePolicyName;

			upToDate = false;
		}
	}

	/**
	 * Returns the shaping value for the resulting policy.
	 * 
	 * @return Shaping value or {@code null}
	 */
	public Shaping getShaping() {
		return shaping;
	}

	/**
	 * Sets the shaping value for the resulting policy.
	 * 
	 * @param shaping Shaping value or {@code null}
	 */
	public void setShaping(Shaping shaping) {
		if (!Objects.equals(this.shaping, shaping)) {
			this.shaping = shaping;

			upToDate = false;
		}
	}

	/**
	 * Recomputes the result lazily and caches it. Each setter clears upToDate only when its value
	 * actually changes, so repeated getter calls reuse one computation. A failure is cached too:
	 * applied stays false until a setter changes an input.
	 */
	private void update() {
		if (upToDate) {
			return;
		}

		// Cleared up front so that it stays null if this pass fails before the result is set.
		resultConfigModel = null;

		Set<ValidationError> validationErrors = null;

		try {
			if (!configModelValidated) {
				// The config model is not validated; any config model is accepted
				configModelValid = true;
				configModelValidated = true;
			}

			if (!configModelValid) {
				throw new CantApplyException("config model is not valid");
			}

			if (policyModel == null) {
				throw new CantApplyException("policy model is not set");
			}

			ConfigModel newConfigModel;

			ConfigModel configModel = this.configModel;
			PolicyModel policyModel = this.policyModel;
			ImmutableListBuilder<PolicyConflictResolution> resolutions = (generateConflictResolutions ? new ImmutableListBuilder<>() : null);

			final String resultPolicyName;

			// Get used policy names from both the config model and the template
			Set<String> usedPolicyNames = CollectionUtils.setUnion(configModel.getPolicyNames(), policyModel.getPolicyNames());

			// Basic template without any shaping, we add the new policy only
			if (shaping == null) {
				// Generate policy name with base name, service port name and direction
				resultPolicyName = generatePolicyName(basePolicyName, servicePort, usedPolicyNames);

				policyModel = policyModel.setPolicyName(resultPolicyName);
				newConfigModel = ConfigModelUtils.addPolicyToConfigModel(configModel, policyModel, resolutions);
			} else {
				// Generate parent and child policy name with base name, service port name and direction
				ImmutablePair<String, String> policyNames = generateParentChildPolicyNames(basePolicyName, servicePort, usedPolicyNames);
				resultPolicyName = policyNames.getFirst();
				String childPolicyName = policyNames.getSecond();
				// From here on the local policyModel holds the renamed template; the field keeps
				// the one passed to setPolicyModel.
				policyModel = policyModel.setPolicyName(childPolicyName);

				// 1. Add child policy
				configModel = ConfigModelUtils.addPolicyToConfigModel(configModel, policyModel, resolutions);

				// 2. Add parent policy
				Policy parentPolicy = new Policy(resultPolicyName, "");
				// Add "class-default"
				Mapping defaultMapping = new Mapping(resultPolicyName, "class-default");

				// If a parent policy with same name is already present in the config model, replace it.
				if (configModel.hasPolicy(resultPolicyName)) {
					// An existing policy with the parent name is reset and emptied of its mappings
					// so that the class-default mapping added in step 3 does not sit beside old
					// ones.
					ChangeValidator validator = new StructuralChangeValidator();
					ChangeTransformer transformer = new CascadingTransformer();
					ConfigChanger changer = new SimpleConfigChanger(new ConfigChangeKit(transformer, null, validator, null, null, null), configModel);
					// Reset parent policy
					changer.performChange(OP_FACTORY.makeReplacePolicyOp(parentPolicy));

					// Remove mappings
					for (Mapping mapping : configModel.getMappingsForPolicy(resultPolicyName)) {
						changer.performChange(OP_FACTORY.makeRemoveMappingOp(mapping));
					}

					configModel = changer.getConfigModel();
				} else {
					// No parent policy with same name, just add a new one
					configModel = configModel.addPolicy(parentPolicy);
				}

				// 3. Add class-default
				configModel = configModel.addMapping(defaultMapping);

				// 4. Nest child policy in class-default
				Nesting nesting = new Nesting(defaultMapping, childPolicyName);
				configModel = configModel.addNesting(nesting);

				// 5. Set shaping
				configModel = configModel.setShaping(defaultMapping, shaping);

				newConfigModel = configModel;
			}

			// Apply the policy if a service port is set
			if (servicePort != null) {
				// Any policy already attached to the port is removed first, so the port ends up
				// with only the new policy.
				if (newConfigModel.hasServicePolicyForServicePort(servicePort)) {
					// A policy is already explicitly active on this service port, remove it
					newConfigModel = newConfigModel.removeServicePolicy(servicePort);
				}
				newConfigModel = newConfigModel.addServicePolicy(new ServicePolicy(servicePort, resultPolicyName));
			}

			resultConfigModel = newConfigModel;

			// Diff against the field, not the local, which now holds intermediate models; the
			// commands must cover every step from the original model, including the added child
			// policy.
			updateCommands = ConfigUtils.getUpdateGenerator().getUpdateCommands(this.configModel, newConfigModel);

			resultPolicyModel = resultConfigModel.getPolicyModel(resultPolicyName);
			conflictResolutions = (resolutions != null ? resolutions.freeze() : null);

			applied = true;
		} catch (InvalidConfigException e) {
			applied = false;
			updateCommands = null;
			resultPolicyModel = null;
			conflictResolutions = null;

			this.validationErrors = validationErrors;
		} catch (IncompatibleConfigException e) {
			applied = false;
			updateCommands = null;
			resultPolicyModel = null;
			conflictResolutions = null;
		} catch (CantApplyException e) {
			applied = false;
			updateCommands = null;
			resultPolicyModel = null;
			conflictResolutions = null;
		} catch (Exception e) {
			// Only unexpected exceptions are logged; invalid, incompatible or unusable input just
			// leaves applied false.
			LOGGER.warn("failed to apply policy", e);

			applied = false;
			updateCommands = null;
			resultPolicyModel = null;
			conflictResolutions = null;
		}

		this.validationErrors = validationErrors;
		upToDate = true;
	}

	/**
	 * Returns whether the policy template was applied.
	 * 
	 * @return {@code true} if so; {@code false} if not
	 */
	public boolean isApplied() {
		update();
		return applied;
	}

	/**
	 * Returns the result policy model.
	 * Require: {@link #isApplied()}
	 * 
	 * @return A policy model
	 */
	public PolicyModel getResultPolicyModel() {
		update();
		if (!applied) {
			throw new IllegalStateException("not applied");
		}
		return resultPolicyModel;
	}

	/**
	 * Returns the result config model that contains the updated policy.
	 * 
	 * @return A config model, possibly {@code null} if {@code false == isApplied()}
	 */
	public ConfigModel getResultConfigModel() {
		update();
		return resultConfigModel;
	}

	/**
	 * Returns the conflict resolutions produced when applying the template.
	 * Require: {@link #isApplied()}
	 * 
	 * @return A list of conflict resolutions, possibly empty and {@code null} if the {@code generateConflictResolutions} parameter of the constructor was
	 *         {@code false}
	 */
	public List<PolicyConflictResolution> getConflictResolutions() {
		update();
		if (!applied) {
			throw new IllegalStateException("not applied");
		}
		return conflictResolutions;
	}

	/**
	 * Returns the validation errors produced when applying the template.
	 * 
	 * @return A set of validation errors or {@code null}
	 */
	public Set<ValidationError> getValidationErrors() {
		update();
		return validationErrors;
	}

	/**
	 * Returns the update commands produced when applying the template.
	 * Require: {@link #isApplied()}
	 * 
	 * @return A list of update commands
	 */
	public List<UpdateCommand> getUpdateCommands() {
		update();
		if (!applied) {
			throw new IllegalStateException("not applied");
		}
		return updateCommands;
	}

	/**
	 * Generate a policy name from a base name and a service port that is not in a
	 * list of already used names by appending an increasing number at the end if needed.
	 * 
	 * @param baseName         The base name
	 * @param servicePort      The service port or {@code null}
	 * @param usedPolicyNames  The already used policy names
	 * @return A policy name
	 */
	private static String generatePolicyName(String baseName, InterfaceServicePort servicePort, Set<String> usedPolicyNames) {

		if (usedPolicyNames == null) {
			throw new IllegalArgumentException("usedPolicyNames is null");
		}

		String name = ((baseName != null) && !baseName.isEmpty() ? baseName : "Untitled");

		// Replace all illegal characters by an underscore
		name = replaceIllegalPolicyNameChars(name);

		// Make name smaller
		name = name.substring(0, Math.min(24, name.length()));

		if (servicePort != null) {
			String interfaceName = makeShortInterfaceName(servicePort.getName());
			String interfaceDirection = (servicePort.getInterfaceDirection().equals(InterfaceDirection.INPUT) ? "In" : "Out");

			name = String.format("%s_%s_%s", name, interfaceName, interfaceDirection);
		}

		if (!usedPolicyNames.contains(name)) {
			return name;
		}

		// Tries the suffixes 0 to 98, then falls back to a purely numeric name.
		for (int i = 0; i < 99; ++i) {
			String numberedName = String.format("%s_%s", name, i);

			if (!usedPolicyNames.contains(numberedName)) {
				return numberedName;
			}
		}

		// Something is wrong if we tried 100 different names and none worked!
		return generatePolicyName(usedPolicyNames);
	}

	/**
	 * Generate a parent and a child policy names from a base name and a
	 * service port that are not in a list of already used names by appending an
	 * increasing number at the end if needed.
	 * 
	 * @param baseName         The base name
	 * @param servicePort      The service port or {@code null}
	 * @param usedPolicyNames  The already used policy names
	 * @return The parent and the child policy names
	 */
	private static ImmutablePair<String, String> generateParentChildPolicyNames(String baseName, InterfaceServicePort servicePort, Set<String> usedPolicyNames) {

		if (usedPolicyNames == null) {
			throw new IllegalArgumentException("usedPolicyNames is null");
		}

		String prefix = ((baseName != null) && !baseName.isEmpty() ? baseName : "Untitled");

		// Replace all illegal characters by an underscore
		prefix = replaceIllegalPolicyNameChars(prefix);

		// Make name smaller
		prefix = prefix.substring(0, Math.min(24, prefix.length()));

		if (servicePort != null) {
			String interfaceName = makeShortInterfaceName(servicePort.getName());
			String interfaceDirection = (servicePort.getInterfaceDirection().equals(InterfaceDirection.INPUT) ? "In" : "Out");

			prefix = String.format("%s_%s_%s", prefix, interfaceName, interfaceDirection);
		}
		// Example: prefix "Base" gives "Base_pa" and "Base_ch".
		String parent = prefix + "_pa";
		String child = prefix + "_ch";

		if (!usedPolicyNames.contains(parent) && !usedPolicyNames.contains(child)) {
			return ImmutablePair.makePair(parent, child);
		}

		for (int i = 0; i < 99; ++i) {

			String numberedParent = String.format("%s_%s", parent, i);
			String numberedChild = String.format("%s_%s", child, i);

			// Parent and child always share the same number, e.g. "Base_pa_3" with "Base_ch_3",
			// and a number is used only if both names are free.
			if (!usedPolicyNames.contains(numberedParent) && !usedPolicyNames.contains(numberedChild)) {
				return ImmutablePair.makePair(numberedParent, numberedChild);
			}
		}

		// Something is wrong if we tried 100 different names and none worked!
		parent = generatePolicyName(usedPolicyNames);
		child = generatePolicyName(CollectionUtils.immutableAdd(usedPolicyNames, parent));

		return ImmutablePair.makePair(parent, child);
	}

	/**
	 * Generate a numeric policy name, starting from 1, that is not in a
	 * list of already used names.
	 * 
	 * @param usedPolicyNames  The already used policy names
	 * @return A policy name
	 */
	private static String generatePolicyName(Set<String> usedPolicyNames) {

		if (usedPolicyNames == null) {
			throw new IllegalArgumentException("usedPolicyNames is null");
		}

		int nameId = 1;

		// Ends because the set is finite; returns the lowest unused number from 1 upward, e.g. "3"
		// when "1" and "2" are taken.
		while (true) {

			String name = String.valueOf(nameId);

			if (!usedPolicyNames.contains(name)) {
				return name;
			}

			++nameId;
		}
	}

	/**
	 * Replaces the characters in a policy name that are not in the range [#x21, #x7E] by an underscore and returns the result.
	 * 
	 * @param policyName
	 *            A policy name
	 * @return A modified name
	 */
	private static String replaceIllegalPolicyNameChars(String policyName) {

		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}

		StringBuilder buf = new StringBuilder(policyName.length());

		for (int index = 0; index < policyName.length(); ++index) {

			char c = policyName.charAt(index);

			// Keeps only '!' to '~' (0x21 to 0x7E); space, control and non-ASCII characters each
			// become one underscore, so the length is unchanged.
			if ((c >= '!') && (c <= '~')) {
				buf.append(c);
			} else {
				buf.append('_');
			}
		}

		return buf.toString();
	}

	/**
	 * Converts the interface name to a shorter representation as follows: The first two characters (ie., the interface type) are upper-cased, and the first three digits of the name are appended.
	 * <p>
	 * If the name has only two characters or less, it is returned upper-cased.
	 * 
	 * @param interfaceName The interface name to convert
	 * @return A converted name
	 */
	private static String makeShortInterfaceName(String interfaceName) {

		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}

		// Names of length 0 to 2 have no digits to collect and are returned upper-cased whole.
		if (interfaceName.length() <= 2) {
			return interfaceName.toUpperCase();
		}

		StringBuilder buf = new StringBuilder();

		String prefix = interfaceName.substring(0, 2);
		String suffix = interfaceName.substring(2);

		buf.append(prefix.toUpperCase());

		int digitCount = 0;

		// Scans from index 0, so digits inside the first two characters count too. Example:
		// "FastEthernet0/1" gives "FA" + "01" = "FA01"; "GigabitEthernet0/0/1" gives "GI001".
		for (int index = 0; (index < interfaceName.length()) && (digitCount < 3); ++index) {

			char c = interfaceName.charAt(index);

			if (Character.isDigit(c)) {
				buf.append(c);
				++digitCount;
			}
		}

		return buf.toString();
	}

	/**
	 * Raised for inputs that make the template unusable (no policy model, invalid config model);
	 * caught in update and turned into applied == false.
	 */
	private static class CantApplyException extends Exception {

		public CantApplyException(String message) {
			super(message);
		}
	}

}
