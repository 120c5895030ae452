/*
 * Carries two long timestamps and a boolean flag with a source and command type. The source and
 * type sit in an NFSystemRequestImpl, and getSource and getType delegate to it. None of the three
 * extra values is checked, so any long, including zero or a negative number, is accepted.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

public class NFSystemRefreshRequest implements NFSystemRequest {

    private final NFSystemRequestImpl request;
    private final long timestampId;
    private final long queryTimestamp;
    private final boolean isCurrentTimestamp;

    public NFSystemRefreshRequest(Object source, NFSystemCommands type, long currentTime, long queryTimestamp, boolean isCurrentTimestamp) {
        // The currentTime parameter is stored as timestampId and read back through getTimestampId.
        // It is kept apart from queryTimestamp.
        this.timestampId = currentTime;
        this.request = new NFSystemRequestImpl(source, type);
        this.queryTimestamp = queryTimestamp;
        this.isCurrentTimestamp = isCurrentTimestamp;
    }

    @Override public Object getSource() {
        return this.request.getSource();
    }

    @Override public NFSystemCommands getType() {
        return this.request.getType();
    }

    public long getTimestampId() {
        return timestampId;
    }

    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    public boolean isCurrentTimestamp() {
        return isCurrentTimestamp;
    }
}
