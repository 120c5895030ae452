package com.melritix.lanet.server.management.ui.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.PropertyTableModel;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ServerPropertyEditTest {

    /**
     * A port typed into the console's settings table is read through the port converter, as the
     * console registers it: out-of-range numbers are clamped, other characters dropped.
     */
    @Test
    void editedPortGoesThroughItsConverter() {
        ObjectConverterManager.registerConverter(String.class, new PortNumberObjectConverter(), PortNumberObjectConverter.CONTEXT);
        final ServerPropertyBean port = ServerPropertyBean.getServerPropertyBean("httpserver.port", "443");
        final PropertyTableModel<ServerPropertyBean> model = new PropertyTableModel<>(Collections.singletonList(port));

        model.setValueAt("99999", 0, 1);
        assertEquals("65535", port.getValue());

        model.setValueAt("8 443x", 0, 1);
        assertEquals("8443", port.getValue());
    }
}
