/*
 * JAXB adapter that stores a ReleaseVersion as its version string. unmarshal parses with
 * ReleaseVersion.buildFromVersionString and marshal formats with asVersionString. Null is checked
 * in both directions.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.main.ReleaseVersion;
import com.melritix.lanet.commons.core.main.ReleaseVersionFormatException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ReleaseVersionXmlAdapter extends XmlAdapter<String, ReleaseVersion> {

	@Override
    public ReleaseVersion unmarshal(String versionString) throws ReleaseVersionFormatException, IllegalArgumentException {
    	ValidationUtils.checkNull(versionString);
        // A string that cannot be parsed raises ReleaseVersionFormatException, which leaves
        // unmarshal as declared.
        return ReleaseVersion.buildFromVersionString(versionString);
    }

    @Override
    public String marshal(ReleaseVersion releaseVersion) throws IllegalArgumentException {
    	ValidationUtils.checkNull(releaseVersion);
        return releaseVersion.asVersionString();
    }
}
