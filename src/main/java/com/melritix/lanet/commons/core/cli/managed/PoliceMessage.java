/*
 * Sends a police command as the command of a four-level policy-map class path, then checks which
 * mode the device ended up in. The class mode that counts as success depends on the OS type given
 * at construction. If the device reports police mode instead, one exit returns it to class mode.
 * The outcome is written to the inherited status field whatever happens.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.managed.context.ClassMode;
import com.melritix.lanet.commons.core.cli.managed.context.ConfigurationMode;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.cli.managed.context.GlobalMode;
import com.melritix.lanet.commons.core.cli.managed.context.PolicyMapMode;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends a police command in the class mode of a policy-map, leaving police mode afterwards if the device entered it.
 */
public class PoliceMessage extends ContextNoResponseMessage {

  /**
   * Selects which class mode counts as success after the send; only IOS and NX_OS are accepted.
   */
  private final CiscoOsType osType;

  /**
   * The police command becomes the message command rather than a context level, unlike
   * makeGenericPoliceModeMessage.
   */
  public PoliceMessage(String policyName, String className, String policeCommand, CiscoOsType osType) {
    super(Arrays.asList(new ContextMode[]{new GlobalMode(), new ConfigurationMode(), new PolicyMapMode(policyName), new ClassMode(className)}), policeCommand);
    this.osType = osType;
  }

  @Override
  public void doPerform(ManagedConnection connection)
      throws NotConnectedException, IOTimeoutException,
      UnexpectedModeException, InvalidModeException,
      UnexpectedResponseException, IOException, IncompatibleCliException {

    // Stays false unless every step, including the mode check, finishes, so any exception leaves
    // MESSAGE_ERROR in the finally block.
    boolean success = false;

    try {
      connection.enterMode(this.context);
      connection.getConnection().sendNoResponse(message);
      CliModes currentMode = connection.getConnection().getCliMode();
      CliModes classMode = null;
      // The OS check runs after the command has been sent, so an unsupported type still sends the
      // police command before throwing. A null osType makes the switch throw NullPointerException.
      switch (osType) {
        case IOS: {
          classMode = CiscoCliModes.CLASS_MODE;
        }
        break;
        case NX_OS: {
          classMode = CiscoCliModes.CLASS_MODE_QOS;
        }
        break;
        default:
          throw new IllegalArgumentException("Unsupported OS type: " + osType);
      }

      // Example: on NX_OS, CLASS_MODE_QOS or POLICE_MODE pass, and any other mode throws an
      // exception naming both accepted modes and the actual one.
      if (currentMode != classMode && currentMode != CiscoCliModes.POLICE_MODE) {
        throw new UnexpectedModeException(classMode, CiscoCliModes.POLICE_MODE, currentMode,
            "Expected either class mode or police mode");
      }
      if (currentMode == CiscoCliModes.POLICE_MODE) {
        // Leaves the police sub-mode so the connection ends at class level.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CLASS_MODE);
      }

      success = true;
    } finally {
      this.status =
          success ? MessageStatus.COMPLETED : MessageStatus.MESSAGE_ERROR;
    }
  }
}
