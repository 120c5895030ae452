/*
 * Base contract the rule interfaces here extend: each rule exposes its outcome as an
 * AuditRuleResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

public interface AuditRule<E> {

    AuditRuleResult<E> getResult();
}
