/*
 * Forwards change events from the SDF config manager and the user-defined entity properties
 * service to any number of DependentEntityServiceChangeListener instances. The constructor wraps
 * the event dispatcher's proxy in two adapter listeners and registers those adapters with both
 * services. An event from either service then reaches each added listener as a single
 * onDependentServiceChanged call. shutdown removes the adapters from both services before it
 * closes the dispatcher.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.dependentservices;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

public class DependentEntityServicesListenerManager {

    private final EventDispatcher<DependentEntityServiceChangeListener> eventDispatcher = EventDispatcher.makeDispatcher(DependentEntityServiceChangeListener.class);

    private final SdfConfigManager sdfConfigManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    private final SdfConfigListener sdfConfigListener;
    private final UserDefinedEntityPropertiesListener userDefinedEntityPropertiesListener;

    public DependentEntityServicesListenerManager(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(sdfConfigManager, userDefinedEntityProperties);

        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;

        // Both adapters share this one proxy, so events from either service go to the same set of
        // listeners that were added through addDependentServiceChangeListener.
        DependentEntityServiceChangeListener dispatchProxy = eventDispatcher.getDispatchingProxy();
        this.sdfConfigListener = new SdfConfigListener(dispatchProxy);
        this.userDefinedEntityPropertiesListener = new UserDefinedEntityPropertiesListener(dispatchProxy);

        // Registration is the last constructor step, after both adapter fields are set, because
        // events may start arriving on another thread as soon as it runs.
        registerExternalListeners();
    }

    public void addDependentServiceChangeListener(DependentEntityServiceChangeListener dependentEntityServiceChangeListener) {
        ValidationUtils.checkNull(dependentEntityServiceChangeListener);
        eventDispatcher.addListener(dependentEntityServiceChangeListener);
    }

    public void removeDependentServiceChangeListener(DependentEntityServiceChangeListener dependentEntityServiceChangeListener) {
        ValidationUtils.checkNull(dependentEntityServiceChangeListener);
        eventDispatcher.removeListener(dependentEntityServiceChangeListener);
    }

    public void shutdown() {
        // The adapters are deregistered before the dispatcher is closed, so the external services
        // stop pushing events into it first.
        deregisterExternalListeners();
        eventDispatcher.close();
    }

    private void registerExternalListeners() {
        sdfConfigManager.addSdfConfigListener(sdfConfigListener);
        userDefinedEntityProperties.addChangeListener(userDefinedEntityPropertiesListener);
    }

    private void deregisterExternalListeners() {
        sdfConfigManager.removeSdfConfigListener(sdfConfigListener);
        userDefinedEntityProperties.removeChangeListener(userDefinedEntityPropertiesListener);
    }

}
