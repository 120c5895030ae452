/*
 * Registers the node web layer's shared objects with HK2 so that injected resources can receive
 * them by type. The constructor stores the file locations, the FreeMarker configuration, the
 * security flag and four node services. configure() then binds each stored object as a fixed
 * instance under its declared type. The constructor null-checks every argument except the security
 * flag.
 */
package com.melritix.lanet.node.web.configuration;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.services.NodePropertiesService;
import com.melritix.lanet.node.web.NodeLogsService;
import com.melritix.lanet.node.web.NodeWebLicenseService;

import freemarker.template.Configuration;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class NodeBinder extends AbstractBinder {
    private final FileLocations fileLocations;
    private final Configuration freeMarkerConfig;
    private final Boolean secure;
    private final AuthenticationManager nodeAuthenticationManager;
    private final NodePropertiesService nodePropertiesService;
    private final NodeWebLicenseService nodeWebLicenseService;
    private final NodeLogsService nodeLogsService;

    /**
     * Null checks happen before any field is assigned. A failing check therefore stops
     * construction before any partly built binder exists.
     */
    public NodeBinder(final FileLocations fileLocations, final Configuration freeMarkerConfig, final Boolean secure,
            final AuthenticationManager nodeAuthenticationManager, final NodePropertiesService nodePropertiesService,
            final NodeWebLicenseService nodeWebLicenseService, final NodeLogsService nodeLogsService) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(freeMarkerConfig);
        ValidationUtils.checkNull(nodeAuthenticationManager);
        ValidationUtils.checkNull(nodePropertiesService);
        ValidationUtils.checkNull(nodeWebLicenseService);
        ValidationUtils.checkNull(nodeLogsService);

        this.fileLocations = fileLocations;
        this.freeMarkerConfig = freeMarkerConfig;
        this.secure = secure;
        this.nodeAuthenticationManager = nodeAuthenticationManager;
        this.nodePropertiesService = nodePropertiesService;
        this.nodeWebLicenseService = nodeWebLicenseService;
        this.nodeLogsService = nodeLogsService;
    }

    @Override
    protected void configure() {
        bind(this.fileLocations).to(FileLocations.class);
        bind(this.freeMarkerConfig).to(Configuration.class);
        // This binding is keyed only by the Boolean type. Any Boolean injection point resolved
        // through this binder therefore receives the node's security flag.
        bind(this.secure).to(Boolean.class);
        bind(this.nodeAuthenticationManager).to(AuthenticationManager.class);
        bind(this.nodePropertiesService).to(NodePropertiesService.class);
        bind(this.nodeWebLicenseService).to(NodeWebLicenseService.class);
        bind(this.nodeLogsService).to(NodeLogsService.class);
    }
}
