/*
 * Routes a tree context-menu click to the matching button action on an IpSlaEntriesPanel. Each
 * listener is bound to one IpslaContextMenuActions constant when it is built. actionPerformed
 * switches on that constant and calls the panel's doClick method, so the menu item and the panel
 * button run the same code.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaEntriesPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class IpslaContextMenuListener implements ActionListener
{
    private final IpslaContextMenuActions contextAction;
    private final IpSlaEntriesPanel entriesPanel;

    public IpslaContextMenuListener(IpslaContextMenuActions contextAction, IpSlaEntriesPanel entriesPanel)
    {
        ValidationUtils.checkNull(contextAction);
        ValidationUtils.checkNull(entriesPanel);
        this.contextAction = contextAction;
        this.entriesPanel = entriesPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The event argument is not read; the constant chosen at construction alone decides which
        // panel method runs.
        switch (contextAction)
        {
            case REMOVE_SCHEDULE:
                entriesPanel.doClickRemoveScheduleButton();
                break;
            case REMOVE_TEST:
                entriesPanel.doClickRemoveTestButton();
                break;
            case REMOVE_GROUP:
                entriesPanel.doClickRemoveGroupButton();
                break;
            case START_SCHEDULES_NOW:
                entriesPanel.doClickStartScheduleNowButton();
                break;
            // Reached only if a constant is added to IpslaContextMenuActions without a matching
            // case here.
            default:
                throw new IllegalArgumentException("Unsupported context action: " + contextAction);
        }
    }
}
