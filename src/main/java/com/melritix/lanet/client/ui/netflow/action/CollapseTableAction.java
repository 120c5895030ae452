/*
 * Drives a toggle button that collapses and expands the flow table held in the first pane of a
 * split pane, and stores that state for each device in the client preferences. The constructor
 * reads the stored state and proportion. initComponentState then applies the state, and each click
 * flips it through setTableCollapsed. Collapsing stores the live divider proportion, sets the
 * proportion to 0 and detaches the divider's mouse listener, so the user cannot drag it. Expanding
 * puts the listener back and restores the stored proportion. saveUiSettings writes that proportion
 * back only while the table is expanded.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JButton;

public class CollapseTableAction extends NFAction<JButton>
        implements ActionListener
{
    private final ClientPreferences preferences;
    private final JideSplitPane splitPane;
    private final DeviceSerial serial;
    /**
     * Mirrors the inverse of the "nfTableExpanded" device preference and is updated on every
     * toggle.
     */
    private boolean isCollapsed;
    /**
     * Divider listener that does the dragging, held here so it can be added again after collapsing
     * removed it.
     */
    private MouseListener splitPaneMouseListener;
    private Cursor splitPaneCursor;
    /**
     * Proportion that expanding restores; collapsing overwrites it with the live value first, e.g.
     * 0.35 is kept while the divider sits at 0.
     */
    private Double splitPaneProportion = 0.0;

    public CollapseTableAction(JButton button, DeviceSerial serial, JideSplitPane splintPane, ClientPreferences preferences)
    {
        super(button, serial);
        this.serial = serial;
        this.splitPane = splintPane;
        this.preferences = preferences;

        initSplitPaneAttributes();
    }

    /**
     * Assumes the first divider already has at least one mouse listener, since element 0 of its
     * listener array is read.
     */
    private void initSplitPaneAttributes()
    {
        isCollapsed = !preferences.getDeviceBooleanPreference("nfTableExpanded", serial);
        splitPaneMouseListener = splitPane.getDividerAt(0).getMouseListeners()[0];
        splitPaneCursor = splitPane.getDividerAt(0).getCursor();

        splitPaneProportion = preferences.getDeviceDoublePreference("nfTableProportion", serial);
        // Applies the stored proportion even when the state is collapsed, so splitPaneProportion
        // already holds it for a later expand.
        splitPane.setProportions(new double[] {splitPaneProportion});
    }

    @Override
    public void initComponentState()
    {
        setTableCollapsed(isCollapsed);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        setTableCollapsed(!isCollapsed);
    }

    /**
     * Updates the field before branching, so the saveUiSettings check and the next toggle see the
     * new state.
     */
    private void setTableCollapsed(boolean collapse)
    {
        isCollapsed = collapse;

        if (isCollapsed)
        {
            collapseNetflowTable();
            setExpandedProperty(false);
            setCollapsedButtonProperties();
        }
        else
        {
            expandNetflowTable();
            setExpandedProperty(true);
            setExpandedButtonProperties();
        }
    }

    private void setExpandedButtonProperties()
    {
        JButton button = getComponent();
        button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/expand_up.png"));
        button.setToolTipText("Collapse Flow table");
    }

    private void setCollapsedButtonProperties()
    {
        JButton button = getComponent();
        button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/collapse_down.png"));
        button.setToolTipText("Expand Flow table");
    }

    private void setExpandedProperty(boolean isExpanded)
    {
        preferences.putDeviceBooleanPreference("nfTableExpanded", serial, isExpanded);
    }

    private void expandNetflowTable()
    {
        enableSplitPaneResizing();
        splitPane.setProportions(new double[] {splitPaneProportion});
    }

    private void collapseNetflowTable()
    {
        disableSplitPaneResizing();
        // Captures the proportion before zeroing it, otherwise expanding would restore 0 and the
        // table would stay hidden.
        splitPaneProportion = splitPane.getProportions()[0];
        splitPane.setProportions(new double[] {0});
    }

    private void enableSplitPaneResizing()
    {
        // Re-adds only when the divider has no listeners, so repeated expands never attach the
        // same listener twice.
        if (splitPane.getDividerAt(0).getMouseListeners().length == 0)
        {
            splitPane.getDividerAt(0).addMouseListener(splitPaneMouseListener);
            splitPane.getDividerAt(0).setCursor(splitPaneCursor);
        }
    }

    private void disableSplitPaneResizing()
    {
        // Re-reads the listener at each collapse so the one stored is the one now attached.
        splitPaneMouseListener = splitPane.getDividerAt(0).getMouseListeners()[0];
        splitPane.getDividerAt(0).removeMouseListener(splitPaneMouseListener);
        splitPane.getDividerAt(0).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void cleanUp()
    {
        super.cleanUp();
    }

    @Override
    public void saveUiSettings()
    {
        saveSplitPaneProportion();
    }

    private void saveSplitPaneProportion()
    {
        // Skips saving while collapsed because the live proportion is then 0, which would reopen
        // the table fully collapsed next session.
        if (!isCollapsed)
            preferences.putDeviceDoublePreference("nfTableProportion", serial, splitPane.getProportions()[0]);
    }
}
