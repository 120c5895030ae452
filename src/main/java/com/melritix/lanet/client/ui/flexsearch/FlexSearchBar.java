/*
 * Builds the search strip: a fixed-width label, an editable history combo box around a
 * FlexSearchTextField that takes the spare width, and a fixed help button that opens
 * FlexSearchHelpDialog. Enabling and closing are passed on to the combo box.
 */
package com.melritix.lanet.client.ui.flexsearch;

import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

public class FlexSearchBar extends JMenuBar {

    private ClientServices services;
    private FlexSearchTextField flexSearchTextField;
    private FlexSearchComboBox flexSearchCombo;
	private JLabel flexSearchLabel;

    public FlexSearchBar(ClientServices services, boolean historical) {
        // Defaults entityOnly to false.
        this(services, historical, false);
    }
    
    public FlexSearchBar(ClientServices services, boolean historical, boolean entityOnly) {
        ValidationUtils.checkNull(services);
        this.services = services;

        flexSearchLabel = new JLabel(MenuStrings.SEARCH);
		flexSearchLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        flexSearchTextField = new FlexSearchTextField(services, historical, entityOnly);
        flexSearchTextField.setToolTipText("Select All Devices from drop down to activate search");
        flexSearchTextField.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

        setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS));
        add(flexSearchLabel, JideBoxLayout.FIX);
        // Add the combo box, this component is  gonna grow to fill the whole space 
        add(flexSearchCombo = new FlexSearchComboBox(flexSearchTextField), JideBoxLayout.VARY);

        //limit the width of the combo box to the width of the example text
        FlexSearchComboBoxEditor comboEditor = (FlexSearchComboBoxEditor)flexSearchCombo.getEditor(); 
        // getEditor returns the FlexSearchComboBoxEditor that FlexSearchComboBox installs in its
        // constructor, so the cast holds; its example text becomes the prototype value that sets
        // the combo's preferred width.
        String exampleText = comboEditor.getOverlayExampleText();
        flexSearchCombo.setPrototypeDisplayValue(exampleText);
        add(createFlexSyntaxButton(), JideBoxLayout.FIX);

        // Caps the width at 1050 pixels and keeps the height the layout already computed.
        setMaximumSize(new Dimension(1050, getMaximumSize().height));

        flexSearchCombo.setRenderer(new FlexSearchComboBoxRenderer());
    }

    private JButton createFlexSyntaxButton() {
        final JButton syntaxButton = new JButton("?");
        syntaxButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The help window is parented to the window holding this bar; FlexSearchHelpDialog
				// reuses one instance, so repeated clicks bring up the same window.
				FlexSearchHelpDialog.showDialog(SwingUtilities.getWindowAncestor(FlexSearchBar.this));
			}
		});
        syntaxButton.setToolTipText("Flex text search syntax help");
        return syntaxButton;
    }

    public FlexSearchTextField getTextField() {
        return flexSearchTextField;
    }

    public void close() {
        // The combo unregisters itself from FlexSearchHistoryManager here.
        if (flexSearchCombo != null) {
            flexSearchCombo.close();
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Label and combo follow the bar's state; the combo also clears the search text when
        // disabled.
        super.setEnabled(enabled);
        flexSearchLabel.setEnabled(enabled);
        flexSearchCombo.setEnabled(enabled);
    }

}
