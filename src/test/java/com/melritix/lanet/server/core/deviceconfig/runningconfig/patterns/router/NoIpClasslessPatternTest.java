/*
 * Feeds a one-line running config through the parser into a new config model and checks that the
 * model's classless routing flag ends up false.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RunningConfig;

import org.junit.jupiter.api.Test;

class NoIpClasslessPatternTest {

    /**
     * A running config that turns classless routing off is recorded as not classless.
     */
    @Test
    void noIpClasslessLineTurnsClasslessOff() throws Exception {
        // Only the transformer is given to the change kit, and the other five parts are null.
        final ConfigChanger changer = new SimpleConfigChanger(
                new ConfigChangeKit(new RuleBasedTransformer(), null, null, null, null, null), new ConfigModel());

        RunningConfig.parse(changer, "no ip classless\n", null);

        // The flag is read from the model the changer was built with, which is where the parser
        // writes its result.
        assertFalse(changer.getConfigModel().isIpClassless());
    }
}
