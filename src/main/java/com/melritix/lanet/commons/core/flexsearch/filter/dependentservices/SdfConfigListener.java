/*
 * Turns SDF config events into the dependent-service change callback. Single and bulk device
 * config events are both forwarded to the wrapped listener, and the event content is ignored. Any
 * other SDF callbacks keep whatever behavior SdfConfigAdapter gives them.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.dependentservices;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;

class SdfConfigListener extends SdfConfigAdapter {

    private final DependentEntityServiceChangeListener dependentEntityServiceChangeListener;

    SdfConfigListener(DependentEntityServiceChangeListener dependentEntityServiceChangeListener) {
        ValidationUtils.checkNull(dependentEntityServiceChangeListener);
        this.dependentEntityServiceChangeListener = dependentEntityServiceChangeListener;
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        // The event payload is not inspected, so any bulk change counts as a change to the
        // filters' dependencies.
        this.dependentEntityServiceChangeListener.onDependentServiceChanged();
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
        this.dependentEntityServiceChangeListener.onDependentServiceChanged();
    }

}
