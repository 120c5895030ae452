/*
 * Rule contract evaluated with a DeviceInfo and a ConfigModel; the outcome is read back through
 * getResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

public interface DeviceInfoRule<E> extends AuditRule<E> {

    void evaluate(DeviceInfo deviceInfo, ConfigModel configModel);
}
