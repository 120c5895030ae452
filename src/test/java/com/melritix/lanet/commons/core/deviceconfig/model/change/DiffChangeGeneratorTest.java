package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The generated changes, applied to the source, give the target.
 */
class DiffChangeGeneratorTest {

    private static ConfigModel router(String mapClass) throws Exception {
        return new ConfigModel()
                .addFrameRelayMapClass(new FrameRelayMapClass(mapClass))
                .addInterface(new Interface("Serial0/0", "", 1_000_000L, null, null, null, false, false, false, false, false, false, false, false))
                .setFrameRelay("Serial0/0", new FrameRelay(100, mapClass));
    }

    @Test
    void changesTurnSourceIntoTarget() throws Exception {
        ConfigModel source = router("old");
        // the kept interface moves to a new map class, the old one goes, and a flow monitor is
        // added while neither model has flow top-talkers
        ConfigModel target = router("new").addFlowMonitor(new FlowMonitor("monitor"));

        ConfigModel result = new CompoundChangeOp(new DiffChangeGenerator().getChanges(source, target)).performChange(source);

        assertEquals(target, result);
    }
}
