// Stand-in for JIDE Dialogs' JavaStepsPane (commercial, not served by Maven Central): the steps pane
// of the Java wizard style, a numbered list of step titles with the current step in bold.
package com.jidesoft.wizard;

import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class JavaStepsPane extends StepsPane {

    public JavaStepsPane() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    @Override
    protected void updateSteps() {
        removeAll();
        List<String> titles = getPageTitles();
        for (int i = 0; i < titles.size(); i++) {
            JLabel label = new JLabel((i + 1) + ". " + titles.get(i));
            Font font = label.getFont();
            label.setFont(font.deriveFont(i == getSelectedIndex() ? Font.BOLD : Font.PLAIN));
            label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            add(label);
        }
        revalidate();
        repaint();
    }
}
