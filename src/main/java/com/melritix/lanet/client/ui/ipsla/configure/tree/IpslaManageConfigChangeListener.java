/*
 * Keeps the IP SLA tree table in step with configuration changes. Each ConfigChangeEvent carries
 * one ChangeOp, and its type decides which model method runs. Adds create a new row and select the
 * added entry in the entries panel. Removes drop the row and switch the panel to the parent view.
 * Replaces only update the model.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaEntriesPanel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

public class IpslaManageConfigChangeListener implements ConfigChangeListener {

    private final IpslaManageTreeTableModel model;
    private final IpSlaEntriesPanel entriesPanel;
    private final IpSlaConfigure ipslaConfigure;

    /**
     * All three collaborators are required; ValidationUtils.checkNull rejects null for each.
     */
    public IpslaManageConfigChangeListener(final IpSlaEntriesPanel entriesPanel, final IpslaManageTreeTableModel model, final IpSlaConfigure ipslaConfigure) {
        ValidationUtils.checkNull(entriesPanel);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(ipslaConfigure);
        this.entriesPanel = entriesPanel;
        this.model = model;
        this.ipslaConfigure = ipslaConfigure;
    }

    /**
     * Ops are matched by instanceof in a fixed order. Any other op type, or a null change, falls
     * through every branch and leaves the table untouched.
     */
    @Override public void configChanged(final ConfigChangeEvent e) {
        final ChangeOp change = e.getChange();
        if (change instanceof AddIpSlaOp) {
            final IpSla ipsla = ((AddIpSlaOp) change).getIpSla();
            // IP SLA rows are built with ipslaConfigure, while group schedule rows below need only
            // the schedule.
            final IpslaRow ipslaRow = new IpslaRow(ipsla, this.ipslaConfigure);
            this.model.addIpslaRow(ipslaRow);
            this.entriesPanel.selectRow(ipsla);
        } else if (change instanceof RemoveIpSlaOp) {
            // IP SLA removal is keyed by id, whereas group schedule removal passes the whole
            // schedule object.
            this.model.removeIpsla(((RemoveIpSlaOp) change).getId());
            this.entriesPanel.showParentRow();
        } else if (change instanceof ReplaceIpSlaOp) {
            // A replace does not change the selection or the entries panel view.
            this.model.replaceIpsla(((ReplaceIpSlaOp) change).getIpSla());
        } else if (change instanceof AddIpSlaGroupScheduleOp) {
            final AddIpSlaGroupScheduleOp addOp = (AddIpSlaGroupScheduleOp) change;
            final IpSlaGroupSchedule groupSchedule = addOp.getIpSlaGroupSchedule();
            final IpslaGroupScheduleRow groupScheduleRow = new IpslaGroupScheduleRow(groupSchedule);
            // The row is added to the model before selectRow, so the new schedule is already in
            // the table when the panel selects it.
            this.model.addGroupScheduleRow(groupScheduleRow);
            this.entriesPanel.selectRow(groupSchedule);
        } else if (change instanceof RemoveIpSlaGroupScheduleOp) {
            final RemoveIpSlaGroupScheduleOp removeOp = (RemoveIpSlaGroupScheduleOp) change;
            this.model.removeGroupSchedule(removeOp.getIpSlaGroupSchedule());
            // After a removal the panel shows the parent view, because the removed entry can no
            // longer be displayed.
            this.entriesPanel.showParentRow();
        } else if (change instanceof ReplaceIpSlaGroupScheduleOp) {
            final ReplaceIpSlaGroupScheduleOp replaceOp = (ReplaceIpSlaGroupScheduleOp) change;
            this.model.replaceGroupSchedule(replaceOp.getIpSlaGroupSchedule());
        }
    }
}
