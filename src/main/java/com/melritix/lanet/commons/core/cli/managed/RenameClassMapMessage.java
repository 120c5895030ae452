/*
 * Runs its own three steps instead of the default send: enter the old class-map, send the rename,
 * then re-enter the global and configuration path whether or not the send succeeded. The final
 * step keeps the connection from staying inside a class-map whose name has just changed. A
 * rejected rename also keeps the device's reply.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.managed.context.ClassMapMode;
import com.melritix.lanet.commons.core.cli.managed.context.ConfigurationMode;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.cli.managed.context.GlobalMode;

import java.io.IOException;
import java.util.Arrays;

/**
 * Renames a class-map, then returns to configuration mode.
 */
public class RenameClassMapMessage extends ContextNoResponseMessage {

  /**
   * The class-map level is entered by its old name with a null operator and no type; the new name
   * appears only in the command text.
   */
  public RenameClassMapMessage(String oldClassName, String newClassName) {
    super(Arrays.asList(new ContextMode[]{new GlobalMode(), new ConfigurationMode(),
        new ClassMapMode(oldClassName, null)}), "rename " + newClassName);
  }

  @Override
  protected void doPerform(ManagedConnection connection)
      throws NotConnectedException, IOTimeoutException,
      UnexpectedModeException, InvalidModeException,
      UnexpectedResponseException, IOException, IncompatibleCliException {

    boolean success = false;

    try {
      // Step 1. enter the mode
      connection.enterMode(context);

      try {
        // Step2: send the command
        connection.getConnection().sendNoResponse(message);
        success = true;
      } catch (UnexpectedResponseException ure) {
        // Copies the device reply into the inherited response field before rethrowing, so callers
        // can read why the rename was refused.
        response = ure.getResponse();
        throw ure;
      } finally {
        // Step3: exit out of the mode then back to CONFIGURATION mode
        connection.enterMode(
            Arrays.asList(new ContextMode[]{new GlobalMode(), new ConfigurationMode()}));
      }
    } finally {
      // Set from whether the send returned normally, so a refused rename leaves MESSAGE_ERROR.
      this.status =
          success ? MessageStatus.COMPLETED : MessageStatus.MESSAGE_ERROR;
    }
  }
}
