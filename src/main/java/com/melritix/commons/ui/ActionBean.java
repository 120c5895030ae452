package com.melritix.commons.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An {@link Action} set up with chained setters, e.g.
 * {@code new JButton(new ActionBean().setName("OK").setActionListener(listener))}. Performing it
 * calls the action listener, if one is set; subclasses may override actionPerformed instead.
 */
public class ActionBean extends AbstractAction {

	private ActionListener actionListener;

	public ActionBean setName(String name) {
		putValue(Action.NAME, name);
		return this;
	}

	public ActionBean setShortDescription(String shortDescription) {
		putValue(Action.SHORT_DESCRIPTION, shortDescription);
		return this;
	}

	public ActionBean setSmallIcon(Icon smallIcon) {
		putValue(Action.SMALL_ICON, smallIcon);
		return this;
	}

	public ActionBean setActionCommand(String actionCommand) {
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		return this;
	}

	public ActionBean setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
		return this;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (actionListener != null) {
			actionListener.actionPerformed(e);
		}
	}
}
