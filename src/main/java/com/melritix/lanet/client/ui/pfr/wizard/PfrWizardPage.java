package com.melritix.lanet.client.ui.pfr.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A basic PFR wizard page delegate that tracks wizard buttons, and the overall
 * lifecycle of a page.
 */
public abstract class PfrWizardPage extends AbstractWizardPage implements PageListener {

    /** Reference to configuration wizard model. */
    private final PfrConfigurationObject configObject;

    /** Header to display if the page contains errors. */
    private String errorHeader;

    /** Description of the error to display if the page contains errors. */
    private String errorDescription;

    /**
     * Creates a new PFR Wizard page delegate.
     * 
     * @param name The user- or machine-readable name of this wizard page.
     * @param description The description of this wizard page, shown in
     * human-readable descriptions.
     * @param configObject The wizard configuration model that this page
     * descends from.
     */
    public PfrWizardPage(String name,
                         String description,
                         PfrConfigurationObject configObject) {
        // Registers itself as its own page listener at the end, so every page event reaches
        // pageEventFired. The generic error text stays in place until a subclass calls
        // setErrorMessage.
        super(name, description);

        // Store the configuration object.
        this.configObject = configObject;

        // By default, our error message will be generic. But sub-classes can
        // alter it.
        this.errorHeader = "Uh oh...";
        this.errorDescription =
                "Sorry! It looks like one or more parts of this page haven't been completed yet.";

        // Listen to our own page events.
        addPageListener(this);
    }

    /**
     * Allow access to the configuration wizard object, giving methods access
     * to each of the tabs.
     */
    public PfrConfigurationObject getConfigObject() {
        return configObject;
    }

    /**
     * Helper method that sets up the state of the wizard buttons depending
     * on whether this page is the first or the last step.
     */
    public void setupWizardButtons() {

        // Since we don't have an "EXIT" button, we'll turn on or off different
        // buttons depending on if we're on the first or last step.
        boolean isFirstStep = (getSelectedStepIndex() == 0);
        // With a single step the page is both the first and the last step.
        boolean isLastStep =
                (getSelectedStepIndex() == (getSteps().size() - 1));

        String nextButtonText = isLastStep ? "FINISH" : "NEXT";

        // Finally, set the state of the buttons according to our above
        // logic and the standard wizard flow.
        fireButtonEvent(isFirstStep ? 3302 : 3301, "BACK");
        // NEXT and FINISH always get opposite codes, so exactly one of them is in the 3301 state
        // on any step. CANCEL always gets 3301.
        fireButtonEvent(isLastStep ? 3302 : 3301, "NEXT");
        fireButtonEvent(isLastStep ? 3301 : 3302, "FINISH");
        fireButtonEvent(3301, "CANCEL");
        // The NEXT button's text reads FINISH on the last step.
        fireButtonEvent(3307, nextButtonText);
        fireButtonEvent(3300, "HELP");
    }

    /**
     * Delegates the page events to the event-specific methods.
     *
     * {@inheritDoc}
     */
    public void pageEventFired(PageEvent pageEvent) {
        // Based on the type of the event...
        Component source = (Component) pageEvent.getSource();
        // The button is identified by its component name. A null source or a component without a
        // name skips every close check below.
        String panelType =
                (source != null) ? source.getName() : null;

        switch (pageEvent.getID()) {
        case 3199:
            // Always call loadPage() so our sub-classes will load their
            // page's data.
            loadPage();
            break;

        // For event 3200, CANCEL leaves without saving or touching the closing flag, and BACK
        // saves without validating. Every other named button, NEXT and FINISH included, goes
        // through validation.
        case 3200:

            if (panelType != null) {

                // If the cancel button was pressed, do nothing.
                if (panelType.equals("CANCEL")) {
                    return;
                } else if (panelType.equals("BACK")) {
                    // Save the page...
                    savePage();

                    // ...but don't bother validating the page, as we're
                    // leaving it.
                    return;
                }
                // Next, check if the next/finish button was pressed.
                else if (panelType.equals("NEXT") ||
                         panelType.equals("FINISH")) {
                }

                // The page may only be closed if it is valid and the user
                // approved closing it.
                boolean pageIsValid = isPageSettingsValid();
                // The two checks are separate statements, so the user is asked to approve even
                // when the page is already invalid. Closing needs both to be true.
                boolean userApprovedClose = userApprovedPageClose();
                boolean allowClosing = pageIsValid && userApprovedClose;

                // When the page is valid but the user declines, closing is blocked and no warning
                // is shown.
                setAllowClosing(allowClosing);

                // Finally, if we're allowing the user to exit the page...
                if (allowClosing) {
                    // ...process the page, and save it.
                    processPage();
                    // processPage runs before savePage, so a subclass can prepare data that is
                    // then saved.
                    savePage();
                } else if (!pageIsValid) {
                    // Otherwise, handle an invalid page.
                    handleInvalidPage();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Asks the user if it's okay to close the page. By default, this returns
     * TRUE and allows the page to be closed.
     *
     * @return True if the user approved closing the page, and
     * false otherwise.
     */
    protected boolean userApprovedPageClose() {
        return true;
    }

    /**
     * Loads page settings/information into the panel. Called before the page is
     * displayed.
     */
    protected abstract void loadPage();

    /**
     * Intended to be used to process the page's data when it's being switched
     * away from.
     */
    protected void processPage() {
        // By default, do nothing.
    }

    /**
     * Saves page settings/information
     */
    protected abstract void savePage();

    /**
     * Checks if the settings on the page are valid for saving.
     *
     * @return True if the page is valid.
     */
    protected boolean isPageSettingsValid() {
        // Valid by default. Sub-classes should override this to add their own validation.
        return true;
    }

    /**
     * Helper method for displaying an invalid error pane
     */
    protected void handleInvalidPage() {
        // Raise a simple warning dialog
        JOptionPane.showMessageDialog(this,
                "<html><body><p style='width: 300px;'>" + errorDescription + "</body></html>",
                errorHeader,
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Assigns a user-readable description of an error to refer to every time that
     * a page is invalid. The error description can be one or more lines readable as
     * steps by the user, and should describe how to correct the error.
     *
     * @param errorHeader The header of the error dialog.
     * @param errorDescription The description of the error. Shown to the user when
     * a page is marked invalid.
     */
    protected final void setErrorMessage(String errorHeader, String errorDescription) {
        // The description is placed inside HTML with a fixed paragraph width, so it wraps and any
        // markup in it is rendered. It is used for every later invalid-page warning.
        this.errorHeader = errorHeader;
        this.errorDescription = errorDescription;
    }

}
