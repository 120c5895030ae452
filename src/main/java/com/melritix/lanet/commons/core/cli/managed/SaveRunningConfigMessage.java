/*
 * Copies the running configuration to a named destination and drives the interactive dialogue that
 * the copy command starts. doPerform enters global mode and notes the current prompt. It writes
 * the command, then reads output in a loop. The loop answers overwrite confirmations with "yes"
 * and the destination filename question with an empty line. It stops when the saved prompt appears
 * again or the CLI timeout runs out. The output collected is stored in response, and status
 * records whether the prompt came back.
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

public class SaveRunningConfigMessage extends AbstractMessage {

    /**
     * A one-step mode path holding only global mode, built in the constructor.
     */
    private final List<ContextMode> context;
    private final String configurationName;
    /**
     * Holds the device output, whether the copy succeeded or timed out; it stays null until
     * doPerform reads output.
     */
    private String response;

    public SaveRunningConfigMessage(String configurationName) {
        ValidationUtils.checkNull(configurationName, "configurationName is null");
        this.configurationName = configurationName;
        this.context = new ArrayList<>();
        this.context.add(new GlobalMode());
    }

    @Override
    protected void doPerform(ManagedConnection connection) throws NotConnectedException, IOTimeoutException, UnexpectedModeException, InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException {
        DeviceCli cli = connection.getConnection();

        boolean success = false;
        try {
            connection.enterMode(context);

            // The prompt captured before the command is sent marks completion: seeing it again in
            // the output means the device has finished the copy.
            String prompt = cli.getLastPrompt();
            String command = this.getCommandString();
            String confirmationString = "Destination filename [" + configurationName + "]?";

            cli.write(command);
            cli.write("");

            StringBuffer buffer = new StringBuffer();
            long startTime = System.currentTimeMillis();
            long timeout = cli.getTimeOut();
            long timeRemaining;

            // Answer the device's confirmation questions until the prompt comes back
            while ((timeRemaining = timeout - (System.currentTimeMillis() - startTime)) > 0) {
                // Remaining time is recomputed from startTime on each pass. For example, with a
                // 30000 ms timeout and 12000 ms elapsed, read waits at most 18000 ms.
                cli.read(buffer, timeRemaining);

                // The prompt is checked before the questions, so a buffer containing both ends the
                // loop as a success.
                if (buffer.toString().contains(prompt)) {
                    success = true;
                    this.response = buffer.toString();
                    break;
                }

                final String bufferString = buffer.toString();
                if (bufferString.contains("Overwrite the previous NVRAM configuration?[confirm]")
                        || bufferString.contains("Do you want to over write? [confirm]")
                        ) {
                    // The buffer is cleared so an answered question is not matched again on the
                    // next pass. The timer is reset so each answered question gets a full timeout.
                    cli.write("yes");
                    buffer.setLength(0);
                    startTime = System.currentTimeMillis();
                } else if (bufferString.contains(confirmationString)) {
                    // The filename question built from configurationName is answered with an empty
                    // line rather than a typed name.
                    cli.write("");
                    buffer.setLength(0);
                    startTime = System.currentTimeMillis();
                }

            }
            if (success) {
                return;
            } else {
                this.response = buffer.toString();
                // Reached only when time runs out without the prompt reappearing. The partial
                // output goes into both response and the exception.
                throw new UnexpectedResponseException("Response from device not understood: " + buffer.toString(), buffer.toString());
            }

        } finally {
            // Status is set on every exit path, including exceptions thrown by enterMode or by the
            // CLI calls.
            this.status = success ? Message.MessageStatus.COMPLETED : Message.MessageStatus.MESSAGE_ERROR;
        }
    }

    public String getResponse() {
        return this.response;
    }

    public String getCommandString() {
        // For example, configurationName "backup" gives "copy running-config backup".
        return "copy running-config " + this.configurationName;
    }

}
