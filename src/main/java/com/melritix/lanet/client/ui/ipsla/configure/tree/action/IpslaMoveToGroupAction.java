/*
 * Menu action that moves one or more IPSLA tests into a chosen group schedule. The model, the
 * target group and the tests are fixed when the action is built. On each click the tests' ids are
 * collected and passed with the group's id to the model's moveIpslasToGroupSchedule, which
 * performs the move.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaManageTreeTableModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpslaMoveToGroupAction implements ActionListener
{
    private final IpslaManageTreeTableModel model;
    private final IpSlaGroupSchedule groupSchedule;
    private final List<IpSla> ipslas;

    public IpslaMoveToGroupAction(IpslaManageTreeTableModel model, IpSlaGroupSchedule groupSchedule, IpSla ipsla)
    {
        // Wraps the single test in a one-element fixed-size list, so both constructors share the
        // same validation and field setup.
        this(model, groupSchedule, Arrays.asList(ipsla));
    }

    public IpslaMoveToGroupAction(IpslaManageTreeTableModel model, IpSlaGroupSchedule groupSchedule, List<IpSla> ipslas)
    {
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(groupSchedule);
        ValidationUtils.checkNull(ipslas);
        this.model = model;
        this.groupSchedule = groupSchedule;
        this.ipslas = ipslas;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The id list is rebuilt on every click from the held IpSla objects; an empty test list
        // reaches the model as an empty id list.
        List<String> ipslaIds = new ArrayList<String>();
        for (IpSla ipsla : ipslas)
        {
            ipslaIds.add(ipsla.getId());
        }
        model.moveIpslasToGroupSchedule(groupSchedule.getId(), ipslaIds);
    }
}
