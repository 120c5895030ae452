/*
 * Serializable bean that carries a single UUID id, passed through ValidationUtils.checkNull before
 * being stored and never changed afterwards.
 */
package com.melritix.lanet.commons.remote.netflow.dto;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.UUID;

public class CommandExecutionBean implements Serializable {
    private final UUID id;

    public CommandExecutionBean(final UUID id) {
        ValidationUtils.checkNull(id);
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
