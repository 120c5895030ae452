/*
 * Stores a source object and an NFSystemCommands type, each passed through
 * ValidationUtils.checkNull in the constructor. Other requests here either extend this class or
 * wrap a private instance and delegate getType and getSource to it.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

public class NFSystemRequestImpl implements NFSystemRequest {
    private final NFSystemCommands type;
    private final Object source;

    public NFSystemRequestImpl(Object source, NFSystemCommands type) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        this.source = source;
        this.type = type;
    }

    @Override public NFSystemCommands getType() {
        return this.type;
    }

    @Override public Object getSource() {
        return this.source;
    }
}
