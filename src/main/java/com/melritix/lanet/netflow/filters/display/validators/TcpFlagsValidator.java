/*
 * Checks a flow record's TCP flags against a resolved flag filter. The constructor gathers the
 * filter's selected flags into a set once, and validate either compares the record's whole flag
 * value for AND or scans that set for any shared bit otherwise, returning the matchNoData flag
 * when the record has no flags.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.domain.TcpFlags;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.components.model.BooleanMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedTcpFlagsFilter;

import java.util.EnumSet;

public class TcpFlagsValidator implements Validator<NFValueObject> {

    private final ResolvedTcpFlagsFilter tcpFlagsFilter;
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final EnumSet<TcpFlags> matchingFlags = EnumSet.noneOf(TcpFlags.class);
    private final boolean matchNoData;

    public TcpFlagsValidator(ResolvedTcpFlagsFilter tcpFlagsFilter, boolean matchNoData) {
        ValidationUtils.checkNull(tcpFlagsFilter);
        this.tcpFlagsFilter = tcpFlagsFilter;
        // Walks every defined flag so validate need not ask the filter per flag on each record.
        for(TcpFlags tcpFlag : TcpFlags.values()) {
            if (this.tcpFlagsFilter.isFlagPresent(tcpFlag)) {
                matchingFlags.add(tcpFlag);
            }
        }
        this.matchNoData = matchNoData;
    }

    @Override
    public boolean validate(NFValueObject t) {
        ValidationUtils.checkNull(t);
        Short tcpFlagsValue = t.getTcpFlags();
        if(tcpFlagsValue != null) {
            if (tcpFlagsFilter.getMatchType().equals(BooleanMatchType.AND)) {
                // AND demands the record's flag value equal the filter's combined value, so a
                // record carrying an extra or missing flag fails.
                return tcpFlagsValue.shortValue() == tcpFlagsFilter.getTcpFlagsValue();
            }

            // Any match type other than AND passes on the first selected flag whose bit is also
            // set in the record; with no flags selected the loop never runs and the result is
            // false.
            for (TcpFlags tcpFlag : matchingFlags) {
                if ((tcpFlag.getShortValue() & tcpFlagsValue) > 0) {
                    return true;
                }
            }
            return false;
        }
        return matchNoData;
    }
}
