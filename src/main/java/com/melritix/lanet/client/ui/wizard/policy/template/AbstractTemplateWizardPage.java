/*
 * Base for the template wizard's pages: it holds the shared TemplateWizardModel and a StepsPane
 * shown as the custom left pane, and reacts to page events. On event 3199 it marks this page's
 * title in the steps pane and refreshes the NEXT/FINISH buttons. On event 3200 fired by a
 * component named NEXT or FINISH it calls the subclass's updateModel. Subclasses supply
 * updateModel and showHelp and may override updateNextAndFinishButton.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.jidesoft.wizard.JavaStepsPane;
import com.jidesoft.wizard.StepsPane;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

abstract class AbstractTemplateWizardPage extends AbstractWizardPage
{
    protected final TemplateWizardModel model;
    private final StepsPane stepsPane;

    public AbstractTemplateWizardPage(String title, String description, final TemplateWizardModel model, StepsPane stepsPane)
    {
        super(title, description);

        if(model == null)
            throw new IllegalArgumentException("model is null");

        if(stepsPane == null)
            throw new IllegalArgumentException("stepsPane is null");

        this.model = model;
        this.stepsPane = stepsPane;

        addPageListener(new PageListener()
        {
            public void pageEventFired(PageEvent pageEvent)
            {
                // The source is cast to Component, so a source of another type throws
                // ClassCastException; a null source leaves sourceName null and skips updateModel.
                final Component source = (Component) pageEvent.getSource();
                final String sourceName = source != null ? source.getName() : null;

                switch(pageEvent.getID())
                {
                    case 3199:
                        ((JavaStepsPane) getCustomLeftPane()).setSelectedPage(getTitle(), false);
                        updateNextAndFinishButton();

                        break;

                    case 3200:
                        // Only leaving through NEXT or FINISH copies page input into the model;
                        // other sources such as BACK or CANCEL leave it untouched.
                        if(sourceName != null && (sourceName.equals("NEXT") || sourceName.equals("FINISH")))
                            updateModel();
                }
            }
        });
    }

    public void setupWizardButtons()
    {
        final boolean first = getSelectedStepIndex() == 0;
        // With a single step, first and last are both true, so the continue button is FINISH and
        // BACK gets 3302.
        final boolean last = getSelectedStepIndex() == getSteps().size() - 1;

        final String continueButton = last ? "FINISH" : "NEXT";

        // Back button on the 1st page
        fireButtonEvent(first ? 3302 : 3301, "BACK");

        // Cancel is always enabled
        fireButtonEvent(3301, "CANCEL");

        // Make 'Finish' the default button on the last page
        fireButtonEvent(3307, continueButton);
    }

    protected void updateNextAndFinishButton()
    {
        final boolean last = isLastPage();
        final String continueButton = last ? "FINISH" : "NEXT";
        // On the last step FINISH gets 3301 and 3307 while NEXT gets 3302; on other steps the two
        // swap roles.
        final String unusedButton = last ? "NEXT" : "FINISH";

        fireButtonEvent(3302, unusedButton);
        fireButtonEvent(3301, continueButton);
        fireButtonEvent(3307, continueButton);
    }

    protected boolean isLastPage()
    {
        return getSelectedStepIndex() == getSteps().size() - 1;
    }

    protected abstract void updateModel();
    protected abstract void showHelp();

    @Override
    public int getLeftPaneItems()
    {
        return 16;
    }

    @Override
    public JComponent getCustomLeftPane()
    {
        return stepsPane;
    }

    public static void link(final JLabel label, final JRadioButton radio)
    {
        if(label == null)
            throw new IllegalArgumentException("label is null");

        if(radio == null)
            throw new IllegalArgumentException("radio is null");

        // Pressing the mouse on the label clicks the radio button, so the label acts as part of
        // it, firing on press rather than on release.
        label.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent ev)
            {
            }

            @Override
            public void mousePressed(MouseEvent ev)
            {
                radio.doClick();
            }
        });
    }
}
