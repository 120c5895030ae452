package com.melritix.lanet.commons.core.netflow.fnf.templates;

import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * The FnfTemplateConfigResult class holds the result of an FNF configuration together with a collection
 * of invalid configuration changes for later display for corrective actions.
 */
public class FnfTemplateConfigResult implements Serializable {

    /**
     * The result flag is fixed at construction. Only the exception list can grow afterwards.
     */
    private boolean fnfConfigurationResult;
    private List<InvalidChangeException> changeExceptions;

    public FnfTemplateConfigResult(boolean fnfConfiguration)
    {
        this.fnfConfigurationResult = fnfConfiguration;
        // The list starts empty, so hasChangeExceptions is false until the first add.
        changeExceptions = new ArrayList<>();
    }

    public boolean isFnfConfigurationResult() {
        return fnfConfigurationResult;
    }

    public void addInvalidChangeException(InvalidChangeException ice)
    {
        changeExceptions.add(ice);
    }

    public boolean hasChangeExceptions()
    {
        return changeExceptions.size() > 0;
    }

    public List<InvalidChangeException> getChangeExceptions() {
        // This returns the live list, so changes made by a caller show up in this result.
        return changeExceptions;
    }
}
