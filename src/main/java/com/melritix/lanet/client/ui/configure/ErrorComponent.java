package com.melritix.lanet.client.ui.configure;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.CollectionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Component for displaying error messages.
 */
public class ErrorComponent extends JPanel {
	private static final Color ERROR_MESSAGE_FOREGROUND = Color.RED;
	
	private MultilineLabel errorLabel;
	private JButton previousButton;
	private JButton nextButton;
	private List<String> errorMessages = Collections.emptyList();
	/**
	 * -1 means nothing is shown. Otherwise it ranges from 0 to size - 1.
	 */
	private int index = -1;
	/**
	 * Stays off until showToolTip(true) is called.
	 */
	private boolean showTooltip = false;

	/**
	 * Constructor.
	 */
	public ErrorComponent() {
		super(new BorderLayout());

		errorLabel = new MultilineLabel("");
		errorLabel.setLineWrap(true);
		errorLabel.setWrapStyleWord(true);
		errorLabel.setForeground(ERROR_MESSAGE_FOREGROUND);
		
		previousButton = new JButton("<");
		previousButton.setToolTipText("Previous error");
		previousButton.setFocusable(false);
		nextButton = new JButton(">");
		nextButton.setToolTipText("Next error");
		nextButton.setFocusable(false);
		
		previousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (index > 0) {
					index--;
					updateUi();
				}
			}
		});
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (index + 1 < errorMessages.size()) {
					index++;
					updateUi();
				}
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(previousButton);
		buttonPanel.add(nextButton);
		
		add(errorLabel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.EAST);
		
		// Fixes all three sizes to those computed now, with an empty label and both buttons
		// visible. Later messages do not change them.
		setMinimumSize(getMinimumSize());
	    setPreferredSize(getPreferredSize());
	    setMaximumSize(getMaximumSize());
		
		// With no messages, this clears the label and hides both buttons.
		updateUi();
	}

	/**
	 * Sets the list of error messages to display. An empty list clears the displayed error.
	 * @param errorMessages the error messages to display
	 */
	public void setErrorMessages(List<String> errorMessages) {
		// An equal list keeps the current position. A different one is copied, so later changes to
		// the caller's list do not show here, and the view jumps to the first message.
		if (!this.errorMessages.equals(errorMessages)) {
			this.errorMessages = new ArrayList<String>(errorMessages);
			index =  errorMessages.isEmpty() ? -1 : 0;
			updateUi();
		}
	}

	/**
	 * Sets the list of error messages to display. An empty list clears the displayed error.
	 * @param errorMessages the error messages to display
	 */
	public void setErrorMessages(String... errorMessages) {
		setErrorMessages(Arrays.asList(errorMessages));
	}

	/**
	 * Returns the list of error messages.
	 * @return the list of error messages; never <code>null</code>
	 */
	public List<String> getErrorMessages() {
		// Never null: errorMessages starts as an empty list and is only ever replaced by a new
		// list.
		return CollectionUtils.toImmutableList(errorMessages);
	}


	/**
	 * Takes effect on the next updateUi. Turning it off leaves the last tooltip in place.
	 */
	public void showToolTip(boolean show) {
		showTooltip = show;
	}

	/**
	 * Updates the display components based on the current state.
	 */
	private void updateUi() {
		// Only the label gets the "Error: " prefix. The tooltip shows the bare message.
		errorLabel.setText(index >= 0 ? "Error: " + errorMessages.get(index) : "");
		if (showTooltip) {
			setToolTipText(index >= 0 ? errorMessages.get(index) : "");
		}
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index + 1 < errorMessages.size());
		// Navigation buttons appear only when there are two or more messages.
		previousButton.setVisible(errorMessages.size() > 1);
		nextButton.setVisible(errorMessages.size() > 1);
		revalidate();
		repaint();
	}
}
