/*
 * Loads three policy template resources and applies each to a one-interface router through
 * TemplateApplier. The applier is given an output service port on GigabitEthernet0/0 and the base
 * policy name MonitorUsingNbar. One test checks that every template yields an applied policy with
 * the same derived name, twelve classes and non-empty update commands. The other checks that a
 * router without device capabilities gets no policy.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.client.ui.configure.tasks.CreateNbarMonitoringPolicyDialog;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.ConfigModelPersistence;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The built-in monitoring policies that the policy wizard (ChooseMonitorTemplatePage) and the NBAR
 * monitoring dialog load from the class path, applied to an interface as they apply them.
 */
class MonitorPolicyTemplatesTest {

    /**
     * Class.getResource returns null for a missing file, and List.of rejects null elements, so a
     * missing template fails when the class is initialized.
     */
    private static final List<URL> TEMPLATES = List.of(
            ChooseMonitorTemplatePage.class.getResource("monitor_nbar.qos-policy"),
            ChooseMonitorTemplatePage.class.getResource("monitor_acl.qos-policy"),
            CreateNbarMonitoringPolicyDialog.class.getResource("CreateNbarMonitoringPolicyDialogTemplate.qos-policy"));

    /**
     * With true, the router gets device capabilities for IOS; with false, they stay unset, which
     * the second test relies on.
     */
    private static ConfigModel router(boolean capabilitiesKnown) throws Exception {
        ConfigModel model = new ConfigModel().addInterface(
                new Interface("GigabitEthernet0/0", "", 1_000_000L, null, null, null, false, false, false, false, false, false, false, false));
        return capabilitiesKnown
                ? model.setDeviceCapabilities(new DeviceCapabilities(false, DeviceCapabilities.IpSlaConfigType.NORMAL, true, true, CiscoOsType.IOS))
                : model;
    }

    private static TemplateApplier applier(ConfigModel device, URL template) throws Exception {
        // The same applier set-up is used for every template, so differences in the result come
        // only from the template.
        TemplateApplier applier = new TemplateApplier(device, false, true);
        applier.setServicePort(new InterfaceServicePort("GigabitEthernet0/0", InterfaceDirection.OUTPUT));
        applier.setBasePolicyName("MonitorUsingNbar");
        // Parses the template resource and takes the policy model out of the result.
        applier.setPolicyModel(ConfigModelPersistence.readPolicyModel(template).getEntity());
        return applier;
    }

    @Test
    void eachBuiltInTemplateBecomesAPolicyOnTheInterface() throws Exception {
        for (URL template : TEMPLATES) {
            TemplateApplier applier = applier(router(true), template);

            assertTrue(applier.isApplied(), template.toString());
            PolicyModel policy = applier.getResultPolicyModel();
            // The expected name joins the base name, a short form of GigabitEthernet0/0 and the
            // output direction; it is the same for all three templates.
            assertEquals("MonitorUsingNbar_GI00_Out", policy.getPolicyName());
            assertEquals(12, policy.getClassNames().size(), "eleven classes and class-default");
            assertFalse(applier.getUpdateCommands().isEmpty());
        }
    }

    @Test
    void aDeviceWhoseCapabilitiesAreUnknownGetsNoPolicy() throws Exception {
        // Only the first template is tried; without capabilities, isApplied is expected to be
        // false.
        assertFalse(applier(router(false), TEMPLATES.get(0)).isApplied());
    }
}
