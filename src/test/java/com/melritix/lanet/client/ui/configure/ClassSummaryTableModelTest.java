/*
 * Checks that moving a class mapping earlier in a policy updates the class summary table and
 * notifies listeners with a single event that spans the rows involved. Policy p maps class a and
 * then class b. Moving b to position 0 must put b in row 0 and fire one event covering rows 0 to
 * 1.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassSummaryTableModelTest {

    @Test
    void moveToEarlierRowFiresAnOrderedUpdate() throws Exception {
        ConfigModel model = new ConfigModel()
                .setDeviceCapabilities(new DeviceCapabilities(false, DeviceCapabilities.IpSlaConfigType.NORMAL, true, true, CiscoOsType.IOS))
                .addPolicy(new Policy("p", ""))
                .addClass(new Class("a", "", MatchInfo.MATCH_ALL))
                .addClass(new Class("b", "", MatchInfo.MATCH_ALL))
                .addMapping(new Mapping("p", "a"))
                .addMapping(new Mapping("p", "b"));
        ConfigEditor editor = new ConfigEditor(new ConfigChangeKit(), model);
        ClassSummaryTableModel tableModel = new ClassSummaryTableModel(editor);
        // The listener is added after the policy is selected, so any event fired while selecting p
        // is not counted.
        tableModel.setPolicyName("p");
        List<TableModelEvent> events = new ArrayList<>();
        tableModel.addTableModelListener(events::add);

        // Moves the mapping of b in policy p to index 0, which swaps rows 0 and 1; the event must
        // cover both rows, not just the source row or just the destination row.
        editor.performChange(ChangeOpFactory.getInstance().makeMoveMappingOp(0, "p", "b"));

        assertEquals("b", tableModel.getValueAt(0, ClassSummaryTableModel.CLASS_NAME_COLUMN));
        assertEquals(1, events.size());
        assertEquals(0, events.get(0).getFirstRow());
        assertEquals(1, events.get(0).getLastRow());
    }
}
