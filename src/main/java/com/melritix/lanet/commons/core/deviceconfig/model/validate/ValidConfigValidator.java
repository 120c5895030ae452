package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import java.util.Collections;
import java.util.Set;

/**
 * Treats every model as valid and never reports errors. The returned error set is
 * Collections.emptySet(), which is immutable.
 */
public class ValidConfigValidator implements ConfigValidator
{

    @Override
    public boolean isValidConfig( ConfigModel model )
    {
        return true;
    }

    @Override
    public AnnotatedBoolean< InvalidConfigException > checkValidConfig( ConfigModel model )
    {
        return AnnotatedBoolean.getTrue();
    }

    @Override
    public Set< ValidationError > getValidationErrors( ConfigModel model )
    {
        return Collections.emptySet();
    }

}
