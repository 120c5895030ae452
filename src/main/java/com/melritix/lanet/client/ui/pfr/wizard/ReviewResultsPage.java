package com.melritix.lanet.client.ui.pfr.wizard;

import javax.swing.JComponent;

/**
 * Shows the details of the apply results so the user can make sure everything went according to plan.
 */
public class ReviewResultsPage extends PfrWizardPage {

    private final ReviewResultsPanel panel;

    /**
     * The panel is built once here and reused; loadPage refills it each time the page is shown.
     */
    public ReviewResultsPage(PfrConfigurationObject configObject) {
        super("Devices Updated", "Review the different results of the CLI commands sent to the devices.", configObject);
        panel = new ReviewResultsPanel();
    }

    public JComponent createWizardContent() {
        return panel;
    }

    @Override
    public void setupWizardButtons() {
        super.setupWizardButtons();
        // button event for the Back button
        fireButtonEvent(3302, "BACK");
    }

    /**
     * Copies domain, VRF and CLI results into the read-only panel. getCliResults must not return
     * null, because setCliResults dereferences it.
     */
    @Override
    protected void loadPage() {
        panel.setDomain(getConfigObject().getDomain());
        panel.setVrf(getConfigObject().getVrf());
        panel.setCliResults(getConfigObject().getCliResults());
    }

    /**
     * Nothing on this page is editable, so there is nothing to write back.
     */
    @Override
    protected void savePage() {
        // no op
    }
}
