/*
 * Immutable pairing of status text with the source that produced it; both are null-checked. An
 * empty message is used to clear the status field.
 */
package com.melritix.lanet.client.ui.status;

import com.melritix.commons.util.ValidationUtils;

public class StatusMessageEvent {

    private final StatusMessageSource source;
    private final String message;

    public StatusMessageEvent(StatusMessageSource source, String message) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(message);
        this.source = source;
        this.message = message;
    }

    public StatusMessageSource getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }

}
