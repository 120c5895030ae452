/*
 * Modal dialog that asks for a chart's maximum Y value in Kbps and returns it as a Double, or null
 * when the user cancels. The static entry point picks the Frame or Dialog constructor by parent
 * type, shows the dialog and reads the result once the modal call returns. Each edit of the text
 * field is parsed again: a number enables OK and updates yValue, and anything else turns the text
 * red and disables OK. Cancel clears yValue, and only an affirmed result is returned.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.Unit;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SetChartMaxYDialog extends StandardDialog {

	private final static String TITLE = "Set Max Y Value";

	/**
	 * Holds the most recently shown dialog; each call replaces it.
	 */
	private static SetChartMaxYDialog dialog;

	private JTextField valueField;
    private JButton okButton;
    /**
     * Last value that parsed; starts as the caller's value and is cleared on Cancel.
     */
    private Double yValue = null;

	/**
	 * A parent that is neither a Frame nor a Dialog, including null, returns null without showing
	 * anything.
	 */
	public static Double showSetChartMaxYDialog(Window parent, double yValue) {
		if (parent instanceof Frame) {
			return showSetChartMaxYDialog((Frame) parent, yValue);
		} else if (parent instanceof Dialog) {
			return showSetChartMaxYDialog((Dialog) parent, yValue);
		}
		return null;
	}

	private static Double showSetChartMaxYDialog(final Frame parent, double yValue) {
		dialog = new SetChartMaxYDialog(parent, yValue);
		SetChartMaxYDialog.showDialog(dialog);
		// setVisible(true) on this modal dialog blocks until OK or Cancel hides it, so the result
		// is read only after the user has chosen.
		return dialog.getDialogResult() == RESULT_AFFIRMED ? dialog.getyValue() : null;
	}

	private static Double showSetChartMaxYDialog(final Dialog parent, double yValue) {
		dialog = new SetChartMaxYDialog(parent, yValue);
		SetChartMaxYDialog.showDialog(dialog);
		return dialog.getDialogResult() == RESULT_AFFIRMED ? dialog.getyValue() : null;
	}

	private static void showDialog(final StandardDialog dialog) {
		dialog.pack();
		UiUtils.centerWindow(dialog);
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	private SetChartMaxYDialog(final Frame parent, double yValue) {
		super(parent, TITLE, true);
		this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
		// valueField is created in createContentPanel when the dialog builds its panels, so pack
		// has to come before the field is used below.
		this.pack();
		this.setResizable(false);
		this.yValue = yValue;
		// Setting the text fires the document listener, so update parses it at once; 250.0 becomes
		// the text "250.0" and OK starts enabled.
		valueField.setText("" + yValue);
		// Selected so that typing replaces the current value.
		valueField.selectAll();
	}

	private SetChartMaxYDialog(final Dialog parent, double yValue) {
		super(parent, TITLE, true);
		this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
		this.pack();
		this.setResizable(false);
		this.yValue = yValue;
		valueField.setText("" + yValue);
		valueField.selectAll();
	}

	/** {@inheritDoc} */
	@Override
	public JComponent createBannerPanel() {
		final BannerPanel panel = new BannerPanel("Enter max Y value:");
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return panel;
	}

	/** {@inheritDoc} */
	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		okButton = new JButton("OK");
		final ActionBean okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				// The default action can fire without the button being clicked, so the enabled
				// check stops text that does not parse from being accepted.
				if (okButton.isEnabled()) {
					setDialogResult(RESULT_AFFIRMED);
					setVisible(false);
				}
			}
		});
		okButton.setAction(okAction);
		setDefaultAction(okAction);
		buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);

		final ActionBean cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				// Cleared so that getyValue reports no value after a cancel.
				yValue = null;
				setDialogResult(RESULT_CANCELLED);
				setVisible(false);
			}
		});
		final JButton cancelButton = new JButton(cancelAction);
		setDefaultCancelAction(cancelAction);
		buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
		return buttonPanel;
	}

	/** {@inheritDoc} */
	@Override
	public JComponent createContentPanel() {
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

		valueField = new JTextField();
        valueField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                SetChartMaxYDialog.this.update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                SetChartMaxYDialog.this.update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                SetChartMaxYDialog.this.update();
            }
        });
		panel.add(valueField, JideBoxLayout.VARY);

		// The label shows the unit only; the value entered is not converted.
		panel.add(new JLabel(Unit.Kbps.toString()), JideBoxLayout.FIX);

		return panel;
	}

    /**
     * Runs on every document change. Any text Double.parseDouble accepts, such as "1500" or
     * "1.5e3", enables OK; empty or non-numeric text disables OK and turns red, while yValue keeps
     * the last value that parsed.
     */
    private void update() {
        try {
            // Black is set first so that text which parses again loses the red set by an earlier
            // failure.
            valueField.setForeground(Color.black);
            final String s = valueField.getText();
            yValue = Double.parseDouble(s);
            okButton.setEnabled(true);
        } catch (Exception e) {
            okButton.setEnabled(false);
            valueField.setForeground(Color.red);
        }

    }

	public Double getyValue() {
		return yValue;
	}
}
