package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * An event reporting that producing netflow data failed, with the error that ended it.
 */
public class NFErrorEvent {

    private final Object source;
    private final Throwable error;

    public NFErrorEvent(String source, Throwable error) {
        checkNull(source);
        checkNull(error);

        this.source = source;
        this.error = error;
    }

    public Object getSource() {
        return source;
    }

    public Throwable getError() {
        return error;
    }
}
