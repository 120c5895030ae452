/*
 * Renames a policy map on the device by walking the CLI from global mode through configuration
 * mode into the old policy map, then sending "rename <new name>" there. The constructor fixes the
 * mode path and command text and hands them to the parent class. doPerform reads the parent's
 * context and message fields and writes its response and status fields. Once the policy map mode
 * has been entered, the code goes back to configuration mode whether or not the rename succeeds.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.managed.context.ConfigurationMode;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.cli.managed.context.GlobalMode;
import com.melritix.lanet.commons.core.cli.managed.context.PolicyMapMode;

import java.io.IOException;
import java.util.Arrays;

public class RenamePolicyMapMessage extends ContextNoResponseMessage {

    public RenamePolicyMapMessage(String oldPolicyName, String newPolicyName) {
        // The path is ordered outermost first: global, then configuration, then the policy map
        // named by the old name, because the rename command is issued from inside that map.
        super(
                Arrays.<ContextMode>asList(
                        new GlobalMode(),
                        new ConfigurationMode(),
                        new PolicyMapMode(oldPolicyName)
                ),
                "rename " + newPolicyName
        );
    }

    @Override
    protected void doPerform(ManagedConnection connection)
            throws NotConnectedException, IOTimeoutException, UnexpectedModeException, InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException {

        boolean success = false;
        try {
            connection.enterMode(this.context);

            try {
                connection.getConnection().sendNoResponse(message);
                success = true;
            } catch (UnexpectedResponseException ure) {
                // The device's reply is kept on the message before rethrowing, so callers can
                // still read what the device answered.
                this.response = ure.getResponse();
                throw ure;
            } finally {
                // This runs even when the send fails, so the next message starts from
                // configuration mode instead of the policy map mode.
                connection.enterMode(Arrays.<ContextMode>asList(new GlobalMode(), new ConfigurationMode()));
            }
        } finally {
            // The outer finally sets status on every exit, including a failure inside enterMode.
            // success only becomes true after sendNoResponse returns normally.
            this.status = success ? Message.MessageStatus.COMPLETED : Message.MessageStatus.MESSAGE_ERROR;
        }
    }
}
