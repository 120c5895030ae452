/*
 * Holds the login data for a CLI session: username, password, an optional enable password, a
 * monitor-only flag and laUsername. Username and password are always required, but laUsername is
 * required only when the credentials are not monitor-only. toMonitorOnly derives the monitor-only
 * form, and the settings class relies on it for its own monitor-only variant. toString masks both
 * passwords, while equals and hashCode cover all five fields.
 */
package com.melritix.lanet.commons.core.cli;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class CliCredentials implements Serializable
{
    private final String username;
    private final String password;
    private final String enablePassword;
    private final boolean monitorOnly;
    private final String laUsername;

    /**
     * Validation rules: a null enablePassword is accepted. (user, pw, null, false, null) throws
     * because laUsername is missing for full access, while (user, pw, null, true, null) is
     * accepted.
     */
    public CliCredentials(String username, String password, String enablePassword, final boolean isMonitorOnly, String laUsername)
    {
        if (username == null)
        {
            throw new IllegalArgumentException("username is null");
        }
        if (password == null)
        {
            throw new IllegalArgumentException("password is null");
        }
        if (!isMonitorOnly && laUsername == null)
        {
            throw new IllegalArgumentException("laUsername cannot be null when isMonitorOnly is false");
        }

        this.username = username;
        this.password = password;
        this.enablePassword = enablePassword;
        this.monitorOnly = isMonitorOnly;
        this.laUsername = laUsername;
    }

    /**
     * Builds a new instance with the flag set and laUsername cleared to null, which the
     * constructor allows only because the flag is now true. Credentials that are already
     * monitor-only are returned as they are, keeping any laUsername they had.
     */
    public static CliCredentials toMonitorOnly(CliCredentials cliCredentials)
    {
        ValidationUtils.checkNull(cliCredentials);

        if (!cliCredentials.isMonitorOnly())
        {
            return new CliCredentials(cliCredentials.getUsername(), cliCredentials.getPassword(), cliCredentials.getEnablePassword(), true, null);
        }
        return cliCredentials;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getEnablePassword()
    {
        return enablePassword;
    }

    public boolean isMonitorOnly()
    {
        return monitorOnly;
    }

    public String getLaUsername()
    {
        return laUsername;
    }

    @Override
    public String toString()
    {
        // passwords are masked so they never end up in logs
        return "CliCredentials[username=" + username + ", password=****, enablePassword=" + (enablePassword == null ? null : "****") + ", isMonitorOnly="
                + monitorOnly + ", laUsername=" + laUsername + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CliCredentials))
        {
            return false;
        }

        CliCredentials cc = (CliCredentials) o;
        return Objects.equals(username, cc.username) && Objects.equals(password, cc.password)
                && Objects.equals(enablePassword, cc.enablePassword) && monitorOnly == cc.monitorOnly
                && Objects.equals(laUsername, cc.laUsername);
    }

    @Override
    public int hashCode()
    {
        // Starts from 7 and folds each field in as hash = 59 * hash + fieldHash. Null fields add 0
        // and the flag adds 1 or 0, so the result depends on field order.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(username);
        hash = 59 * hash + Objects.hashCode(password);
        hash = 59 * hash + Objects.hashCode(enablePassword);
        hash = 59 * hash + (monitorOnly ? 1 : 0);
        hash = 59 * hash + Objects.hashCode(laUsername);
        return hash;
    }
}
