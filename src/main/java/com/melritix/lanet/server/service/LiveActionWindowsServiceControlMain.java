/*
 * Starts and stops the server Windows service by running wrapper executables from the working
 * directory's service folder, either from the command line through main or from a Swing window.
 * With a parent window, each task runs behind a progress window and a nonzero exit code shows an
 * error dialog. Without one, the task runs on the calling thread and exit codes are ignored.
 * Starting launches a //MR// command and schedules a //MQ// command five seconds later.
 */
package com.melritix.lanet.server.service;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class controls the LiveNX Windows Service (exposing start and stop functions).
 */
public class LiveActionWindowsServiceControlMain
{

	private static final Logger LOGGER = LogManager.getLogger();

	public static void main(final String[] args) throws Exception, InterruptedException
	{
		// With no arguments args[0] throws ArrayIndexOutOfBoundsException; the match is
		// case-insensitive, and any other first word does nothing.
		if (args[0].equalsIgnoreCase("start"))
		{
			startService(null);
		}
		else if (args[0].equalsIgnoreCase("stop"))
		{
			stopService(null);
		}
	}

	public static void startService(final Window parent) throws Exception
	{
		final File appPath = FileUtils.getWorkDir();
		// Example: a working directory of C:\App gives C:\App\service\ with a trailing separator,
		// so executable names are appended directly.
		final String servicePath = appPath.getAbsolutePath() + File.separator + "service" + File.separator;
		final Callable<Object> startTask = new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				String[] commands = new String[] { servicePath + "LAServiceW.exe", "//MR//LiveActionService" };

				final Process startProcess = Runtime.getRuntime().exec(commands);
				// Follow-up command that the scheduler runs five seconds after the first process
				// is launched; it waits for its own process to finish.
				final Callable<Object> startTask = new Callable<Object>()
				{

					@Override
					public Object call() throws Exception
					{
						String[] commands = new String[] { servicePath + "LAServiceW.exe", "//MQ//LiveActionService" };
						final Process process = Runtime.getRuntime().exec(commands);
						process.waitFor();
						return null;
					}
				};

				// shutdown in the finally block still lets the already scheduled task run, because
				// a ScheduledThreadPoolExecutor keeps delayed tasks after shutdown by default.
				final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

				try
				{
					executor.schedule(startTask, 5, TimeUnit.SECONDS);

					// Only with a window is the first process awaited, so a command-line start
					// returns right after launching it and reports no failure.
					if (parent != null)
					{
						// LiveActionService is now running
						if (startProcess.waitFor() != 0)
						{
							SdfUiUtils.showMessage(parent, "Error Starting Service", "An unknown error occurred while attempting to start the LiveNX server service.", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				finally
				{
					executor.shutdown();
				}

				return null;
			}
		};

		// With a window, the progress window is opened on the event dispatch thread, directly if
		// already there, otherwise queued; startService then may return before the start finishes,
		// and errors are logged rather than thrown.
		if (parent != null)
		{
			final Runnable runTask = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						UiUtils.runWithProgressWindow(startTask, parent, "Starting LiveNX Server Service...");
					}
					catch (Exception e)
					{
						LOGGER.error("An error occurred while starting the LiveNX server service.", e);
					}
				}
			};

			if (SwingUtilities.isEventDispatchThread())
			{
				runTask.run();
			}
			else
			{
				SwingUtilities.invokeLater(runTask);
			}
		}
		else
		{
			// Headless path: exceptions from launching the process reach the caller.
			startTask.call();
		}
	}

	public static void stopService(final Window parent) throws Exception
	{
		Callable<Object> stopTask = new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				File appPath = FileUtils.getWorkDir();
				String servicePath = appPath.getAbsolutePath() + File.separator + "service" + File.separator;

				// Stopping uses the other executable with //SS// and schedules no follow-up
				// command.
				String[] commands = new String[] { servicePath + "LAService.exe", "//SS//LiveActionService" };
				Process stopProcess = Runtime.getRuntime().exec(commands);

				if (parent != null)
				{
					// LiveActionService is now stopped
					if (stopProcess.waitFor() != 0)
					{
						SdfUiUtils.showMessage(parent, "Error Stopping Service", "An unknown error occurred while attempting to stop the LiveNX server service.", JOptionPane.ERROR_MESSAGE);
					}
				}

				return null;
			}
		};
		// Unlike start, the progress window is opened on the calling thread without an event
		// dispatch thread check, and exceptions reach the caller.
		if (parent != null)
		{
			UiUtils.runWithProgressWindow(stopTask, parent, "Stopping the LiveNX Server Service...");
		}
		else
		{
			stopTask.call();
		}
	}

}
