/*
 * Checks the template configuration that FlexFlowTemplateConfigurationManager returns for its ALL
 * key. It covers a field's view name and value type, finding that field under both its IPFIX and
 * NetFlow V9 ids, IP fields typed as FFIpAddress, and entries given by hand.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.formatter.IpAddressDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.ui.netflow.renderer.FFIpAddressCellRenderer;

import org.junit.jupiter.api.Test;

class FlexFlowTemplateConfigurationManagerTest {

    @Test
    void theAllConfigurationDescribesEveryFlowElementForIpfixAndNetflowV9() {
        // One IP address view serves as both constructor arguments. The test reads only view names
        // and return types, not which view a field uses.
        FlexFlowTemplateFieldViewComponents ipView = new FlexFlowTemplateFieldViewComponents(new IpAddressDisplayFormatter(), new FFIpAddressCellRenderer());
        FlexFlowTemplateConfiguration all = new FlexFlowTemplateConfigurationManager(ipView, ipView)
                .getFlexFlowTemplateConfiguration(FlexFlowTemplateConfigurationManager.ALL);

        // Fields are looked up by info element id. IN_BYTES' id finds the "Octet Delta Count"
        // field, which holds a long value.
        FlexFlowTemplateField bytes = all.getFlexFlowTemplateField(SnmpInfoElements.IN_BYTES.getId());
        assertEquals("Octet Delta Count", bytes.getViewName());
        assertEquals(FFDefaultLongValue.class, bytes.getReturnType());
        // NetFlow V9 records find the same field under their own id.
        assertEquals(bytes, all.getFlexFlowTemplateField(SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES).getId()));
        // An IPv4 source address field is typed as FFIpAddress, not as a plain number or string.
        assertEquals(FFIpAddress.class, all.getFlexFlowTemplateField(SnmpInfoElements.IPV4_SRC_ADDR.getId()).getReturnType());
        // The hand-written Gigamon entries replace the generic ones.
        FlexFlowTemplateField gigamonHost = all.getFlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_HOST.getId());
        // The hand-written host entry keeps a plain string type and the view name "HTTP Host".
        assertEquals("HTTP Host", gigamonHost.getViewName());
        assertEquals(FFDefaultStringValue.class, gigamonHost.getReturnType());
    }
}
