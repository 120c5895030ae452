/*
 * Checks that the input class table reports fixed column types instead of taking them from the
 * values in row 0. The config holds one policy, p, mapped to one class that has no policer and no
 * other settings. The editor's change kit is given a rule-based validator and null for its other
 * parts.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.domain.MatchInfo;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InputClassTableModelTest {

    @Test
    void columnClassesDoNotDependOnTheFirstRow() throws Exception {
        ConfigModel model = new ConfigModel()
                .setDeviceCapabilities(new DeviceCapabilities(false, DeviceCapabilities.IpSlaConfigType.NORMAL, true, true, CiscoOsType.IOS))
                .addPolicy(new Policy("p", ""))
                .addClass(new Class("a", "", MatchInfo.MATCH_ALL))
                .addMapping(new Mapping("p", "a"));
        ConfigEditor editor = new ConfigEditor(new ConfigChangeKit(null, new RuleBasedValidator(), null, null, null, null), model);
        InputClassTableModel tableModel = new InputClassTableModel(editor, "p");

        // The only class has no policer and no other settings, so row 0 holds null in both columns.
        assertEquals(Icon.class, tableModel.getColumnClass(InputClassTableModel.OTHER_SETTINGS_COLUMN));
        // A second model with a null policy name checks the class-name column without the mapped
        // class behind it, and that column must still report String.
        assertEquals(String.class, new InputClassTableModel(editor, null).getColumnClass(InputClassTableModel.CLASS_NAME_COLUMN));
    }
}
