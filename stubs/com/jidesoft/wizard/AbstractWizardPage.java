// Stand-in for JIDE Dialogs' AbstractWizardPage (commercial, not served by Maven Central): one page of
// a WizardDialog. Written from the callers: a page supplies its content in createWizardContent(),
// chooses its left pane (steps, help text or a custom pane) and sets the wizard buttons.
package com.jidesoft.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.swing.MultilineLabel;

public abstract class AbstractWizardPage extends AbstractDialogPage {

    /** Left pane items, as returned by getLeftPaneItems(). */
    public static final int LEFTPANE_STEPS = 1;
    public static final int LEFTPANE_HELP = 4;
    public static final int LEFTPANE_CUSTOM = 16;

    private WizardDialogPane owner;
    private MultilineLabel helpText;

    public AbstractWizardPage(String title) {
        super(title);
    }

    public AbstractWizardPage(String title, String description) {
        super(title, description);
    }

    /** Builds the component shown below the page title and description. */
    public abstract JComponent createWizardContent();

    @Override
    public void lazyInitialize() {
        setLayout(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);
        JLabel titleLabel = new JLabel(getTitle());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2f));
        header.add(titleLabel, BorderLayout.NORTH);
        if (getDescription() != null && !getDescription().isEmpty()) {
            header.add(new MultilineLabel(getDescription()), BorderLayout.CENTER);
        }
        add(header, BorderLayout.NORTH);
        JComponent content = createWizardContent();
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
    }

    /** Which left pane the wizard shows beside this page: LEFTPANE_STEPS, LEFTPANE_HELP or LEFTPANE_CUSTOM. */
    public int getLeftPaneItems() {
        return LEFTPANE_STEPS;
    }

    /** The left pane shown when getLeftPaneItems() is LEFTPANE_CUSTOM. */
    public JComponent getCustomLeftPane() {
        return null;
    }

    /** Shows this text in the help left pane (LEFTPANE_HELP); null clears it. */
    public void setHelpText(String text) {
        helpPane().setText(text == null ? "" : text);
    }

    /** The wizard pane this page was added to, or null before that. */
    public WizardDialogPane getOwner() {
        return owner;
    }

    void setOwner(WizardDialogPane owner) {
        this.owner = owner;
    }

    /**
     * The titles of the steps of the wizard: those of a custom steps pane, else those of the enabled
     * pages of the owner.
     */
    public List<String> getSteps() {
        JComponent custom = (getLeftPaneItems() & LEFTPANE_CUSTOM) != 0 ? getCustomLeftPane() : null;
        if (custom instanceof StepsPane) {
            return ((StepsPane) custom).getPageTitles();
        }
        if (owner == null) {
            return Collections.emptyList();
        }
        List<String> steps = new ArrayList<>();
        for (AbstractDialogPage page : owner.getEnabledPages()) {
            steps.add(page.getTitle());
        }
        return steps;
    }

    /** Index of this page in getSteps(), -1 when it is not one of them. */
    public int getSelectedStepIndex() {
        return getSteps().indexOf(getTitle());
    }

    /** Enables BACK unless this is the first step, and makes FINISH or NEXT the default button. */
    public void setupWizardButtons() {
        boolean first = getSelectedStepIndex() <= 0;
        boolean last = getSelectedStepIndex() == getSteps().size() - 1;
        fireButtonEvent(first ? ButtonEvent.DISABLE_BUTTON : ButtonEvent.ENABLE_BUTTON, "BACK");
        fireButtonEvent(last ? ButtonEvent.DISABLE_BUTTON : ButtonEvent.ENABLE_BUTTON, "NEXT");
        fireButtonEvent(last ? ButtonEvent.ENABLE_BUTTON : ButtonEvent.DISABLE_BUTTON, "FINISH");
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, "CANCEL");
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, last ? "FINISH" : "NEXT");
    }

    /** The left pane the wizard shows for this page, or null for none. */
    JComponent createLeftPane() {
        int items = getLeftPaneItems();
        if ((items & LEFTPANE_CUSTOM) != 0 && getCustomLeftPane() != null) {
            return getCustomLeftPane();
        }
        if ((items & LEFTPANE_HELP) != 0) {
            JScrollPane scroll = new JScrollPane(helpPane());
            scroll.setBorder(BorderFactory.createEmptyBorder());
            return scroll;
        }
        if ((items & LEFTPANE_STEPS) != 0) {
            JavaStepsPane steps = new JavaStepsPane();
            steps.setPageList(getSteps());
            steps.setSelectedPage(getTitle(), true);
            return steps;
        }
        return null;
    }

    private MultilineLabel helpPane() {
        if (helpText == null) {
            helpText = new MultilineLabel();
            helpText.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
        return helpText;
    }
}
