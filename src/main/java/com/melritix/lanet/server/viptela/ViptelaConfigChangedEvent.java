/*
 * Event carrying only its source, signalling that a configuration changed.
 */
package com.melritix.lanet.server.viptela;

import java.util.EventObject;

public class ViptelaConfigChangedEvent extends EventObject {

    public ViptelaConfigChangedEvent(Object source) {
        super(source);
    }
}
