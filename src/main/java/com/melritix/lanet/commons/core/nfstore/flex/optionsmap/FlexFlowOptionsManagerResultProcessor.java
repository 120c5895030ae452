package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowOptionsManagerResultProcessor {

	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * For each options result and each of its technology types, builds a mapper and registers it
	 * under that technology type.
	 */
	public void processResults(FlexFlowOptionsManager flexFlowOptionsManager, FlowOptionsQueryResults flowOptionsQueryResults) {
		ValidationUtils.checkNull(flexFlowOptionsManager);
		ValidationUtils.checkNull(flowOptionsQueryResults);

		for (FlowOptionsResult optionsResult : flowOptionsQueryResults.getFlowOptionsResults()) {
			InfoElementId keyInfoElementId = optionsResult.getFlowOptionsType().getKeyInfoElementId();

			for (String technologyType : (List<String>) optionsResult.getFlowOptionsType().getTechnologyTypeNames()) {
				// Reuse the values of an existing mapper when there is one.
				FlexFlowOptionsMapper mapper = flexFlowOptionsManager.getMapping(technologyType, keyInfoElementId);
				FlexFlowOptionsMapper newMapper;

				if (mapper != null) {
					// Keeps the old mapper's string mapping and info element id, but takes the new
					// options result.
					newMapper = new FlexFlowOptionsMapper<>(mapper, optionsResult);
				} else {
					newMapper = new FlexFlowOptionsMapper<>(keyInfoElementId, optionsResult);
				}

				if (newMapper.getOptionsMap() != null) {
					LOGGER.debug(() -> technologyType + ", " + keyInfoElementId + ", " + newMapper.getOptionsMap().size());
				}

				// This registers only for the current type, so each type keeps the mapper built
				// for it. The key is the mapper's own id, which for a reused mapper is the id it
				// was created with.
				flexFlowOptionsManager.addMapping(Collections.singletonList(technologyType), newMapper.getInfoElementId(), newMapper);

				optionsResult.getFlowOptionsType().getMustNotHaveFields();
				List<InfoElementId> additionalMappedDataFieldTypes = optionsResult.getFlowOptionsType().getAdditionalMappedDataFieldTypes();

				// Additional field types point at the same mapper instance.
				for (InfoElementId additionalMappedFieldType : additionalMappedDataFieldTypes) {
					flexFlowOptionsManager.addMapping(Collections.singletonList(technologyType), additionalMappedFieldType, newMapper);
				}
			}
		}
	}
}
