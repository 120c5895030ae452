/*
 * Carries one HistoricalDeviceInfoStateChangeResult to listeners. The constructor rejects null, so
 * getStateChangeResult never returns null, and equality and hashing delegate to the wrapped
 * result.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An HistoricalDeviceInfo change event.
 *
 *
 * <b>This is an immutable class.</b>
 *
 */
@Immutable
public class HistoricalDeviceInfoStateChangedEvent implements Serializable {
    private final HistoricalDeviceInfoStateChangeResult stateChangeResult;

    public HistoricalDeviceInfoStateChangedEvent(HistoricalDeviceInfoStateChangeResult stateChangeResult) {
        // Checking before assignment means no event can exist without a result, so listeners can
        // read it without a null check.
        ValidationUtils.checkNull(stateChangeResult);
        this.stateChangeResult = stateChangeResult;
    }

    public HistoricalDeviceInfoStateChangeResult getStateChangeResult() {
        return this.stateChangeResult;
    }

    @Override
    public int hashCode() {
        // Depends only on the wrapped result, matching equals.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.stateChangeResult);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // There is no identity shortcut; two distinct events that wrap equal results compare
        // equal.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HistoricalDeviceInfoStateChangedEvent other = (HistoricalDeviceInfoStateChangedEvent) obj;
        if (!Objects.equals(this.stateChangeResult, other.stateChangeResult)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
               + "stateChangeResult=" + getStateChangeResult()
               + "]";
    }

}
