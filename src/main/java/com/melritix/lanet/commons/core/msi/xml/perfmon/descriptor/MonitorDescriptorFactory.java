package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Not named ObjectFactory, so it must be passed to JAXBContext explicitly.
 */
@XmlRegistry
public class MonitorDescriptorFactory {

    /**
     * Renvoie une nouvelle instance de {@link MonitorDescriptor }
     *
     */
    public MonitorDescriptor createMonitorDescriptor() {
        return new MonitorDescriptor();
    }

}
