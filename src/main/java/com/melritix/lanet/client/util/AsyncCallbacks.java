/*
 * Factory methods for AsyncCallback instances that wrap background work in the Swing client. They
 * cover fan-out to several callbacks, a progress window shown while work runs, error dialogs,
 * failure logging and closing a window. Each method checks its required arguments up front and
 * returns an anonymous callback that captures them. chainedCallback combines the others, so one
 * outcome reaches several of them in order.
 */
package com.melritix.lanet.client.util;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ui.ProgressWindow;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AsyncCallbacks {

	private static final Logger LOGGER = LogManager.getLogger();

	private AsyncCallbacks() {
		// non-instantiable
	}

	public static <T> AsyncCallback<T> chainedCallback(AsyncCallback<T>... callbacks) {
		// Wraps the varargs array with Arrays.asList and delegates to the list form.
		return chainedCallback(Arrays.asList(callbacks));
	}

	/**
	 * Every callback gets the same result or throwable, in list order. An Exception from one is
	 * logged at info level and the rest still run, while an Error is not caught and stops the
	 * loop. The captured list is iterated at delivery time, so changes made to it before then take
	 * effect.
	 */
	public static <T> AsyncCallback<T> chainedCallback(final List<AsyncCallback<T>> callbacks) {
		return new AsyncCallback<T>() {
			@Override
			public void onSuccess(T result) {
				for (AsyncCallback<T> callback : callbacks) {
					try {
						callback.onSuccess(result);
					} catch (Exception e) {
						LOGGER.info("exception in async callback", e);
					}
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				for (AsyncCallback<T> callback : callbacks) {
					try {
						callback.onFailure(throwable);
					} catch (Exception e) {
						LOGGER.info("exception in async callback", e);
					}
				}
			}
		};
	}

	/**
	 * Builds the window through invokeOnEdtUninterruptibly and uses its returned value, so the
	 * window exists before this method returns. Showing it is queued with invokeLater, so the
	 * caller does not wait for it to appear. Any failure during creation is rethrown as a
	 * RuntimeException.
	 */
	public static <T> AsyncCallback<T> progressWindowCallback(final Window parent, final String message) {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		ProgressWindow progressWindow;
		try {
			progressWindow = ThreadUtils.invokeOnEdtUninterruptibly(new Callable<ProgressWindow>() {
				@Override
				public ProgressWindow call() {
					ProgressWindow progressWindow = new ProgressWindow(parent, message, null);
					return progressWindow;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException("failed to create progress window", e);
		}
		// progressWindow is assigned inside a try, so it is not effectively final; the anonymous
		// classes capture this copy instead.
		final ProgressWindow progressWindow_ = progressWindow;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressWindow_.setVisible(true);
			}
		});
		return new AsyncCallback<T>() {
			@Override
			public void onSuccess(T result) {
				closeProgressWindow();
			}

			@Override
			public void onFailure(Throwable throwable) {
				closeProgressWindow();
			}

			// Both success and failure end here; the window is hidden and disposed through the
			// event dispatch thread, whatever thread delivers the outcome.
			private void closeProgressWindow() {
				ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {
					@Override
					public void run() {
						progressWindow_.setVisible(false);
						progressWindow_.dispose();
					}
				});
			}
		};
	}

	/**
	 * On failure the fixed message is shown whatever the throwable was, and the throwable itself
	 * is not displayed; success does nothing.
	 */
	public static <T> AsyncCallback<T> errorDialogCallback(final Window parent, final String title, final String message) {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		return new AsyncCallback<T>() {
			@Override
			public void onSuccess(T result) {
				// do nothing
			}

			@Override
			public void onFailure(Throwable throwable) {
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
			}
		};
	}

	/**
	 * Filters on the throwable's runtime class: isAssignableFrom is true for errorType and its
	 * subclasses. So IOException.class matches a FileNotFoundException but not a RuntimeException,
	 * and any failure that does not match is dropped without a dialog.
	 */
	public static <T> AsyncCallback<T> errorDialogCallback(final Class<? extends Throwable> errorType, final Window parent, final String title, final String message) {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		return new AsyncCallback<T>() {
			@Override
			public void onSuccess(T result) {
				// do nothing
			}

			@Override
			public void onFailure(Throwable throwable) {
				if (errorType.isAssignableFrom(throwable.getClass())) {
					JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
				}
			}
		};
	}

	/**
	 * Logs the message together with the throwable at error level on failure; success is ignored.
	 */
	public static <T> AsyncCallback<T> logFailureCallback(final String message) {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		return new AsyncCallback<T>() {
			@Override
			public void onSuccess(T result) {
				// do nothing
			}

			@Override
			public void onFailure(Throwable throwable) {
				LOGGER.error(message, throwable);
			}
		};
	}

	public static <T> AsyncCallback<T> closeWindowCallback(Window window) {
		// Closes on both outcomes; the two variants below close on only one.
		return closeWindowCallback(window, true, true);
	}

	public static <T> AsyncCallback<T> closeWindowOnSuccessCallback(Window window) {
		return closeWindowCallback(window, true, false);
	}

	public static <T> AsyncCallback<T> closeWindowOnFailureCallback(Window window) {
		return closeWindowCallback(window, false, true);
	}

	/**
	 * The window is hidden and disposed directly on the thread that delivers the outcome, with no
	 * hop to the event dispatch thread.
	 */
	public static <T> AsyncCallback<T> closeWindowCallback(final Window window, final boolean closeOnSuccess, final boolean closeOnFailure) {
		if (window == null) {
			throw new IllegalArgumentException("window is null");
		}
		return new AsyncCallback<T>() {
			@Override
			public void onSuccess(T result) {
				if (closeOnSuccess) {
					window.setVisible(false);
					window.dispose();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				if (closeOnFailure) {
					window.setVisible(false);
					window.dispose();
				}
			}
		};
	}

}
