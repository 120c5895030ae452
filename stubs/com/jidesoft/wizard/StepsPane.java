// Stand-in for JIDE Dialogs' StepsPane (commercial, not served by Maven Central): a pane listing the
// steps of a wizard by page title and marking the current one. Written from the callers.
package com.jidesoft.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public abstract class StepsPane extends JPanel {

    private List<String> pageTitles = Collections.emptyList();
    private int selectedIndex = -1;

    public void setPageList(List<String> titles) {
        pageTitles = titles == null ? Collections.<String>emptyList() : new ArrayList<>(titles);
        selectedIndex = -1;
        updateSteps();
    }

    /**
     * Marks the step with this title as the current one; an unknown title clears the mark.
     * When scroll is true the marked step is also scrolled into view.
     */
    public void setSelectedPage(String title, boolean scroll) {
        selectedIndex = pageTitles.indexOf(title);
        updateSteps();
        if (scroll && selectedIndex >= 0 && selectedIndex < getComponentCount()) {
            scrollRectToVisible(getComponent(selectedIndex).getBounds());
        }
    }

    List<String> getPageTitles() {
        return Collections.unmodifiableList(pageTitles);
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /** Rebuilds the visible list of steps from the titles and the selected index. */
    protected abstract void updateSteps();
}
