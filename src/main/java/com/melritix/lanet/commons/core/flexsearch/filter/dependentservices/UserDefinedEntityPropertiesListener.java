/*
 * Turns user-defined entity property change events into the dependent-service change callback.
 * Every event is forwarded to the wrapped listener without looking at what changed, so any
 * property edit marks the dependent filters as stale.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.dependentservices;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;

class UserDefinedEntityPropertiesListener implements UserDefinedEntityPropertiesChangeListener {

    private final DependentEntityServiceChangeListener dependentEntityServiceChangeListener;

    UserDefinedEntityPropertiesListener(DependentEntityServiceChangeListener dependentEntityServiceChangeListener) {
        ValidationUtils.checkNull(dependentEntityServiceChangeListener);
        this.dependentEntityServiceChangeListener = dependentEntityServiceChangeListener;
    }

    @Override
    public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
        this.dependentEntityServiceChangeListener.onDependentServiceChanged();
    }

}
