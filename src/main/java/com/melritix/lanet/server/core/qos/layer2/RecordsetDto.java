/*
 * Carries the outcome of a recordset request as exactly one of a Recordset or a Throwable, usable
 * both as a remote Result and as a node result.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.request.Result;

import net.jcip.annotations.Immutable;

@Immutable
public final class RecordsetDto implements Result, NodeResult {
    private final Recordset data;
    private final Throwable throwable;

    public RecordsetDto(Recordset data, Throwable throwable) {
        // These two checks enforce the either-or rule, so hasThrowable alone tells whether getData
        // is non-null: (data, null) gives hasThrowable false, and (null, ex) gives true.
        if (throwable != null && data != null) {
            throw new IllegalArgumentException("Both data and throwable cannot be non null");
        }
        if (data == null && throwable == null) {
            throw new IllegalArgumentException("Both data and throwable cannot be null");
        }
        this.data = data;
        this.throwable = throwable;
    }

    public Recordset getData() {
        return data;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean hasThrowable() {
        return this.throwable != null;
    }
}
