/*
 * Checks that reading a gadget's stored setting returns null when the widget tree has no entry for
 * that gadget. The only stored widget names QosSiteGadget, while the gadget's key is
 * QosDeviceGadget.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;

class CustomPropNodeOpTest {

    @Test
    void aGadgetWithoutStoredSettingsGetsNull() {
        PropNode widgets = new PropNodeImpl("widgets");
        widgets.addChild("widget0").putString("gadgetName", "QosSiteGadget");
        // The inner gadget has a fixed key and creates no component; the empty braces after the
        // constructor make an anonymous subclass of CollapsiblePaneGadget.
        CollapsiblePaneGadget gadget = new CollapsiblePaneGadget(new Gadget() {
            public String getKey() { return "QosDeviceGadget"; }
            public String getName() { return "QoS Device"; }
            public Icon getIcon() { return null; }
            public GadgetComponent createGadgetComponent() { return null; }
            public void disposeGadgetComponent(GadgetComponent component) { }
        }, null) { };

        // deviceName is the setting requested; any value taken from widget0 would mean the op
        // matched the widget of a different gadget.
        assertNull(new CustomPropNodeOp(gadget, "deviceName").perform(widgets));
    }
}
