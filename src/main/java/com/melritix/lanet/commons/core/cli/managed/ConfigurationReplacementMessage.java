/*
 * Replaces the device configuration with a named one. doPerform enters global mode, writes
 * "configure replace <name>", then reads output until the prompt seen before the write reappears.
 * Along the way it answers "yes" to either of the known confirmation questions. The collected text
 * is kept for getResponse, and the status ends COMPLETED only when the prompt returns without the
 * CLI's error character.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.cli.managed.context.GlobalMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a configure replace command for the given configuration, confirming the device prompts.
 */
public class ConfigurationReplacementMessage extends AbstractMessage {

	/**
	 * Always a single GlobalMode, built in the constructor.
	 */
	private final List<ContextMode> context;

	private final String configurationName;
	private String response;


	public ConfigurationReplacementMessage(String configurationName) {
		super();

		ValidationUtils.checkNull(configurationName, "configurationName is null");
		this.configurationName = configurationName;
		this.context = new ArrayList<>();
		this.context.add(new GlobalMode());
	}

	@Override
	protected void doPerform(ManagedConnection connection)
			throws NotConnectedException, IOTimeoutException, UnexpectedModeException,
			InvalidModeException, UnexpectedResponseException, IOException,
			IncompatibleCliException {
		boolean success = false;
		final DeviceCli cli = connection.getConnection();

		try
		{
			connection.enterMode(this.context);
			// Captured before writing, so its reappearance in the output marks the end of the
			// command.
			String prompt = cli.getLastPrompt();
			String command = "configure replace " + this.configurationName;
			cli.write(command);

			StringBuffer buff = new StringBuffer();
			// One deadline covers the whole exchange, and start is not reset after a confirmation.
			// With a 10000 ms timeout and a confirmation at 4000 ms, later reads may wait only
			// 6000 ms.
			long start = System.currentTimeMillis();
			
			long timeout = cli.getTimeOut();
			long inter = 0;
			
			while(true)
			{
				inter = System.currentTimeMillis() - start;
				if(inter >= timeout)
				{
					this.response = buff.toString();
					throw new UnexpectedResponseException("Response from device not understood: " + buff.toString(), buff.toString());
				}
				cli.read(buff, timeout - inter/*timeout in millis*/);
				String fullBuff = buff.toString();

				if(fullBuff.contains(prompt))
				{
					this.response = buff.toString();
					// Seeing the prompt is not enough for success; an error character anywhere in
					// the buffer raises UnexpectedResponseException.
					if (fullBuff.indexOf(cli.getErrorChar()) >= 0)
					{
						throw new UnexpectedResponseException("Response from device not understood: " + buff.toString(), buff.toString());
					}
					else
					{
						break;
					}
				}
				else if(fullBuff.contains("Enter Y if you are sure you want to proceed. ? [no]:") ||
						fullBuff.contains("Overwriting with a file sized 50% or less than running config's. Proceed? [no]:"))
				{
					cli.write("yes");
					// Cleared after answering, so the same question text is not matched again on
					// the next pass.
					buff.setLength(0);
				}
			}
			
			success = true;
		} finally {
			this.status = success ? MessageStatus.COMPLETED : MessageStatus.MESSAGE_ERROR;
		}
	}

	public String getResponse()
	{
		return this.response;
	}
}
