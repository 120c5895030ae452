/*
 * Restores saved display filters from FilterNetflows.xml in the given folder into a
 * NetflowDisplayFiltersMap. Each filterNetflow child of the root becomes a FilterSettings through
 * restoreSettings. Entries named as obsolete uneditable standard filters are dropped, and the rest
 * are stored under their filter name.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.netflow.filters.display.StandardNetflowFilterNames;

import java.io.File;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeviceDisplayViewPersistence16 {

    private static final Logger LOGGER = LogManager.getLogger();

    public static NetflowDisplayFiltersMap restoreDisplayFiltersMap(File folder) {
        ValidationUtils.checkNull(folder);
        NetflowDisplayFiltersMap netflowDisplayFiltersMap = NetflowDisplayFiltersMap.newInstance();

        // When readXmlFile gives null, the empty map made above is returned instead of null,
        // unlike the topology restore, which returns null.
        Document filterFlowsDocument = NetflowXml.readXmlFile(folder, "FilterNetflows.xml");
        if (filterFlowsDocument != null) {
            Element root = filterFlowsDocument.getRootElement();
            for (Iterator i = root.elementIterator(RouterXML.FILTER_NETFLOW); i.hasNext(); ) {
                Element fsElement = (Element) i.next();
                FilterSettings f = new FilterSettings();
                f.restoreSettings(fsElement);

                if (StandardNetflowFilterNames.isObsoleteUneditableFilterName(f.getFilterName())) {
                    continue;
                }
                // A later element with an equal key replaces the earlier entry, as HashMap.put
                // does.
                netflowDisplayFiltersMap.put(f.getFilterName(), f);
            }
        }
        return netflowDisplayFiltersMap;
    }
}
