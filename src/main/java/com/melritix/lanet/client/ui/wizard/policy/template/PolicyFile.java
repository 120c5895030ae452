/*
 * Holds one policy template candidate: its name, description, policy model, whether it can be
 * applied, the validation errors found and the config model that would result. All fields are
 * final and set once in the constructor, which rejects a null name or policy model, while the
 * other values may be null.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class PolicyFile
{
    private final String name;
    private final String description;
    private final PolicyModel policyModel;
    private final boolean canApply;
    private final Set<ValidationError> validationErrors;
    private final ConfigModel resultConfigModel;

    /**
     * Validation errors are passed through CollectionUtils.toImmutableSet, but a null set stays
     * null, so callers must tell null apart from an empty set.
     */
    public PolicyFile(String name, String description, PolicyModel policyModel, boolean canApply, Set<ValidationError> validationErrors, ConfigModel resultConfigModel)
    {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (policyModel == null) {
            throw new IllegalArgumentException("policyModel is null");
        }

        this.name = name;
        this.description = description;
        this.policyModel = policyModel;
        this.canApply = canApply;
        this.validationErrors = validationErrors != null ? CollectionUtils.toImmutableSet(validationErrors) : null;
        this.resultConfigModel = resultConfigModel;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public PolicyModel getPolicyModel()
    {
        return policyModel;
    }

    /**
     * Returned exactly as given to the constructor; nothing here derives it from the validation
     * errors.
     */
    public boolean isCanApply()
    {
        return canApply;
    }

    public Set<ValidationError> getValidationErrors()
    {
        return validationErrors;
    }

    public ConfigModel getResultConfigModel()
    {
        return resultConfigModel;
    }
}
