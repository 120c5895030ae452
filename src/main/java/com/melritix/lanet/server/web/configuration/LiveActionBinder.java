package com.melritix.lanet.server.web.configuration;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;

import freemarker.template.Configuration;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * Registers the web server's shared objects with HK2 as fixed instances, so the web resources
 * are injected with these same objects by type.
 */
public class LiveActionBinder extends AbstractBinder {
    private final FileLocations fileLocations;
    private final Configuration freeMarkerConfig;
    private final Boolean secure;

    public LiveActionBinder(final FileLocations fileLocations, final Configuration freeMarkerConfig, final Boolean secure) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(freeMarkerConfig);
        ValidationUtils.checkNull(secure);

        this.fileLocations = fileLocations;
        this.freeMarkerConfig = freeMarkerConfig;
        this.secure = secure;
    }

    @Override
    protected void configure() {
        bind(this.fileLocations).to(FileLocations.class);
        bind(this.freeMarkerConfig).to(Configuration.class);
        // Bound to the plain Boolean type: the resources' "secure" flag.
        bind(this.secure).to(Boolean.class);
    }
}
