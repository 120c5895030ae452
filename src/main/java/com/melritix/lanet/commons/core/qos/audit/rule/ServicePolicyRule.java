/*
 * Rule contract evaluated per service policy that is bound to an interface service port, given
 * together with a ConfigModel; the outcome is read back through getResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;

public interface ServicePolicyRule<E> extends AuditRule<E> {

    void evaluate(ConfigModel configModel, ServicePolicy<InterfaceServicePort> servicePolicy);

}
