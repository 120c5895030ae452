/*
 * Two-step contract: start produces site stages for a time window, and commit accepts adjusted
 * ones.
 */
package com.melritix.lanet.commons.core.pfr;

public interface IwanSemanticsService {
    IwanSemanticsReturnValueWrapper startIwanSemanticsProcess(long startTime, long endTime);

    boolean commitIwanSemantics(IwanSemanticsReturnValueWrapper adjustedValues);
}
