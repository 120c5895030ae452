/*
 * A change operation that deletes one named flow record config from a ConfigModel. The constructor
 * passes the config, and then its name, through checkNull and checkEmptyString before storing it,
 * so performChange can rely on having a name to look up. performChange returns a model either way:
 * the one it was given, or the one that removeFlowRecordConfig produces.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes the flow record config
 */
@Immutable
public class RemoveFlowRecordConfigOp implements ChangeOp {

	private final static Logger LOGGER = LogManager.getLogger();

	private final FlowRecordConfig flowRecordConfig;

	public RemoveFlowRecordConfigOp(final FlowRecordConfig flowRecordConfig) {
		checkNull(flowRecordConfig, "flow record config can't be null!");
		checkNull(flowRecordConfig.getName(), "flow record config name can't be null");
		checkEmptyString(flowRecordConfig.getName());
		this.flowRecordConfig = flowRecordConfig;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		// A name the model does not hold becomes a logged no-op: the incoming model is returned
		// without calling removeFlowRecordConfig.
		if (!model.hasFlowRecordConfig(flowRecordConfig.getName())) {
			LOGGER.error("could not find flow record config with name: " + flowRecordConfig.getName());
			return model;
		}
		return model.removeFlowRecordConfig(flowRecordConfig.getName());
	}

	@Override
	public String toString() {
		return "RemoveFlowRecordConfigOp[flowRecordConfig=" //
				+ flowRecordConfig + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveFlowRecordConfigOp)) {
			return false;
		}
		RemoveFlowRecordConfigOp op = (RemoveFlowRecordConfigOp) o;
		// Compares the whole FlowRecordConfig, not just its name, so two ops naming the same
		// config are equal only if FlowRecordConfig.equals says so.
		return Objects.equals(flowRecordConfig, op.flowRecordConfig);
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, which keeps the two consistent.
		return Objects.hashCode(flowRecordConfig);
	}
}
