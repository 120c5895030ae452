package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.GenericLicenseCheckResult;

import java.io.Serializable;

/***
 *
 * Interface to be used for setting the license check result on a license properties service.
 *
 */
public interface LicensePropertiesServiceSetter extends Serializable
{
   /**
    * Sets the license check result based on the given {@code genericLicenseCheckResult}.
    *
    * @param source                the name of the caller setting the result
    * @param genericLicenseCheckResult
    *                              the generic license check result
    */
   void setLicenseCheckResult(String source, GenericLicenseCheckResult genericLicenseCheckResult);
}
