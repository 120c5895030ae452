/*
 * Holds the editable CLI connection settings for a wizard dialog as plain fields. The port is kept
 * as text so it can hold a value that does not parse yet. Both constructors first fill in
 * telnet-on-port-23 and empty-string defaults, then overwrite them from a CliConnectionSettings or
 * from separate arguments. The setters reject null for the object fields. getCliConnectionSettings
 * turns the fields back into a CliConnectionSettings, or returns null when the stored default
 * settings are to be used instead.
 */
package com.melritix.lanet.client.ui.wizard.dialog;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;

public final class CliConnectionSettingsModel
{
    private CliConnectionType connectionType;
    private String connectionPort;
    private String username;
    private String password;
    private String enablePassword;
    private boolean isMonitorOnly;
    /**
     * Set once by a constructor and never changed; no setter exists.
     */
    private final String laUsername;

    /**
     * When true, getCliConnectionSettings returns null instead of building settings from the
     * fields.
     */
    private boolean useDefaultSettings;
    /**
     * Neither constructor takes this from its input, so it stays false until setDualCredentials is
     * called.
     */
    private boolean useDualCredentials;

    public CliConnectionSettingsModel(CliConnectionSettings cliSettings, boolean useDefaults)
    {
        connectionType = CliConnectionType.TELNET;
        connectionPort = String.valueOf(23);
        username = "";
        password = "";
        enablePassword = "";
        useDefaultSettings = false;
        useDualCredentials = false;

        // Checked before any getter is called on cliSettings; every field except
        // useDualCredentials is then overwritten, so the defaults above only matter if the check
        // throws.
        ValidationUtils.checkNull(cliSettings);
        username = cliSettings.getUsername();
        password = cliSettings.getPassword();
        enablePassword = cliSettings.getEnablePassword();

        isMonitorOnly = cliSettings.isMonitorOnly();
        laUsername = cliSettings.getLaUsername();
        connectionType = cliSettings.getType();
        // The numeric port becomes text, for example 22 becomes "22", matching the String form the
        // setters and getCliConnectionSettings use.
        connectionPort = String.valueOf(cliSettings.getPort());
        useDefaultSettings = useDefaults;
    }

    public CliConnectionSettingsModel(String username, String password, String enablePassword, boolean isMonitorOnly,
            String laUsername, CliConnectionType type, String port, boolean useDefaults)
    {
        // Only monitor-only settings may leave laUsername null; this check runs before any field
        // is assigned.
        if (isMonitorOnly == false && laUsername == null)
        {
            throw new IllegalArgumentException("laUsername cannot be null when isMonitorOnly is false");
        }

        connectionType = CliConnectionType.TELNET;
        connectionPort = String.valueOf(23);
        this.username = "";
        this.password = "";
        this.enablePassword = "";
        useDefaultSettings = false;

        // A null argument keeps the default, so passing null type and null port yields TELNET with
        // "23" and empty credentials.
        if (username != null)
            this.username = username;
        if (password != null)
            this.password = password;
        if (enablePassword != null)
            this.enablePassword = enablePassword;
        this.isMonitorOnly = isMonitorOnly;
        this.laUsername = laUsername;
        if (type != null)
            this.connectionType = type;
        if (port != null)
            this.connectionPort = String.valueOf(port);
        useDefaultSettings = useDefaults;
    }

    public CliConnectionSettings getCliConnectionSettings() throws IllegalStateException
    {
        // A null result here stands for the use-default-settings choice, not for a failure.
        if ((useDefaultSettings == true))
            return null;
        // The port text is parsed only at this point, so text such as "" or "abc" fails here.
        // NumberFormatException is a subclass of IllegalArgumentException, and both are rethrown
        // as IllegalStateException with the cause kept.
        try
        {
            return new CliConnectionSettings(Integer.parseInt(connectionPort), connectionType, username, password,
                    enablePassword, isMonitorOnly, laUsername);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalStateException(nfe);
        }
        catch (IllegalArgumentException iae)
        {
            throw new IllegalStateException(iae);
        }
    }

    public CliConnectionType getConnectionType()
    {
        return connectionType;
    }

    public void setConnectionType(CliConnectionType connectionType)
    {
        if (connectionType == null)
            throw new IllegalArgumentException("connectionType is null");
        this.connectionType = connectionType;
    }

    public String getConnectionPort()
    {
        return connectionPort;
    }

    /**
     * Any non-null text is accepted; whether it is a valid port is found out only in
     * getCliConnectionSettings.
     */
    public void setConnectionPort(String connectionPort)
    {
        if (connectionPort == null)
            throw new IllegalArgumentException("connectionPort is null");
        this.connectionPort = connectionPort;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        if (username == null)
            throw new IllegalArgumentException("username is null");
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        if (password == null)
            throw new IllegalArgumentException("password is null");
        this.password = password;
    }

    public String getEnablePassword()
    {
        return enablePassword;
    }

    public void setEnablePassword(String enablePassword)
    {
        if (enablePassword == null)
            throw new IllegalArgumentException("enablePassword is null");
        this.enablePassword = enablePassword;
    }

    public boolean isUseDefaultSettings()
    {
        return useDefaultSettings;
    }

    public void setUseDefaultSettings(boolean useDefaultSettings)
    {
        this.useDefaultSettings = Boolean.valueOf(useDefaultSettings);
    }

    public boolean isDualCredentials()
    {
        return useDualCredentials;
    }

    public void setDualCredentials(boolean bValue)
    {
        this.useDualCredentials = bValue;
    }

}
