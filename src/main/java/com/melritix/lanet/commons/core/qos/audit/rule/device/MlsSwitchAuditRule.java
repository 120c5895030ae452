/*
 * Flags a switch-style configuration with an MLS QoS section present, for the ConfigModel fixed at
 * construction. Any evaluate call on that model with a non-null getMlsQos sets the flag, and
 * getResult reports it.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.device;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.DeviceInfoRule;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

public class MlsSwitchAuditRule implements DeviceInfoRule<Boolean> {

	private final ConfigModel configModel;
	/**
	 * Once set to true it stays true. No call clears it.
	 */
	private boolean isQosOnSwitch;
	
	public MlsSwitchAuditRule(ConfigModel configModel) {
		this.configModel = configModel;
		this.isQosOnSwitch = false;
	}

	@Override
	public void evaluate(DeviceInfo deviceInfo, ConfigModel configModel) {
		if (this.configModel != configModel) {
			return;
		}
		
		// DeviceInfo is not consulted; only the presence of MLS QoS in the config decides the
		// outcome.
		if (configModel.getMlsQos() != null) {
			this.isQosOnSwitch = true;
		}
	}

	@Override
	public AuditRuleResult<Boolean> getResult() {
		// The flag serves both as the violation and as the data. The explanation is empty.
		AuditRuleResult<Boolean> result = new AuditRuleResult<Boolean>(isQosOnSwitch, isQosOnSwitch, "SWITCH REMARK", "Enabling QoS on switches will remark DSCP/COS values to zero by default unless trust is enabled.", "");
		return result;
	}
}
