/*
 * Rule contract evaluated per class; it receives a ConfigModel together with one ClassModel and
 * reports through getResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

public interface ClassModelRule<E> extends AuditRule<E> {

    void evaluate(ConfigModel configModel, ClassModel classModel);
}
