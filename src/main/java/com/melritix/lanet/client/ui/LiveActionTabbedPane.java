/*
 * Keeps only the selected tab's TechnologyDocumentComponent active. On every tab change and every
 * selection event, the tracked component is closed and the now selected one is sent the latest
 * SelectionManagerEvent. prevSme holds that latest event, so a tab chosen later is brought up to
 * date without a new selection. Each tab is cast to TechnologyDocumentComponent, so a tab holding
 * any other component type causes a ClassCastException.
 */
package com.melritix.lanet.client.ui;

import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.technology.TechnologyDocumentComponent;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LiveActionTabbedPane extends JideTabbedPane implements SelectionListener<SelectionManagerEvent> {

    private TechnologyDocumentComponent prevComponent;
    private SelectionManagerEvent prevSme;

    public LiveActionTabbedPane() {
        this.addChangeListener(new TabChangeListener());
    }

    @Override
    public void selectionChanged(final SelectionEvent<SelectionManagerEvent> se) {
        final SelectionManagerEvent smEvent = se.getNewSelection();
        if (this.prevComponent != null) {
            // The tracked component is closed even when the same tab is still selected. That tab
            // is then updated again with the new event.
            this.prevComponent.close();
        }
        this.prevComponent = (TechnologyDocumentComponent) this.getSelectedComponent();
        if (this.prevComponent != null) {
            this.prevComponent.updateSelection(smEvent);
        }
        // The event is kept so that a tab selected later receives it in TabChangeListener.
        this.prevSme = smEvent;
    }

    private class TabChangeListener implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ce) {
            final JTabbedPane pane = (JTabbedPane) ce.getSource();
            if (LiveActionTabbedPane.this.prevComponent != null) {
                LiveActionTabbedPane.this.prevComponent.close();
            }
            LiveActionTabbedPane.this.prevComponent = (TechnologyDocumentComponent) pane.getSelectedComponent();
            // No tab is selected once the last one is removed
            if (LiveActionTabbedPane.this.prevComponent != null) {
                // Before any selection event has arrived, prevSme is null and is passed on as
                // null.
                LiveActionTabbedPane.this.prevComponent.updateSelection(LiveActionTabbedPane.this.prevSme);
            }
        }
    }
}
