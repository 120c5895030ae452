/*
 * Runs a task on a separate worker thread while a progress window is shown from the Swing event
 * dispatch thread, and adds helpers for component trees, icons and opening files on the desktop.
 * The public overloads build a ProgressWindow and pass it to one of three private runners. Each
 * runner must be called on the event dispatch thread. It starts the worker, which stores the
 * task's result or throwable in holders, attaches cancel and progress handling, shows the window,
 * joins the worker, and then returns the result or rethrows. The worker's finally block always
 * schedules hiding and disposing of the window back on the event dispatch thread.
 */
package com.melritix.commons.ui;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.concurrent.progress.ProgressEvent;
import com.melritix.commons.concurrent.progress.ProgressListener;
import com.melritix.commons.concurrent.progress.Progressor;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Static-only helper class; the private constructor blocks instantiation.
 */
public final class UiUtils {

	private UiUtils() {
		
	}
	
	public static void centerWindow(Window window) {
		if(window == null) {
			throw new IllegalArgumentException("window is null");
		}
		
		// A null parent centers the window on the screen, which is standard AWT behaviour for
		// setLocationRelativeTo.
		window.setLocationRelativeTo(window.getParent());
	}	
	
	public static void runWithProgressWindow(final Runnable runnable, Window parent, String message) throws RuntimeException {
		// Uses a non-modal-specific window with no initial note and no cancel button.
		runWithProgressWindow(runnable, new ProgressWindow(parent, message, null), false);		
	}

	public static void runWithProgressWindow(final Runnable runnable, Window parent, String message, boolean allowCancellation) throws RuntimeException {
		runWithProgressWindow(runnable, new ProgressWindow(parent, message, null), allowCancellation);		
	}
	
	/**
	 * Adapts a Runnable to a Callable that returns null, so that all Runnable overloads share the
	 * Callable runner.
	 */
	private static void runWithProgressWindow(final Runnable runnable, ProgressWindow progressWindow, boolean allowCancellation) throws RuntimeException {
		
		try {			
			runWithProgressWindow(new Callable<Object>() {

				@Override
				public Object call() {					
					runnable.run();
					return null;
				}
				
			}, progressWindow, allowCancellation);			
		}
		catch(RuntimeException re) {
			// Runtime exceptions and errors from the task pass through unchanged.
			throw re;
		}
		catch(Exception e) {
			// A Runnable cannot throw checked exceptions, so this branch only catches checked
			// exceptions raised by the runner itself, wrapped to keep the signature unchecked.
			throw new RuntimeException("unexpected exception", e);
		}
	}
	
	public static <T> T runWithProgressWindow(Callable<T> callable, Window parent, String message) throws Exception {
		return runWithProgressWindow(callable, new ProgressWindow(parent, message, null), false);
	}

	public static <T> T runWithProgressWindowDocumentModal(Callable<T> callable, Window parent, String message) throws Exception {
		return runWithFlexibleModalityProgressWindow(callable, parent, message, false, Dialog.ModalityType.DOCUMENT_MODAL);		
	}
	
	public static <T> T runWithProgressWindowDocumentModalWithCancellation(Callable<T> callable, Window parent, String message) throws Exception {
		return runWithFlexibleModalityProgressWindow(callable, parent, message, true, Dialog.ModalityType.DOCUMENT_MODAL);		
	}
	
	public static <T> T runWithProgressWindow(Callable<T> callable, Window parent, String message, boolean allowCancellation) throws Exception {
		return runWithProgressWindow(callable, new ProgressWindow(parent, message, null), allowCancellation);
	}

	public static <T> T runWithFlexibleModalityProgressWindow(Callable<T> callable, Window parent, String message, boolean allowCancellation, Dialog.ModalityType modality) throws Exception {
		// The modality is given to the window's constructor; the private runner receives it again
		// but uses only the window.
		return runWithFlexibleModalityProgressWindow(callable, new ProgressWindow(parent, message, null, modality), allowCancellation, modality);
	}
	
	public static <T> T runWithProgressWindowAndListener(Callable<T> callable, ProgressWindow progressWindow, 
			ProgressListener progressListener, String message, boolean allowCancellation, boolean allowProgressUpdates) throws Exception {
		
		// The message argument is not forwarded; the window passed in already carries its own
		// text. This overload never asks for confirmation before cancelling.
		return runWithFlexibleModalityProgressWindowAndListener(callable, progressWindow, progressListener, allowCancellation, allowProgressUpdates, false);
	}

	public static <T> T runWithProgressWindowAndListener(Callable<T> callable, ProgressWindow progressWindow, 
			ProgressListener progressListener, String message, boolean allowCancellation, boolean allowProgressUpdates, boolean showConfirmDialog) throws Exception {
		
		return runWithFlexibleModalityProgressWindowAndListener(callable, progressWindow, progressListener, allowCancellation, allowProgressUpdates, showConfirmDialog);
	}

	public static <T> T runWithProgressWindow(Cancellable<T> cancellable, Window parent, String message) throws Exception {
		// Cancellation is always enabled here, so the Cancel button calls cancel() on the task
		// instead of interrupting the thread.
		return runWithProgressWindow(cancellable, new ProgressWindow(parent, message, null), true);
	}	
	
	public static <T> T runWithBackgroundableTaskWindow(Cancellable<T> cancellable, Window parent, String message) throws Exception {
		// Unlike the plain Cancellable overload, the window starts with a note and a progress
		// value of 0.0.
		return runWithProgressWindow(cancellable, new ProgressWindow(parent, message, "initializing...", 0.0, null), true);
	}
		
	private static <T> T runWithFlexibleModalityProgressWindow(final Callable<T> callable, final ProgressWindow progressWindow, boolean allowCancellation, final Dialog.ModalityType modality) throws Exception {
		
		// The window is shown and disposed through Swing, so the caller must already be on the
		// event dispatch thread. Other threads fail here before any work starts.
		if(!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("not called on event dispatch thread");
		}
		
		// The holders carry the outcome from the worker to this thread. They are read only after
		// the join, which guarantees the worker's writes are visible.
		final MutableSingleton<T> resultHolder = new MutableSingleton<T>();
		final MutableSingleton<Throwable> exceptionHolder = new MutableSingleton<Throwable>();
		
		Thread t = ThreadManagement.createThread(new Runnable() {

			@Override
			public void run() {
				try {
					resultHolder.set(callable.call());
				}
				catch(Throwable e) {
					// Catching Throwable means even Errors are handed back to the caller instead
					// of ending the worker silently.
					exceptionHolder.set(e);
				}
				finally {										
					// The window is closed through invokeLater because this finally block runs on
					// the worker thread, not on the event dispatch thread.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							progressWindow.setVisible(false);
							progressWindow.dispose();
						}
						
					});					
				}
												
			}
			
		}, "UiUtils.ProgressWindow Thread");
		
		t.start();
		
		// Final copy of the worker reference so the anonymous cancel action can capture it.
		final Thread t2 = t;
		
		if(allowCancellation) {

			progressWindow.setCancelAction(new ActionBean() {

				public void actionPerformed(final ActionEvent e) {
					// Disabling the action makes a second click do nothing while cancellation is
					// in progress.
					setEnabled(false);
					progressWindow.setProgress(null);
					progressWindow.setNote("Canceling...  please wait.");
					if(callable instanceof Cancellable) {
						((Cancellable<?>)callable).cancel();
					}
					else {
						// A task that is not Cancellable can only be stopped by interruption, and
						// only if it checks its interrupt status.
						t2.interrupt();
					}
				};
				
			}.setName("Cancel"));
						
		}
		
		ProgressListener progressListener = null;
		if(callable instanceof Progressor) {
			progressWindow.setProgress(0.0);
			
			// Progress events can come from the worker thread, so each update is moved onto the
			// event dispatch thread before the window is touched.
			progressListener = new ProgressListener() {

				public void progressChanged(final ProgressEvent event) {

					SwingUtilities.invokeLater(new Runnable() {
						
						public void run() {
							
							progressWindow.setProgress(event.getProgress());

							// Turns a fraction into a whole percentage by truncation. For example,
							// 0.456 becomes 45.6, then 45, shown as "45% complete".
							Double pv = event.getProgress() * 100.0;

							int ip = pv.intValue();
							
							progressWindow.setNote(ip + "% complete");
						}
					});
				}
			};
			
			((Progressor)callable).addProgressListener(progressListener);
		}
		
		// Shown only after the worker has started and the cancel action and listener are in place,
		// so early progress events and clicks are handled.
		progressWindow.setVisible(true);
								
		// Waits for the worker even if this thread is interrupted, so the holders below are always
		// final.
		ThreadUtils.joinUninterruptibly(t);
		
		// Removes the listener so the task does not keep a reference to this window once the run
		// ends.
		if(progressListener != null) {
			((Progressor)callable).removeProgressListener(progressListener);
		}
		
		Throwable e = exceptionHolder.get();

		if(e != null) {
			// Errors and checked or unchecked exceptions are rethrown as they are. Any other
			// Throwable subtype is wrapped in a RuntimeException with an empty message.
			if(e instanceof Error) {
				throw (Error)e;
			}
			else if(e instanceof Exception) {
				throw (Exception)e;
			}
			else {
				throw new RuntimeException("", e);
			}
		}
		
		return resultHolder.get();		
	}
	
	
	/**
	 * Same flow as the runner above, except that the progress listener is supplied by the caller
	 * and cancelling can first ask for confirmation.
	 */
	private static <T> T runWithFlexibleModalityProgressWindowAndListener(final Callable<T> callable, final ProgressWindow progressWindow, 
			final ProgressListener progressListener,
			boolean allowCancellation, boolean allowProgressUpdates, final boolean showConfirmDialog) throws Exception {
		
		if(!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("not called on event dispatch thread");
		}
		
		final MutableSingleton<T> resultHolder = new MutableSingleton<T>();
		final MutableSingleton<Throwable> exceptionHolder = new MutableSingleton<Throwable>();
		
		Thread t = ThreadManagement.createThread(new Runnable() {

			@Override
			public void run() {
				try {
					resultHolder.set(callable.call());
				}
				catch(Throwable e) {
					exceptionHolder.set(e);
				}
				finally {										
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							progressWindow.setVisible(false);
							progressWindow.dispose();
						}
						
					});					
				}
												
			}
			
		}, "UiUtils.ProgressWindow Thread");
		
		t.start();
		
		final Thread t2 = t;
		
		if(allowCancellation) {

			progressWindow.setCancelAction(new ActionBean() {

				public void actionPerformed(final ActionEvent e) {
					
					
					if (showConfirmDialog) {
						String msg = "Are you sure you want to cancel?";
						// Options are indexed in array order, so "Yes" returns 0 and "No" returns
						// 1. Closing the dialog returns -1, which is treated like "Yes".
						int returnValue = JOptionPane.showOptionDialog(progressWindow, msg, "Confirm", 
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { "Yes", "No" }, "No");
				        
						if (returnValue == 1) {
							return;
						}
					}
					
					setEnabled(false);
					progressWindow.setProgress(null);
					progressWindow.setNote("Canceling...  please wait.");
					if(callable instanceof Cancellable) {
						((Cancellable<?>)callable).cancel();
					}
					else {
						t2.interrupt();
					}
				};
				
			}.setName("Cancel"));
						
		}
			
		// The caller's listener is attached only when updates are allowed, a listener exists and
		// the task is a Progressor. No percentage note is set here; the listener alone decides
		// what to show.
		if(allowProgressUpdates && progressListener != null) {
			if (callable instanceof Progressor) {
				progressWindow.setProgress(0.0);
				((Progressor)callable).addProgressListener(progressListener);
			}	
		}
		
		progressWindow.setVisible(true);
								
		ThreadUtils.joinUninterruptibly(t);
		
		// The same three conditions are checked again so that only a listener that was actually
		// added is removed.
		if(allowProgressUpdates && progressListener != null ) {
			if (callable instanceof Progressor) {
				((Progressor)callable).removeProgressListener(progressListener);
			}
		}
		
		Throwable e = exceptionHolder.get();

		if(e != null) {
			if(e instanceof Error) {
				throw (Error)e;
			}
			else if(e instanceof Exception) {
				throw (Exception)e;
			}
			else {
				throw new RuntimeException("", e);
			}
		}
		
		return resultHolder.get();		
	}
	
	/**
	 * Runner used by every overload that has no explicit modality. Apart from how the window is
	 * built, it behaves exactly like the flexible-modality runner.
	 */
	private static <T> T runWithProgressWindow(final Callable<T> callable, final ProgressWindow progressWindow, boolean allowCancellation) throws Exception {
		
		if(!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("not called on event dispatch thread");
		}
		
		final MutableSingleton<T> resultHolder = new MutableSingleton<T>();
		final MutableSingleton<Throwable> exceptionHolder = new MutableSingleton<Throwable>();
		
		Thread t = ThreadManagement.createThread(new Runnable() {

			@Override
			public void run() {
				try {
					resultHolder.set(callable.call());
				}
				catch(Throwable e) {
					exceptionHolder.set(e);
				}
				finally {										
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							progressWindow.setVisible(false);
							progressWindow.dispose();
						}
						
					});					
				}
												
			}
			
		}, "UiUtils.ProgressWindow Thread");
		
		t.start();
		
		final Thread t2 = t;
		
		if(allowCancellation) {

			progressWindow.setCancelAction(new ActionBean() {

				public void actionPerformed(final ActionEvent e) {
					setEnabled(false);
					progressWindow.setProgress(null);
					progressWindow.setNote("Canceling...  please wait.");
					if(callable instanceof Cancellable) {
						((Cancellable<?>)callable).cancel();
					}
					else {
						t2.interrupt();
					}
				};
				
			}.setName("Cancel"));
						
		}
		
		ProgressListener progressListener = null;
		// Only a Progressor gets a determinate bar starting at 0.0. Other tasks leave the window
		// in whatever progress state its constructor set.
		if(callable instanceof Progressor) {
			progressWindow.setProgress(0.0);
			
			progressListener = new ProgressListener() {

				public void progressChanged(final ProgressEvent event) {

					SwingUtilities.invokeLater(new Runnable() {
						
						public void run() {
							
							progressWindow.setProgress(event.getProgress());

							Double pv = event.getProgress() * 100.0;

							int ip = pv.intValue();
							
							progressWindow.setNote(ip + "% complete");
						}
					});
				}
			};
			
			((Progressor)callable).addProgressListener(progressListener);
		}
		
		progressWindow.setVisible(true);
								
		ThreadUtils.joinUninterruptibly(t);
		
		if(progressListener != null) {
			((Progressor)callable).removeProgressListener(progressListener);
		}
		
		Throwable e = exceptionHolder.get();

		if(e != null) {
			if(e instanceof Error) {
				throw (Error)e;
			}
			else if(e instanceof Exception) {
				throw (Exception)e;
			}
			else {
				throw new RuntimeException("", e);
			}
		}
		
		return resultHolder.get();		
	}
	
	/**
	 * Recursive and depth-first; the container passed in keeps its own enabled state. A null
	 * container fails at getComponents().
	 */
	public static void disableAllChildComponents(Container container) {
		Component[] childComponents = container.getComponents();		
		for(Component component : childComponents) {
			if (component instanceof Container) {
				// Nested containers are disabled themselves and then descended into, so whole
				// panels and their children end up disabled.
				component.setEnabled(false);
				disableAllChildComponents((Container) component);
			} else {
				component.setEnabled(false);
			}
		}
	}

	/**
	 * Mirror of the disable walk. Every descendant is enabled, including any that were disabled
	 * before the matching disable call.
	 */
	public static void enableAllChildComponents(Container container) {
		Component[] childComponents = container.getComponents();		
		for(Component component : childComponents) {
			if (component instanceof Container) {
				component.setEnabled(true);
				enableAllChildComponents((Container) component);
			} else {
				component.setEnabled(true);
			}
		}
	}	
	
	/**
	 * Returns the component itself when it is a Window, otherwise the nearest Window ancestor.
	 * Returns null for null input or a component that is not inside any window.
	 */
	public static Window getParentWindow(Component component) {
		if(component != null) {
			if(component instanceof Window) {
				return (Window)component;
			}
			while(component.getParent() != null) {
				if(component.getParent() instanceof Window) {
					return (Window)component.getParent();
				}
				component = component.getParent();
			}
		}
		return null;
	}

	/**
	 * Same upward walk, but it stops only at a Frame, so an enclosing Dialog is passed over on the
	 * way up.
	 */
	public static Frame getParentFrame(Container component) {
		if(component != null) {
			if(component instanceof Frame) {
				return (Frame)component;
			}
			while(component.getParent() != null) {
				if(component.getParent() instanceof Frame) {
					return (Frame)component.getParent();
				}
				component = component.getParent();
			}
		}
		return null;
	}
	
	/**
	 * Finds the nearest Dialog on the parent chain; returns null when the component sits in a
	 * Frame or has no parent.
	 */
	public static Dialog getParentDialog(Container component) {
		if(component != null) {
			if(component instanceof Dialog) {
				return (Dialog)component;
			}
			while(component.getParent() != null) {
				if(component.getParent() instanceof Dialog) {
					return (Dialog)component.getParent();
				}
				component = component.getParent();
			}
		}
		return null;
	}
	
	public static Icon scaleIcon(Icon icon, int width, int height) {
        
		// The source size is held as double so the scale factors below keep their fractions. For
		// example, a 16x16 icon scaled to 32x24 gives factors 2.0 and 1.5.
		double w = icon.getIconWidth();
        double h = icon.getIconHeight();
                        
        // BufferedImage rejects a width or height that is zero or negative, so both targets must
        // be positive.
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = bi.createGraphics();        
        g.scale(width / w, height / h);

        try {
        	// Painted with a null component; an icon whose painting needs a component throws, and
        	// this method then returns null.
        	icon.paintIcon(null, g, 0, 0);
        }
        catch(Exception e) {
        	return null;
        }
        finally {
            // Releases the graphics context on every path, including the null return.
            g.dispose();
        }                
        
        return new ImageIcon(bi);
	}
	
	public static boolean isWindowsXpLnFActive() {
	
		// The desktop property may be missing on platforms or themes that do not define it, which
		// gives null here.
		Boolean isWindowsXpLnfActive = (Boolean)Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
		
		if(isWindowsXpLnfActive != null) {
			return isWindowsXpLnfActive;
		}
		
		// A missing property is treated as the theme being inactive.
		return false;
	}

	
	public static void openFile(File file) throws FileNotFoundException, IOException {
		ValidationUtils.checkNull(file);

		if(!file.exists()) {
			// The message holds only the file name, not the full path.
			throw new FileNotFoundException(String.format("%s does not exist", file.getName()));
		}	
		
		Desktop desktop = Desktop.getDesktop();
		// Opens the file with the application the desktop associates with its type.
		desktop.open(file);		

	}
	
	public static void openFileInBrowser(File file) throws FileNotFoundException, IOException {
		ValidationUtils.checkNull(file);

		if(!file.exists()) {
			throw new FileNotFoundException(String.format("%s does not exist", file.getName()));
		}	
		
		Desktop desktop = Desktop.getDesktop();
		try {			
			desktop.browse(new URI(file.toURI().toString().replace("file:////", "file://")));
		}
		catch(URISyntaxException e) {
			// A malformed rewritten URI is reported as an IOException, so callers deal only with
			// the declared exception types.
			throw new IOException("Unexpected URI", e);
		}

	}
	
}
