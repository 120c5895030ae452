package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

/***
 *
 * Provides access to license properties on node servers, together with
 * {@link LicensePropertiesChangeListener} related functionality.
 *
 */
public interface NodeLicenseService extends LicensePropertiesService, LicenseFramework<JProtectionStateProperty>

{
   /**
    * Registers a listener.
    *
    * @param listener the listener
    */
   void addListener(LicensePropertiesChangeListener listener);

   /**
    * Removes a listener.
    *
    * @param listener the listener
    */
   void removeListener(LicensePropertiesChangeListener listener);
}
