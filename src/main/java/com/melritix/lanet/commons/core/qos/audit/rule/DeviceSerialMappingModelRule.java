/*
 * Rule contract evaluated with a DeviceSerial, a ConfigModel and one MappingModel; the outcome is
 * read back through getResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;

public interface DeviceSerialMappingModelRule<E> extends AuditRule<E> {

	void evaluate(DeviceSerial deviceSerial, ConfigModel configModel, MappingModel mappingModel);

}
