/*
 * Describes the match-dscp statement context inside a master-controller class of an IWAN domain,
 * built from a DSCP value and a policy type. The constructor fixes the mode expected after entry:
 * a custom policy type moves the device into the class-type submode, while any other type leaves
 * it in the class mode itself. enterContext sends the match command and checks for that mode.
 * leaveContext sends exit only in the custom case, since otherwise there is no nested mode to
 * leave.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubMatchDscpStatements;

import java.io.IOException;
import java.util.Objects;

public class IwanDomainMasterControllerHubClassMatchesMode extends ContextMode {

    private final DSCPType dscpType;
    private final IwanDomainMCHubMatchDscpStatements.Type policyType;
    /**
     * Derived once from policyType, so getMode, enterContext and leaveContext agree on whether a
     * nested mode exists.
     */
    private final CiscoCliModes expectedMode;

    public IwanDomainMasterControllerHubClassMatchesMode(DSCPType dscpType, IwanDomainMCHubMatchDscpStatements.Type policyType) {
        ValidationUtils.checkNull(dscpType, "dscpType cannot be null!");
        ValidationUtils.checkNull(policyType, "policyType cannot be null!");
        this.dscpType = dscpType;
        this.policyType = policyType;
        this.expectedMode = policyType.isCustomType() ?
                CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC_CLASS_TYPE
                : CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC_CLASS;
    }

    public CliModes getMode() {
        return expectedMode;
    }

    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // Entry is allowed only from the class mode, which is also where the device stays for
        // non-custom policy types.
        return connection.getCliMode() == CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC_CLASS;
    }

    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // The DSCP and policy words come from dscpType.description() and policyType.getCli(),
        // giving a line of the form match dscp <description> policy <cli>.
        String cmd = String.format("match dscp %s policy %s", dscpType.description(), policyType.getCli());

        connection.getConnection().sendNoResponse(cmd, expectedMode);
    }

    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");
        // For non-custom types this method sends nothing, because enterContext already left the
        // device in the class mode.
        if (policyType.isCustomType())
            connection.getConnection().sendNoResponse("exit", CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC_CLASS);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IwanDomainMasterControllerHubClassMatchesMode)) return false;

        IwanDomainMasterControllerHubClassMatchesMode cm = (IwanDomainMasterControllerHubClassMatchesMode) o;

        // expectedMode is left out of the comparison because it follows from policyType.
        return Objects.equals(dscpType, cm.dscpType) && Objects.equals(policyType, cm.policyType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dscpType) ^ Objects.hashCode(policyType);
    }

}
