/*
 * Turns JAXB-read DPI application elements into ViptelaAppDpiSupportedApplication objects keyed by
 * app id, dropping incomplete elements.
 */
package com.melritix.lanet.node.services.manager.xml;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiSupportedApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DpiApplicationsConverter {

    public static Map<Integer, ViptelaAppDpiSupportedApplication> convertDpiSupportedApplicationToPojo(final List<DpiSupportedApplicationXmlElement> appDpiCachedApplications) {
        ValidationUtils.checkNull(appDpiCachedApplications);
        // A plain HashMap keyed by app id: when two valid elements share an id, the later one in
        // list order overwrites the earlier, so ids 7 then 7 yield one entry holding the second.
        final Map<Integer, ViptelaAppDpiSupportedApplication> supportedApplications = new HashMap<>();
        for (DpiSupportedApplicationXmlElement appDpiCachedApplication : appDpiCachedApplications) {
            final ViptelaAppDpiSupportedApplication pojo = convert(appDpiCachedApplication);
            // convert signals an incomplete element with null, and such an element is skipped
            // rather than stored.
            if (pojo != null) {
                supportedApplications.put(pojo.getAppId(), pojo);
            }
        }
        return supportedApplications;
    }

    private static ViptelaAppDpiSupportedApplication convert(final DpiSupportedApplicationXmlElement appDpiCachedApplication) {
        ValidationUtils.checkNull(appDpiCachedApplication);
        final String application = appDpiCachedApplication.getApplication();
        final String family = appDpiCachedApplication.getFamily();
        final String applicationLongName = appDpiCachedApplication.getApplicationLongName();
        final String familyLongName = appDpiCachedApplication.getFamilyLongName();
        final Integer appId = appDpiCachedApplication.getAppId();
        // An element is kept only when all four strings are non-null and non-empty and the id is
        // present; the element's setters do no validation, so unmarshalled data can reach this
        // check incomplete.
        if (application == null || application.isEmpty()
                || family == null || family.isEmpty()
                || applicationLongName == null || applicationLongName.isEmpty()
                || familyLongName == null || familyLongName.isEmpty()
                || appId == null) {
            return null;
        }
        return new ViptelaAppDpiSupportedApplication(application, family, applicationLongName, familyLongName, appId);
    }
}
