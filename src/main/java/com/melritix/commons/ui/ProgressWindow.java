/*
 * Shows a borderless dialog with an optional message, an optional note, a progress bar and an
 * optional cancel button, plus a demo main that drives several variants from worker threads. Every
 * constructor goes through one of two init methods, which build the content with the matching
 * makeContent, pack the dialog and center it. Progress is held on the bar as an int from 0 to 1000
 * and exposed as a fraction from 0.0 to 1.0, or as null when the bar is indeterminate.
 * setProgress, setNote and setCancelAction change the built components in place, and the demo
 * worker reaches the window only through SwingUtilities.invokeLater.
 */
package com.melritix.commons.ui;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.Log4jUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgressWindow extends JDialog {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Demo with one button per variant: each click starts a worker that steps the window's
	 * progress from 0 to 100 percent in 101 steps of 30 ms, about 3 seconds, and then hides the
	 * window.
	 */
	public static void main(String... args) {
		Log4jUtils.configureConsoleAppender();
		JFrame frame = new JFrame("Progress Window");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel panel = new JPanel(new FlowLayout());
		frame.setContentPane(panel);

		final long waitTime = 3000;
		final long waitTimePerPeriod = 30;
		// Its body does nothing; it only makes the last demo window show a cancel button, and each
		// click replaces it with an action that interrupts the worker.
		Action cancelAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};

		// Labels pair by index with the windows below, and the loop runs over labels.length, so
		// both arrays must keep the same length.
		String[] labels = {
			"Indeterminate",
			"Indeterminate/message",
			"Determinate",
			"Determinate/message",
			"Determinate/message/note",
			"Determinate/message/note/cancel"
		};

		ProgressWindow[] windows = {
			new ProgressWindow(frame, null, null),
			new ProgressWindow(frame, "Loading...", null),
			new ProgressWindow(frame, null, null, 0.0),
			new ProgressWindow(frame, "Loading...", null, 0.0),
			new ProgressWindow(frame, "Loading...", "Operation is 0% complete", 0.0),
			new ProgressWindow(frame, "Loading...", "Operation is 0% complete", 0.0, cancelAction)
		};

		for (int i = 0; i < labels.length; i++) {
			final ProgressWindow window = windows[i];
			JButton button = new JButton(labels[i]);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final Thread t = ThreadManagement.createThread(new Runnable() {
						@Override
						public void run() {
							try {
								for (int progress = 0; progress <= 100; progress++) {
									// Copied into an effectively final local so the EDT runnable
									// captures this step's value; for example, progress 50 gives
									// 0.5.
									final double _progress = progress / 100.0;
									Thread.sleep(waitTimePerPeriod);
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											// A window built with a null initial value stays
											// indeterminate, so getProgress returns null and this
											// step leaves the bar alone; in the same way, windows
											// built without a note have a null note and skip the
											// note text.
											if (window.getProgress() != null) {
												window.setProgress(_progress);
											}
											if (window.getNote() != null) {
												int percent = (int) (_progress * 100);
												window.setNote(String.format("Operation is %s%% complete", percent));
											}
										}
									});
								}
							} catch (InterruptedException ie) {
								LOGGER.debug("cancelled");
							}
							// Runs after the loop finishes or after the cancel action interrupts
							// the sleep, so the window is hidden either way.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									window.setVisible(false);
								}
							});
						}
					}, "ProgressWindow.Main.SimulateProgress Thread");

					// Only windows that already show a cancel button get the interrupting action;
					// it disables itself first, so further clicks do nothing more.
					if (window.getCancelAction() != null) {
						window.setCancelAction(new ActionBean() {
							@Override
							public void actionPerformed(ActionEvent e) {
								setEnabled(false);
								t.interrupt();
							}
						}.setName("Cancel"));
					}
					// The worker must start before setVisible(true), because showing a modal
					// dialog blocks this call until the dialog is hidden, and the worker is what
					// hides it.
					t.start();
					window.setVisible(true);
				}
			});
			panel.add(button);
		}
		frame.pack();
		UiUtils.centerWindow(frame);
		frame.setVisible(true);
	}

	/**
	 * The bar works in integer steps from 0 to 1000, so a fraction keeps three decimal places.
	 */
	private static final int PROGRESS_BAR_MIN = 0;
	private static final int PROGRESS_BAR_MAX = 1000;

	private JLabel noteLabel;
	private JProgressBar progressBar;

	private JButton cancelButton;

	/**
	 * Has no owner window, and that super constructor leaves the dialog modeless, so
	 * setModal(true) supplies the modality the other constructors get from DEFAULT_MODALITY_TYPE.
	 */
	public ProgressWindow(String message, String note) {
		setModal(true);
		init(message, note, null, null);
	}

	public ProgressWindow(Window parent, String message, String note, Double initialValue) {
		super(parent, DEFAULT_MODALITY_TYPE);
		init(message, note, initialValue, null);
	}

	public ProgressWindow(Window parent, String message, String note, Double initialValue,
			Action cancelAction) {
		super(parent, DEFAULT_MODALITY_TYPE);
		init(message, note, initialValue, cancelAction);
	}

	/**
	 * Only this constructor reaches the init variant that can add the "Run in background" link.
	 */
	public ProgressWindow(Window parent, String message, String note, Double initialValue,
			Action cancelAction, boolean backgroundable) {
		super(parent, DEFAULT_MODALITY_TYPE);
		init(message, note, initialValue, cancelAction, backgroundable);
	}

	public ProgressWindow(Window parent, String message, String note) {
		super(parent, DEFAULT_MODALITY_TYPE);
		init(message, note, null, null);
	}

	public ProgressWindow(Window parent, String message, String note, Dialog.ModalityType modality) {
		super(parent, modality);
		init(message, note, null, null);
	}

	public ProgressWindow(Window parent, String message, String note, Action cancelAction) {
		super(parent, DEFAULT_MODALITY_TYPE);
		init(message, note, null, cancelAction);
	}

	/**
	 * setUndecorated has to run before pack, because it throws once the dialog is displayable.
	 * DO_NOTHING_ON_CLOSE leaves hiding to code that calls setVisible(false). pack runs before
	 * UiUtils.centerWindow so the final size is known when it is called.
	 */
	private void init(String message, String note, Double initialValue, Action cancelAction) {
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setContentPane(makeContent(message, note, initialValue, cancelAction));
		pack();
		setResizable(false);
		UiUtils.centerWindow(this);
	}

	/**
	 * Same steps as the four-argument init, but it builds the content with the backgroundable
	 * makeContent.
	 */
	private void init(String message, String note, Double initialValue, Action cancelAction, boolean backgroundable) {
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setContentPane(makeContent(message, note, initialValue, cancelAction, backgroundable));
		pack();
		setResizable(false);
		UiUtils.centerWindow(this);
	}

	/**
	 * Underlined blue "Run in background" label; only the backgroundable makeContent adds it to
	 * the panel, and only when backgroundable is true.
	 */
	JLabel detailsLink;

	private JPanel makeContent(String message, String note, Double initialValue, Action cancelAction) {
		// hidemode 3 makes invisible components take no space, so a hidden message, note or cancel
		// button leaves no gap; the single column centers each row.
		JPanel panel = new JPanel(new MigLayout("hidemode 3", "align center", ""));
		panel.setBorder(BorderFactory.createRaisedBevelBorder());
		panel.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		JLabel messageLabel = new JLabel(message);
		if (message == null) {
			messageLabel.setVisible(false);
		}

		// A null or blank note hides the label, so "  " is hidden too; setNote later applies a
		// different rule that hides on null only.
		noteLabel = new JLabel(note);
		if (note == null || note.trim().length() == 0) {
			noteLabel.setVisible(false);
		}

		progressBar = new JProgressBar(PROGRESS_BAR_MIN, PROGRESS_BAR_MAX);
		// Must come after progressBar is created, since setProgress writes to that field; a null
		// initialValue makes the bar indeterminate.
		setProgress(initialValue);

		cancelButton = new JButton();
		// The button is shown only when there is an action; setAction also takes the button text
		// from the action's name.
		cancelButton.setVisible(cancelAction != null);
		cancelButton.setAction(cancelAction);

		panel.add(messageLabel, "wrap");
		panel.add(noteLabel, "wrap");
		// growx stretches the bar to the column width in this variant.
		panel.add(progressBar, "growx, wrap");

		detailsLink = new JLabel("Run in background");
		detailsLink.setForeground(Color.BLUE);
		detailsLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		Map<AttributedCharacterIterator.Attribute, Object> linkAttributes = new HashMap<AttributedCharacterIterator.Attribute, Object>();
		linkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		detailsLink.setFont(detailsLink.getFont().deriveFont(linkAttributes));

		panel.add(cancelButton, "wrap");

		return panel;
	}

	private JPanel makeContent(String message, String note, Double initialValue, Action cancelAction, boolean backgroundable) {
		JPanel panel = new JPanel(new MigLayout("hidemode 3", "align center", ""));
		panel.setBorder(BorderFactory.createRaisedBevelBorder());
		panel.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		JLabel messageLabel = new JLabel(message);
		if (message == null) {
			messageLabel.setVisible(false);
		}

		noteLabel = new JLabel(note);
		if (note == null || note.trim().length() == 0) {
			noteLabel.setVisible(false);
		}

		progressBar = new JProgressBar(PROGRESS_BAR_MIN, PROGRESS_BAR_MAX);
		setProgress(initialValue);

		cancelButton = new JButton();
		cancelButton.setVisible(cancelAction != null);
		cancelButton.setAction(cancelAction);
		panel.add(messageLabel, "wrap");
		panel.add(noteLabel, "wrap");
		panel.add(progressBar, "wrap");
		detailsLink = new JLabel("Run in background");
		detailsLink.setForeground(Color.BLUE);
		detailsLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		Map<AttributedCharacterIterator.Attribute, Object> linkAttributes = new HashMap<AttributedCharacterIterator.Attribute, Object>();
		linkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		detailsLink.setFont(detailsLink.getFont().deriveFont(linkAttributes));
		// Clicking the link only hides the dialog, which for a modal dialog lets a blocked
		// setVisible(true) call return.
		detailsLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
			}
		});

		panel.add(cancelButton, "wrap");

		if (backgroundable)
			panel.add(detailsLink, "wrap");
		return panel;
	}

	/**
	 * Maps the bar's int back to a fraction, so 456 gives 0.456; null means indeterminate.
	 */
	public Double getProgress() {
		if (progressBar.isIndeterminate()) {
			return null;
		}
		int intValue = progressBar.getValue();
		return ((intValue - PROGRESS_BAR_MIN) / (double) (PROGRESS_BAR_MAX - PROGRESS_BAR_MIN));
	}

	public void setProgress(Double progress) {
		if (progress == null) {
			progressBar.setIndeterminate(true);
			progressBar.setValue(PROGRESS_BAR_MIN);
		} else {
			// Clamps to the range 0 to 1 and truncates to a bar step: 0.4567 becomes 456, 1.7
			// becomes 1000 and -0.2 becomes 0, so getProgress may return slightly less than the
			// value set.
			double doubleValue = Math.min(1.0, Math.max(progress, 0.0));
			int intValue = PROGRESS_BAR_MIN + (int) (doubleValue * (PROGRESS_BAR_MAX - PROGRESS_BAR_MIN));
			progressBar.setIndeterminate(false);
			progressBar.setValue(intValue);
		}
	}

	/**
	 * Only null hides the label here, so an empty string keeps it visible; pack resizes the dialog
	 * to fit the new text.
	 */
	public void setNote(String note) {
		noteLabel.setVisible(note != null);
		noteLabel.setText(note);
		pack();
		repaint();
	}

	public String getNote() {
		return noteLabel.getText();
	}

	/**
	 * Shows or hides the button to match the action, then repacks so the dialog grows or shrinks
	 * with it.
	 */
	public void setCancelAction(Action cancelAction) {
		cancelButton.setVisible(cancelAction != null);
		cancelButton.setAction(cancelAction);
		pack();
	}

	public Action getCancelAction() {
		return cancelButton.getAction();
	}
}
