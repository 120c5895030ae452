/*
 * Checks that FlexFlowOptionsManagerResultProcessor, given a result for an options type shared by
 * two technology types, leaves each technology's own mapping for the same info element readable.
 */
package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FlexFlowOptionsManagerResultProcessorTest {

    @Test
    void eachTechnologyTypeKeepsItsOwnStringMapping() {
        InfoElementId key = SnmpInfoElements.APPLICATION_ID.getId();
        FlexFlowOptionsManager manager = new FlexFlowOptionsManager();
        // Both technology types map key "1" of APPLICATION_ID, but to different strings. The
        // assertions can therefore tell whether either mapping was replaced by the other.
        manager.addMapping(Collections.singletonList("AVC"), key, new FlexFlowOptionsMapper<>(key, Collections.singletonMap("1", "avc-one")));
        manager.addMapping(Collections.singletonList("NetFlow"), key, new FlexFlowOptionsMapper<>(key, Collections.singletonMap("1", "netflow-one")));
        // The type lists both technologies under the same key and has no further settings.
        FlowOptionsType<Object> type = new FlowOptionsType<>("Test", Arrays.asList("AVC", "NetFlow"), key, null,
                Collections.emptyList(), Collections.emptyList());

        // The result's value map is empty, and after processing each technology must still return
        // its own string for key "1".
        new FlexFlowOptionsManagerResultProcessor().processResults(manager,
                new FlowOptionsQueryResults(Collections.singletonList(new FlowOptionsResult(type, Collections.emptyMap()))));

        assertEquals("avc-one", manager.getMapping("AVC", key).getMappedString("1"));
        assertEquals("netflow-one", manager.getMapping("NetFlow", key).getMappedString("1"));
    }
}
