package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.core.license.LicensePropertiesSet;

/**
 * Exposes the {@link LicensePropertiesSet} as a service interface, adding no members of its own.
 */
public interface LicensePropertiesService extends LicensePropertiesSet
{
    
}
