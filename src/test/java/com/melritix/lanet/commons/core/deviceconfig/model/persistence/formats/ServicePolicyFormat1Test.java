/*
 * Writes a service policy on a per-port VLAN-range port through the current file format's XML
 * binding and reads it back with the same binding, requiring an equal policy.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.xml.serial.XmlBinding;
import com.melritix.commons.xml.serial.XmlObjectReader;
import com.melritix.commons.xml.serial.XmlObjectWriter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.FileFormat;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServicePolicyFormat1Test {

    @Test
    void vlanRangePortReadsBack() throws Exception {
        ServicePolicy<PerPortVlanRangeServicePort> policy = new ServicePolicy<>(
                new PerPortVlanRangeServicePort("GigabitEthernet0/1", "10-20", InterfaceDirection.INPUT), "qos");
        XmlBinding binding = FileFormat.getCurrentFileFormat().getBinding();

        StringWriter out = new StringWriter();
        XmlObjectWriter writer = new XmlObjectWriter(binding, out, true);
        writer.write(ServicePolicy.class, "service-policy", policy);
        // Flushed before the text is taken from the StringWriter for reading.
        writer.flush();

        // Only the raw ServicePolicy class and the element name "service-policy" are given to the
        // reader.
        assertEquals(policy, new XmlObjectReader(binding, new StringReader(out.toString())).read(ServicePolicy.class, "service-policy"));
    }
}
