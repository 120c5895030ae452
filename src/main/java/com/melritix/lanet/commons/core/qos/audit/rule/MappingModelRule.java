/*
 * Rule contract evaluated once per MappingModel together with a ConfigModel; the outcome is read
 * back through getResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;

public interface MappingModelRule<E> extends AuditRule<E> {

    void evaluate(ConfigModel configModel, MappingModel mappingModel);
}
