package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class that obtains the response for a "?" query of a given command in the given context.
 */
public class CommandHelpContextMessage extends ContextMessage {

	public CommandHelpContextMessage(List<ContextMode> context, String commandPart) {
		super(context, commandPart);
		if (commandPart == null) { throw new IllegalArgumentException("commandPart is null"); }
	}

	protected void doPerform(ManagedConnection connection)
			throws NotConnectedException, IOTimeoutException, UnexpectedModeException,
			InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException {
		boolean success = false;
		try {
			connection.enterMode(this.context);
			final DeviceCli cli = connection.getConnection();
			String prompt = cli.getLastPrompt();
			String command = this.message + " ?";
			this.response = waitForPrompt(command, Pattern.compile(String.format("", prompt, this.message), Pattern.DOTALL));
			final Pattern patternForPrompt = Pattern.compile(String.format("", this.message, prompt, this.message), Pattern.DOTALL);
			Matcher matcher = patternForPrompt.matcher(this.response);
			if (!matcher.matches()) {
				cli.writeRaw(""); // clear whatever partial command we have typed in
				success = false;
				throw new UnexpectedResponseException("Unexpected response from command help", this.response);
			}
			this.response = matcher.group(1);
			// Once we send the query, a prompt is sent again. If we don't clear it then in the next
			// command we will still find an old prompt and this method will not work as expected.
			cli.writeRaw("");
			success = true;
		} finally {
			this.status = success ? MessageStatus.COMPLETED : MessageStatus.MESSAGE_ERROR;
		}
	}

	private String waitForPrompt(String command, Pattern regex) throws NotConnectedException, IOTimeoutException, UnexpectedModeException, InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException {
		DeviceCli cli = connection.getConnection();
		Matcher promptMatcher = regex.matcher("");
		final StringBuffer buffer = new StringBuffer();
		cli.writeRaw(command);
		long timeoutTime = System.currentTimeMillis() + cli.getTimeOut();
		while (true) {
			long timeoutDuration = timeoutTime - System.currentTimeMillis();
			if (timeoutDuration <= 0) {
				throw new IOTimeoutException("timeout exceeded");
			}
			int bytesRead = cli.read(buffer, timeoutDuration);
			if (bytesRead > 0) {
				int lastIndex = buffer.length();
				// look only at the last i chars to avoid matching the whole buffer against the prompt.
				int i = 160;
				int startIndex = Math.max(0, lastIndex - i);
				if (promptMatcher.reset(buffer).region(startIndex, lastIndex).matches()) {
					break;
				}
			}
		}
		return buffer.toString();
	}
}
